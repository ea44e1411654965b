/*
 * Runs a modal dialog for managing heat detector link models. It builds four actions (new,
 * library, rename, delete) and a HeatLinkModelPanel editor, then hands them to the ManagerDlg base
 * together with a manager in init. NewAction and the enable rules read d_heatMgr, which only init
 * sets. So init has to run before the actions are used. Creating a model executes a select task
 * that wraps an add task, refreshes the list and selects the new entry. Every selection change
 * re-runs updateActions.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

public class HeatLinkModelManagerDlg extends ManagerDlg {

	private JFrame d_owner;
	/**
	 * Entries are addressed by index: 0 is New, 2 is cast to RenameAction in init, and 2 and 3 are
	 * toggled by selection. Reordering the array breaks both.
	 */
	private final Action[] d_actions;
	private final IEditor<HeatLinkModel> d_editor;
	private HeatLinkModelMgr d_heatMgr;

	public HeatLinkModelManagerDlg(JFrame owner) {

		super(owner, Intl.intl("Heat Detector Models"), true);
		d_owner = owner;
		d_actions = new Action[] { new NewAction(),
				new LibraryAction(HeatLinkModel.class),
				new RenameAction<>(this,
						Intl.intl("heat link model")), new DeleteAction() };
		d_editor = new HeatLinkModelPanel(this);

		setPreviewTypes("PROP", "RAMP");

	}

	private class NewAction extends guiAction {

		public NewAction() {

			super(Intl.intl("New") + "...");

		}

		public void actionPerformed(ActionEvent e) {

			// If preSave reports failure, the dialog is not opened and nothing is created.
			if (!preSave())
				return;

			PyroMod domain = (PyroMod) d_heatMgr.getDomain();
			NewHeatLinkModelDlg dlg = new NewHeatLinkModelDlg(domain);

			// 1 is the dialog's OK result
			if (dlg.doModal() == 1) {

				HeatLinkModel mdl = new HeatLinkModel(dlg.getHeatLinkName());
				AddTask<HeatLinkModel> addTask = new AddTask<HeatLinkModel>(
						d_heatMgr, mdl);

				// The add task is nested in the select task, so one exec call runs both under a
				// single label.
				SelectTask selTask = new SelectTask(domain, mdl);
				selTask.addTask(addTask);
				domain.getTaskManager().exec(selTask,
						Intl.intl("New Heat Detector Link Model"));
				// The list is refreshed first so that select can find the newly added model.
				getList().updateModelView(d_heatMgr);
				getList().select(mdl);

				// No unsaved changes
				d_editor.getEditorPanel().setModified(false);
				updateActions();

			}

		}
	}

	private void updateActions() {

		// A value of -1 means no row is selected.
		int sel = getList().getSelectedIx();

		// New is enabled whenever a manager is set
		d_actions[0].setEnabled(d_heatMgr != null);

		// Rename and Delete need a manager and a selected row. With sel = -1 both are disabled.
		d_actions[2].setEnabled(d_heatMgr != null && sel > -1);
		d_actions[3].setEnabled(d_heatMgr != null && sel > -1);

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {

		super.valueChanged(e);
		updateActions();

	}

	public void init(HeatLinkModelMgr heatMgr, HeatLinkModel initSel) {

		d_heatMgr = heatMgr;
		((RenameAction) d_actions[2]).init(d_heatMgr);

		super.init(d_heatMgr, d_editor, d_actions, initSel);
		updateActions();

	}

}
