/*
 * Provides a modal dialog for managing a reaction list. It plugs four actions (new, library,
 * rename, delete) and a reaction editor panel into the generic manager dialog base. init must be
 * called with the list before the dialog is used. After every list selection change and every
 * successful creation, the actions are enabled again according to whether a list is set and a row
 * is selected. New reactions reach the domain through a select task that wraps an add task, run by
 * the domain's task manager.
 */
package eltabex.gui.reaction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

public class ReactionManagerDlg extends ManagerDlg<Reaction, ReactionList> {

    /**
     * Position matters: updateActions and init refer to these by index, so 0 is new, 1 is library,
     * 2 is rename (cast to RenameAction in init) and 3 is delete.
     */
    private final Action[] d_actions = {
	new NewAction(),
	new LibraryAction(Reaction.class),
	new RenameAction<Reaction>(this, Intl.intl("reaction")),
	new DeleteAction()
    };
    private final IEditor<Reaction> d_editor = new ReactionConfigPanel();
    private ReactionList d_mgr;
    
    public ReactionManagerDlg(JFrame mainframe)
    {
	super(mainframe, Intl.intl("Edit Reactions"), true);
    }
    
    /**
     * New and library need only a list; rename and delete also need a selected index above -1.
     */
    private void updateActions()
    {
	d_actions[0].setEnabled(d_mgr != null);
	d_actions[1].setEnabled(d_mgr != null);
	d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	d_actions[3].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
    }
    
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
	super.valueChanged(e);
	updateActions();
    }
    
    public void init(ReactionList mgr, Reaction selItem)
    {
	d_mgr = mgr;
	((RenameAction<?>) d_actions[2]).init(mgr);
	super.init(d_mgr, d_editor, d_actions, selItem);
	updateActions();
    }
    
    @SuppressWarnings("unchecked")
    private class NewAction extends guiAction {
	public NewAction()
	{
	    super(Intl.intl("New") + "...");
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
	    // Creation goes ahead only when preSave succeeds.
	    if (!preSave()) return;
	    
	    int ix = getList().getSelectedIx();
	    // The current selection is offered to NewReactionDlg as a possible base, or null when no
	    // row is selected.
	    Reaction selObj = ix > -1 ? getList().getItem(ix) : null;
	    NewReactionDlg dlg = new NewReactionDlg(d_mgr, selObj);
	    if (dlg.doModal() == 1) {
		final String name = dlg.getName();
		final Reaction baseReac = dlg.getBaseReac();
		
		final Reaction reac = new Reaction(name, false);
		// The default fuel is set before imprint is called, so data copied from a chosen base
		// reaction is applied on top of that default.
		if (reac.getFuel() == null) {
		    reac.setFuel(ExSpecList.getDefaultFuel(true));
		}
		if (baseReac != null) {
		    reac.imprint(baseReac);
		}
		
		// The add task is nested inside the select task so that one named exec runs both. When the
		// flattened reaction list is still empty, a set-active step is appended, so the first
		// reaction created becomes the active one.
		AddTask addTask = new AddTask<>(d_mgr, reac);
		PyroMod d = (PyroMod) d_mgr.getDomain();
		SelectTask selTask = new SelectTask(d, reac);
		selTask.addTask(addTask);
		
		if (d.getReactions().flatten().size() == 0) {
		    selTask.addTask(d.getReactions().taskSetActiveReaction(reac));
		}
		
		d.getTaskManager().exec(selTask, Intl.intl("New Reaction"));
		// The view is refreshed from the list before the new reaction is selected in it, and the
		// action states are then recomputed for that selection.
		getList().updateModelView(d_mgr);
		getList().select(reac);
		updateActions();
	    }
	    
	}
    }
    
}
