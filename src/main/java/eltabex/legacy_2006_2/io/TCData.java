package eltabex.legacy_2006_2.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a comma-separated file: a count line, labels, quantities, units, then one line of numbers
 * per row; spaces are stripped from every line.
 */
public class TCData {

	private List<String> d_labels;
	private List<String> d_quantities;
	private List<String> d_units;
	private List<Double>[] d_values;

	public static final int ERROR_NONE = 0;
	public static final int ERROR_GENERIC = 1;
	public static final int ERROR_OPENING = 2;
	public static final int ERROR_NTC = 3;
	public static final int ERROR_LABELS = 4;
	public static final int ERROR_QUANTITIES = 5;
	public static final int ERROR_UNITS = 6;
	/**
	 * Errors while reading value rows are encoded as this base plus the number of rows already
	 * read, e.g. a failure on row 3 gives 12.
	 */
	public static final int ERROR_VALUES_BASE = 10;
	
	private int d_err;

	/**
	 * Creates a TCData from the given file, if possible.  Check getError
	 * after construction to determine whether there were problems reading.
	 */
	public TCData(File tcFile) {
		BufferedReader in = null;
		try {
			FileReader fr = new FileReader(tcFile);
			in = new BufferedReader(fr);
		} catch (FileNotFoundException fnf) {
			d_err = ERROR_OPENING;
			return;
		}
		
		try {
			// Only the count line is fatal; the value is parsed but not stored, and the fields
			// stay null after this return.
			parseNTC(in);
		} catch (Exception e) {
			d_err = ERROR_NTC;
			close(in);
			return;
		}
		try {
			d_labels = parseLabels(in);
		} catch (Exception e) {
			// Header lines that fail are replaced by empty lists; a mismatch in their sizes then
			// flags ERROR_GENERIC below.
			d_labels = new ArrayList<String>();
		}
		try {
			d_quantities = parseQuantities(in);
		} catch (Exception e) {
			d_quantities = new ArrayList<String>();
		}
		try {
			d_units = parseUnits(in);
		} catch (Exception e) {
			d_units = new ArrayList<String>();
		}

		
		List<List<Double>> valueLists = new ArrayList<List<Double>>();
		int valCount = 0;
		try {
			// Rows read before a failure are kept, so partial data is still available alongside
			// the error code.
			while (in.ready()) {
				List<Double> values = parseValues(in);
				valueLists.add(values);
				valCount++;
			}
		} catch (Exception e) {
			d_err = ERROR_VALUES_BASE + valCount;
		}

		close(in);
		
		d_values = new List[valueLists.size()];
		for (int i = 0; i < valueLists.size(); i++) {
			d_values[i] = valueLists.get(i);
		}

		if (d_labels.size() != d_quantities.size()
				|| d_quantities.size() != d_units.size()) {
			// This overwrites any value-row error code set above.
			d_err = ERROR_GENERIC;
		}
	}

	private void close(BufferedReader in) {
		try {
			in.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns the error code associated with this data, or ERROR_NONE
	 * if there was no error.
	 */
	public int getError() {
		return d_err;
	}
	
	/**
	 * errStr returns a short string description of the primary error,
	 * if one occurred.
	 * @return short text description of an error
	 */
	public String errStr() {
		switch (getError()) {
			case ERROR_NONE:
				return "no errors";
			case ERROR_GENERIC:
				return "file format error";
			case ERROR_OPENING:
				return "error opening file";
			case ERROR_NTC:
				return "error reading number of timesteps";
			case ERROR_LABELS:
				return "error reading labels";
			case ERROR_QUANTITIES:
				return "error reading quantities";
			case ERROR_UNITS:
				return "error reading units";
			
			// Base plus zero means the very first value row failed.
			case ERROR_VALUES_BASE: 
				return "The input file contains no data";
				
			default:
				// Reports one more than the rows read, e.g. code 12 gives 3.
				int nGoodLines = getError() - ERROR_VALUES_BASE + 1;
				return "WARNING: list of values is incomplete (" + nGoodLines + ")";
		}
	}

	/**
	 * Returns the list of labels for columns in the data, potentially
	 * parsed from the file.
	 * @return list of column labels
	 */	
	public List<String> getLabels() {
		return d_labels;
	}

	/**
	 * Returns the list of quantities (e.g., "TEMPERATURE") for columns in the data, potentially
	 * parsed from the file.
	 * @return list of column quantities
	 */	
	public List<String> getQuantities() {
		return d_quantities;
	}

	/**
	 * Returns the list of units (e.g., "C") for columns in the data, potentially
	 * parsed from the file.
	 * @return list of column units
	 */	
	public List<String> getUnits() {
		return d_units;
	}

	/**
	 * Returns the list of values of a particular line of data,
	 * potentially parsed from the file.
	 * @param valueSet index of the line from which to get values
	 * @return list of values of that line
	 */
	public List<Double> getValues(int valueSet) {
		// Throws if valueSet is outside 0 to getNumValues() - 1.
		return d_values[valueSet];
	}
	
	/**
	 * Returns the number of lines of values read from the file, which
	 * will be number of lines in the file less the four-lines of information
	 * about the data (expected to be present at the top of the file).
	 * 
	 * @return number of lines of values available
	 */
	public int getNumValues() {
		return d_values.length;
	}

	//
	// Helper methods
	//

	private int parseNTC(BufferedReader in) throws IOException {
		String line = in.readLine();
		// The assert is active only when assertions are enabled; otherwise a null line fails in
		// replaceAll and is reported as ERROR_NTC.
		assert (line != null);
		line = line.replaceAll(" ", "");
		return Integer.parseInt(line);
	}

	private List<String> parseLabels(BufferedReader in) throws IOException {
		List<String> names = new ArrayList<String>();
		String line = in.readLine();
		if (line != null) {
			line = line.replaceAll(" ", "");
			String[] tokens = line.split(",");
			for (int i = 0; i < tokens.length; i++) {
				names.add(tokens[i]);
			}
		}
		return names;
	}

	private List<String> parseQuantities(BufferedReader in)
			throws IOException {
		List<String> names = new ArrayList<String>();
		String line = in.readLine();
		if (line != null) {
			line = line.replaceAll(" ", "");
			String[] tokens = line.split(",");
			for (int i = 0; i < tokens.length; i++) {
				names.add(tokens[i]);
			}
		}
		return names;
	}

	private List<String> parseUnits(BufferedReader in) throws IOException {
		List<String> names = new ArrayList<String>();
		String line = in.readLine();
		if (line != null) {
			line = line.replaceAll(" ", "");
			String[] tokens = line.split(",");
			for (int i = 0; i < tokens.length; i++) {
				names.add(tokens[i]);
			}
		}
		return names;
	}

	private List<Double> parseValues(BufferedReader in) throws IOException {
		List<Double> values = new ArrayList<Double>();
		String line = in.readLine();
		if (line != null) {
			line = line.replaceAll(" ", "");
			String[] tokens = line.split(",");
			for (int i = 0; i < tokens.length; i++) {
				// A non-numeric token throws NumberFormatException, which ends reading of the
				// rows.
				values.add(new Double(tokens[i]));
			}
		}
		return values;
	}

}
