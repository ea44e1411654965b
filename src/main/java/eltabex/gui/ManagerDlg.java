package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.util.Util;

import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Sets;
import thunderheadeng.util.Task;

/**
 * Base class for dialogs of this style:
 *
 * <ul>
 * <li>list of the items of a {@link Composite} appears on the left</li>
 * <li>item list is rendered using the current renderer</li>
 * <li>item list supports selection</li>
 * <li>item list change will bring up data editing panel for selected item</li>
 * <li>additional action buttons below the item list</li>
 * </ul>
 *
 * <p> This top level dialog coordinates updating the list when data is
 * changed/deleted in the child editor.
 */
public class ManagerDlg<T extends IPyroObject, MgrT extends Composite<T>>
extends guiDialog implements ListSelectionListener, DlgListener, Observer,
	ActionListener
{

	protected int d_edix;
	private final JFrame d_owner;
	// this is filled at init() time with the editor of the managing composite
	private final guiPanel d_mgrEdPanel;
	// this holds the action buttons below the item list
	private final guiPanel d_actPanel;
	// this is the area where the item editing panel and preview panel are
	private final guiPanel d_edPanel;
	private ListCellRenderer d_ren;
	/** action value key of a KeyStroke bound to the record list */
	public static final String KEY = "KEY";

	private MgrT d_mgr;
	private RecordList d_recs; // this is the list box manager
	private IEditor<T> d_editor; // IEditor results get update()d/refreshed
	private IEditor<MgrT> d_mgrEditor;
	private FDSRecordPreviewPanel d_preview;
	private T d_tempRecord; // to allow for updating
	private boolean d_previewLock = false; // don't react to updates temporarily

	/**
	 * Inherit from ManagerDlg and call init(mgr, new XEditor(), actions) to
	 * have a generic dialog to create a list of items of type T.
	 */
	protected ManagerDlg(JFrame owner, String title)
	{
		this(owner, title, false);
	}

	/**
	 * Inherit from ManagerDlg and call init(mgr, .., actions) to have a generic
	 * dialog to create a list of items of type T.
	 *
	 * @param includePreview if true, a preview panel will be shown
	 */
	protected ManagerDlg(JFrame owner, String title, boolean includePreview)
	{
		super(owner, title, 11);
		d_owner = owner;

		d_mgr = null;
		d_editor = null;
		d_mgrEditor = null;

		d_ren = new ManagedListCellRen();

		d_recs = new RecordList();
		d_recs.addListener(this);

		d_tempRecord = null;
		d_preview = null;

		if (includePreview &&
			PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW))
		{
			d_preview =
				new FDSRecordPreviewPanel(
					FDS.newRenderer(EltaBex.getApp().getMediator()),
					EltaBex.getApp().getFDSRenderProps());
			d_preview.setEnabled(false);
		}

		d_edix = -1;

		addDlgListener(this);

		CloseListener cl = new CloseListener();

		KeyStroke escKS = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

		// override closing operation
		getRootPane().unregisterKeyboardAction(escKS);
		getRootPane().registerKeyboardAction(cl, escKS,
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The dialog's stock cancel handling is replaced so closing runs through closePressed and
		// can prompt to save.
		removeWindowListener(super.d_cancelListener);
		addWindowListener(cl);

		guiPanel rootPnl = getDialogPane();
		rootPnl.setLayout(new BorderLayout());

		// to support the GridBagLayout on a guiDialog
		d_mgrEdPanel = new guiPanel(new GridBagLayout());
		guiPanel listCtrlPnl = new guiPanel(new GridBagLayout());
		d_edPanel = new guiPanel(new GridBagLayout());
		d_actPanel = new guiPanel(new GridBagLayout());

		GridBagUtil.add(d_actPanel, Box.createGlue(), 0, 100, 1, 1, 0, 0, 0, 0,
			GridBagConstraints.NONE, 1.0, 1.0);

		// list & pane manager
		GridBagUtil.add(listCtrlPnl, d_recs, 0, 0, 1, 1, 0, 0,
			12, 0, GridBagConstraints.BOTH, 1.0, 1.0);

		GridBagUtil.add(listCtrlPnl, d_actPanel, 0, 1, 1, 1, 0, 0,
			0, 0, GridBagConstraints.BOTH, 1.0, 0.0);

		JSplitPane sp = new InvisibleSplitPane(
			JSplitPane.HORIZONTAL_SPLIT, true,
			listCtrlPnl, d_edPanel);
		sp.setDividerSize(12);

		// composite editor and list manager
		rootPnl.add(d_mgrEdPanel, BorderLayout.NORTH);
		rootPnl.add(sp, BorderLayout.CENTER);

		setResizable(true);
	}

	// fired by the escape key and the window close button
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// 16 is the status the close path also sets, so escape, the window button and this
		// listener all end the same way.
		d_status = 16;
		fireButtonPressed(d_status);
	}

	public RecordList getList()
	{
		return d_recs;
	}

	public IEditor<T> getEditor()
	{
		return d_editor;
	}

	protected void setRenderer(ListCellRenderer r)
	{
		d_ren = r;
	}

	/**
	 * Returns true if no other editor data will be lost.
	 */
	protected final boolean preSave()
	{
		final boolean success;

		if (d_editor.isModified())
		{
			switch (showConfirm())
			{
				case JOptionPane.CANCEL_OPTION:
					success = false;
					break;
				case JOptionPane.NO_OPTION:
					// Answering NO reloads the unmodified item so its pending edits are dropped
					// before the caller goes on.
					initItem(getList().getItem(d_edix));
					success = true;
					break;
				case JOptionPane.YES_OPTION:
					// false if bad data
					success = handleYes();
					break;
				default:
					success = false;
			}
		}
		else
		{
			success = true;
		}
		return success;
	}

	/** part of ListSelectionListener implementation */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		if (e.getValueIsAdjusting())
		{
			return; // no thrash
		}

		int ix = getList().getSelectedIx();

		if (d_edix == ix)
		{
			return;
		}

		// The range check guards against a stale index after the item at d_edix was deleted or the
		// list shrank; only then is a save prompt meaningful.
		if ((-1 < d_edix) && (d_edix < d_mgr.flatten().size())
			&& d_editor.isModified())
		{
			switch (showConfirm())
			{
				case JOptionPane.YES_OPTION:
					if (!handleYes())
					{
						handleCancel();
						return;
					}
					break;
				case JOptionPane.NO_OPTION:
					break;
				case JOptionPane.CANCEL_OPTION:
				default:
					handleCancel();
					return;
			}
			// Reached after YES with valid data or after NO; either way the editor is reloaded
			// with the newly selected item before d_edix moves.
			handleNo(ix);
			d_edix = ix;
		} else if (ix > -1)
		{
			d_edix = ix;
			handleNo(ix);
		}
		else
		{
			d_edix = ix;
			initItem(null);
		}
	}

	/**
	 * Object has been kept - update data.
	 */
	protected boolean handleYes()
	{
		T old = getList().getItem(d_edix);
		// suppress preview updates while validating
		d_previewLock = true;
		boolean valid = d_editor.getEditorPanel().validateData(true, true);
		d_previewLock = false;

		if (!valid)
		{
			// Reselecting d_edix refires valueChanged, but since the index equals d_edix it
			// returns early without prompting again.
			getList().select(d_edix); // force back to old selection
			return false;
		}
		commit(old);
		return true;
	}

	/**
	 * Object has been discarded - move on.
	 */
	protected void handleNo(int ix)
	{
		d_edix = ix;

		T el = null;
		if (d_edix > -1)
		{
			el = getList().getItem(d_edix);
		}
		initItem(el);
	}


	/**
	 * Cancel changing of list selection.
	 */
	protected void handleCancel()
	{
		getList().select(d_edix);
	}

	public int showConfirm()
	{
		T item = getList().getItem(d_edix);
		return JOptionPane.showConfirmDialog(this, String.format(
			Intl.intl("Save changes to %s?"), Util.getName(item)));
	}

	/** part of DlgListener implementation */
	@Override
	public void okPressed()
	{
		applyPressed();
	}


	@Override
	public void resetPressed()
	{
		// do nothing
	}


	@Override
	public void helpPressed()
	{
		// do nothing
	}


	@Override
	public void cancelPressed()
	{
		// do nothing
	}

	@Override
	public void closePressed()
	{
		// check for data
		if (d_editor.isModified())
		{
			switch (showConfirm())
			{
				case JOptionPane.NO_OPTION:
					handleNo(d_edix);
					setVisible(false); // now close
					break;
				case JOptionPane.YES_OPTION:
					// try to keep
					if (handleYes())
					{
						handleNo(d_edix);
						setVisible(false);
					}
					else
					{ // vetoed ixn
						handleCancel();
					}
					break;
				case JOptionPane.CANCEL_OPTION:
				default:
					handleCancel();
					break;
			}
		}
		else
		{
			setVisible(false);
		}
	}

	private void commit(T el)
	{
		// update mgr and list data, update() will do the rest

		// to defer update till the end
		((PyroMod) d_mgr.getDomain()).pauseUpdates();

		d_editor.commit(el);

		if (d_preview != null)
		{
			setPreview(el, false);
		}

		((PyroMod) d_mgr.getDomain()).resumeUpdates();
	}

	@Override
	public void applyPressed()
	{
		// defer updates till the end
		((PyroMod) d_mgr.getDomain()).pauseUpdates();

		// push edit updates into list
		if (d_editor.isModified())
		{
			T el;
			// The list selection can differ from d_edix here; the item committed is whatever is
			// currently selected.
			int ix = getList().getSelectedIx();
			el = getList().getItem(ix);

			commit(el);
			getList().repaint();
		}


		// push edit updates into collection manager reference
		if ((d_mgrEditor != null) && d_mgrEditor.isModified())
		{
			d_mgrEditor.commit(d_mgr);
		}

		((PyroMod) d_mgr.getDomain()).resumeUpdates();
	}

	/**
	 * Validates the item editor and the mgr editor, if any.
	 */
	@Override
	public boolean validateData(boolean warn, boolean shallow)
	{
		// stop preview updating
		d_previewLock = true;
		boolean valid = d_editor.getEditorPanel().validateData(warn, shallow) &&
			((d_mgrEditor == null) ||
				d_mgrEditor.getEditorPanel().validateData(warn, shallow));
		d_previewLock = false;
		return valid;
	}

	/**
	 * Wire in editors and actions (but no mgr Editor).
	 *
	 * @param mgr source data model container
	 * @param editor transient EDITOR_CLASS editing model
	 * @param actions array of actions to be associated with buttons
	 */
	protected void init(MgrT mgr, IEditor<T> editor, Action[] actions)
	{
		init(mgr, editor, actions, null);
	}

	/**
	 * Wire in editors and actions (but no mgr Editor).
	 *
	 * @param mgr source data model container
	 * @param editor transient EDITOR_CLASS editing model
	 * @param actions array of actions to be associated with buttons
	 * @param selItem {@link IPyroObject} item to initially select in list,
	 * null implies positional logic
	 */
	protected void init(MgrT mgr, IEditor<T> editor, Action[] actions,
		T selItem)
	{
		init(mgr, editor, null, actions, selItem);
	}

	/**
	 * Wire in editors and actions.
	 *
	 * @param mgr source data model container
	 * @param editor transient EDITOR_CLASS editing model
	 * @param mgrEditor transient MGR_CLASS editing model
	 * @param actions array of actions to be associated with buttons
	 */
	protected void init(MgrT mgr, IEditor<T> editor, IEditor<MgrT> mgrEditor,
		Action[] actions)
	{
		init(mgr, editor, mgrEditor, actions, null);
	}

	/**
	 * May fire a ListSelectionEvent to change the current selection.
	 *
	 * @param mgr source data model container
	 * @param editor transient T editing model
	 * @param mgrEditor transient MgrT editing model
	 * @param actions array of actions to be associated with buttons
	 * @param selItem item to select in the list, may be null
	 */
	protected void init(MgrT mgr, IEditor<T> editor, IEditor<MgrT> mgrEditor,
		Action[] actions, T selItem)
	{
		// stop listening to existing editor callbacks
		if (d_editor != null)
		{
			// Without removing the old editor, its changes would still reach update() after a
			// re-init.
			d_editor.removeObserver(this);
		}
		d_mgr = mgr;
		d_editor = editor;
		d_mgrEditor = mgrEditor;

		// also auto-selects first item in list, if possible
		d_recs.setModel(d_mgr, d_ren);

		// load up any data for editing the MGR_CLASS data object
		if (d_mgrEditor != null)
		{
			d_mgrEditor.init(d_mgr);
		}

		// Resetting to -1 makes the following select(0) differ from d_edix and load the first item
		// into the editor.
		d_edix = -1;
		if (d_mgr.flatten().size() > 0)
		{
			d_recs.select(0);
		}

		// set up actions
		d_actPanel.removeAll();
		for (int i = 0; i < actions.length; i++)
		{
			final Action act = actions[i];
			final KeyStroke ks = (KeyStroke) act.getValue(ManagerDlg.KEY);

			// hook up actions to associated key events
			if (ks != null)
			{
				// Every action shares the "released" key, so only the last action with a KEY stays
				// bound in the action map.
				d_recs.d_list.getInputMap().put(ks, "released");
				d_recs.d_list.getActionMap().put("released", act);
			}

			// wrap actions in buttons
			JButton but = new JButton(act);
			// set up button spacing
			int buttonGap = 6;
			// The last button gets no bottom gap so the panel ends flush; others are spaced by 6.
			if (i == actions.length - 1)
			{
				buttonGap = 0;
			}
			GridBagUtil.add(d_actPanel, but, 0, i, 1, 1, 0, 0,
				buttonGap, 0, GridBagConstraints.HORIZONTAL,
				1.0, 0.0);
		}

		// set up any mgr editing panels
		d_mgrEdPanel.removeAll();
		if (d_mgrEditor != null)
		{
			GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(), 0, 0, 1,
				1, 0, 0, 12, 0, GridBagConstraints.BOTH,
				1.0, 1.0, GridBagConstraints.NORTHWEST);
		}

		// set up any data editing panels and preview panels
		d_edPanel.removeAll();
		if (d_preview == null)
		{
			GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(), 0, 0, 1, 1,
				0, 0, 0, 0, GridBagConstraints.BOTH, 1.0,
				1.0, GridBagConstraints.NORTHWEST);
		}
		else
		{
			JSplitPane sp = new InvisibleSplitPane(
				JSplitPane.VERTICAL_SPLIT, true,
				d_editor.getEditorPanel(),
				d_preview);
			sp.setDividerSize(12);

			GridBagUtil.add(d_edPanel, sp, 0, 0, 1, 1,
				0, 0, 0, 0,
				GridBagConstraints.BOTH, 1.0, 1.0,
				GridBagConstraints.NORTHWEST);
		}

		// now listen to input editor callbacks
		d_editor.addObserver(this);
		pack();
		// A requested item overrides the default first-item selection made above.
		if (selItem != null)
		{
			getList().select(selItem);
		}
	}

	/**
	 * Hooks into IEditor interface.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		// assumes FDSPreviewPanel
		if (d_preview != null && d_tempRecord != null && !d_previewLock)
		{
			// queue update to model
			SwingUtilities.invokeLater(new Runnable()
			{
				// must run on AWT thread
				@Override
				public void run()
				{
					try
					{
						T gen =
							(T) d_editor.preview((T) d_tempRecord);
						if (gen != null)
						{
							ManagerDlg.this.setPreview(gen, true);
							// The generated record becomes the base for the next preview, so edits
							// accumulate on the clone, never on the stored item.
							d_tempRecord = gen;
						}
					}
					catch (Throwable t)
					{
						System.err.println("[2293fa] FDS" +
							" Preview Failed: " + t.getMessage());
						t.printStackTrace();
					}
				}
			});

		}
		d_recs.repaint();
	}

	/**
	 * If preview mode enabled, the editor can display the effect of applying
	 * a change to the selected record.
	 *
	 * @param record transient clone of record that is suitable for
	 * modification/rendering
	 * @param force true to force an update, false for potentially a fast update
	 */
	public void setPreview(T record, boolean force)
	{
		d_preview.setRecord(record, force);
	}

	protected Collection<? extends T> getModelColl(MgrT mgr)
	{
		return Util.sort(mgr);
	}

	/**
	 * Load up data editor with data.
	 */
	@SneakyThrows
	protected void initItem(T rec)
	{
		// set flag to suppress updates
		d_previewLock = true;
		d_editor.init(rec);
		d_previewLock = false;

		if (d_preview != null)
		{
			d_preview.setEnabled((rec != null));
			if (rec != null)
			{
				// The preview works on a clone so rendering changes never touch the record in the
				// model.
				d_tempRecord = (T) rec.clone();
				setPreview((T) d_tempRecord, false);
			}
		}

		if (rec != null)
		{
			EltaBex.getApp().getMediator().getSelectionModel()
				.setSelection(rec);
		}
	}

	public FDSRecordPreviewPanel getPreviewPnl()
	{
		return d_preview;
	}

	public void setPreviewTypes(String... recordTypes)
	{
		setPreviewTypes(Sets.fromArrayHS(recordTypes));
	}

	public void setPreviewTypes(Collection<String> recordTypes)
	{
		FDSRecordPreviewPanel preview = getPreviewPnl();
		if (preview != null)
		{
			preview.setRenderDeps(true);
			preview.setRecordFilter(
				(FDSRenderRecord record) ->
			{
				return recordTypes.contains(record.getType());
			});
		}
	}

	/**
	 * Adds records from the library.
	 */
	protected class LibraryAction extends guiAction
	{
		private final Class<T> d_type;

		public LibraryAction(Class<T> type)
		{
			super(Intl.intl("Add From Library") + "...");
			d_type = type;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (!preSave())
			{
				return;
			}
			int ix = getList().getSelectedIx();
			LibraryDlg dlg = new LibraryDlg(d_owner, d_type);
			dlg.doModal();
			// changes the collection behind the RecordList
			getList().updateModelView(d_mgr);
			// select the preceding item, or the first one
			final int newSel;
			// Selects the item before the old one, falling back to 0. Example: ix 0 with items
			// left gives 0; ix 3 gives 2. An empty list gives -1.
			if (ix - 1 < 0 && !d_mgr.flatten().isEmpty())
			{
				newSel = 0;
			}
			else
			{
				newSel = ix - 1;
			}
			if (ix >= 0)
			{
				getList().select(newSel);
				// When the index is unchanged, valueChanged returns early, so the editor must be
				// reloaded explicitly with the item now at that position.
				if (newSel == ix)
				{
					initItem(getList().getItem(newSel));
				}
			}
		}
	}

	/**
	 * Deletes the selected record.
	 */
	protected class DeleteAction extends guiAction
	{

		public DeleteAction()
		{
			super(Intl.intl("Delete..."));
			putValue(ManagerDlg.KEY, KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_DELETE, 0, true));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			int ix = getList().getSelectedIx();
			T item = getList().getItem(ix);
			PyroMod mod = (PyroMod) d_mgr.getDomain();
			Task t = Actions.getDeleteTask(mod, Arrays.asList(new IPyroObject[]{item}));
			if (t == null)
			{
				return;
			}
			// discard pending edits of the deleted item
			d_editor.getEditorPanel().setModified(false);
			mod.getTaskManager().exec(t, Intl.intl("Delete"));

			// changes the collection behind the RecordList
			getList().updateModelView(d_mgr);
			final int newSel;
			if (ix - 1 < 0 && !d_mgr.flatten().isEmpty())
			{
				newSel = 0;
			}
			else
			{
				newSel = ix - 1;
			}
			getList().select(newSel);
			if (newSel == ix)
			{
				initItem(getList().getItem(newSel));

			}
		}
	}

	/**
	 * Handles the escape key and the window close button.
	 */
	private class CloseListener extends WindowAdapter implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			close();
		}

		@Override
		public void windowClosing(WindowEvent e)
		{
			close();
		}

		private void close()
		{
			d_status = 16;
			fireButtonPressed(16);
		}
	}

	/**
	 * Renders records by name, in italics while the edited record is modified.
	 */
	private class ManagedListCellRen
		extends DefaultListCellRenderer
	{

		private Font d_italic =
			new Font("SansSerif", Font.ITALIC, 11);
		private Font d_plain =
			new Font("SansSerif", Font.PLAIN, 11);

		public ManagedListCellRen()
		{
			super();
		}

		@Override
		public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
		{
			// force the widget to render as text
			Component comp = super.getListCellRendererComponent(list,
				Util.getName((IPyroObject) value), index, isSelected, cellHasFocus);
			comp.setEnabled(((IPyroObject) value).isEnabled());
			// Italics mark only the row being edited, and only while it has unsaved changes;
			// update() repaints the list to keep this current.
			if (index == d_edix && d_editor.isModified())
			{
				comp.setFont(d_italic);
			}
			else
			{
				comp.setFont(d_plain);
			}
			return comp;
		}
	}

	/**
	 * Simple list box of the managed records.
	 */
	public class RecordList extends guiPanel
		implements ListSelectionListener
	{

		private final JList d_list;
		private final JScrollPane d_jsp;
		private final List d_listeners;
		private boolean d_suppressNotify;

		public RecordList()
		{
			super();
			d_list = new JList(); // shows Data
			d_list.addListSelectionListener(this);
			d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			d_jsp = new JScrollPane(d_list);
			d_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			d_jsp.setPreferredSize(new Dimension(120, 180));

			setLayout(new BorderLayout());
			add(d_jsp, BorderLayout.CENTER);

			d_suppressNotify = false;
			d_listeners = new ArrayList();

		}

		public int getSelectedIx()
		{
			return d_list.getSelectedIndex();
		}

		public T getItem(int ix)
		{
			return (T) d_list.getModel().getElementAt(ix);
		}

		public void select(int ix)
		{
			// JList events are also forwarded, but calling explicitly ensures listeners hear even
			// when the index did not change.
			d_list.setSelectedIndex(ix);
			// notify listeners explicitly
			valueChanged();
		}

		public void select(T element)
		{
			d_list.setSelectedValue(element, true);
			valueChanged();
		}

		public void setModel(MgrT mgr, ListCellRenderer ren)
		{
			// the list is filled from the sorted collection
			d_list.setCellRenderer(ren);
			d_list.setModel(new DefaultListModel());
			updateModelView(mgr);
		}

		// refresh the model, values must exist
		public void updateModelView(MgrT mgr)
		{
			DefaultListModel mod = (DefaultListModel) d_list.getModel();
			// Clearing the model drops the selection, so the value is kept to restore it
			// afterwards.
			T selEl = (T) d_list.getSelectedValue(); // lost on clear
			int val = d_jsp.getVerticalScrollBar().getValue();
			// Suppression keeps the clear and refill from sending intermediate selection events to
			// the dialog.
			d_suppressNotify = true;
			mod.clear();
			for (Iterator<? extends T> itr = getModelColl(mgr).iterator();
				 itr.hasNext();)
			{
				mod.addElement(itr.next());
			}
			d_suppressNotify = false;
			// Clamped because the refilled list may be shorter than before.
			val = Math.min(val,
				d_jsp.getVerticalScrollBar().getMaximum());
			d_jsp.getVerticalScrollBar().setValue(val);
			if (mod.contains(selEl))
			{
				// don't affect selection
				d_list.setSelectedValue(selEl, false);
			}
			else
			{
				// If the old item is gone, the first row is chosen; this does not notify listeners
				// since only select() forwards explicitly.
				d_list.setSelectedIndex(0);
			}
		}

		public void addListener(ListSelectionListener l)
		{
			d_listeners.add(l);
		}

		public void removeListener(Object l)
		{
			d_listeners.remove(l);
		}

		private void valueChanged()
		{
			int ix = d_list.getSelectedIndex();
			valueChanged(new ListSelectionEvent(this, ix, ix, false));
		}


		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			if (d_suppressNotify)
			{
				return;
			}
			for (Iterator itr = d_listeners.iterator(); itr.hasNext();)
			{
				ListSelectionListener l = (ListSelectionListener) itr.next();
				l.valueChanged(e);
			}
		}

		public int getNumItems()
		{
			return d_list.getModel().getSize();
		}
	}
}
