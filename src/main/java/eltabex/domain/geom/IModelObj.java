/*
 * Declares a named geometry source with a description, and two Composite properties that forward
 * to the visibility and description accessors so generic property code can read and set them on
 * any implementing object.
 */
package eltabex.domain.geom;

import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

/**
 * A named object of the model with a visibility flag and a description.
 */
public interface IModelObj extends INamed, IPyroGeomSrc {
	long serialVersionUID = 2349952120761484713L;

	void setDesc(String desc);
	String getDesc();

	public static final Composite.IObjectProp visProp = new Composite.AObjectProp<IModelObj,Boolean>( IModelObj.class ) {
		// Unboxing means a null value throws a NullPointerException.
		public void set(IModelObj target, Boolean value) { target.setVisible( value.booleanValue() ); }
		public Object get(IModelObj target) { return target.isVisible(); }
	};

	public static final Composite.IObjectProp descProp = new Composite.AObjectProp<IModelObj,String>( IModelObj.class ) {
		public void set( IModelObj t, String desc ) {
			t.setDesc(desc);
		}
		public Object get( IModelObj t ) {
			return t.getDesc();
		}
	};
}
