/*
 * Parses a comma-separated time-history file in one pass inside the constructor. The file holds an
 * optional count line, a quantities line, a labels line and a units line, then numeric rows, each
 * kept as a list of Doubles. The first step that fails sets d_err and stops parsing; lists from
 * steps never reached stay null. If the units line parses as numbers, the header is taken as
 * having no quantities line. refresh rereads the same file into a new object.
 */
package eltabex.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.Lists;

public class TimeHistoryData
{
    private File d_tcFile;
    private List<String> d_labels;
    private List<String> d_quantities;
    private List<String> d_units;
    private List<Double>[] d_values;
    /**
     * ERROR_NONE remains only if every step succeeds. The final size check can replace
     * ERROR_VALUES_BASE with ERROR_GENERIC.
     */
    private Error d_err = Error.ERROR_NONE;
    
    public TimeHistoryData(final File f)
    {
        d_tcFile = f;
        final BufferedReader reader;
        try {
            // open file
            reader = new BufferedReader(new FileReader(f));
        } catch (FileNotFoundException e) {
            d_err = Error.ERROR_OPENING;
            return;
        }
            
        // parse quantities
        try {
            d_quantities = parseQuantities(reader);
        } catch (Exception e) {
            d_err = Error.ERROR_QUANTITIES;
            close(reader);
            return;
        }

        // parse labels
        try {
            d_labels = parseLabels(reader);
        } catch (Exception e) {
            d_err = Error.ERROR_LABELS;
            close(reader);
            return;
        }
        
        // parse units
        try {
            d_units = parseUnits(reader);
        } catch (Exception e) {
            d_err = Error.ERROR_GENERIC;
            close(reader);
            return;
        }
        
        // check to see if what we have read for units is actually a numerical row
        int errorLevel = 0;
        final List<List<Double>> values = new ArrayList<List<Double>>();
        final List<Double> unitValues = convertToDataRow(d_units);
        // For lines "s,C" / "Time,T1" / "0.0,20.0", the third line parses as numbers. The units
        // then become [s, C], the quantities become two blanks, and [0.0, 20.0] becomes the first
        // row.
        if (unitValues != null) {
            d_units = d_quantities;
            d_quantities = Lists.filled(d_labels.size(),"");
            // with no third line FDS has written no row yet
            if (!unitValues.isEmpty())
                values.add(unitValues);
            ++errorLevel;
        }
        
        // parse values
        try {
            Integer numCols = null;
            // ready() turns false once the file is exhausted. A blank line has no number to parse,
            // so it throws and ends reading with ERROR_VALUES_BASE.
            while (reader.ready()) {
                final List<Double> rowValues = parseValues(reader);
                // The first row fixes the column count. A later row of another length ends reading
                // without being kept.
                if (numCols == null)
                    numCols = rowValues.size();
                else if (rowValues.size() != numCols) {
                    ++errorLevel;
                    throw new Exception();
                }
                values.add(rowValues);
                ++errorLevel;
            }
        } catch (Exception e) {
            // Values read before the failure are kept (a last line FDS is still writing). If the
            // units step returned early, d_values stays null.
            d_err = Error.ERROR_VALUES_BASE;
        }
        close(reader);
        
        @SuppressWarnings("unchecked")
        final List<Double>[] valuesArray = new List[values.size()];
        for (int i=0; i<values.size(); ++i)
            valuesArray[i] = values.get(i);
        d_values = valuesArray;
        
        // The three header lists must have one field per column. A mismatch sets ERROR_GENERIC
        // even though the values were read.
        if (d_labels.size() != d_quantities.size() || d_quantities.size() != d_units.size())
            d_err = Error.ERROR_GENERIC;
    }
    
