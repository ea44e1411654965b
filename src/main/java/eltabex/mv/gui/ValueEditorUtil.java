package eltabex.mv.gui;

import eltabex.Intl;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.format.UDListFormat;
import thunderheadeng.gui.guiFormattedFld;

/**
 * Sets up the value editor of a drawing tool, where the user types the coordinates of the next
 * point instead of clicking it. Each value type is a list of lengths (x,y,z) in the user's units.
 */
public class ValueEditorUtil {
	/** the first point, absolute */
	public static final String LOCATION = "LOCATION";
	/** the next point, relative to the last one */
	public static final String OFFSET = "OFFSET";
	/** the next point, relative to the first one */
	public static final String DIMENSIONS = "DIMENSIONS";
	/** the next point, absolute */
	public static final String POINT = "POINT";

	private ValueEditorUtil() {
	}

	/**
	 * Adds the named value types with their default labels.
	 */
	public static void configure(ValueEditor edit, String... types) {
		// Each named type is added in the order given. A name mentioned twice is added twice.
		for (String type : types) {
			switch (type) {
			case LOCATION:
				configureLocation(edit, Intl.intl("Location (x,y,z)"));
				break;
			case OFFSET:
				add(edit, OFFSET, Intl.intl("Offset (dx,dy,dz)"));
				break;
			case DIMENSIONS:
				add(edit, DIMENSIONS, Intl.intl("Dimensions (L,W,H)"));
				break;
			default:
				// Any other name, not only POINT, adds the absolute next point.
				add(edit, POINT, Intl.intl("Next Point (x,y,z)"));
				break;
			}
		}
	}

	/**
	 * Adds the first-point type under a label of the caller's choosing.
	 */
	public static void configureLocation(ValueEditor edit, String label) {
		add(edit, LOCATION, label);
	}

	/**
	 * Adds the ways to give the next point; a null label leaves that way out.
	 *
	 * @param offsetLabel label of the offset from the last point
	 * @param dimLabel label of the offset from the first point
	 * @param pointLabel label of the absolute point
	 */
	public static void configureOffset(ValueEditor edit, String offsetLabel, String dimLabel, String pointLabel) {
		if (offsetLabel != null)
			add(edit, OFFSET, offsetLabel);
		if (dimLabel != null)
			add(edit, DIMENSIONS, dimLabel);
		if (pointLabel != null)
			add(edit, POINT, pointLabel);
	}

	/**
	 * @return true for the types that give a point relative to an earlier one
	 */
	public static boolean isRelative(String type) {
		// A relative value needs an earlier committed point before it can become an absolute one.
		return OFFSET.equals(type) || DIMENSIONS.equals(type);
	}

	private static void add(ValueEditor edit, String type, String label) {
		// Every type gets the same kind of field: a list of lengths in the current length unit.
		edit.addChoice(type, new ValueEditor.Choice(label,
				new guiFormattedFld(new UDListFormat(UnitSystem.getSource(UnitSystem.LENGTH), 3, 3), null)));
	}
}
