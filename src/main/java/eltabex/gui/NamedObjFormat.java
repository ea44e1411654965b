package eltabex.gui;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;

/**
 * Formats a named model object by its name, and parses a name back into the object of the given
 * type that bears it in a container.
 */
public class NamedObjFormat<T> extends Format
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the container is not serialized with the format.
	 */
	private final transient Composite<?> d_container;
	private final Class<T> d_type;

	/**
	 * @param mod the model of the objects
	 * @param container the container searched for a name
	 * @param type the type of the objects named
	 */
	public NamedObjFormat(PyroMod mod, Composite<?> container, Class<T> type)
	{
		d_container = container;
		d_type = type;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		// Objects that are not INamed append nothing.
		if (obj instanceof INamed)
			toAppendTo.append(((INamed) obj).getName());
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		// Everything from the parse position on, trimmed, must equal a name exactly.
		String name = source.substring(pos.getIndex()).trim();
		for (T obj : d_container.flatten(d_type))
		{
			if (obj instanceof INamed && name.equals(((INamed) obj).getName()))
			{
				// On a match the whole source counts as parsed; the first matching object wins.
				pos.setIndex(source.length());
				return obj;
			}
		}
		// No match returns null with the error index at the start position, as Format expects.
		pos.setErrorIndex(pos.getIndex());
		return null;
	}
}
