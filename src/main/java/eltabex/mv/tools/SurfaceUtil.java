package eltabex.mv.tools;

/**
 * Helpers shared by the surface painter and picker.
 */
public class SurfaceUtil {
	private SurfaceUtil() {
	}

	/**
	 * Moves the props to the next of: surface only, color only, surface and color (the order of
	 * the tools' context menus).
	 */
	public static void chooseNextSurfaceSpecs(DrawProps props) {
		boolean surf = props.get(DrawProps.SPECIFY_SURFACE);
		boolean color = props.get(DrawProps.SPECIFY_COLOR);
		if (surf && !color) {
			surf = false;
			color = true;
		} else if (!surf && color) {
			surf = true;
		} else {
			color = false;
			surf = true;
		}
		props.set(DrawProps.SPECIFY_SURFACE, surf);
		props.set(DrawProps.SPECIFY_COLOR, color);
		// Fired once, after both flags are set, so listeners never see half a change.
		props.fireStateChanged();
	}
}
