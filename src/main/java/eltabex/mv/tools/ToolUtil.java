/*
 * Static helpers for tool context menus: a surface submenu and a color submenu whose entries write
 * the chosen value into a DrawProps and then fire its state change, plus a cyclic successor for
 * enum values. Each entry's initial checked state is computed from the props' current value when
 * the menu is built.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JMenu;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.MenuBuilder;
import eltabex.gui.PyroGuiUtil;
import eltabex.mv.gui.ColorUtil;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.colorscheme.ColorHistory;
import thunderheadeng.gui.colorscheme.SimpleColorChooser;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.theUtil;

public class ToolUtil {
	/**
	 * Adds a submenu of the surfaces accepted by filter to mb
	 */
	public static void addSurfSubmenu(PyroMod mod, final DrawProps props, Predicate<Surface> filter, MenuBuilder mb) {
		// Flattened surfaces from the surface manager that pass the filter, sorted; when none
		// pass, the submenu is still added, only empty.
		List<Surface> surfaces = Util.sort(theUtil.filter(mod.getSurfaceMgr().flatten(), filter));
		List<guiAction> actions = new ArrayList<>();
		for (Surface s : surfaces) {
			actions.add(new SurfaceAction(mod, props, s));
		}
		JMenu smu = new JMenu(Intl.intl("Surface"));
		PyroGuiUtil.addMEMenuItems(smu, actions);
		mb.add(smu);
	}

	public static void addColorSubmenu(PyroMod mod, DrawProps props, MenuBuilder mb) {
		JMenu cmu = new JMenu(Intl.intl("Color"));
		List<guiAction> actions = new ArrayList<>();

		// show the default (null) color first, then the current color, then the history:
		actions.add(new ColorAction(props, null));
		Color current = props.get(DrawProps.COLOR);
		if (current != null) {
			actions.add(new ColorAction(props, current));
		}
		List<Color> hist = new ArrayList<>(ColorHistory.get());
		// Removes the first occurrence only; when current is null this removes a null entry if the
		// history holds one.
		hist.remove(current); // the current color is already listed above
		int newSize = Math.min(hist.size(), 5); // only show last 5 colors used
		// Takes the list's last newSize entries in reverse order, e.g. with eight entries c0 to c7
		// it adds c7, c6, c5, c4, c3.
		for (int i = hist.size() - 1; i >= hist.size() - newSize; i--) {
			actions.add(new ColorAction(props, hist.get(i)));
		}

		PyroGuiUtil.addMEMenuItems(cmu, actions);
		cmu.addSeparator();
		// The chooser entry is added directly after the separator, outside the mutually exclusive
		// items.
		cmu.add(new ChooseColorAction(props));
		mb.add(cmu);
	}

	public static <T extends Enum<T>> T nextVal(T val) {
		T[] vals = val.getDeclaringClass().getEnumConstants();
		// Wraps around: with three constants, ordinal 2 gives (2 + 1) % 3 = 0, the first constant.
		return (vals[(val.ordinal() + 1) % vals.length]);
	}

	public static class ChooseColorAction extends guiAction {
		private final DrawProps d_props;

		public ChooseColorAction(DrawProps props) {
			super(Intl.intl("Choose..."));
			d_props = props;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			SimpleColorChooser scc = new SimpleColorChooser(EltaBex.getApp().getActiveFrame(), Intl.intl("Choose Color"), 0);
			Color c = d_props.get(DrawProps.COLOR);
			// With no current color the chooser keeps its own starting color.
			if (c != null) {
				scc.setColor(c);
			}
			// Only a result of 1 is treated as accepted; any other result leaves the props
			// untouched.
			if (scc.doModal() == 1) {
				d_props.set(DrawProps.COLOR, scc.getColor());
				d_props.fireStateChanged();
			}
		}
	}

	public static class ColorAction extends BooleanAction {
		private final DrawProps d_props;
		private final Color d_color;

		public ColorAction(DrawProps props, Color c) {
			super(
				ColorUtil.format(c),
				theUtil.equal(props.get(DrawProps.COLOR), c),
				c != null ? new ColorIcon(c, 16, 16, 3) : null
			);
			d_props = props;
			d_color = c;
		}

		protected void stateChanged() {
			if (this.isSelected()) {
				d_props.set(DrawProps.COLOR, d_color);
				d_props.fireStateChanged();
			}
		}
	}

	public static class SurfaceAction extends BooleanAction {
		private final DrawProps d_props;
		private final Surface d_surf;

		public SurfaceAction(PyroMod mod, DrawProps props, Surface s) {
			// Checked by identity (==), so only the same Surface instance counts as current; icon
			// 0 is the normal one and icon 1 the disabled one.
			super(s.getName(), props.get(DrawProps.SURFACE) == s, TVEntryPoints.ep(s).getIcons(mod, s)[0]);
			setDisabledIcon(TVEntryPoints.ep(s).getIcons(mod, s)[1]);
			d_surf = s;
			d_props = props;
		}

		protected void stateChanged() {
			if (this.isSelected()) {
				// The value is set before firing so listeners read the new surface.
				d_props.set(DrawProps.SURFACE, d_surf);
				d_props.fireStateChanged();
			}
		}
	}
}
