/* Stand-in for the thunderheadeng Swing toolkit: the standard dialog with OK/Apply/Cancel buttons. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import eltabex.Intl;

/**
 * Dialog with a content pane ({@link #getDialogPane()}) over a row of standard buttons. The
 * buttons argument is a sum of 1 (OK), 2 (Apply), 4 (Reset), 8 (Cancel), 16 (Close) and 32 (Help);
 * {@link #doModal()} returns the id of the button that closed the dialog.
 */
public class guiDialog extends javax.swing.JDialog implements Modifiable, Validateable
{
	/** The OK button. */
	public static class OkBtn extends JButton
	{
		OkBtn(String text)
		{
			super(text);
		}
	}

	/** The Apply button. */
	public static class ApplyBtn extends JButton
	{
		ApplyBtn(String text)
		{
			super(text);
		}
	}

	private static final int OK = 1, APPLY = 2, RESET = 4, CANCEL = 8, CLOSE = 16, HELP = 32;

	/** Id of the button that closed the dialog; 8 (Cancel) when the window was closed. */
	protected int d_status = CANCEL;

	/** Sets the cancel status when the window is closed; subclasses may replace it. */
	protected final WindowListener d_cancelListener = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e)
		{
			d_status = CANCEL;
			for (DlgListener l : new ArrayList<>(d_listeners))
				l.cancelPressed();
		}
	};

	private final guiPanel d_pane = new guiPanel(new BorderLayout());
	private final javax.swing.JPanel d_buttonPanel = new javax.swing.JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
	private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
	private final List<DlgListener> d_listeners = new ArrayList<>();
	private boolean d_disposeAfterModal = true;
	private boolean d_minSizeEnabled;
	private boolean d_packed;

	public guiDialog(Window owner, String title, int buttons)
	{
		super(owner, title, ModalityType.APPLICATION_MODAL);
		d_pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		d_buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));
		addButton(buttons, OK, new OkBtn(Intl.intl("OK")));
		addButton(buttons, APPLY, new ApplyBtn(Intl.intl("Apply")));
		addButton(buttons, RESET, new JButton(Intl.intl("Reset")));
		addButton(buttons, CANCEL, new JButton(Intl.intl("Cancel")));
		addButton(buttons, CLOSE, new JButton(Intl.intl("Close")));
		addButton(buttons, HELP, new JButton(Intl.intl("Help")));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(d_pane, BorderLayout.CENTER);
		getContentPane().add(d_buttonPanel, BorderLayout.SOUTH);
		if (d_buttons.containsKey(OK))
			getRootPane().setDefaultButton(d_buttons.get(OK));
		int escId = d_buttons.containsKey(CANCEL) ? CANCEL : CLOSE;
		getRootPane().registerKeyboardAction(e -> fireButtonPressed(escId),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		addWindowListener(d_cancelListener);
	}

	private void addButton(int flags, int id, JButton btn)
	{
		if ((flags & id) == 0)
			return;
		btn.addActionListener(e -> fireButtonPressed(id));
		d_buttons.put(id, btn);
		d_buttonPanel.add(btn);
	}

	/** The panel that holds the dialog's content. */
	public guiPanel getDialogPane()
	{
		return d_pane;
	}

	/** The standard button with the given id, or null. */
	public JButton getButton(int id)
	{
		return d_buttons.get(id);
	}

	/** Adds a button of the caller's own left of the standard buttons. */
	public void addButton(JButton btn)
	{
		d_buttonPanel.add(btn, d_buttonPanel.getComponentCount() - d_buttons.size());
	}

	public void addDlgListener(DlgListener l)
	{
		d_listeners.add(l);
	}

	public void setDisposeAfterModal(boolean dispose)
	{
		d_disposeAfterModal = dispose;
	}

	/** When enabled, the dialog cannot be made smaller than its packed size. */
	public void setMinimumSizeEnabled(boolean enabled)
	{
		d_minSizeEnabled = enabled;
		setMinimumSize(enabled && d_packed ? getPreferredSize() : null);
	}

	/** Called before the dialog is shown; subclasses finish their set-up here. */
	protected void init()
	{
	}

	/**
	 * Acts as if the button with the given id was pressed: OK and Apply validate first, OK and
	 * Cancel close the dialog, Close closes it unless a listener handles it.
	 */
	protected void fireButtonPressed(int id)
	{
		List<DlgListener> ls = new ArrayList<>(d_listeners);
		switch (id) {
		case OK:
			if (!validateData(true, true))
				return;
			d_status = OK;
			for (DlgListener l : ls)
				l.okPressed();
			setVisible(false);
			break;
		case APPLY:
			if (!validateData(true, true))
				return;
			for (DlgListener l : ls)
				l.applyPressed();
			break;
		case RESET:
			for (DlgListener l : ls)
				l.resetPressed();
			break;
		case CANCEL:
			d_status = CANCEL;
			for (DlgListener l : ls)
				l.cancelPressed();
			setVisible(false);
			break;
		case CLOSE:
			d_status = CLOSE;
			for (DlgListener l : ls)
				l.closePressed();
			if (ls.isEmpty())
				setVisible(false);
			break;
		case HELP:
			for (DlgListener l : ls)
				l.helpPressed();
			break;
		default:
			d_status = id;
			setVisible(false);
		}
	}

	/** Shows the dialog modally and returns the id of the button that closed it. */
	public int doModal()
	{
		d_status = CANCEL;
		prepare();
		setModal(true);
		setVisible(true);
		if (d_disposeAfterModal)
			dispose();
		return d_status;
	}

	/** Shows the dialog without blocking; returns true. */
	public boolean doModeless()
	{
		prepare();
		setModal(false);
		setVisible(true);
		return true;
	}

	private void prepare()
	{
		init();
		if (!d_packed) {
			Dimension size = getSize();
			pack();
			if (size.width > 0 && size.height > 0)
				setSize(size);
			d_packed = true;
			setMinimumSizeEnabled(d_minSizeEnabled);
			setLocationRelativeTo(getOwner());
		}
	}

	@Override
	public boolean isModified()
	{
		return d_pane.isModified();
	}

	@Override
	public void setModified(boolean modified)
	{
		d_pane.setModified(modified);
	}

	/** Validates the dialog pane; subclasses add their own checks. */
	@Override
	public boolean validateData(boolean showMsg, boolean setFocus)
	{
		return d_pane.validateData(showMsg, setFocus);
	}

	/** Shows a message box over this dialog. */
	public void showMessageBox(String msg)
	{
		JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.WARNING_MESSAGE);
	}

	/** Gives the focus back to the dialog's last focused field after a message box. */
	public void requestFocusHack()
	{
		Component c = getMostRecentFocusOwner();
		SwingUtilities.invokeLater(() -> {
			toFront();
			if (c != null)
				c.requestFocusInWindow();
		});
	}

	/** Reports the invalid entry fld and returns false, so a validateData can return its result. */
	public boolean invalidateFld(boolean showMsg, boolean setFocus, JTextComponent fld, String msg)
	{
		if (showMsg)
			showInvalidEntryMessage(fld, msg);
		if (setFocus) {
			fld.requestFocusInWindow();
			fld.selectAll();
		}
		return false;
	}

	/** Tells the user that an entry is invalid, over the window of c. */
	public static void showInvalidEntryMessage(Component c, String msg)
	{
		JOptionPane.showMessageDialog(c, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
	}

	/** Sizes the dialog as last saved under the two preference keys. */
	public void loadPreferredSize(String keyWidth, String keyHeight)
	{
		try {
			String w = Application.getApp().getPreference(keyWidth);
			String h = Application.getApp().getPreference(keyHeight);
			if (w != null && h != null)
				setSize(Integer.parseInt(w.trim()), Integer.parseInt(h.trim()));
		} catch (NumberFormatException e) {
			// a damaged preference leaves the packed size
		}
	}

	/** Saves the dialog's size under the two preference keys. */
	public void savePreferredSize(String keyWidth, String keyHeight)
	{
		Application.getApp().setPreference(keyWidth, Integer.toString(getWidth()));
		Application.getApp().setPreference(keyHeight, Integer.toString(getHeight()));
	}
}