    public TimeHistoryData refresh()
    {
        return new TimeHistoryData(d_tcFile);
    }
    /**
     * Returns null if any field is not a number, and an empty row for an empty list. For example,
     * [s, C] gives null and [0.0, 20.0] gives a row.
     */
    private List<Double> convertToDataRow(final List<String> values)
    {
        List<Double> rowValues = null;
        try {
            rowValues = new ArrayList<>(values.size());
            for (final String value : values)
                rowValues.add(new Double(value));
            return rowValues;
        } catch (NumberFormatException e) {
            return null;
        }
    }
    private void close(final BufferedReader reader)
    {
        try {
            reader.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    public Error getError() { return d_err; }
    public List<String> getLabels() { return d_labels; }
    public List<String> getQuantities() { return d_quantities; }
    public List<String> getUnits() { return d_units; }
    /**
     * Returns row c, one list per data line, not a column.
     */
    public List<Double> getValues(int c) { return d_values[c]; }
    public int getNumValues() { return d_values.length; }
    
    private int parseNTC(final BufferedReader reader)
        throws IOException
    {
        return Integer.parseInt(reader.readLine().replaceAll(" ",""));
    }
    /**
     * Matches one or more digits only, so "12" passes while "", "-1" and "1.5" do not.
     */
    private boolean isUINT(String token)
    {
        return token.matches("\\d+");
    }
    /**
     * Splits the line on commas with CSVLineParser, using the quote characters in its third
     * argument, and trims each field.
     */
    private List<String> parseLabels(final BufferedReader reader)
        throws IOException
    {
        final List<String> labels = new ArrayList<String>();
        
        final String line = reader.readLine();
        @SuppressWarnings("unchecked")
        final List<String> tokens = (List<String>) (List<?>) CSVLineParser.parse(line, ",", "''\"\"");
        for (String t : tokens)
            labels.add(t.trim());
        return labels;
    }
    /**
     * Keeps empty fields by also reading the commas as tokens. For example, "a,,b," gives [a, "",
     * b, ""]. A line that trims to nothing yields no tokens, and the check after the loop then
     * throws, which the constructor records as ERROR_QUANTITIES.
     */
    private List<String> parseQuantities(final BufferedReader reader)
        throws IOException
    {
        final List<String> quantities = new ArrayList<String>();
            
        // the first line may hold an NTC count; skip it if present
        String line = reader.readLine();
        if (line != null) {
            // nix NTC
            if (isUINT(line.replaceAll(" ","")))
                line = reader.readLine();
            
            if (line != null) {
                line = line.trim();
      
                // parse line, keeping empty fields between commas
                final StringTokenizer toke = new StringTokenizer(line,",",true);
                String prevToke = null;
                while (toke.hasMoreTokens()) {
                    final String toke2 = toke.nextToken().trim();
                    if (prevToke == null && toke2.equals(","))
                        quantities.add("");
                    else if (prevToke == null && !toke2.equals(","))
                        quantities.add(toke2);
                    else if (prevToke != null && prevToke.equals(",") && toke2.equals(","))
                        quantities.add("");
                    else if (prevToke != null && prevToke.equals(",") && !toke2.equals(","))
                        quantities.add(toke2);
                    else if (prevToke != null && !prevToke.equals(",") && toke2.equals(","))
                        ; // interior comma
                    prevToke = toke2;
                }
                if (prevToke.equals(","))
                    quantities.add("");
            }
        }
        return quantities;
    }
    /**
     * String.split drops trailing empty fields, so "s,C,," gives [s, C]. A list cut short this way
     * then fails the size check at the end of the constructor. No line at all gives an empty list.
     */
    private List<String> parseUnits(final BufferedReader reader)
        throws IOException
    {
        final List<String> units = new ArrayList<String>();

        final String line = reader.readLine();
        if (line != null) {
            final String[] tokens = line.split(",");
            for (int i=0; i<tokens.length; i++)
                units.add(tokens[i].trim());
        }
        return units;
    }
    /**
     * Spaces are removed before splitting, and a field that isn't a number throws
     * NumberFormatException. "1,2," gives two values, because split drops the trailing empty
     * field.
     */
    private List<Double> parseValues(final BufferedReader reader)
        throws IOException
    {
        List<Double> values = new ArrayList<Double>();

        final String line = reader.readLine();
        if (line != null) {
            final String[] tva = line.replaceAll(" ","").split(",");
            for (int i = 0; i < tva.length; i++)
              values.add(new Double(tva[i]));
        }
        return values;
    }
}
