/*
 * Shows a manager dialog for activation controls, built on ManagerDlg, with a ControlPnl editor
 * and the New, Rename and Delete actions, which init passes to the superclass. The New action asks
 * for a name and builds a ControlBridge. It then runs an add task nested inside a select task
 * through the domain's task manager, refreshes the list and selects the new control. All three
 * actions stay disabled until init stores a manager, and every list selection change re-checks
 * them.
 */
package eltabex.gui.controls;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.guiAction;

public class ControlDlg extends ManagerDlg<ControlBridge, ControlMgr> {
  private final ControlPnl d_controlPnl;

  private ControlMgr d_mgr;


  //
  // Actions
  //
  private final Action d_actions[];

  private final Action d_new = new NewAction();
  private final Action d_delete = new DeleteAction();
  private final Action d_rename;

  private class NewAction extends guiAction {
    public NewAction() {
      super(Intl.intl("New") + "...");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // If preSave reports false, the New action stops before any dialog opens or anything is
      // created.
      if (!preSave()) {
        return;
      }

      int index = getList().getSelectedIx();
      ControlBridge initCtrl = null;
      if (index >= 0) {
        initCtrl = (ControlBridge) getList().getItem(index);
      }

      NewControlDlg newDlg = new NewControlDlg(d_mgr);
      if (newDlg.doModal() == 1) {
        ControlBridge newCtrl = new ControlBridge(newDlg.getName());

        // exec Control Add
        PyroMod mod = (PyroMod) d_mgr.getDomain();

        AddTask task1 = new AddTask<>(d_mgr, newCtrl);
        SelectTask task2 = new SelectTask(mod, newCtrl);

        // Nesting the add task inside the select task lets one exec call run both under the single
        // "New Control" label.
        task2.addTask(task1);

        mod.getTaskManager().exec(task2, Intl.intl("New Control"));

        getList().updateModelView(d_mgr);

        getList().select(newCtrl);

        // The editor is marked unmodified after the new control is selected, so the fresh
        // selection does not count as a pending edit.
        d_controlPnl.getEditorPanel().setModified(false);
        updateActions();
      }
    }

  };


  /***************************************************************************
   * c'tors
   */
  public ControlDlg(JFrame mainFrame) {
    super(mainFrame, Intl.intl("Activation Controls"), false);

    d_rename = new RenameAction<ControlBridge>(this, Intl.intl("control"));
    d_actions = new Action[] { d_new, d_rename, d_delete };

    // Add controls
    d_controlPnl = new ControlPnl();

    setResizable(true);
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    super.valueChanged(e);

    updateActions();
  }

  private void updateActions() {
    int index = getList().getSelectedIx();

    // New needs only a manager, while Rename and Delete also need a selected row (index above -1).
    d_new.setEnabled(d_mgr != null);
    d_rename.setEnabled(d_mgr != null && index > -1);
    d_delete.setEnabled(d_mgr != null && index > -1);
  }

  public void init(ControlMgr mgr, ControlBridge selObj) {
    d_mgr = mgr;
    ((RenameAction<ControlBridge>) d_rename).init(mgr);
    // The rename action gets the manager before the superclass init, so it is ready when the list
    // first shows.
    super.init(d_mgr, d_controlPnl, d_actions, selObj);

    updateActions();
  }
}
