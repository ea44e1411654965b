/*
 * A Swing editor panel for an axis-aligned box, with one length field per box bound arranged in
 * two rows, minimums above and maximums below, and columns X, Y and Z. Values come in through
 * either load overload and go out through either save overload. The collection versions go through
 * GeomGuiUtil, with AABoxProp turning a box into six doubles and back in the fixed order minX,
 * minY, minZ, maxX, maxY, maxZ. validateData checks the three min/max pairs in turn. A custom
 * focus policy steps through the enabled fields column by column.
 */
package eltabex.gui.geom;

import static eltabex.Intl.intl;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class AABoxGeomEditor extends guiPanel implements IGeomEditor<AABoxGeom>
{
//------------------------------------------------------------------------------------------------------
//  Nested Classes
//------------------------------------------------------------------------------------------------------

	/**
	 * This class defines the focus traversal order of the components within this editor.
	 * 
	 * Note that this order is dependent on whether the components are enabled or disabled!
	 */
	private class BoxTraversalPolicy extends FocusTraversalPolicy
	{
		public Component getComponentAfter(Container aContainer, Component aComponent)
		{
			// Focus moves down a grid column and then across: minX, maxX, minY, maxY, minZ, maxZ.
			// When minY is disabled, maxX jumps straight to minZ.
			if (aComponent.equals(d_minX))			{ return d_maxX; }
			if (aComponent.equals(d_maxX))			{ return d_minY.isEnabled() ? d_minY : d_minZ; }
			
			if (aComponent.equals(d_minY))			{ return d_maxY; }
			if (aComponent.equals(d_maxY))			{ return d_minZ.isEnabled() ? d_minZ : null; }
			
			if (aComponent.equals(d_minZ))			{ return d_maxZ; }
			// Returning null after maxZ, or after maxY when minZ is disabled, gives this policy no
			// next component to offer.
			if (aComponent.equals(d_maxZ))			{ return null; } 
			
			// A component that is none of the six fields, such as a label, leads to minX, or to
			// minY when minX is disabled.
			return d_minX.isEnabled() ? d_minX : d_minY;
		}

		public Component getComponentBefore(Container aContainer,	Component aComponent)
		{
			if (aComponent.equals(d_minX))			{ return null; }
			if (aComponent.equals(d_maxX))			{ return d_minX; }
			
			// Going back from minY lands on maxX only when maxX is enabled; otherwise it gives
			// null, as it does before minX.
			if (aComponent.equals(d_minY))			{ return d_maxX.isEnabled() ? d_maxX : null; }
			if (aComponent.equals(d_maxY))			{ return d_minY; }
			
			// Going back from minZ skips a disabled maxY and lands on maxX.
			if (aComponent.equals(d_minZ))			{ return d_maxY.isEnabled() ? d_maxY : d_maxX; }
			if (aComponent.equals(d_maxZ))			{ return d_minZ; }
			
			return d_minX.isEnabled() ? d_minX : d_minY;
		}

		public Component getDefaultComponent(Container aContainer)
		{
			return getFirstComponent(aContainer);
		}

		public Component getFirstComponent(Container aContainer)
		{
			return d_minX.isEnabled() ? d_minX : d_minY;
		}

		public Component getLastComponent(Container aContainer)
		{
			// The last component is maxZ, or maxY when maxZ is disabled; this checks enabled state
			// the same way getFirstComponent does for minX.
			return d_maxZ.isEnabled() ? d_maxZ : d_maxY;
		}
	}

//------------------------------------------------------------------------------------------------------
//  Public Constants
//------------------------------------------------------------------------------------------------------
	
	public static final String[] FACE_NAMES	 = new String[6];
	static {
		// Indices 0 to 5 follow the same order as the data arrays in load, save and AABoxProp, so
		// face i names value i.
		FACE_NAMES[0] = intl("Min X");
		FACE_NAMES[1] = intl("Max X");
		FACE_NAMES[2] = intl("Min Y");
		FACE_NAMES[3] = intl("Max Y");
		FACE_NAMES[4] = intl("Min Z");
		FACE_NAMES[5] = intl("Max Z");
	}

//------------------------------------------------------------------------------------------------------
//  Private Data Members
//------------------------------------------------------------------------------------------------------
	
	/** The editor fields: **/
	
	private final ValueField<UnitDouble>	d_minX;
	private final ValueField<UnitDouble>	d_minY;
	private final ValueField<UnitDouble>	d_minZ;
	private final ValueField<UnitDouble>	d_maxX;
	private final ValueField<UnitDouble>	d_maxY;
	private final ValueField<UnitDouble>	d_maxZ;

	private final boolean					d_equalAllowed;	// whether min field can be == max field

//------------------------------------------------------------------------------------------------------
//  Constructors
//------------------------------------------------------------------------------------------------------

	public AABoxGeomEditor(boolean aEditable, boolean aEqualAllowed)
	{
		// The grid puts labels in even columns and fields in odd columns, with minimums in row 0
		// and maximums in row 1.
		setLayout(new GridBagLayout());

		d_equalAllowed	= aEqualAllowed;

		guiLabel	minXLbl 	= new guiLabel(intl("Min X")+":");
		guiLabel	minYLbl		= new guiLabel(intl("Min Y")+":");
		guiLabel	minZLbl		= new guiLabel(intl("Min Z")+":");

		guiLabel	maxXLbl		= new guiLabel(intl("Max X")+":");
		guiLabel	maxYLbl		= new guiLabel(intl("Max Y")+":");
		guiLabel	maxZLbl		= new guiLabel(intl("Max Z")+":");

		// The fields start at 0 and 1 metre, which shows a unit box until one of the load methods
		// replaces these values.
		d_minX	= newValueField(aEditable, 0, SI.METER);
		d_minY	= newValueField(aEditable, 0, SI.METER);
		d_minZ	= newValueField(aEditable, 0, SI.METER);
		d_maxX	= newValueField(aEditable, 1, SI.METER);
		d_maxY	= newValueField(aEditable, 1, SI.METER);
		d_maxZ	= newValueField(aEditable, 1, SI.METER);

		GridBagUtil.add(this, minXLbl,	0,0,1,1,	0,0,6,12,0,  0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_minX,	1,0,1,1,	0,0,6,12,0,  0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, minYLbl,	2,0,1,1,	0,0,6,12,0,  0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_minY,	3,0,1,1,	0,0,6,12,0,  0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, minZLbl,	4,0,1,1,	0,0,6,12,0,  0,0, GridBagConstraints.WEST);
		// Only the last column, minZ in row 0 and maxZ in row 1, uses 0 where the other cells use
		// 12, so no trailing gap follows the final field.
		GridBagUtil.add(this, d_minZ,	5,0,1,1,	0,0,6, 0,0,  0,0, GridBagConstraints.WEST);

		GridBagUtil.add(this, maxXLbl,	0,1,1,1,	0,0,0,12,0,  0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_maxX,	1,1,1,1,	0,0,0,12,0,  0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, maxYLbl,	2,1,1,1,	0,0,0,12,0,  0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_maxY,	3,1,1,1,	0,0,0,12,0,  0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, maxZLbl,	4,1,1,1,	0,0,0,12,0,  0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_maxZ,	5,1,1,1,	0,0,0, 0,0,  0,0, GridBagConstraints.WEST);

		GridBagUtil.addGlue(this);

		// Because the panel is a policy provider, BoxTraversalPolicy governs tabbing among its
		// children without making the panel a focus cycle root.
		setFocusTraversalPolicy(new BoxTraversalPolicy());
		setFocusTraversalPolicyProvider(true);
	}

//------------------------------------------------------------------------------------------------------
//  Public Methods
//------------------------------------------------------------------------------------------------------

	/** Returns the name of each face. **/
	public String[] getFaceNames()
	{
		return FACE_NAMES;
	}
	
	/** Returns the number of faces supported by this editor. **/
	public int	getNumFaces()	{ return 6; }
	
	/**
	 * Returns null both for a node that is not an AABoxGeom and for a naturally ordered box. Only
	 * a reordered box yields its name-to-index face mapping.
	 */
	public int[] getFaceOrder(IGeomNode aNode)
	{
		if (!(aNode instanceof AABoxGeom)) return null;
		AABoxGeom box = (AABoxGeom)aNode;
		return box.isNaturallyOrdered() ? null : box.getNameToIndexFaceOrder();
	}

	/** Returns the value fields used to edit the minimum values of the box. **/
	public ValueField[] getMinFields()
	{
		// A new array is built on each call, so a caller that changes the array does not change
		// the editor's fields.
		return new ValueField[] {d_minX,d_minY,d_minZ};
	}
	
	/** Returns the value fields used to edit the maximum values of the box. **/
	public ValueField[] getMaxFields()
	{
		return new ValueField[] {d_maxX,d_maxY,d_maxZ};
	}

//------------------------------------------------------------------------------------------------------
//  IGeomEditor Interface
//------------------------------------------------------------------------------------------------------
	
	public guiPanel	getPanel()	{ return this; }

	public void load(Collection<? extends IPyroGeomSrc> aSrcs)
	{
		// The six values arrive in Geometry.LU, in AABoxProp.saveData order: indices 0 to 2 are
		// minimums and 3 to 5 are maximums.
		UnitDouble[] dataVals = GeomGuiUtil.getDataVals(aSrcs, new AABoxProp(), 6 ,Geometry.LU);
		
		d_minX.setValue(dataVals[0]);
		d_minY.setValue(dataVals[1]);
		d_minZ.setValue(dataVals[2]);
		
		d_maxX.setValue(dataVals[3]);
		d_maxY.setValue(dataVals[4]);
		d_maxZ.setValue(dataVals[5]);
	}

	public void save(Collection<? extends IPyroGeomSrc> aSrcs)
	{
		// This array must keep the index order that AABoxProp.constructGeom reads, or the min and
		// max values would go to the wrong bounds.
		UnitDouble[] uds = new UnitDouble[] {
				d_minX.getValue(),
				d_minY.getValue(),
				d_minZ.getValue(),
				d_maxX.getValue(),
				d_maxY.getValue(),
				d_maxZ.getValue()
		};
		GeomGuiUtil.setDataVals(aSrcs, new AABoxProp(), Geometry.LU, uds);
	}

	public void load(AABoxGeom aBox)
	{
		// A null box clears all six fields. newValueField allows null values for this.
		if (aBox == null) {
			d_minX.setValue(null);
			d_minY.setValue(null);
			d_minZ.setValue(null);

			d_maxX.setValue(null);
			d_maxY.setValue(null);
			d_maxZ.setValue(null);
		} else {
			Unit	 lu = Geometry.LU;
			// Each coordinate of the box is shown in Geometry.LU. For example, min.x = 2.5 becomes
			// 2.5 in that unit.
			d_minX.setValue(new UnitDouble(aBox.min.x, lu));
			d_minY.setValue(new UnitDouble(aBox.min.y, lu));
			d_minZ.setValue(new UnitDouble(aBox.min.z, lu));

			d_maxX.setValue(new UnitDouble(aBox.max.x, lu));
			d_maxY.setValue(new UnitDouble(aBox.max.y, lu));
			d_maxZ.setValue(new UnitDouble(aBox.max.z, lu));
		}
	}

	public AABoxGeom save()
	{
		// If any single field is empty, no box is built and null is returned. All six fields must
		// be filled.
		if (d_minX.isEmpty() || d_minY.isEmpty() || d_minZ.isEmpty() ||
			d_maxX.isEmpty() || d_maxY.isEmpty() || d_maxZ.isEmpty()
		)
		{
			return null;
		} else {
			UnitPoint3D min = new UnitPoint3D(d_minX.getValue(), d_minY.getValue(), d_minZ.getValue());
			UnitPoint3D max = new UnitPoint3D(d_maxX.getValue(), d_maxY.getValue(), d_maxZ.getValue());
			// Both corners are converted to Geometry.LU before the box is built. The third
			// argument is 0 here, whereas AABoxProp carries over the original box's swizzle.
			return new AABoxGeom(min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU),0);
		}
	}

	/**
	 * The axes are checked in X, Y, Z order, and the check stops at the first failure, so later
	 * axes are not examined. Each index pair, such as 0/3 for X, points to the min and max slots
	 * in AABoxProp's array.
	 */
	public boolean	validateData(Collection<? extends IPyroGeomSrc> aRequestingComps, boolean aShowErrors, boolean aSilent)
	{
		if (!validate(aRequestingComps, d_minX, d_maxX, 0,3, intl("X"), aShowErrors, aSilent)) { return false; }
		if (!validate(aRequestingComps, d_minY, d_maxY, 1,4, intl("Y"), aShowErrors, aSilent)) { return false; }
		if (!validate(aRequestingComps, d_minZ, d_maxZ, 2,5, intl("Z"), aShowErrors, aSilent)) { return false; }
		return true;
	}
	
	private boolean	validate(Collection<? extends IPyroGeomSrc> aRequestingComps, ValueField aMin, ValueField aMax, int aMinIndex, int aMaxIndex, String aCoordName, boolean aShowErrors, boolean aSilent)
	{
		// With aCoordName "X" these give "Min X" and "Max X", which match the field labels used in
		// the messages.
		String minName	= String.format(intl("Min %s"), aCoordName);
		String maxName	= String.format(intl("Max %s"), aCoordName);
	
		// The parent container is passed on, and d_equalAllowed decides whether equal min and max
		// values are accepted.
		return GeomGuiUtil.validateMinMax(getParent(), aMin, aMax, minName, maxName, d_equalAllowed, new AABoxProp(), aMinIndex, aMaxIndex, aRequestingComps, aShowErrors, aSilent);
	}

	public String	getGeomName()				{ return intl("Box"); }

