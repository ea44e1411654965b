/*
 * Modal dialog that lists the surfaces of a SurfaceManager, edits the selected one in a
 * SurfacePanel, and offers New, Library, Rename and Delete actions. init supplies the manager and
 * initial selection and passes them, the editor and the actions to the base manager dialog. Action
 * enabled states are recomputed on init and on every list selection change.
 */
package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

/**
 * Surface manager dialog.
 */
public class SurfaceManagerDlg extends ManagerDlg {
    private final Action[] d_actions;
    private final IEditor d_editor;
    private SurfaceManager d_surfMgr;
    private JFrame d_owner;
    
    public SurfaceManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Surfaces"), true);
        d_owner = owner;
        
        // Order matters: updateActions and init address these actions by index (0 New, 1 Library,
        // 2 Rename, 3 Delete).
        d_actions = new Action[] {
            new NewAction(),
            new LibraryAction(Surface.class),
            new RenameAction<Surface>(this, Intl.intl("surface")),
            new DeleteAction()
        };
        
        d_editor = new SurfacePanel(this);
    }
    
    /**
     * New and Library need only a manager; Rename and Delete also need a selection that is not a
     * predefined surface.
     */
    private void updateActions() {
        int ix = getList().getSelectedIx();
        boolean isPredef = ix > -1 && ((Surface)getList().getItem(ix)).isPredefined();
        d_actions[0].setEnabled(d_surfMgr != null);
        d_actions[1].setEnabled(d_surfMgr != null);
        d_actions[2].setEnabled(d_surfMgr != null && ix > -1 && !isPredef);
        d_actions[3].setEnabled(d_surfMgr != null && ix > -1 && !isPredef);
    }
    
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        updateActions();
    }
    
    public void init(SurfaceManager surfMgr, Surface selected) {
        d_surfMgr = surfMgr;
        ((RenameAction)d_actions[2]).init(d_surfMgr);
        super.init(d_surfMgr, d_editor, d_actions, selected);
        updateActions();
    }

    /** Action to display dialog for creating a new surface */
    private class NewAction extends guiAction {
        public NewAction() { super(Intl.intl("New")+"..."); }
        public void actionPerformed(ActionEvent e) {
            // Stops when preSave reports false, so pending edits in the editor are dealt with
            // before a new surface is created.
            if (!preSave()) return;
            int sel = getList().getSelectedIx();
            Surface baseMat = null;
            // The current selection, if any, is offered to the new-surface dialog as the surface
            // to copy from.
            if (sel >= 0) baseMat = (Surface)getList().getItem(sel);
            NewSurfaceDlg dlg = new NewSurfaceDlg(SurfaceManagerDlg.this, d_surfMgr, baseMat);
            PyroMod domain = (PyroMod)d_surfMgr.getDomain();
            int result = dlg.doModal();
            // Only a result of 1 proceeds; with no base chosen, the predefined INERT surface
            // supplies the color, appearance and description copied under the new name.
            if (result == 1) {
                baseMat = dlg.getBaseMat();
                if (baseMat == null)
                    baseMat = (Surface)d_surfMgr.get(PredefSurf.INERT);
                Surface mat = new Surface(dlg.getName(),
                                          baseMat.getColor(),
                                          baseMat.getAppearance(),
                                          baseMat.getSurfDesc());
                /* add the new surface and select it in a single task */
                AddTask task1 = new AddTask(d_surfMgr, mat);
                SelectTask task2 = new SelectTask(domain, mat);
                // The add task is nested inside the select task so that one execution covers both
                // under the single "New Surface" label.
                task2.addTask(task1);
                domain.getTaskManager().exec(task2, Intl.intl("New Surface"));
                getList().updateModelView(d_surfMgr);
                getList().select(mat);
                // The new surface is shown in a freshly loaded editor, so the modified flag is
                // cleared to keep that load from counting as unsaved edits.
                d_editor.getEditorPanel().setModified(false);
                updateActions();
            }
        }
    }
}
