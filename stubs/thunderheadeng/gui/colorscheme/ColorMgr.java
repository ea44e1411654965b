/* Stand-in for the thunderheadeng Swing toolkit: the colour schemes of the application. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import thunderheadeng.util.IPropertySet;

/**
 * The colour schemes by name and the current one; listeners hear when the current scheme changes.
 * Schemes are saved into and read from properties.
 */
public class ColorMgr
{
	private static final String PREFIX = "colorscheme.";

	private final Map<String, ColorScheme> d_schemes = new LinkedHashMap<>();
	private final List<ColorChangedListener> d_listeners = new ArrayList<>();
	private ColorScheme d_current;

	public void addScheme(ColorScheme scheme)
	{
		d_schemes.put(scheme.getName(), scheme);
	}

	public void removeScheme(String name)
	{
		d_schemes.remove(name);
	}

	/** The schemes, in the order they were added. */
	public List<ColorScheme> getSchemes()
	{
		return new ArrayList<>(d_schemes.values());
	}

	public ColorScheme getCurrentColorScheme()
	{
		return d_current;
	}

	/** Makes scheme current and tells the listeners. */
	public void setCurrentColorScheme(ColorScheme scheme)
	{
		d_current = scheme;
		ColorChangedEvent e = new ColorChangedEvent(this);
		for (ColorChangedListener l : new ArrayList<>(d_listeners))
			l.colorChanged(e);
	}

	/** The colour of prop in the current scheme. */
	public Color getColor(IPropertySet.Prop<Color> prop)
	{
		return d_current != null ? d_current.getColor(prop) : prop.defVal;
	}

	public void addColorChangedListener(ColorChangedListener l)
	{
		d_listeners.add(l);
	}

	/** Reads the saved schemes (adding those not known) and the current scheme's name. */
	public void load(Properties prop)
	{
		for (int i = 0; prop.getProperty(PREFIX + i + ".name") != null; i++) {
			String name = prop.getProperty(PREFIX + i + ".name");
			ColorScheme cs = d_schemes.get(name);
			if (cs == null)
				addScheme(cs = new ColorScheme(name));
			String keyPrefix = PREFIX + i + ".color.";
			for (String k : prop.stringPropertyNames())
				if (k.startsWith(keyPrefix)) {
					try {
						cs.d_colors.put(k.substring(keyPrefix.length()), new Color(Integer.parseInt(prop.getProperty(k)), true));
					} catch (NumberFormatException e) {
						// a damaged entry keeps the colour's default
					}
				}
		}
		ColorScheme current = d_schemes.get(prop.getProperty(PREFIX + "current"));
		if (current != null)
			setCurrentColorScheme(current);
	}

	/** Writes the schemes and the current scheme's name. */
	public void store(Properties prop)
	{
		int i = 0;
		for (ColorScheme cs : d_schemes.values()) {
			prop.setProperty(PREFIX + i + ".name", cs.getName());
			for (Map.Entry<String, Color> e : cs.d_colors.entrySet())
				prop.setProperty(PREFIX + i + ".color." + e.getKey(), Integer.toString(e.getValue().getRGB()));
			i++;
		}
		if (d_current != null)
			prop.setProperty(PREFIX + "current", d_current.getName());
	}
}
