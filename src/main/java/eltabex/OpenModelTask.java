package eltabex;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.mv.ModelView;

import thunderheadeng.io.CopyFile;
import thunderheadeng.util.Task;

/** Task to open a model file. */
public class OpenModelTask implements Task, PyroTaskManager.BypassWriteProtection {

    private final EltaBex d_pySim;
    private final PyroMod d_pyMod;
    private final String d_fn;
    private boolean d_success;
    
    /** Keeps track of error opening model */
    private Throwable d_errOpenModel = null;
    
    /** Constructor.
     * 
     * @param pySim      EltaBex
     * @param pyMod      EltaBex model
     * @param fn         filename of model to be opened
     */
    public OpenModelTask(EltaBex pySim, PyroMod pyMod, String fn) {
        
        d_pySim = pySim;
        d_pyMod = pyMod;
        d_fn = fn;
        d_success = false;
    }
    
    @Override
    public boolean canUndo() { return false; }
    
    @Override
    public void undo() { assert canUndo(); }
    
    @Override 
    public int getEst() { return 1; }

    /** Returns whether loading model was successful
     * 
     * @return true if model load was successful, otherwise false.
     */
    public boolean success() { return d_success; }
    
    @Override
    public void run() {
        
        // Updates stay paused for the whole load and are resumed at the end of run on every status
        // path, including the nested backup open.
        d_pyMod.pauseUpdates();
        
        //
        // Callbacks used by the model loader for operations that belong to
        // the application rather than to the file format / model.
        //
        final OpenModel.Callbacks callbacks = new OpenModel.Callbacks() {
            // Callbacks run during openModel, before the status is known, so a failed open can
            // still have changed snap spacing, view filters and the active snapper.
            @Override public void setSnapToSpacing(double d) { d_pySim.setSnapToSpacing(d); }
            @Override
            public void setShowBgImagesSelected(boolean b) {
                d_pySim.get3DView().getShowBGImagesAction().setSelected(b);
            }
            // Only the last error reported is kept; it is printed only when the status is 4.
            @Override public void setError(Throwable t) { d_errOpenModel = t; }
            @Override
            public void setActiveSnapper(int id) {
                d_pySim.getModelView().setActiveSnapper(id);
            }
            @Override
            public void setModelViewFilters(ModelView.ModelViewFilterProps props) {
                d_pySim.getModelView().setViewFilters(props);
            }
            // Returning false from the backup dialog (Cancel, a closed dialog or a failed copy)
            // stops the open.
            @Override public boolean doBackup() { return OpenModelTask.this.doBackup(d_fn); }
            @Override public boolean confirmOpenUnsupported(int version) { return OpenModelTask.this.confirmOpenUnsupported(version); }
        };

        // Open the file
        int status = OpenModel.openModel(d_pyMod, new File(d_fn), true, callbacks);
        
        // Post open processing
        if (status==0) {
            
            // Commit the open to EltaBex
            commitOpen();
            
            // Create a backup
            d_pySim.getBackup().createBackupFile(d_fn);
            
            // Task succeeded
            d_success = true;
            
        } else if (status==3) {
            
            // The file was made with a newer version
            showError(String.format(Intl.intl("Could not open %s.  The file was made with a newer version of EltaBex."), d_fn));
            
        } else if (status==2) {
            
            // This file is too old to be converted
            showError(String.format(Intl.intl("Could not open %s.  The file was made with an old version of EltaBex."), d_fn));
            
        } else if (status==4) {
            
            // Some other error; likely there is a problem with file
            if (d_errOpenModel!=null) {
                // Any other status value, such as 1, falls through all branches with no message
                // and leaves success false.
                d_errOpenModel.printStackTrace();
            }
            // A null backup means there is nothing to offer, so only the corrupt-file message is
            // shown.
            File backup = d_pySim.getBackup().getBackupFile(d_fn);
            if (backup==null) {
                // There is no backup file
                showError(String.format(Intl.intl("Could not open %s.  The file may be corrupt."), d_fn));
            } else {
                // Ask to open the backup file
                if (JOptionPane.showConfirmDialog(
                        EltaBex.getApp().getActiveFrame(), 
                        String.format(Intl.intl("Could not open %s.  The file may be corrupt.\nWould you like to open the backup file, %s?"), d_fn, backup.getAbsolutePath()), 
                        Intl.intl("Open Backup File?"), 
                        JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
                    // Open the backup file
                    OpenModelTask t = new OpenModelTask(d_pySim, d_pyMod, backup.getAbsolutePath());
                    // The nested task runs on this thread with the same model, so it pauses
                    // updates again before this call's resume; its own status handling and dialogs
                    // apply to the backup file.
                    t.run();
                }
            }
            
        }
        
        // Collect garbage left over from loading the model
        System.gc();
        
        // Preferences are saved whatever the outcome, so settings changed through the callbacks
        // persist even after a failed open.
        d_pySim.savePreferences();
        
        d_pyMod.resumeUpdates();
    }

    /** Shows an error message */
    private void showError(String msg) {
        JOptionPane.showMessageDialog(d_pySim.getActiveFrame(), msg, Intl.intl("File Error"), JOptionPane.ERROR_MESSAGE);
    }
    
    /** After model load has finished successfully, this method is called to commit
     * the load operation. */
    private void commitOpen() {
            
        // Note that the model is now open
        boolean reserved = d_pySim.getBackup().isReservedPath(d_fn);
        // Reserved paths, such as backup locations, are passed through so they are flagged rather
        // than treated as a normal user file.
        d_pySim.setFilename(d_fn, reserved);
        
        // If it's a normal file then add it to the MRU list
        if (!reserved) {
            // Reserved paths are kept off the recent-files menu.
            d_pySim.getMRUMenu().usedFile(d_fn);
        }
        
        // Notify listeners
        d_pyMod.getEvents().changed(d_pyMod, 
                PyroMod.EVT_FILENAME_CHANGED, 
                PyroMod.EVT_MODEL_CHANGED);
        
    }
    
    /** Asks whether user wants to open an unsupported file type */
    private boolean confirmOpenUnsupported(int version) {
        // Fill in the dialog
        String title = String.format(Intl.intl("Unsupported Version (%d)"), version);
        String msg = Intl.intl(
                "This model was made with a version of EltaBex that is not supported.\n" +
                "Data may be lost during the conversion process, subtle errors may appear\n" +
                "in the model, and EltaBex may crash.\n\n" +
                "Attempt to load unsupported data?");
        // Only OK continues; Cancel or closing the dialog rejects the unsupported version.
        return (JOptionPane.showConfirmDialog(d_pySim.getActiveFrame(), 
                        msg, 
                        title, 
                        JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION);
    }
    
    /** Displays backup dialog. If true is returned, the caller continues with
     * the open; false stops the open.
     * 
     * @param fn       filename of the model to back up
     * @return         true if the open should continue, otherwise false.
     */
    private boolean doBackup(String fn) {

        // Fill in the dialog
        String title = Intl.intl("Create Backup File");
        String msg = Intl.intl(
            "This model was made with a previous version of EltaBex.\n" +
            "Some data may be lost during the conversion process.\n" +
            "Would you like to create a backup of the original data?");
        
        // Create backup?
        JFrame activeFrame = d_pySim.getActiveFrame();
        int rc = JOptionPane.showConfirmDialog(activeFrame, msg, title, JOptionPane.YES_NO_CANCEL_OPTION);
        if (rc==JOptionPane.YES_OPTION) {

            // Create the backup file
            File orig = new File(fn);
            // The backup sits beside the original with ".bak" appended, for example "house.psm"
            // gives "house.psm.bak".
            File backup = new File(fn + ".bak");

            try {

                // A copy failure aborts the open rather than converting without a backup.
                CopyFile.copy(orig, backup);
                // Tell the user that a backup has been created
                title = Intl.intl("Success");
                JOptionPane.showMessageDialog(activeFrame, 
                    Intl.intl("Backup created: " + backup.getName()), 
                    title, 
                    JOptionPane.INFORMATION_MESSAGE);
                return true;

            } catch (IOException ex) {

                // There was an error creating the backup. Abort.
                ex.printStackTrace();
                title = Intl.intl("Error");
                JOptionPane.showMessageDialog(activeFrame, 
                    Intl.intl("EltaBex has encountered an error while trying to \n" +
                        "create the backup file.  Open operation aborted. \n" +
                        "Error details:\n") + 
                        ex.getLocalizedMessage(), 
                        title, JOptionPane.WARNING_MESSAGE);
                return false;

            }

        } else if (rc==JOptionPane.NO_OPTION) {
            // No skips the backup and still opens; Cancel or closing the dialog falls through to
            // abort.
            return true;    // Skip the backup; continue with open
        }

        // Abort the open operation
        return false;
        
    }

}
