/* Stand-in for the thunderheadeng Swing toolkit: the text field that edits one typed value. */
package thunderheadeng.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;

import thunderheadeng.gui.format.ValueFormat;
import thunderheadeng.util.ValueRange;

/**
 * Text field holding one value of type T, shown and read through its {@link ValueFormat}. The
 * typed text is committed (becomes the value) on Enter, on leaving the field, or, if asked, on
 * every valid edit; Escape restores the committed text. Text that does not parse, an empty field
 * where null is not allowed, or a value outside the field's range fails {@link #validateData}.
 */
public class ValueField<T> extends javax.swing.JTextField implements Validateable, guiValueField
{
	/** Property of the value-change events. */
	public static final String VAL_CHANGE = "ValueField.change";

	/** Property of the events fired when the user commits the text. */
	public static final String VAL_COMMIT = "ValueField.commit";

	/** Property of the events fired when the user cancels the edit (Escape). */
	public static final String VAL_CANCEL = "ValueField.cancel";

	private ValueFormat<T> d_format;
	private Predicate<T> d_check = v -> true;
	private Supplier<String> d_rangeDesc = () -> "";
	private boolean d_nullAllowed;
	private boolean d_commitOnValidEdit;
	private boolean d_setting;
	private T d_value;
	private String d_valueText = "";
	@SuppressWarnings("rawtypes")
	private Consumer d_defaultCommand;

	public ValueField(ValueFormat<T> format, T value)
	{
		super(8);
		d_format = format;
		setValue(value);
		addKeyListener(new KeyAdapter() {
			@Override
			@SuppressWarnings("unchecked")
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					if (!getText().equals(d_valueText))
						commit();
					else if (d_defaultCommand != null)
						d_defaultCommand.accept(e);
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					setTextQuietly(d_valueText);
					fire(VAL_CANCEL, d_value, d_value);
				}
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e)
			{
				commit();
			}
		});
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { edited(); }
			public void removeUpdate(DocumentEvent e) { edited(); }
			public void changedUpdate(DocumentEvent e) { }
		});
	}

	/** The format that shows and reads the value. */
	public ValueFormat<T> getFormat()
	{
		return d_format;
	}

	void setFormat(ValueFormat<T> format)
	{
		T value = getValue();
		d_format = format;
		setValue(value);
	}

	/**
	 * The value of the text, or the last committed value while the text is not valid or is being
	 * replaced by setValue (whose removal of the old text is seen by document listeners).
	 */
	public T getValue()
	{
		if (d_setting || getText().equals(d_valueText))
			return d_value;
		try {
			return parse();
		} catch (ParseException e) {
			return d_value;
		}
	}

	/** Shows value and makes it the committed value. */
	public void setValue(T value)
	{
		T old = d_value;
		d_value = value;
		d_valueText = d_format.toText(value);
		setTextQuietly(d_valueText);
		if (!Objects.equals(old, value))
			fire(VAL_CHANGE, old, value);
	}

	/** Shows the number v, read in the field's current unit, and makes it the committed value. */
	public void setValue(double v)
	{
		try {
			boolean whole = v == Math.rint(v) && Math.abs(v) < 1e15;
			setValue(d_format.parse(whole ? Long.toString((long) v) : Double.toString(v)));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void setNullAllowed(boolean allowed)
	{
		d_nullAllowed = allowed;
	}

	/** Accepts only values in range. */
	public void setFilter(ValueRange<T> range)
	{
		d_check = range::checkValue;
		d_rangeDesc = range::describeRange;
	}

	/** Same as {@link #setFilter}. */
	public void setValueRange(ValueRange<T> range)
	{
		setFilter(range);
	}

	void setCheck(Predicate<T> check, Supplier<String> desc)
	{
		d_check = check;
		d_rangeDesc = desc;
	}

	/** @return whether the field shows no text */
	public boolean isEmpty()
	{
		return getText().trim().isEmpty();
	}

	/** Commits the text on every edit that makes a valid value. */
	public void setCommitOnValidEdit(boolean commit)
	{
		d_commitOnValidEdit = commit;
	}

	/** What Enter does when the text holds no uncommitted change; it gets the key event. */
	@SuppressWarnings("rawtypes")
	public void setDefaultCommand(Consumer command)
	{
		d_defaultCommand = command;
	}

	public void addValueChangeListener(PropertyChangeListener l)
	{
		addPropertyChangeListener(VAL_CHANGE, l);
	}

	public void removeValueChangeListener(PropertyChangeListener l)
	{
		removePropertyChangeListener(VAL_CHANGE, l);
	}

	public void addValueCommitListener(PropertyChangeListener l)
	{
		addPropertyChangeListener(VAL_COMMIT, l);
	}

	public void removeValueCommitListener(PropertyChangeListener l)
	{
		removePropertyChangeListener(VAL_COMMIT, l);
	}

	/** Listens to the events of one property: {@link #VAL_CHANGE}, {@link #VAL_COMMIT} or {@link #VAL_CANCEL}. */
	public void addValueListener(String property, PropertyChangeListener l)
	{
		addPropertyChangeListener(property, l);
	}

	@Override
	public boolean validateData(boolean showMsg, boolean setFocus)
	{
		String msg = null;
		try {
			T v = parse();
			if (v == null && !d_nullAllowed)
				msg = Intl.intl("A value is required.");
			else if (v != null && !d_check.test(v))
				msg = String.format(Intl.intl("The value must be %s."), d_rangeDesc.get());
		} catch (ParseException e) {
			msg = String.format(Intl.intl("\"%s\" is not a valid value."), getText().trim());
		}
		if (msg == null)
			return true;
		if (showMsg)
			guiDialog.showInvalidEntryMessage(this, msg);
		if (setFocus) {
			requestFocusInWindow();
			selectAll();
		}
		return false;
	}

	private T parse() throws ParseException
	{
		String t = getText();
		if (t.trim().isEmpty() && !d_format.isAlias(t))
			return null;
		return d_format.parse(t);
	}

	/** Makes the text the value if it is valid; tells the listeners. */
	private void commit()
	{
		if (getText().equals(d_valueText) || !validateData(false, false))
			return;
		T old = d_value;
		try {
			d_value = parse();
		} catch (ParseException e) {
			return;
		}
		d_valueText = getText();
		if (!Objects.equals(old, d_value))
			fire(VAL_CHANGE, old, d_value);
		fire(VAL_COMMIT, old, d_value);
	}

	private void edited()
	{
		if (d_commitOnValidEdit && !d_setting)
			commit();
	}

	private void setTextQuietly(String text)
	{
		d_setting = true;
		try {
			setText(text);
		} finally {
			d_setting = false;
		}
	}

	private void fire(String property, Object old, Object value)
	{
		PropertyChangeEvent evt = new PropertyChangeEvent(this, property, old, value);
		for (PropertyChangeListener l : getPropertyChangeListeners(property))
			l.propertyChange(evt);
	}
}
