/*
 * Manages zones in a modal dialog built on the generic manager base, with ZonePnl as the editor
 * and new, rename and delete actions. init must be given the zone manager before use; it also
 * hands the manager to the rename action. The preview shows the zone together with leak objects
 * built from the panel's current table, without writing them to the model. New zones start as a 10
 * m cube at the origin and are added through a select task that wraps an add task.
 */
package eltabex.gui.zones;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.guiAction;
import thunderheadeng.units.UnitAABox;

public class ZoneDlg extends ManagerDlg<Zone, ZoneMgr> {
    
    private final ZonePnl d_pnl;
    private ZoneMgr d_mgr;

    private final Action[] d_actions;
    private final Action d_new = new NewAction();
    private final Action d_rename = new RenameAction<>(this, Intl.intl("zone"));
    private final Action d_delete = new DeleteAction();
    
    public ZoneDlg(JFrame mainframe, PyroMod d) {
	super(mainframe, Intl.intl("Edit Zones"), true);
	// Built in the constructor from the action fields, which are already initialized by the time
	// this body runs.
	d_actions = new Action[] {
	    d_new, d_rename, d_delete
	};
	
	d_pnl = new ZonePnl(d);
	setResizable(true);
    }
    
    private void updateActions()
    {
	int ix = getList().getSelectedIx();
	
	d_new.setEnabled(d_mgr != null);
	// Rename and delete need a selected index above -1 as well as a manager.
	d_rename.setEnabled(d_mgr != null && ix > -1);
	d_delete.setEnabled(d_mgr != null && ix > -1);
    }
    
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
	super.valueChanged(e);
	updateActions();
    }
    
    public void init(ZoneMgr mgr, Zone selItem)
    {
	d_mgr = mgr;
	((RenameAction<?>) d_rename).init(mgr);
	super.init(d_mgr, d_pnl, d_actions, selItem);
	updateActions();
    }
    
    @Override
    public void setPreview(Zone obj, boolean hideOthers)
    {
	// A fresh BridgeList receives the leaks from the panel's unsaved table, so the preview
	// reflects pending edits while the domain's bridges stay unchanged.
	BridgeList tmplList = new BridgeList();
	d_pnl.previewLeakTblMdl(obj, tmplList);
	final List previewObjs = tmplList.flatten().stream().collect(Collectors.toList());
	previewObjs.add(obj);
	getPreviewPnl().setRecord(previewObjs, hideOthers);
    }

    private class NewAction extends guiAction {
	public NewAction()
	{
	    super(Intl.intl("New") + "...");
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	    if (!preSave()) return;
	    
	    int ix = getList().getSelectedIx();
	    Zone selObj = null;
	    if (ix >= 0) {
		selObj = getList().getItem(ix);
	    }
	    
	    NewDlg dlg = new NewDlg(d_mgr, Zone.class, Intl.intl("zone"));
	    if (dlg.doModal() == 1) {
		// The default box runs from 0 to 10 along each axis, in metres.
		Zone newObj = new Zone(dlg.getName(), new UnitAABox(0, 0, 0, 10, 10, 10, SI.METER));
		PyroMod d = (PyroMod) d_mgr.getDomain();
		AddTask addTask = new AddTask<>(d_mgr, newObj);
		SelectTask selTask = new SelectTask(d, newObj);
		selTask.addTask(addTask);
		d.getTaskManager().exec(selTask, Intl.intl("New Zone"));

		// The view is refreshed before the new zone is selected; the editor is then marked
		// unmodified and the actions are recomputed.
		getList().updateModelView(d_mgr);
		getList().select(newObj);
		d_pnl.getEditorPanel().setModified(false);
		updateActions();
	    }
	}
    }

}
