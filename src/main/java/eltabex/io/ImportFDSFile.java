/*
 * Imports an FDS input file into a PyroMod as a Task that can't be undone. run pauses model
 * updates and asks the user which FDS version wrote the file. An FDS6 file is read directly by the
 * model; FDS5 and FDS4 files are read into a legacy model and converted with fromLegacy. On
 * success the file goes to the FDS MRU menu and becomes the current filename, and after updates
 * resume, listeners get filename-changed and model-changed events. On cancel or failure, updates
 * resume with no events.
 */
package eltabex.io;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.PyroTaskManager;
import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiExceptionError;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.Task;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class ImportFDSFile implements Task, PyroTaskManager.BypassWriteProtection
{
    private final EltaBex d_pySim;
    private final PyroMod d_pyMod;
    private final String d_fn;
    /**
     * Set only by run. It stays false until then, and stays false after a cancel or failure.
     */
    private boolean d_success;
    
    public ImportFDSFile(final EltaBex pySim, final PyroMod pyMod, final String fn)
    {
        d_pySim = pySim;
        d_pyMod = pyMod;
        d_fn = fn;
        d_success = false;
    }
    @Override
    public boolean canUndo()
    {
        return false;
    }
    @Override
    public void undo()
    {
        assert canUndo();
    }
    @Override
    public int getEst()
    {
        // A fixed estimate of 1.
        return 1;
    }
    public boolean getSuccess()
    {
        return d_success;
    }
    @Override
    public void run()
    {
        // Updates stay paused through the whole read. Both branches below call resumeUpdates.
        d_pyMod.pauseUpdates(false);
        d_success = readFDSFile(d_fn);
        if (d_success) {
            d_pySim.getFDSMRUMenu().usedFile(d_fn);
            d_pySim.setFilename(d_fn,true);
            d_pyMod.resumeUpdates();
            // Events fire after resumeUpdates, so listeners see the model with updates running
            // again.
            final Object[] evts = new Object[]{PyroMod.EVT_FILENAME_CHANGED,PyroMod.EVT_MODEL_CHANGED};
            d_pyMod.getEvents().changed(d_pyMod,evts);
        }
        else
            d_pyMod.resumeUpdates();
    }
    
    private boolean readFDSFile(final String fn)
    {
        // Exceptions go to the application's error handler and are printed, so run only ever sees
        // false for them.
        try {
            return readFDSFile(EltaBex.getApp().getActiveFrame(),
                new File(Application.getApp().getInstallDir(),"fds"),fn,d_pyMod,true);
        } catch (final Exception e) {
            Application.getApp().error(new guiExceptionError(e));
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * @return <code>true</code> if new FDS file has been read into the given <code>pyMod</code>
     */
    public static boolean readFDSFile(final Component c, final File fdsDirRoot, final String fn,
        final PyroMod pyMod, final boolean doConvert)
        throws IOException
    {
        // get FDS version from user
        final Window w = (c != null) ? PyroGuiUtil.getWindow(c) : null;
        
        final String defaultVersion;
        // A .data extension preselects FDS4; any other extension preselects FDS6. The user can
        // still pick any version.
        if (FilenameManager.getExtension(fn).equalsIgnoreCase("data")) // 4 old files are *.data
            defaultVersion = "FDS4";
        else
            defaultVersion = "FDS6";
        final String[] choices = new String[]{ "FDS4", "FDS5", "FDS6" };
        final String choice = (String) 
            JOptionPane.showInputDialog(w,
                Intl.intl("Select the FDS version used to create the input file."),
                Intl.intl("FDS Version Selection Dialog"),
                JOptionPane.PLAIN_MESSAGE,
                null,
                choices,
                defaultVersion);
        // showInputDialog returns null when the user cancels. pyMod is then left untouched.
        if (choice == null)
            return false;
        
        int fdsVersion;
        switch (choice) {
            case "FDS4":  fdsVersion = 4; break;
            case "FDS5":  fdsVersion = 5; break;
            case "FDS6":  fdsVersion = 6; break;
            default:
                // Unreachable while choices holds only these three strings.
                assert false: "Invalid state";
                return false;
        }
        
        // read file
        try {
            // create warning report
            final String[] columns = new String[]{ Intl.intl("Record"), Intl.intl("Action") };
            final WarningReport warnings = new WarningReport(
                Warning.class,Warning.getWarningInfoTypes(),columns,0);

            // attempt to read fds file type
            boolean readFDSFile = false;
            // Only the branch matching fdsVersion runs. If it returns false, the exception below
            // is thrown.
            if (fdsVersion == 6 && !readFDSFile) {
                readFDSFile = pyMod.readFDS6File(fn,false);
            }
            if (fdsVersion == 5 && !readFDSFile) {
                readFDSFile = readFDS5File(fdsDirRoot,fn,warnings,pyMod);
            }
            if (fdsVersion == 4 && !readFDSFile) {
                readFDSFile = readFDS4File(fdsDirRoot,fn,warnings,pyMod);
            }
            if (!readFDSFile) {
                throw new IOException(Intl.intl("Unable to determine FDS file type."));
            }
                
            // display any warnings that may have occurred
            if (doConvert) {
                // The dialog is shown only when the conversion left warnings.
                if (!warnings.isEmpty()) {
                    final String warningDlgTitle = Intl.intl("File Conversion Warnings");
                    final String warningDlgMsg   = Intl.intl("Please review the following items in your updated " +
                        "model to verify proper conversion.");

                    final WarningDlg dlg;
                    // The dialog is parented to the caller's window when that window is a JDialog
                    // or JFrame, and gets no parent otherwise.
                    if (w instanceof JDialog)
                        dlg = new WarningDlg((JDialog) w,warningDlgTitle,warningDlgMsg,warnings);
                    else if (w instanceof JFrame)
                        dlg = new WarningDlg((JFrame) w,warningDlgTitle,warningDlgMsg,warnings);
                    else
                        dlg = new WarningDlg((JDialog) null,warningDlgTitle,warningDlgMsg,warnings);
                    dlg.doModal();
                }
                else
                    System.out.println("Warnings:\n" + warnings.prepareReport());
            }
            return true;
        } catch (final IOException e) {
            // An IOException passes through unchanged. Any other Throwable, Errors included, is
            // wrapped in an IOException.
            throw e;
        } catch (final Throwable e) {
            throw new IOException(e);
        }
    }
    
    private static boolean readFDS4File(final File fdsDirRoot, final String fn, final WarningReport warnings,
        final PyroMod pyMod)
        throws Exception
    {
        final eltabex.legacy_2006_2.PyroMod legacyMod = new eltabex.legacy_2006_2.PyroMod();
        // fromLegacy runs only if the legacy read succeeds, because && stops at the first false.
        return legacyMod.readFDS4File(fn) && pyMod.fromLegacy(fdsDirRoot,legacyMod,warnings);
    }
    private static boolean readFDS5File(final File fdsInstallDir, final String fn, final WarningReport warnings,
        final PyroMod pyMod)
        throws Exception
    {
        final eltabex.legacy_2012_1.PyroMod legacyMod = new eltabex.legacy_2012_1.PyroMod();
        // Same two steps as readFDS4File, using the legacy_2012_1 model.
        return legacyMod.readFDS5File(fn,false) && pyMod.fromLegacy(fdsInstallDir,legacyMod,warnings);
    }
}
