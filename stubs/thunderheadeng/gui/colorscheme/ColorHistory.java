/* Stand-in for the thunderheadeng Swing toolkit: the colours used lately. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The colours the user picked lately, oldest first, each once. */
public final class ColorHistory
{
	private static final int MAX = 16;

	private static final List<Color> s_colors = new ArrayList<>();

	private ColorHistory()
	{
	}

	/** Notes color as the latest one used. */
	public static synchronized void add(Color color)
	{
		s_colors.remove(color);
		s_colors.add(color);
		if (s_colors.size() > MAX)
			s_colors.remove(0);
	}

	/** The colours, oldest first. */
	public static synchronized List<Color> get()
	{
		return Collections.unmodifiableList(new ArrayList<>(s_colors));
	}
}
