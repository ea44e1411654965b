package eltabex.gui.devices;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

/**
 * Dialog for spray model manager.
 */
public class SprayModelManagerDlg extends ManagerDlg {
    /** The actions. */
    private final Action[] d_actions;
    /** The spray model editor. */
    private final IEditor d_editor;
    /** The spray model manager. */
    private SprayModelMgr d_sprayMgr;

    private JFrame d_owner;

    /**
     * Creates a new <code>SprayModelManagerDlg</code>.
     * 
     * @param owner the dialog's owning frame.
     */
    public SprayModelManagerDlg(final JFrame owner) {
        super(owner, Intl.intl("Spray Models"), true);

        d_owner = owner;
        d_actions = new Action[] {new NewAction(), new LibraryAction(SprayModel.class), new RenameAction(this, Intl.intl("spray model")), new DeleteAction()};
        d_editor = new SprayModelPanel(this);

        // set FDS preview types
        setPreviewTypes("PROP", "RAMP");
    }

    private void updateActions() {
        final int ix = getList().getSelectedIx();
        // New needs only a manager; Rename and Delete also need a selected row, where -1 means no
        // selection. The library action at index 1 is never toggled here.
        d_actions[0].setEnabled(d_sprayMgr != null);
        d_actions[2].setEnabled(d_sprayMgr != null && ix > -1);
        d_actions[3].setEnabled(d_sprayMgr != null && ix > -1);
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        updateActions();
    }

    /**
     * Initializes this dialog.
     * 
     * @param partMgr the spray model manager
     * @param obj the object to initialize the list with
     */
    public void init(final SprayModelMgr partMgr, final SprayModel obj) {
        d_sprayMgr = partMgr;
        ((RenameAction) d_actions[2]).init(d_sprayMgr);
        super.init(d_sprayMgr, d_editor, d_actions, obj);
        updateActions();
    }

    /// New spray model action
    /** Adds a new spray model, creating a default water particle if none is suitable. */
    private class NewAction extends guiAction {
        /**
         * Creates a new <code>NewAction</code>.
         */
        public NewAction() {
            super(Intl.intl("New") + "...");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // check to save contents
            if (!preSave()) return;

            final NewSprayModelDlg dlg = new NewSprayModelDlg(d_sprayMgr);
            final PyroMod domain = (PyroMod) d_sprayMgr.getDomain();
            // A return value of 1 from doModal means the dialog was confirmed; any other value
            // leaves everything unchanged.
            if (dlg.doModal() == 1) {
                final String name = dlg.getSprayModelName();

                Particle p = null;
                // A spray model needs a particle that passes the spray filter; the first one found
                // is used, and a water particle is created only when none exist.
                Collection<Particle> parts = domain.getPartList().flatten(SprayModel.getParticleFilter());
                if (parts.isEmpty()) {
                    p = new Particle(Intl.intl("Water_PART"), Particle.Type.LIQUID, new Output(10), null);
                    // The default spray particle uses the water vapor species.
                    p.setSpecies(domain.getExSpecList().get("WATER VAPOR"));
                    final AddTask addTask1 = new AddTask<>(domain.getPartList(), p);
                    final SelectTask sTask = new SelectTask(domain, p);

                    sTask.addTask(addTask1);
                    // The particle is added in its own undoable task before the spray model, so it
                    // exists when the model refers to it.
                    domain.getTaskManager().exec(sTask, Intl.intl("New Particle"));
                } else p = parts.iterator().next();

                final SprayModel obj = new SprayModel(name, p);

                final AddTask<SprayModel> addTask = new AddTask<>(d_sprayMgr, obj);
                final SelectTask sTask = new SelectTask(domain, obj);

                sTask.addTask(addTask);
                domain.getTaskManager().exec(sTask, Intl.intl("New Spray Model"));

                // Refresh the list from the manager before selecting, or the new object would not
                // be in the list yet.
                getList().updateModelView(d_sprayMgr);
                getList().select(obj);

                // Clear the modified flag so that loading the new model does not cause a save
                // prompt straight away.
                d_editor.getEditorPanel().setModified(false);
                updateActions();
            }
        }
    }
}
