/* Stand-in for the thunderheadeng Swing toolkit: the editing panel with change tracking. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ItemEvent;
import java.util.Observer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import thunderheadeng.gui.colorscheme.ColorButton;

/**
 * Panel that tracks edits: every field added to it (also inside plain containers) touches its
 * {@link Comm}, which marks the panel modified and notifies the panel's observers. Nested
 * guiPanels forward their changes. Validation and the modified flag reach all descendants.
 */
public class guiPanel extends javax.swing.JPanel implements Modifiable, Validateable
{
	private static final String HOOKED = "guiPanel.hooked";

	protected final Comm d_comm = new Comm(this);

	private boolean d_modified;

	private int d_waitCount;

	/** A panel with a BorderLayout, as its callers' BorderLayout constraints expect. */
	public guiPanel()
	{
		super(new BorderLayout());
	}

	public guiPanel(LayoutManager layout)
	{
		super(layout);
	}

	public Comm getComm()
	{
		return d_comm;
	}

	public void addObserver(Observer o)
	{
		d_comm.addObserver(o);
	}

	public void removeObserver(Observer o)
	{
		d_comm.deleteObserver(o);
	}

	void markModified()
	{
		d_modified = true;
	}

	@Override
	public boolean isModified()
	{
		return d_modified || anyModified(this);
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
		if (!modified)
			clearModified(this);
	}

	/** Validates every enabled, visible descendant (and hidden tab pages) that can be validated, stopping at the first failure. */
	@Override
	public boolean validateData(boolean showMsg, boolean setFocus)
	{
		return validateChildren(this, showMsg, setFocus);
	}

	/** Enables or disables the panel with every field inside it; the check box links inside are applied anew when it is enabled. */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		LinkStatus.apply(enabled, getComponents());
	}

	/** Shows a message box over this panel. */
	public void showMessageBox(String msg)
	{
		JOptionPane.showMessageDialog(this, msg);
	}

	/** Gives the focus back to the last focused field of this panel's window after a message box. */
	public void requestFocusHack()
	{
		Window w = SwingUtilities.getWindowAncestor(this);
		Component c = w != null ? w.getMostRecentFocusOwner() : null;
		SwingUtilities.invokeLater(() -> {
			if (c != null)
				c.requestFocusInWindow();
		});
	}

	/** Shows the wait cursor over this panel's window until the matching {@link #endWaitCursor()}. */
	public void beginWaitCursor()
	{
		if (d_waitCount++ == 0)
			guiUtil.setWaitCursor(SwingUtilities.getRoot(this), true);
	}

	public void endWaitCursor()
	{
		if (d_waitCount > 0 && --d_waitCount == 0)
			guiUtil.setWaitCursor(SwingUtilities.getRoot(this), false);
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index)
	{
		super.addImpl(comp, constraints, index);
		hook(comp);
	}

	private void hook(Component comp)
	{
		if (comp instanceof JComponent) {
			JComponent jc = (JComponent) comp;
			if (jc.getClientProperty(HOOKED) == d_comm)
				return;
			jc.putClientProperty(HOOKED, d_comm);
		}
		if (comp instanceof guiPanel)
			((guiPanel) comp).d_comm.addObserver(d_comm);
		else if (comp instanceof ColorButton)
			((ColorButton) comp).addObserver(d_comm);
		else if (comp instanceof ImageBtn)
			((ImageBtn) comp).addObserver((o, arg) -> d_comm.touch(arg), false);
		else if (comp instanceof JTextComponent) {
			JTextComponent tc = (JTextComponent) comp;
			tc.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) { edited(tc, e); }
				public void removeUpdate(DocumentEvent e) { edited(tc, e); }
				public void changedUpdate(DocumentEvent e) { }
			});
		}
		else if (comp instanceof JComboBox)
			((JComboBox<?>) comp).addActionListener(d_comm);
		else if (comp instanceof JToggleButton)
			((JToggleButton) comp).addItemListener((ItemEvent e) -> d_comm.touch(e));
		else if (comp instanceof JSpinner)
			((JSpinner) comp).addChangeListener(e -> d_comm.touch(e));
		else if (comp instanceof JTable)
			((JTable) comp).getModel().addTableModelListener(e -> d_comm.touch(e));
		else if (comp instanceof Container) {
			Container c = (Container) comp;
			for (Component child : c.getComponents())
				hook(child);
			c.addContainerListener(new ContainerAdapter() {
				@Override
				public void componentAdded(ContainerEvent e)
				{
					hook(e.getChild());
				}
			});
		}
	}

	private void edited(JTextComponent tc, DocumentEvent e)
	{
		if (tc.isEditable())
			d_comm.touch(e);
	}

	private static boolean anyModified(Container c)
	{
		for (Component child : c.getComponents()) {
			if (child instanceof Modifiable) {
				if (((Modifiable) child).isModified())
					return true;
			} else if (child instanceof Container && anyModified((Container) child))
				return true;
		}
		return false;
	}

	private static void clearModified(Container c)
	{
		for (Component child : c.getComponents()) {
			if (child instanceof Modifiable)
				((Modifiable) child).setModified(false);
			else if (child instanceof Container)
				clearModified((Container) child);
		}
	}

	static boolean validateChildren(Container c, boolean showMsg, boolean setFocus)
	{
		for (Component child : c.getComponents()) {
			// the pages of a tabbed pane that are not on top are hidden but still validated
			if ((!child.isVisible() && !(c instanceof JTabbedPane)) || !child.isEnabled())
				continue;
			if (child instanceof Validateable) {
				if (!((Validateable) child).validateData(showMsg, setFocus))
					return false;
			} else if (child instanceof Container && !validateChildren((Container) child, showMsg, setFocus))
				return false;
		}
		return true;
	}
}
