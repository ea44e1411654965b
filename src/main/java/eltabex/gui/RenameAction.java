package eltabex.gui;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SetNameTask;
import eltabex.util.Util;

import thunderheadeng.gui.guiAction;

/**
 * Renames the record selected in a {@link ManagerDlg}: asks for the new name, checks it and
 * renames through an undoable task.
 */
public class RenameAction<T extends IPyroObject> extends guiAction
{
	private final ManagerDlg<T, ?> d_dlg;
	private final String d_typeName;
	private Composite<?> d_mgr;

	/**
	 * @param dlg the dialog whose selected record is renamed
	 * @param typeName the kind of record, as shown in the prompt ("surface")
	 */
	public RenameAction(ManagerDlg<T, ?> dlg, String typeName)
	{
		super(Intl.intl("Rename..."));
		d_dlg = dlg;
		d_typeName = typeName;
		putValue(ManagerDlg.KEY, KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F2, 0, true));
	}

	/** @param mgr the container of the records the dialog lists */
	public void init(Composite<?> mgr)
	{
		d_mgr = mgr;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void actionPerformed(ActionEvent e)
	{
		// The action does nothing until init gives it the container, or when preSave fails.
		if (d_mgr == null || !d_dlg.preSave())
			return;
		int ix = d_dlg.getList().getSelectedIx();
		if (ix < 0)
			return;
		T item = d_dlg.getList().getItem(ix);
		if (!(item instanceof INamed))
			return;
		INamed named = (INamed) item;
		Object input = JOptionPane.showInputDialog(d_dlg,
			String.format(Intl.intl("New name of the %s:"), d_typeName),
			String.format(Intl.intl("Rename %s"), d_typeName), JOptionPane.PLAIN_MESSAGE, null, null,
			named.getName());
		// Null means the user cancelled.
		if (input == null)
			return;
		PyroMod mod = d_mgr.getDomain();
		String name;
		try
		{
			// The name returned, not the text typed, is used. A rejected name throws, and its
			// message is shown.
			name = Util.validateName(mod, named, input.toString());
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(d_dlg, ex.getLocalizedMessage(), Intl.intl("Invalid Name"),
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		// An unchanged name adds no step to the undo history.
		if (name.equals(named.getName()))
			return;
		mod.getTaskManager().exec(new SetNameTask(named, name), Intl.intl("Rename"));
		// the list is sorted by name: the record may move
		((ManagerDlg.RecordList) d_dlg.getList()).updateModelView(d_mgr);
		// The record is selected by itself, not by index, as sorting may have moved it.
		d_dlg.getList().select(item);
		d_dlg.initItem(item);
	}
}
