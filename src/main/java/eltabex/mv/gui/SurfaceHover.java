package eltabex.mv.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HoverWindow;

/**
 * Hover window of the surface painter and picker: what the click will do, and the surface and/or
 * color concerned.
 */
public class SurfaceHover extends HoverWindow {
	public SurfaceHover(Component parent) {
		super(parent);
	}

	/**
	 * Shows the window with the given content.
	 *
	 * @param msg what a click does
	 * @param showSurf whether the surface is shown
	 * @param surf the surface (null for none)
	 * @param showColor whether the color is shown
	 * @param color the color (null for the default)
	 */
	public void update(String msg, boolean showSurf, Surface surf, boolean showColor, Color color) {
		// Rows from the last call are removed first, so each call shows only its own content.
		getContentPane().removeAll();
		GridBagHelper grid = new GridBagHelper(getContentPane());
		// Shown in bold through Swing's HTML text rendering.
		grid.addRow("<html><b>" + msg + "</b></html>", 0);
		if (showSurf) {
			String name = surf != null ? surf.getName() : Intl.intl("None");
			grid.addRow(String.format(Intl.intl("Surface: %s"), name), 0);
		}
		if (showColor) {
			JLabel label = new JLabel(String.format(Intl.intl("Color: %s"), ColorUtil.format(color)));
			// No swatch for the default color; only the text names it.
			if (color != null)
				label.setIcon(new ColorIcon(color, 16, 16, 3));
			grid.addRow(label, 0);
		}
		grid.finalizeRows();
		// Packed after the rows change so the window fits them, then shown and repainted.
		pack();
		setVisible(true);
		repaint();
	}
}
