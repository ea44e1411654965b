/* Stand-in for the thunderheadeng Swing toolkit: a panel to type a value of one of several kinds. */
package thunderheadeng.gui;

import java.awt.CardLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel where the user types a value instead of picking it with the mouse. It knows several kinds
 * of value (choices), each a label and a formatted field; one is current. Listeners hear of every
 * edit that parses (not committed) and of Enter (committed).
 */
public class ValueEditor extends javax.swing.JPanel
{
	/** One kind of value: its label and its field. */
	public static class Choice
	{
		final String d_label;
		final guiFormattedFld d_field;

		public Choice(String label, guiFormattedFld field)
		{
			d_label = label;
			d_field = field;
		}
	}

	/** Hears of the values typed. */
	public interface IListener
	{
		void valueEditorChanged(ValueEditor source, boolean committed);
	}

	private final Map<String, Choice> d_choices = new LinkedHashMap<>();
	private final List<IListener> d_listeners = new ArrayList<>();
	private final CardLayout d_cards = new CardLayout();
	private final JPanel d_fields = new JPanel(d_cards);
	private final guiLabel d_label = new guiLabel();
	private String d_current;
	private boolean d_setting;

	public ValueEditor()
	{
		super(new java.awt.BorderLayout(6, 0));
		setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
		add(d_label, java.awt.BorderLayout.WEST);
		add(d_fields, java.awt.BorderLayout.CENTER);
	}

	public void addListener(IListener l)
	{
		d_listeners.add(l);
	}

	/** Adds the kind of value key (replacing one of the same key); the first one becomes current. */
	public void addChoice(String key, Choice choice)
	{
		Choice old = d_choices.put(key, choice);
		if (old != null)
			d_fields.remove(old.d_field);
		d_fields.add(choice.d_field, key);
		guiFormattedFld f = choice.d_field;
		f.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { edited(f); }
			public void removeUpdate(DocumentEvent e) { edited(f); }
			public void changedUpdate(DocumentEvent e) { }
		});
		f.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER && parses(f)) {
					try {
						f.commitEdit();
					} catch (ParseException ex) {
						return;
					}
					fire(true);
				}
			}
		});
		if (d_current == null || d_current.equals(key))
			setValueType(key);
	}

	public boolean hasChoice(String key)
	{
		return d_choices.containsKey(key);
	}

	/** Makes the kind of value key current. */
	public void setValueType(String key)
	{
		Choice c = d_choices.get(key);
		if (c == null)
			return;
		d_current = key;
		d_label.setText(c.d_label + ":");
		d_cards.show(d_fields, key);
	}

	/** The key of the current kind of value, or null while there is none. */
	public String getCurrentValueType()
	{
		return d_current;
	}

	/** The value of the current field. */
	public Object getValue()
	{
		return d_current == null ? null : d_choices.get(d_current).d_field.getValue();
	}

	/** Shows value in the current field, without telling the listeners. */
	public void setValue(Object value)
	{
		if (d_current == null)
			return;
		d_setting = true;
		try {
			d_choices.get(d_current).d_field.setValue(value);
		} finally {
			d_setting = false;
		}
	}

	/** The label of the current kind of value. */
	public String getStatusMessage()
	{
		return d_current == null ? "" : d_choices.get(d_current).d_label;
	}

	/** Puts text into the current field and gives it the focus, as when the user starts typing. */
	public void beginEdit(String text)
	{
		if (d_current == null)
			return;
		guiFormattedFld f = d_choices.get(d_current).d_field;
		f.setText(text);
		SwingUtilities.invokeLater(() -> {
			f.requestFocusInWindow();
			f.setCaretPosition(f.getText().length());
		});
	}

	private boolean parses(guiFormattedFld f)
	{
		try {
			f.getFormatter().stringToValue(f.getText());
			return true;
		} catch (ParseException | RuntimeException e) {
			return false;
		}
	}

	private void edited(guiFormattedFld f)
	{
		if (d_setting || !parses(f))
			return;
		SwingUtilities.invokeLater(() -> {
			try {
				f.commitEdit();
				fire(false);
			} catch (ParseException e) {
				// no value yet
			}
		});
	}

	private void fire(boolean committed)
	{
		for (IListener l : new ArrayList<>(d_listeners))
			l.valueEditorChanged(this, committed);
	}
}
