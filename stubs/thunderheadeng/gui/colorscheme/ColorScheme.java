/* Stand-in for the thunderheadeng Swing toolkit: a named set of colours. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.IPropertySet;

/** Named set of colours keyed by colour properties; a colour it does not set is the property's default. */
public class ColorScheme
{
	private final String d_name;
	final Map<String, Color> d_colors = new LinkedHashMap<>();

	public ColorScheme(String name)
	{
		d_name = name;
	}

	public String getName()
	{
		return d_name;
	}

	public void setColor(IPropertySet.Prop<Color> prop, Color color)
	{
		d_colors.put(String.valueOf(prop.key), color);
	}

	public Color getColor(IPropertySet.Prop<Color> prop)
	{
		Color c = d_colors.get(String.valueOf(prop.key));
		return c != null ? c : prop.defVal;
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
