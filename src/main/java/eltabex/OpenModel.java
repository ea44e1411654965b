/*
 * Loads a saved model into a PyroMod. It tries the current format first, then the 2012.1 reader
 * and finally the 2006.2 reader while the result stays TOO_OLD, and each try opens a fresh stream
 * on the file. Legacy models are converted into the current model, and every warning goes into one
 * WarningReport, shown in a dialog on the EDT or printed otherwise. After the model, postRead
 * reads trailing view settings whose presence depends on the file's version number and passes them
 * to Callbacks. Results are int codes, and any Throwable becomes FAILED after setError.
 */
package eltabex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.output.AMeasurementSet;
import eltabex.gui.actions.Actions;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class OpenModel {

	public static final int SUCCEEDED = 0;
	public static final int CANCELLED = 1;
	public static final int TOO_OLD = 2;
	public static final int TOO_NEW = 3;
	public static final int FAILED = 4;
	public static final int UNSUPPORTED = 5;
	
	/**
	 * Hooks into the host: error reporting, backup confirmation before a legacy conversion, the
	 * view settings read by postRead, and consent to open an unsupported version.
	 */
	public interface Callbacks {
		void setError(Throwable error);
		boolean doBackup();
		void setSnapToSpacing(double snapToSpacing);
		void setShowBgImagesSelected(boolean showBgImagesSelected);
		void setActiveSnapper(int snapperDimension);
		void setModelViewFilters(ModelView.ModelViewFilterProps props);
		boolean confirmOpenUnsupported(int dateModel);
	}

	private static InputStream createFileStream(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }

	public static int openModel(PyroMod pyromod, File file, boolean inEDT, Callbacks callbacks) {
	    System.out.println(String.format("Opening file: %s", file.getPath()));
	    try {
	        // Open current version
	        String[] headers = new String[] {Intl.intl("Record"), Intl.intl("Action")};
	        WarningReport warnings = new WarningReport(Warning.class, Warning.getWarningInfoTypes(), headers, 0);

	        // Each attempt gets a new stream, because a rejected reader has already consumed the
	        // header and closes its stream in finally.
	        int result = openCurrentModel(pyromod, createFileStream(file), warnings, inEDT, callbacks);

	        // Only TOO_OLD moves to the next older reader. TOO_NEW, CANCELLED, UNSUPPORTED and
	        // SUCCEEDED from any stage are returned as they are.
	        if (result == TOO_OLD) {
	            // Assume 2012.1
	            result = openLegacyModel_2012_1(pyromod, createFileStream(file), warnings, inEDT, callbacks);
	            if (result == TOO_OLD) {
	                // Try 2006.2
	                result = openLegacyModel_2006_2(pyromod, createFileStream(file), warnings, inEDT, callbacks);
	            }
	        }

	        // Warnings are shown whatever the result code, including after a cancelled or rejected
	        // legacy attempt.
	        if (!warnings.isEmpty()) { 
	            if (inEDT) {
	                WarningDlg dlg = new WarningDlg(EltaBex.getApp().getActiveFrame(), Intl.intl("File Conversion Warnings"), Intl.intl("Please review the following items in your updated model to verify proper conversion."), warnings);
	                dlg.doModal();
	            } else {
	                System.out.println("Warnings:\n" + warnings.prepareReport());
	            }
	        }

	        return result;
	    } catch (Throwable error) { 
	        callbacks.setError(error);
	        System.err.println(error.getMessage());
	        if (error instanceof NullPointerException) {
	            error.printStackTrace();
	        }
	        return FAILED;
	    }
	}

	private static int openCurrentModel(PyroMod pyromod, InputStream file, WarningReport warnings, boolean inEDT, Callbacks callbacks) throws Throwable {
		EltaBexObjectInputStream in = null;
		try {
			in = new EltaBexObjectInputStream(file);
			// Versions are checked before any model data is read. An unsupported version the user
			// accepts falls through to the normal read.
			if (!in.canOpenVersion()) {
				return TOO_OLD;
			} else if (in.isNewer()) {
				return TOO_NEW;
			} else if (!in.isSupported()) {
				if (!callbacks.confirmOpenUnsupported(in.getVersion())) {
					return UNSUPPORTED;
				}
			}

			pyromod.openModel(in, !inEDT);
			// Must follow openModel, because the view settings come after the model in the stream.
			postRead(in, in.getVersion(), callbacks);

			return SUCCEEDED;
		} finally {
			if (in != null) {
				try {in.close();}				
				catch(Throwable e) {e.printStackTrace();}
			}
		}
	}
	
	private static int openLegacyModel_2006_2(PyroMod pyromod,
			InputStream file, WarningReport warnings, boolean inEDT, Callbacks callbacks) throws Throwable {
		eltabex.legacy_2006_2.EltaBexObjectInputStream in = null;

		try {
			in = new eltabex.legacy_2006_2.EltaBexObjectInputStream(file);
			// As the last reader in the chain, a version it cannot open is reported as TOO_NEW.
			if (!in.canOpenVersion()) {
				return TOO_NEW;
			}

			// The user is asked for a backup before anything is read; declining gives CANCELLED.
			if (!callbacks.doBackup()) {
				return CANCELLED;
			}
			
			System.out.println("Reading legacy 2006.2 file...");
			
			eltabex.legacy_2006_2.PyroMod legacyMod = new eltabex.legacy_2006_2.PyroMod();
			legacyMod.openModel(in, inEDT);
			
			// Convert warnings
			System.out.println("Converting legacy 2006.2 file...");
			
			File f = null;
			if (Application.getApp() != null) {
				// The "fds" folder under the install directory is handed to fromLegacy, or null
				// when no Application is running.
				f = new File(Application.getApp().getInstallDir(),
						"fds");
			}
		
			// The raw casts let the legacy reader's warnings be read as current Warning objects.
			for (Warning w : (Collection<Warning>) (Collection) in.getWarnings().getWarnings()) {
				warnings.addWarning(w);
			}
			
			// Unlike the 2012.1 path, the conversion here goes straight into the target PyroMod.
			pyromod.fromLegacy(f, legacyMod, warnings);

			postRead(in, in.getVersion(), callbacks);

			return SUCCEEDED;
		} catch (Throwable e) {
			e.printStackTrace();
			// Rethrown so that openModel returns FAILED and reports the error.
			throw e;
		} finally {
			if (in != null) {
				try {in.close();} 				
				catch(Throwable e) {e.printStackTrace();}
			}
		}
	}
	
	private static int openLegacyModel_2012_1(PyroMod pyromod,
			InputStream file, WarningReport warnings, boolean inEDT, Callbacks callbacks) throws Throwable {
		eltabex.legacy_2012_1.io.EltaBexObjectInputStream in = null;

		try {
			// The names of the current model's appearance materials are collected and handed to
			// the 2012.1 reader.
			Set<String> materials = new HashSet<>();
			for (Material material : pyromod.getAppearances().flatten()) {
				materials.add(material.getName());
			}
						
			in = new eltabex.legacy_2012_1.io.EltaBexObjectInputStream(file, materials);
			if (!in.canOpenVersion()) {
				return TOO_OLD;
			}
	
			if (in.isNewer()) {
				return TOO_NEW;
			}

			if (!callbacks.doBackup()) {
				return CANCELLED;
			}
			
			System.out.println("Reading legacy 2012.1 file...");
			
			eltabex.legacy_2012_1.PyroMod legacyMod = new eltabex.legacy_2012_1.PyroMod();
			legacyMod.openModel(in, !inEDT);
			
			// Convert warnings
			for (eltabex.legacy_2012_1.thunderheadeng.util.Warning w : in.getWarnings().getWarnings()) {
				// Each legacy warning is rebuilt as a current Warning from its text and action
				// taken.
				warnings.addWarning(new Warning(w.getWarning(), w.getActionTaken()));
			}
		
			System.out.println("Converting legacy 2012.1 file...");
			
			File f = null;
			if (Application.getApp() != null) {
				f = new File(Application.getApp().getInstallDir(),
						"fds");
			}
		
			// The model is converted into a separate PyroMod, its disabled flags are checked, and
			// only then is it installed with setSerialized.
			PyroMod converted = new PyroMod(false);
			converted.fromLegacy(f, legacyMod, warnings);
			validateDisabledStatus(converted, warnings);
			pyromod.setSerialized(converted);
					
			postRead(in, in.getVersion(), callbacks);

			return SUCCEEDED;
		} finally {
			if (in != null) {
				try {in.close();} 				
				catch(Throwable e) {e.printStackTrace();}
			}
		}
	}	
	
	/**
	 * If the model contains objects that are marked as disabled
	 * but are also in use, change the status of each such object
	 * to enabled and record a warning for it.
	 * 
	 * @param pyroMod the converted model
	 * @param warnings the report that receives the warnings
	 */
	private static void validateDisabledStatus(PyroMod pyroMod, WarningReport warnings) {
		// Disabled objects, measurement sets excluded
		Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {
			@Override
			public boolean test(IPyroObject value) {
				// Disabled objects are candidates, except measurement sets.
				return !value.isEnabled() && !(value instanceof AMeasurementSet);
			}
		};
		
		Collection<IPyroObject> members = Hierarchy.flatten(pyroMod.getMembers(), IPyroObject.class, filter);
		// The dependency snapshot is taken once, so enabling members in the loop does not refresh
		// it.
		DepSnapshot snapshot = pyroMod.getDependencies();
		
		for (IPyroObject member : members) {
			// Each member is tested on its own as a one-element list.
			if (Actions.isObjectInUse(pyroMod, Arrays.asList(member), snapshot)) {
				String tag; 
				if (member instanceof NamedPyroObject) {
					tag = "\"" + ((NamedPyroObject) member).getName() + "\"";
				} else {
					// Unnamed objects are identified in the warning by their hash code.
					tag = "" + member.hashCode();
				}
				String record = String.format(Intl.intl("%s: %s is disabled, but is also in use."), member.getClass().getSimpleName(), tag);
				warnings.addWarning(new Warning(record, Intl.intl("Object enabled.")));
				
				member.setEnabled(true);
			}
		}
	}
	
	/**
	 * Reads trailing fields in a fixed order, each guarded by a version threshold, so the order
	 * must match how the file was written. Version 11 reads snap spacing and the background flag,
	 * keeps dimension 1 and default filters. Version 10 reads only spacing and leaves the
	 * background flag true.
	 */
	private static void postRead(ObjectInputStream in, int version, Callbacks callbacks)
			throws IOException, ClassNotFoundException {
		if (version >= 7) {
			callbacks.setSnapToSpacing(in.readDouble());
		}
		boolean showBgImages = true;
		if (version >= 11) {
			showBgImages = in.readBoolean();
		}
		callbacks.setShowBgImagesSelected(showBgImages);
		
		int dimension = 1;
		// 2006.2 files from version 18 store a Grid: null means dimension 1, anything else 2.
		if (version >= 18 && in instanceof eltabex.legacy_2006_2.EltaBexObjectInputStream) {
			dimension = ((Grid) in.readObject()) == null ? 1 : 2; // snap-to grid
		}
		
		if (version > 19) {
			// 2012.1 files before version 29 store a grid object, while later files store the
			// dimension as an int.
			if (in instanceof eltabex.legacy_2012_1.io.EltaBexObjectInputStream && ((eltabex.legacy_2012_1.io.EltaBexObjectInputStream) in).getVersion() < 29) {
				dimension = ((eltabex.legacy_2012_1.domain.Grid) in.readObject()) == null ? 1 : 2;
			} else {
				dimension = in.readInt();
			}
		}
		callbacks.setActiveSnapper(dimension);
		
		ModelView.ModelViewFilterProps props = new ModelView.ModelViewFilterProps();
		// Filters are stored only in current-format files above version 92; otherwise defaults are
		// used.
		if (version > 92 && in instanceof EltaBexObjectInputStream) {
			props = (ModelView.ModelViewFilterProps) in.readObject();
		}
		callbacks.setModelViewFilters(props);
	}
}
