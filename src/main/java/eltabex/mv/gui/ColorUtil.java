package eltabex.mv.gui;

import java.awt.Color;

import eltabex.Intl;

/**
 * Text for colors in menus and hover windows.
 */
public class ColorUtil {
	private ColorUtil() {
	}

	/**
	 * @return "R, G, B" of the color, or "Default" for null
	 */
	public static String format(Color c) {
		if (c == null)
			return Intl.intl("Default");
		// Alpha is left out; for example, Color.ORANGE gives "255, 200, 0".
		return String.format("%d, %d, %d", c.getRed(), c.getGreen(), c.getBlue());
	}
}
