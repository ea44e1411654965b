package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

/**
 * Gui dialog to manage sprinkler link models
 */
@SuppressWarnings("serial")
public class SprinklerLinkModelManagerDlg extends ManagerDlg {

    private final Action[] d_actions;
    private final IEditor d_editor;
    private SprinklerLinkModelMgr d_sprinklerMgr;
    private JFrame d_owner;

    /**
     * Constructor
     * @param owner the owner of the dialog
     */
    public SprinklerLinkModelManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Sprinkler Link Models"), true);
        d_owner = owner;

        // The indices are relied on: updateActions uses 0, 2 and 3, and init casts entry 2 to
        // RenameAction.
        d_actions = new Action[]{new NewAction(),
            new ManagerDlg.LibraryAction(SprinklerLinkModel.class),
            new RenameAction<>(this, Intl.intl("sprinkler link model")),
            new ManagerDlg.DeleteAction()};

        d_editor = new SprinklerLinkModelPanel(this);
        // PROP and RAMP are the record types that can be previewed for a link model.
        setPreviewTypes("PROP", "RAMP");
    }

    /**
     * Enables the appropriate actions depending on the state of the list
     */
    private void updateActions() {
        // -1 means nothing is selected, which disables rename and delete.
        int ix = getList().getSelectedIx();
        // Every action stays disabled until init supplies a manager.
        d_actions[0].setEnabled(d_sprinklerMgr != null);
        d_actions[2].setEnabled(d_sprinklerMgr != null && ix > -1);
        d_actions[3].setEnabled(d_sprinklerMgr != null && ix > -1);
    }

    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        updateActions();
    }

    /**
     * Initializes the dialog
     *
     * @param sprinkMgr a sprinkler link model manager
     * @param m a model to select
     */
    public void init(SprinklerLinkModelMgr sprinkMgr, SprinklerLinkModel m) {
        d_sprinklerMgr = sprinkMgr;
        ((RenameAction) d_actions[2]).init(d_sprinklerMgr);
        super.init(d_sprinklerMgr, d_editor, d_actions, m);
        updateActions();
    }

    // INNER CLASSES=========================================================
    /**
     * guiAction to create a new sprinkler link model
     */
    private class NewAction extends guiAction {
        /**
         * Constructor
         */
        public NewAction() {
            super(Intl.intl("New") + "...");
        }

        public void actionPerformed(ActionEvent e) {
            // make sure current edits are saved
            if (!preSave()) {
                return;
            }

            // present a dialog for the model name
            PyroMod mod = (PyroMod) d_sprinklerMgr.getDomain();
            NewSprinklerLinkModelDlg dlg = new NewSprinklerLinkModelDlg(mod);
            // 1 is the dialog's OK result
            if (dlg.doModal() == 1) {
                SprinklerLinkModel m = new SprinklerLinkModel(dlg.getSprinklerLinkName());
                AddTask task = new AddTask<>(d_sprinklerMgr, m);
                SelectTask select = new SelectTask(mod, m);
                // Wrapping the add in a select task means the task manager runs the add and the
                // selection as one "New Sprinkler Link Model" step.
                select.addTask(task);
                mod.getTaskManager().exec(select, Intl.intl("New Sprinkler Link Model"));
                getList().updateModelView(d_sprinklerMgr);
                getList().select(m);
                // The new model has just been selected in the editor, so its fresh contents are
                // not counted as unsaved changes.
                d_editor.getEditorPanel().setModified(false);
                updateActions();
            }
        }
    }
}
