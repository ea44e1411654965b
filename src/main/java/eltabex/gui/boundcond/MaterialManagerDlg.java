package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

/**
 * Manager dialog for materials as associated with boundary conditions.
 */
public class MaterialManagerDlg extends ManagerDlg {

	private MaterialManager d_matMgr;
	private final Action d_actions[];
	private final IEditor d_editor;
	private JFrame d_owner;

	public MaterialManagerDlg(JFrame owner) {
		super(owner, Intl.intl("Edit Materials"), true);
		d_owner = owner;
		// The order is fixed: updateActions and init reach these actions by index (0 new, 2
		// rename, 3 delete); index 1, the library action, is never toggled here.
		d_actions =
			new Action[] {
				this.new NewAction(),
				new LibraryAction(Material.class),
				new RenameAction<Material>(this, Intl.intl("material")),
				new DeleteAction()};
		d_editor = new MaterialPanel(this);
	}

	private class NewAction extends guiAction {
		public NewAction() {
			super(Intl.intl("New") + "...");
		}
		public void actionPerformed(ActionEvent e) {
			// Pending edits to the current material are saved first; if that fails, nothing is
			// created.
			if (!preSave())
				return;
			//try to get the selected material type
			Material mat = null;
			//use the selected material as the base
			int ix = getList().getSelectedIx();
			if (ix >= 0)
				mat = (Material) getList().getItem(ix);
			NewMaterialDlg nmd =
				new NewMaterialDlg(
					MaterialManagerDlg.this,
					d_matMgr,
					mat);
			PyroMod mod = (PyroMod) d_matMgr.getDomain();
			//show the new material dialog
			if (nmd.doModal() != 1)
				return;
			//get the type and name
			Material base = nmd.getBaseMat();
			// Without a type or template there is nothing to copy properties from, so no material
			// is made.
			if (base == null)
				return;
			//create a new material based on it
			mat =
				new Material(
					nmd.getName(),
					base.getPyrolysis(),
					base.getThermalProps());
			//register the new object (warning - will lose this selection)
			AddTask t1 = new AddTask(d_matMgr, mat);
			// The add runs inside the select task so both happen as one undoable step; the
			// selection is then redone in the list because the exec loses it.
			SelectTask t2 = new SelectTask(mod, mat);
			t2.addTask(t1);
			mod.getTaskManager().exec(t2, Intl.intl("New Material"));
			//select
			getList().updateModelView(MaterialManagerDlg.this.d_matMgr);
			getList().select(mat);
			//update info
			d_editor.getEditorPanel().setModified(false);
			updateActions();
		}
	}

	private void updateActions() {
		int ix = getList().getSelectedIx();
		//new
		d_actions[0].setEnabled(d_matMgr != null);
		//rename
		d_actions[2].setEnabled(d_matMgr != null && ix > -1);
		//delete
		d_actions[3].setEnabled(d_matMgr != null && ix > -1);
	}

	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		updateActions();
	}

	public void init(MaterialManager mgr, Material m) {
		d_matMgr = mgr;
		((RenameAction) d_actions[2]).init(d_matMgr);
		super.init(d_matMgr, d_editor, d_actions, m);
		updateActions();
	}

}