//------------------------------------------------------------------------------------------------------
//  Private Methods
//------------------------------------------------------------------------------------------------------
	
	/** Creates a nullable unit field with the given initial value and unit. **/
	private static ValueField newValueField(boolean aEditable, double aInitialVal, Unit aUnit)
	{
		// Every field shares the unit source UnitSystem.getSource(0) and is eight columns wide.
		ValueField field	= ValueFields.udFld(aInitialVal, aUnit, UnitSystem.getSource(0));
		field.setColumns(8);
		field.setNullAllowed(true);

		return field;
	}
	
	/**
	 * AABoxProp converts between a box and a flat six-value array. constructGeom reads the same
	 * indices that saveData writes, so a box that is saved and then rebuilt keeps its bounds.
	 */
	private static class AABoxProp extends GeomGuiUtil.AGeomProp<AABoxGeom>
	{
		public AABoxProp()	
		{	
		}
		protected AABoxGeom constructGeom(AABoxGeom aOriginal, double[] aValues)																				
		{
			// The swizzle is copied from aOriginal, so this method needs a non-null original box.
			return new AABoxGeom(new Point3d(aValues[0], 	aValues[1], 	aValues[2]),
								 new Point3d(aValues[3], 	aValues[4], 	aValues[5]),
								 aOriginal.swizzle);
		}
		protected double[] saveData(AABoxGeom aGeom) 
		{
			return new double[] {
				aGeom.min.x, 		aGeom.min.y, 		aGeom.min.z,
				aGeom.max.x, 		aGeom.max.y, 		aGeom.max.z
			};			
		}
		
	}
}
