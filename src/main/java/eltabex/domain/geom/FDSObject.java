package eltabex.domain.geom;

import java.awt.Color;
import java.util.Arrays;

import eltabex.domain.Composite;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.signals.ISignalSink;

/**
 * A model object written to FDS as its own record (obstruction, hole, vent, init region...).
 */
public interface FDSObject extends IModelObj, ICustomFDSPropsContainer, ISignalSink {

	/** True if a control may switch the object on or off (FDS CTRL_ID/DEVC_ID). */
	boolean isControllable();

	/** What the object rasterizes to on the meshes, or null when it is not rasterized. */
	IFDSObjProps getFragGenerator();

	void setColors(Color... colors);

	/** One color, or one per face; a single null means the surface colors. */
	Color[] getColors();

	EvacProps getEvac();

	void setEvac(EvacProps evac);

	/**
	 * Group property for the colors of several objects at once.
	 */
	public static final Composite.IObjectProp colorProp = new Composite.AObjectProp<FDSObject, Color[]>(FDSObject.class) {
		@Override
		public void set(FDSObject obj, Color[] colors) {
			obj.setColors(colors);
		}

		@Override
		public Object get(FDSObject obj) {
			return obj.getColors();
		}

		@Override
		public boolean equal(Color[] a, Color[] b) {
			// Compared by content, so separate arrays holding the same colors count as equal.
			return Arrays.equals(a, b);
		}
	};
}
