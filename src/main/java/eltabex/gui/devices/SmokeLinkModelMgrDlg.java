/*
 * Provides the modal dialog that manages smoke link models. It combines the list from the
 * ManagerDlg base, a SmokeLinkModelEditor for the selected model, and New, Library, Rename and
 * Delete actions. init must be called with a manager before the actions can work: until then d_mgr
 * is null and updateActions keeps New, Rename and Delete disabled. The New action asks for a name
 * in a small nested dialog, adds the model through the domain's task manager, then selects it in
 * the list.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.TaskManager;

public class SmokeLinkModelMgrDlg extends ManagerDlg<SmokeLinkModel, SmokeLinkModelMgr>
{
	private final IEditor d_editor ;
	/**
	 * updateActions and init reach these by position: 0 is New, 2 is Rename, 3 is Delete.
	 * Reordering the array needs matching changes there; the library action at 1 is never enabled
	 * or disabled here.
	 */
	private final Action [] d_actions = {
					new NewAction(),
					new LibraryAction(eltabex.domain.devices.detectors.SmokeLinkModel.class),
					new RenameAction<SmokeLinkModel>(this, Intl.intl("smoke link model")),
					new DeleteAction(),
	};

	private SmokeLinkModelMgr d_mgr;

	public SmokeLinkModelMgrDlg(JFrame owner) {

		super(owner, Intl.intl("Smoke Detector Models"), true);

		d_editor = new SmokeLinkModelEditor();
		setPreviewTypes("PROP", "RAMP");
		updateActions();
	}

	public void updateActions() {
		// Rename and Delete also need a list selection; an index of -1 means nothing is selected.
		d_actions[0].setEnabled(d_mgr != null); // new
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1); // rename
		d_actions[3].setEnabled(d_mgr != null && getList().getSelectedIx() > -1); // delete
	}
	@Override public void valueChanged( ListSelectionEvent e ) {
		super.valueChanged(e);
		updateActions();
	}

	public void init( SmokeLinkModelMgr mgr, SmokeLinkModel defItem )
	{
		d_mgr = mgr;
        ((RenameAction<SmokeLinkModel>)d_actions[2]).init(d_mgr);
        super.init(d_mgr, d_editor, d_actions, defItem);
		updateActions();
	}


	@Override public boolean validateData( boolean showMsg, boolean takeFocus ) {
		// The base checks and the model editor's checks must both pass; the editor's checks are
		// skipped once the base checks fail.
		return super.validateData(showMsg, takeFocus) && ((SmokeLinkModelEditor)d_editor).validateData(showMsg, takeFocus);
	}


	private class NewSMDlg extends guiDialog {

		SmokeLinkModelEditor d_editor = null;

		private guiTextField d_name = null;

		public NewSMDlg(SmokeLinkModelEditor m)
		{
			super(Application.getApp().getActiveFrame(), Intl.intl("New Model"), 9);

			d_editor = m;

			// The field starts with a name generated from the domain's registry of smoke link
			// model names.
			d_name = new guiTextField(generateUniqueName());

			guiPanel p = getDialogPane();
			p.setLayout(new GridBagLayout());

			GridBagUtil.add(p, new guiLabel(Intl.intl("Model Name") + ":"), 0, 0, 1, 1,
							0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
							GridBagConstraints.WEST);
			GridBagUtil.add(p, d_name, 1, 0, 1, 1,	0, 0, 6, 0);
		}


		@Override public boolean validateData(boolean showMsg, boolean takeFocus) {
			if ( !super.validateData(showMsg, takeFocus) ) return false;

			// make sure this name isn't taken
			String name = d_name.getText();

			// A registered name is rejected before the empty check runs; each failure shows a
			// message, requests focus and returns false.
			if (  ((PyroMod) d_mgr.getDomain()).getNames(SmokeLinkModel.class).isRegistered(name)  ) {
				showMessageBox(Intl.intl("Model name already in use.") + "\n" +
								Intl.intl("Each model must have a unique name."));
				requestFocusHack();
				return false;
			}

			if ( d_name.getText().length() < 1 ) {
				showMessageBox(Intl.intl("You must name the model."));
				requestFocusHack();
				return false;
			}
			return true;
		}



		@Override public int doModal() {
			return super.doModal();
		}

		/**
		 * Returns the text field's value; NewAction uses it as the new model's name.
		 */
		@Override public String getName() { return d_name.getValue(); }

		private String generateUniqueName() {
			return ((PyroMod)d_mgr.getDomain()).getNames(SmokeLinkModel.class).generateName();
		}

		private boolean nameInUse( String name ) {
			return ((PyroMod)d_mgr.getDomain()).getNames(SmokeLinkModel.class).isRegistered(name);
		}

		protected class typeCBRenderer extends DefaultListCellRenderer
		{
			private Font d_normalFont = new Font("Sans Serif", Font.BOLD, 11);

			@Override
			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
			{
				super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
				if ( (Material)value == null ) return this;

				setText(((Material)value).getName());

				setFont(d_normalFont);
				return this;
			}
		}
	}

	private class NewAction extends guiAction {
		public NewAction() {
			super(Intl.intl("New"));
		}

		@Override public void actionPerformed( ActionEvent e ) {

			// Stops before any dialog is shown if preSave returns false.
			if ( !preSave() ) return;

			NewSMDlg d = new NewSMDlg((SmokeLinkModelEditor) d_editor);

			PyroMod domain = (PyroMod)d_mgr.getDomain();

			// Only a doModal result of 1 creates a model.
			if ( d.doModal() == 1 ) {
				// The model is added by running an AddTask through the domain's task manager; the
				// list is then refreshed from the manager, and the new model is selected.
				SmokeLinkModel m = new SmokeLinkModel(d.getName());
				((TaskManager) domain.getTaskManager()).exec(new AddTask<>(d_mgr, m),
								Intl.intl("New Smoke Detector Link Model"));

				getList().updateModelView(d_mgr);
				getList().select(m);
				updateActions();
			}

		}
	}

}
