/*
 * Supplies the crash hooks: the log directory is the folder of the open model file, and cleanup
 * cancels the autosave, reports its file and releases license tokens.
 */
package eltabex;

import java.io.File;
import java.util.List;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ICrashHandler;

public class CrashHandler implements ICrashHandler {

	public static CrashHandler INSTANCE = new CrashHandler();

	@Override
	public String getLogFileDir() {
		EltaBex app = EltaBex.getApp();
		 if (app != null && app.getFilename() != null){ 		
			 String filename = app.getFilename();
			 File f = new File(filename);
			 // getParent gives null for a bare file name without a directory.
			 return f.getParent();
		 }
		 // Null whenever no application or no file name is present.
		 return null;

	}

	@Override
	public void cleanup(Application app, List<String> messages) {
		EltaBex eltaBex = EltaBex.getApp();
		if (eltaBex != null) {
			// The returned autosave path, if any, is added to the messages passed in.
			String file = eltaBex.getBackup().cancelAutosave();
			if (file != null) {
				messages.add(Intl.intl("Autosave File:") + file);
			}
		}

		// free any allocated license tokens
		EltaBexLM licenseManager = EltaBex.getLicenseManager();
		if (licenseManager != null) {
			licenseManager.closeLM();
		}
	}
	
}
