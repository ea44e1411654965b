package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Line;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Prism;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ATask;
import thunderheadeng.util.Task;

/**
 * <p>Description: This class represents a FDS vent.</p>
 */

public class Vent extends AbstractFDSObject implements IFace {

	//==== Static Constants
	static final long serialVersionUID = 1;
	/**
	 * The sign gives the direction and the magnitude the axis (1 = x, 2 = y, 3 = z), so
	 * NORMAL_YNEG is -2. Zero means no normal is set.
	 */
	public static final int NORMAL_AUTO = 0;
	public static final int NORMAL_XPOS = 1;	
	public static final int NORMAL_XNEG = -1;
	public static final int NORMAL_YPOS = 2;
	public static final int NORMAL_YNEG = -2;
	public static final int NORMAL_ZPOS = 3;
	public static final int NORMAL_ZNEG = -3;

	//==== Instance Data
	private Quad d_quad;
	private Material d_material;
	/**
	 * This is transient, so selection is not serialized and a deserialized vent starts unselected.
	 */
	private transient boolean d_selected;
	/**
	 * Null means no explicit normal; getFDSNormal then reports NORMAL_AUTO and no arrow is drawn.
	 */
	private UnitPoint3D d_normal = null;

	/**
	 * This builds a degenerate vent at the origin. All three extents are zero, so the x test in
	 * the main constructor matches first and the quad lies in the y-z plane.
	 */
	public Vent(Material mat) {
		this(new UnitPoint3D(0.0, 0.0, 0.0, Geometry.GEOM_LENGTH_UNIT),
		     new UnitPoint3D(0.0, 0.0, 0.0, Geometry.GEOM_LENGTH_UNIT), 
			 null, 
			 mat);
	}

	public Vent(String name, Material mat) {
		this(new UnitPoint3D(0.0, 0.0, 0.0, Geometry.GEOM_LENGTH_UNIT),
			 new UnitPoint3D(0.0, 0.0, 0.0, Geometry.GEOM_LENGTH_UNIT), 
			 name, 
			 mat);
	}

	/**
	 * The vent must be flat on at least one axis. The axes are tested in x, y, z order, so a vent
	 * flat on two axes is built in the first matching plane. The face indices 0, 2 and 4 passed to
	 * Prism.getFaceForBox select the y-z, z-x and x-y faces of the box.
	 */
	public Vent(UnitPoint3D minPoint, UnitPoint3D maxPoint, String name, Material mat) {

		super(name);

		// These checks run only with assertions enabled; without them a reversed min/max is not
		// caught here.
		assert(minPoint.xu().compareTo(maxPoint.xu()) <= 0 );
		assert(minPoint.yu().compareTo(maxPoint.yu()) <= 0 );
		assert(minPoint.zu().compareTo(maxPoint.zu()) <= 0 );

		Unit unit = Geometry.GEOM_LENGTH_UNIT;

		if (minPoint.xu().equals(maxPoint.xu())) {
			//Construct a vent in the y-z plane
			d_quad = Prism.getFaceForBox(minPoint.getValue(unit), maxPoint.getValue(unit), 0, null);

		} else if (minPoint.yu().equals(maxPoint.yu())) {
			//Construct a vent in the z-x plane
			d_quad = Prism.getFaceForBox(minPoint.getValue(unit), maxPoint.getValue(unit), 2, null);

		} else if (minPoint.zu().equals(maxPoint.zu())) {
			//Construct a vent in the x-y plane
			d_quad = Prism.getFaceForBox(minPoint.getValue(unit), maxPoint.getValue(unit), 4, null);

		} else {
			// Reached only when no extent is zero. A box with even a tiny thickness on every axis
			// is rejected.
			throw new IllegalArgumentException("Vent must be flat (i.e minX=maxX "
											   + "or minY=maxY or minZ=maxZ");
		}

		d_material = mat;

		// A vent is its own single face, so d_faces always holds exactly this object (NUM_FACES =
		// 1).
		d_faces = new Vector(NUM_FACES);
		d_faces.add(this);
	}

	/**
	 * The quad is stored as given, not copied, so later changes to it by the caller change this
	 * vent.
	 */
	public Vent(Quad quad, String name, Material mat) {

		super(name);

		d_quad = quad;
		d_material = mat;

		d_faces = new Vector(NUM_FACES);
		d_faces.add(this);
	}

	//==== Inherited Accessor Methods
	public void setActualGeometry(UnitPoint3D minPoint, UnitPoint3D maxPoint) {
		
		Unit unit = Geometry.GEOM_LENGTH_UNIT;
		double minX = minPoint.x(unit);
		double maxX = maxPoint.x(unit);
		double minY = minPoint.y(unit);
		double maxY = maxPoint.y(unit);
		double minZ = minPoint.z(unit);
		double maxZ = maxPoint.z(unit);

		assert( minX <= maxX && minY <= maxY && minZ <= maxZ) : 
			"Vent mins and maxes must be correctly specified";

		/*
		 * This will assert the vent in the FDS XB coordinate system
		 *
		 * The vent needs to be converted a plane in the FDS XB system.
		 * This means that the vent can span a plane, but will have zero thickness.
		 *
		 * To accomplish this, the domain of the shortest length will be set
		 * to zero, and all calculated values scaled accordingly. For example,
		 * if the geometry to assert is:
		 * ------------------------------------------------------------------
		 * minX:= 0.00 maxX:= 0.11
		 * minY:= 0.00 maxY:= 0.10
		 * minZ:= 0.14 maxZ:= 0.15
		 * ------------------------------------------------------------------
		 * Then the smallest domain will be min(x,y,z) = min(0.11, 0.10, 0.01) = 0.01
		 * 0.01 lies in the Z domain. Therefore, the geometry will be:
		 * ------------------------------------------------------------------
		 * minX:= 0.00 maxX:= 0.11
		 * minY:= 0.00 maxY:= 0.10
		 * minZ:= 0.145 maxZ:= 0.145
		 * ------------------------------------------------------------------
			 */

		double lengthX = maxX - minX;
		double lengthY = maxY - minY;
		double lengthZ = maxZ - minZ;

		assert( lengthX >= 0.0 && lengthY >=0.0 && lengthZ >= 0.0 );

		//Determine smallest domain
		double smallestDomain = lengthX;
		if (lengthY < smallestDomain)
			smallestDomain = lengthY;
		if (lengthZ < smallestDomain)
			smallestDomain = lengthZ;

		int prismFace;

		// Ties go to x, then y. For a 1.0 by 1.0 by 1.0 box, x is collapsed and prismFace is 0.
		if (smallestDomain == lengthX) {
			//The y-z is the constant plane
			maxX = minX = (minX + maxX) * 0.5;
			prismFace = 0;
		} else if (smallestDomain == lengthY) {
			//The z-x is the constant plane
			maxY = minY = (minY + maxY) * 0.5;
			prismFace = 2;
		} else {
			//The x-y is the constant plane
			maxZ = minZ = (minZ + maxZ) * 0.5;
			prismFace = 4;
		}

		//Construct Min point
		Point3D minPoint3D = new Point3D(minX, minY, minZ);
		Point3D maxPoint3D = new Point3D(maxX, maxY, maxZ);

		// The quad is replaced, so any earlier reference returned by getActualGeometry no longer
		// tracks this vent.
		d_quad = Prism.getFaceForBox(minPoint3D, maxPoint3D, prismFace, null);

		//Alert everyone that my geyometry is changed
		FDSObjectDomainEvent fdsEvent = new FDSObjectDomainEvent(this, 5);
		// Event code 5 is the geometry-changed notice used by every mutator here except
		// setSelected.
		ADomainObject.fireDomainEvent(this, fdsEvent);
	}

	/**
	 * Sets the normal of the vent in UnitPoint3D.
	 */
	public void setNormal(UnitPoint3D normal) {

		// The stored normal is not checked against the vent's plane; getFDSNormal maps it to the
		// closest axis later.
		d_normal = normal;

		//Alert everyone that my geometry is changed
		FDSObjectDomainEvent fdsEvent = new FDSObjectDomainEvent(this, 5);
		ADomainObject.fireDomainEvent(this, fdsEvent);
	}

	/**
	 * Gets the normal of the vent in UnitPoint3D.
	 */
	public UnitPoint3D getNormal() {

		return d_normal;
	}

	/**
	 * Gets the possible normal values as an int array.
	 * The array will be one of three possibilities:
	 *    (1) {0,-1,1} <-- X configuration
	 *    (2) {0,-2,2} <-- Y configuration
	 *    (3) {0,-3,3} <-- Z configuration
	 */
	protected int[] getPossibleNormalValues() {

		UnitPoint3D minPoint = getMinPoint();
		UnitPoint3D maxPoint = getMaxPoint();

		int[] values = new int[3];
		values[0] = NORMAL_AUTO; 

		// This uses the same x, y, z test order as the constructor, so the allowed normals match
		// the plane the quad was built in.
		if  (minPoint.xu().equals(maxPoint.xu())) {
			values[1] = NORMAL_XNEG;
			values[2] = NORMAL_XPOS; 
		} else if  (minPoint.yu().equals(maxPoint.yu())) {
			values[1] = NORMAL_YNEG;
			values[2] = NORMAL_YPOS; 
		} else {
			values[1] = NORMAL_ZNEG;
			values[2] = NORMAL_ZPOS;
		}

		return values;
	}


	/**
	 * Returns true if the FDS normal value supplied is valid
	 * for this vent's geometry. FDS Values are
	 * -3 (Z -), -2 (Y -), -1 (X -), 1 (X +), 2 (Y +), 3 (Z +).
	 * Normal 0 leaves the normal unset.
	 */
	public boolean isFDSNormalValid(int fdsValue) {

		boolean result = false;

		// For a vent in the z-x plane, valid inputs are 0, -2 and 2; any other value returns
		// false.
		int[] values = getPossibleNormalValues();
		for (int i = 0; i < values.length; i++) {
			if (values[i] == fdsValue) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Sets the normal of the vent using the normal convention
	 * specified in FDS. FDS Values are
	 * -3 (Z -), -2 (Y -), -1 (X -), 1 (X +), 2 (Y +), 3 (Z +).
	 * Normal 0 leaves the normal unset.
	 */
	public void setFDSNormal(int fdsValue) { 

		// Only checked with assertions enabled. Callers should validate with isFDSNormalValid
		// first.
		assert isFDSNormalValid(fdsValue);

		//We will set the normal with default units.
		Unit unit = Geometry.GEOM_LENGTH_UNIT;

		switch (fdsValue) {

			case NORMAL_AUTO: {
			    // Setting auto clears the normal rather than storing a zero vector.
			    d_normal = null;
				break;
			}
			case NORMAL_XPOS: {
			    d_normal = new UnitPoint3D(Geometry.VEC3D_XPOS, unit);
				break;
			}
			case NORMAL_XNEG: {
			    d_normal = new UnitPoint3D(Geometry.VEC3D_XNEG, unit);
				break;
			}
			case NORMAL_YPOS: {
			    d_normal = new UnitPoint3D(Geometry.VEC3D_YPOS, unit);
				break;
			}
			case NORMAL_YNEG: {
			    d_normal = new UnitPoint3D(Geometry.VEC3D_YNEG, unit);
				break;
			}
			case NORMAL_ZPOS: {
			    d_normal = new UnitPoint3D(Geometry.VEC3D_ZPOS, unit);
				break;
			}
			case NORMAL_ZNEG: {
			    d_normal = new UnitPoint3D(Geometry.VEC3D_ZNEG, unit);
				break;
			}
		}

		//Alert everyone that my geometry is changed
		FDSObjectDomainEvent fdsEvent = new FDSObjectDomainEvent(this, 5);
		ADomainObject.fireDomainEvent(this, fdsEvent);

		return;
	}

	/**
	 * Returns the normal of the vent using the normal convention
	 * specified in FDS. FDS Values are
	 * -3 (Z -), -2 (Y -), -1 (X -), 1 (X +), 2 (Y +), 3 (Z +).
	 * Returns 0 if no normal is set.
	 */
	public int getFDSNormal() {

		// A null normal maps to 0, and getInputRecords then writes no IOR.
		if ( d_normal == null) {
			return NORMAL_AUTO;
		}

		Unit unit = Geometry.GEOM_LENGTH_UNIT;

		Vector3d normal = d_normal.getVector3dValue(unit);
		// Normals that were rotated or mirrored are snapped to the nearest axis, so a slightly
		// tilted normal still yields a value from -3 to 3.
		Vector3d axis = getClosestAxis(normal);

		//we will set the fds normal by proximity
		if ( axis.equals(Geometry.VEC3D_XNEG)) {
			return NORMAL_XNEG;
		} 
		if ( axis.equals(Geometry.VEC3D_XPOS)) {
			return NORMAL_XPOS;
		}
		if ( axis.equals(Geometry.VEC3D_YNEG)) {
			return NORMAL_YNEG;
		}
		if ( axis.equals(Geometry.VEC3D_YPOS)) {
			return NORMAL_YPOS;
		} 
		if ( axis.equals(Geometry.VEC3D_ZNEG)) {
			return NORMAL_ZNEG;
		} 
		if ( axis.equals(Geometry.VEC3D_ZPOS)) {
			return NORMAL_ZPOS;
		} 

		// This is reached only if the closest axis matches none of the six unit vectors.
		return NORMAL_AUTO;
	}

	/**
	 * Returns the normal scale factor, the distance
	 * from the center of the vent that the arrow will be displayed.
	 * This is set to 1/4 the longest axis.
	 */
	public double getNormalDistFromCenter() {

		Unit unit = Geometry.GEOM_LENGTH_UNIT;

		Point3d minP = this.getMinPoint().getPoint3dValue(unit);
		Point3d maxP = this.getMaxPoint().getPoint3dValue(unit);

		double lengthX = Math.abs(maxP.x - minP.x);
		double lengthY = Math.abs(maxP.y - minP.y);
		double lengthZ = Math.abs(maxP.z - minP.z);

		//Be sure that something is at least bigger that 0.0
		double longestLength = Double.MIN_VALUE;
		if (    lengthX > longestLength) {
			longestLength = lengthX;
		} 
		if (    lengthY > longestLength) { 
			longestLength = lengthY; 
		} 
		if (    lengthZ > longestLength &&
				    lengthZ > 0.0 ) {
			longestLength = lengthZ; 
		}

		//Set to a quarter of the longest length
		double normalScaleFactor = longestLength * 0.25;

		return normalScaleFactor;
	}

	/**
	 * The constructor copies the quad, name and material. imprint then adds the color, events,
	 * heat-detector flags and normal.
	 */
	public Object clone() {

		Vent clonedObject = null;
	
		//First perform the geometry clone
		clonedObject = new Vent(	(Quad)d_quad.clone(),
									super.getName(),
									super.getMaterial());
	
		//Then imprint additional data
		clonedObject.imprint(this);
	
		return clonedObject;
	}

	protected void imprint(Object obj) {

		// Anything that is not a Vent is ignored silently.
		if(!(obj instanceof Vent))
		return;

		// Updates are paused so the setters below do not each fire an event. One geometry event is
		// sent on resume instead.
		ADomainObject.pauseUpdates( this, false);

		Vent vent = (Vent)obj;

		//Clone the quad
		this.d_quad = (Quad)vent.d_quad.clone();
	
		this.setMaterial(vent.getMaterial());
		this.setColor(vent.getColor());
	
		//For events, replicate the pairs
		Vector parents = vent.getEventsSeparatedByType();
		Vector children = this.getEventsSeparatedByType();
		children.clear();

		for (java.util.Iterator iter = parents.iterator(); iter.hasNext() ;) {
			children.add(((ActivationEventList)iter.next()).clone());
		}

		// Index 0 and index 1 are copied separately; these are the two event types that
		// getEventInputRecordMap handles.
		this.setCanBeTriggeredByAnyHeatDetector(
			vent.getCanBeTriggeredByAnyHeatDetector(0), 0);

		this.setCanBeTriggeredByAnyHeatDetector(
			vent.getCanBeTriggeredByAnyHeatDetector(1), 1);

		//normal
		if ( vent.d_normal != null) {
			// The normal is cloned so the two vents do not share a mutable point.
			this.d_normal = (UnitPoint3D)vent.d_normal.clone();
		} else {
			this.d_normal = null;
		}

		//Alert everyone that my geometry is changed
		ADomainObject.resumeUpdates( this, new FDSObjectDomainEvent(this, 5));
	}

	/**
	 * run() takes the snapshot and undo() restores it.
	 */
	protected Task taskSaveGeometry() {
		return new SaveGeomTask(0);
	}

	private class SaveGeomTask extends ATask {

		private UnitPoint3D d_min;
		private UnitPoint3D d_max;
		private UnitPoint3D d_normal;

		public SaveGeomTask(int value) {
			super(value, true);
		}

		public void undo() {

			// The pause merges the events from setActualGeometry and setNormal into one update.
			ADomainObject.pauseUpdates( Vent.this);

			//Set actual geometry
			Vent.this.setActualGeometry(d_min, d_max);
			Vent.this.setNormal(d_normal);

			//Resume
			ADomainObject.resumeUpdates( Vent.this);
		}

		public void run() {

			//Copy to local values
			d_min = (UnitPoint3D)Vent.this.getMinPoint().clone();
			d_max = (UnitPoint3D)Vent.this.getMaxPoint().clone();
			if (Vent.this.getNormal() != null) {
				// If no normal was set, d_normal stays null and undo clears the normal.
				d_normal = (UnitPoint3D)Vent.this.getNormal().clone();
			}
		}
	}

	protected void translate(UnitPoint3D translation) {
		//Translate the geometry
		Unit unit = Geometry.GEOM_LENGTH_UNIT;
		// Translation moves the quad in place and needs no re-flattening, since it keeps the vent
		// axis aligned.
		d_quad.translate(	translation.x(unit),
							translation.y(unit),
							translation.z(unit) );

		//Alert everyone that my geyometry is changed
		FDSObjectDomainEvent fdsEvent = new FDSObjectDomainEvent(this, 5);
		ADomainObject.fireDomainEvent(this, fdsEvent);
	}

	protected void scale(UnitPoint3D scaleCenter, Tuple3d scaleFactors) {

		// Factors may be zero, which collapses an axis. setActualGeometry then re-flattens on the
		// thinnest axis.
		assert scaleFactors.x >= 0.0 && scaleFactors.y >= 0.0 && scaleFactors.z >= 0.0;

		Unit unit = Geometry.GEOM_LENGTH_UNIT;

		Point3d center = scaleCenter.getPoint3dValue(unit);
		Point3d minP = this.getMinPoint().getPoint3dValue(unit);
		Point3d maxP = this.getMaxPoint().getPoint3dValue(unit);

		//scale the values
		scalePoint(minP, center, scaleFactors);
		scalePoint(maxP, center, scaleFactors);

		//Transform actual geometry to new values.
		UnitPoint3D min3D = new UnitPoint3D(minP, unit);
		UnitPoint3D max3D = new UnitPoint3D(maxP, unit);

		setActualGeometry(min3D, max3D);
	}

	protected void rotate(UnitPoint3D rotateCenter, Vector3d axis, UnitDouble angle) {
		Unit unit = Geometry.GEOM_LENGTH_UNIT;

		Point3d center = rotateCenter.getPoint3dValue(unit);
		Matrix3d matrix = getRotateMat(axis, angle);

		Point3d minP = this.getMinPoint().getPoint3dValue(unit);
		Point3d maxP = this.getMaxPoint().getPoint3dValue(unit);

		//Transform the points
		rotatePoint(minP, center, matrix);
		rotatePoint(maxP, center, matrix);

		//Reorder the points and keep the vent flat
		rectifyPoints(minP, maxP);

		Vector3d normal = null;
		if (this.getNormal() != null) {
			normal = this.getNormal().getVector3dValue(unit);
			// The normal is a direction, so it is rotated about the origin without the center
			// offset.
			matrix.transform(normal);
		}

		//Transform actual geometry to new values.
		UnitPoint3D min3D = new UnitPoint3D(minP, unit);
		UnitPoint3D max3D = new UnitPoint3D(maxP, unit);

		// The pause keeps the geometry change and the normal change to a single event.
		ADomainObject.pauseUpdates( this);
		setActualGeometry(min3D, max3D);
		if (normal != null) {
			this.setNormal(new UnitPoint3D(normal, unit));
		}
		ADomainObject.resumeUpdates( this);
	}

	protected void rectifyPoints(Point3d minP, Point3d maxP) {

		super.rectifyPoints(minP, maxP);

		//Since the geometry is axis aligned, ensure that
		//it lies on one of the axes
		double lengthX = maxP.x - minP.x;
		double lengthY = maxP.y - minP.y;
		double lengthZ = maxP.z - minP.z;

		//Determine smallest domain
		double smallestDomain = lengthX;
		if (lengthY < smallestDomain) {
			smallestDomain = lengthY;
		}
		if (lengthZ < smallestDomain) {
			smallestDomain = lengthZ;
		}

		// Ties go to x, then y. Unlike setActualGeometry, this collapses onto the max coordinate
		// rather than the midpoint.
		if (smallestDomain == lengthX) {
			minP.x = maxP.x;
		} else if (smallestDomain == lengthY) {
			minP.y = maxP.y;
		} else if (smallestDomain == lengthZ) {
			minP.z = maxP.z;
		}
	}

	protected void mirror(int axis, UnitDouble plane) {

		Unit unit = Geometry.GEOM_LENGTH_UNIT;

		//Get the normal
		Vector3d normal = d_quad.getNormal();

		//Transform the points
		Point3d p0;
		Point3d p1;
		Point3d p2;
		Point3d p3;

		//Set to X axis
		if (axis == 0) {

			//Mirror on the x axis only ==> mirror only the x component of the vertex
			//Mirror the points
			if (plane.getValue(unit) > d_quad.getPoint(0).x) {
				// Both branches compute 2 * plane - x. For example, plane 1.0 and x 0.25 give
				// 1.75.
				p0 = new Point3d(plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(0).x)),
								 d_quad.getPoint(0).y,
								d_quad.getPoint(0).z);
			} else {
				p0 = new Point3d(plane.getValue(unit) - ((d_quad.getPoint(0).x-plane.getValue(unit))),
								 d_quad.getPoint(0).y,
								d_quad.getPoint(0).z);
			}

			if (plane.getValue(unit) > d_quad.getPoint(1).x) {
				p1 = new Point3d(plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(1).x)),
								 d_quad.getPoint(1).y,
								 d_quad.getPoint(1).z);
			} else {
				p1 = new Point3d(plane.getValue(unit) - ((d_quad.getPoint(1).x-plane.getValue(unit))),
								 d_quad.getPoint(1).y,
								 d_quad.getPoint(1).z);
			}

			if (plane.getValue(unit) > d_quad.getPoint(2).x) {
				p2 = new Point3d(plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(2).x)),
								 d_quad.getPoint(2).y,
								 d_quad.getPoint(2).z);
			} else {
				p2 = new Point3d(plane.getValue(unit) - ((d_quad.getPoint(2).x-plane.getValue(unit))),
								 d_quad.getPoint(2).y,
								 d_quad.getPoint(2).z);
			}

			if (plane.getValue(unit) > d_quad.getPoint(3).x) {
				p3 = new Point3d(plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(3).x)),
								 d_quad.getPoint(3).y,
								 d_quad.getPoint(3).z);
			} else {
				p3 = new Point3d(plane.getValue(unit) - ((d_quad.getPoint(3).x-plane.getValue(unit))),
								 d_quad.getPoint(3).y,
								 d_quad.getPoint(3).z);
			}

			//reverse the normal if the quad went away
			if (p0.x ==  p2.x) {
				normal.negate();
				if ( d_normal != null) {
					Vector3d v3d = d_normal.getValue(unit).getV3d();
					v3d.negate();
					d_normal = new UnitPoint3D(v3d, unit);
				}
			}

		} else if (axis == 1) {

			//Mirror on the y axis only ==> mirror only the y component of the vertex
			//Mirror the points
			if (plane.getValue(unit) > d_quad.getPoint(0).y) {
				p0 = new Point3d(d_quad.getPoint(0).x,
								plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(0).y)),
								 d_quad.getPoint(0).z);
			} else {
				p0 = new Point3d(d_quad.getPoint(0).x,
								plane.getValue(unit) - ((d_quad.getPoint(0).y-plane.getValue(unit))),
								 d_quad.getPoint(0).z);
			}

			if (plane.getValue(unit) > d_quad.getPoint(1).y) {
				p1 = new Point3d(d_quad.getPoint(1).x,
								plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(1).y)),
								 d_quad.getPoint(1).z);
			} else {
				p1 = new Point3d(d_quad.getPoint(1).x,
								plane.getValue(unit) - ((d_quad.getPoint(1).y-plane.getValue(unit))),
								 d_quad.getPoint(1).z);
			}

			if (plane.getValue(unit) > d_quad.getPoint(2).y) {
				p2 = new Point3d(d_quad.getPoint(2).x,
								plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(2).y)),
								 d_quad.getPoint(2).z);
			} else {
				p2 = new Point3d(d_quad.getPoint(2).x,
								plane.getValue(unit) - ((d_quad.getPoint(2).y-plane.getValue(unit))),
								 d_quad.getPoint(2).z);
			}

			if (plane.getValue(unit) > d_quad.getPoint(3).y) {
				p3 = new Point3d(d_quad.getPoint(3).x,
								plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(3).y)),
								 d_quad.getPoint(3).z);
			} else {
				p3 = new Point3d(d_quad.getPoint(3).x,
								plane.getValue(unit) - ((d_quad.getPoint(3).y-plane.getValue(unit))),
								 d_quad.getPoint(3).z);
			}

			//reverse the normal if the quad went away
			if (p0.y ==  p2.y) {
				normal.negate();
				if ( d_normal != null) {
					Vector3d v3d = d_normal.getValue(unit).getV3d();
					v3d.negate();
					d_normal = new UnitPoint3D(v3d, unit);
				}
			}

		} else {
			//mirror on the z axis only ==> mirror only the z component of the vertex
			//Mirror the points
			if (plane.getValue(unit) > d_quad.getPoint(0).y) {
				p0 = new Point3d(d_quad.getPoint(0).x,
								 d_quad.getPoint(0).y,
								plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(0).z)));
			} else {
				p0 = new Point3d(d_quad.getPoint(0).x,
								 d_quad.getPoint(0).y,
								plane.getValue(unit) - ((d_quad.getPoint(0).z-plane.getValue(unit))));
			}

			if (plane.getValue(unit) > d_quad.getPoint(1).y) {
				p1 = new Point3d(d_quad.getPoint(1).x,
								 d_quad.getPoint(1).y,
								plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(1).z)));
			} else {
				p1 = new Point3d(d_quad.getPoint(1).x,
								 d_quad.getPoint(1).y,
								plane.getValue(unit) - ((d_quad.getPoint(1).z-plane.getValue(unit))));
			}

			if (plane.getValue(unit) > d_quad.getPoint(2).y) {
				p2 = new Point3d(d_quad.getPoint(2).x,
								 d_quad.getPoint(2).y,
								plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(2).z)));
			} else {
				p2 = new Point3d(d_quad.getPoint(2).x,
								 d_quad.getPoint(2).y,
								plane.getValue(unit) - ((d_quad.getPoint(2).z-plane.getValue(unit))));
			}

			if (plane.getValue(unit) > d_quad.getPoint(3).y) {
				p3 = new Point3d(d_quad.getPoint(3).x,
								 d_quad.getPoint(3).y,
								plane.getValue(unit) + ((plane.getValue(unit)-d_quad.getPoint(3).z)));
			} else {
				p3 = new Point3d(d_quad.getPoint(3).x,
								 d_quad.getPoint(3).y,
								plane.getValue(unit) - ((d_quad.getPoint(3).z-plane.getValue(unit))));
			}

			//reverse the normal if the quad went away
			if (p0.z ==  p2.z) {
				normal.negate();
				if ( d_normal != null) {
					Vector3d v3d = d_normal.getValue(unit).getV3d();
					v3d.negate();
					d_normal = new UnitPoint3D(v3d, unit);
				}
			}
		}

		//Transform the slab
		d_quad = new Quad(p0, p1, p2, p3, null);

		//Alert everyone that my geometry is changed
		FDSObjectDomainEvent fdsEvent = new FDSObjectDomainEvent(this, 5);
		ADomainObject.fireDomainEvent(this, fdsEvent);
	}

	/**
	 * A vent yields itself as the only element.
	 */
	public Iterator getVentIterator() {

		Vector list = new Vector();
		list.add(this);
		return list.iterator();
	}

	//====Inhereted Interface method
	public String getFDSType() {
		return "VENT";
	}

	public void getInputRecords(Collection<FDSInputRecord> collection) {

		FDSInputRecord rec = new FDSInputRecord();

		//The type
		rec.setType("VENT");

		//Get and add XB
		Vector XB = new Vector(6);
		UnitPoint3D minP = getMinPoint();
		UnitPoint3D maxP = getMaxPoint();

		//Convert the mins and maxes to the geometry length unit
		Point3D minP3D = minP.getValue(Geometry.GEOM_LENGTH_UNIT);
		Point3D maxP3D = maxP.getValue(Geometry.GEOM_LENGTH_UNIT);

		XB.add(new Double(minP3D.x));
		XB.add(new Double(maxP3D.x));
		XB.add(new Double(minP3D.y));
		XB.add(new Double(maxP3D.y));
		XB.add(new Double(minP3D.z));
		XB.add(new Double(maxP3D.z));
		rec.setValue("XB", XB);

		//Get and add the IOR
		int fdsNormal = getFDSNormal();
		if ( fdsNormal != NORMAL_AUTO) {
			rec.setValue("IOR", new Integer(fdsNormal));
		}

		//Get and add the SURF_ID
		rec.setValue("SURF_ID", d_material.getName());

		//Get any color assignments
		Color c = getColor();
		if ( c!= null) {
			// getRGBComponents gives floats from 0.0 to 1.0, and these are written unchanged.
			float[] rgb = c.getRGBComponents(null);
			Vector RGB = new Vector(3);
			RGB.add(new Double(rgb[0]));
			RGB.add(new Double(rgb[1]));
			RGB.add(new Double(rgb[2]));
			rec.setValue("RGB", RGB);
		}

		//Get if visibility assignments
		if ( !isVisible() ) {
			// Visibility is written as a COLOR keyword, separate from any RGB.
			rec.setValue("COLOR", "INVISIBLE");
		}

		//Set a comment 
		rec.setComment( getName() );

		//Look for event entries
		Collection eventRecs = getEventInputRecords(rec);

		// When events exist, their records take the place of the plain record, so the plain one is
		// not written as well.
		if (	eventRecs.size() != 0) {
			collection.addAll(eventRecs);
		} else {
			collection.add(rec);
		}

		return;
	}

	/**
	 * Gets the input record map. This maps the state index to the
	 * record keyword. For example,
	 * 0 to "T_ACTIVATE" or "HEAT_ACTIVATE".
	 */
	public Map getEventInputRecordMap(int eventType) {

		//For events, we must format the event prefix
		//and events depending on wether or not
		//the vent is an open
		TreeMap map = new TreeMap();

		if ( eventType == 0) {
			// Vents with the predefined OPEN material use open and close keywords. Other materials
			// use activate and deactivate.
			if (d_material.equals(Material.getPredefinedMaterial("OPEN"))) {
				map.put(	new Integer(0), 
							"T_OPEN");
				map.put(	new Integer(1), 
							"T_CLOSE");
			} else {
				map.put(	new Integer(0), 
                        	"T_ACTIVATE");
				map.put(	new Integer(1), 
                        	"T_DEACTIVATE");
			}
		} else  if ( eventType == 1) {
			map.put(	new Integer(0), 
						"HEAT_ACTIVATE");
			map.put(	new Integer(1), 
						"HEAT_DEACTIVATE");
		}
		// Event types other than 0 and 1 get an empty map.
		return map;
	}

	public UnitPoint3D getMinPoint() {

		// Every call builds a new Geometry and returns a new point, so callers may change the
		// result freely.
		Geometry geom = new Geometry();		//Heavyweight ! <-- dont call often.
		geom.addQuad(d_quad);
		Point3D minPoint = geom.getMinPoint();

		return new UnitPoint3D(minPoint.x,   
							   minPoint.y,   
							   minPoint.z,   
							   Geometry.GEOM_LENGTH_UNIT);
	}

	public UnitPoint3D getMaxPoint() {

		Geometry geom = new Geometry();		//Heavyweight ! <-- dont call often.
		geom.addQuad(d_quad);
		Point3D maxPoint = geom.getMaxPoint();

		return new UnitPoint3D(maxPoint.x,   
							   maxPoint.y,   
							   maxPoint.z,   
							   Geometry.GEOM_LENGTH_UNIT);
	}

	public Quad getActualGeometry() {
		return d_quad;
	}

	public void getGeometry(Geometry geomInfo) {

		//Add the quad
		Quad quad = (Quad)d_quad.clone();
		// The quad is cloned so that setting the props does not alter the stored d_quad.
		quad.setProps(new PrimProps(getMaterial(), getColor()));
		geomInfo.addQuad( quad );

		if ( getNormal() != null) {

			Unit unit = Geometry.GEOM_LENGTH_UNIT;

			//Draw the normal as a line (aka "arrow")
			//Find a point to draw the line at
			UnitPoint3D normalU3D = getNormal();
			Vector3d normal = normalU3D.getVector3dValue(unit);

			UnitPoint3D minPointU3D = this.getMinPoint();
			UnitPoint3D maxPointU3D = this.getMaxPoint();

			Point3d point ;

			//Find the center of the planar face
			Point3d centerP = new Point3d();
			Point3d minP = minPointU3D.getPoint3dValue(unit);
			Point3d maxP = maxPointU3D.getPoint3dValue(unit);
			centerP.add(minP,maxP);
			centerP.scale(0.5); //Set center

			//Erect a perpendicular line from the center point
			//Using the normal, find a point to draw from
			point = new Point3d(normal);
			point.scale( getNormalDistFromCenter());
			point.add(centerP);

			//Add a line, for drawing only
			geomInfo.addLine(
			       new Line(   centerP, //begin
								point,   //end
								normal,  //secondary axis
								new PrimProps(null, Color.BLACK)));
		}

		//Add no particles
	}

	public int getNumFaces() {
		return NUM_FACES;
	}

	public static final int NUM_FACES = 1;

	public void setMaterial(Material material) {

		d_material = material;

		//Alert everyone that my geometry is changed
		FDSObjectDomainEvent fdsEvent = new FDSObjectDomainEvent(this, 5);
		ADomainObject.fireDomainEvent(this, fdsEvent);
	}

	public Material getMaterial() {
		return d_material;
	}

	public void setMaterial(int faceIndex, Material mat) {
		d_material = mat;

		//Alert everyone that my geometry is changed
		FDSObjectDomainEvent fdsEvent = new FDSObjectDomainEvent(this, 5);
		ADomainObject.fireDomainEvent(this, fdsEvent);
	}

	public Material getMaterial(int faceIndex) {
		return d_material;
	}

	public boolean isUniformMaterial() {
		return true;
	}

	public void setSelected(boolean isSelected) {
		d_selected = isSelected;

		//Alert everyone that I have been selected
		FDSObjectDomainEvent fdsEvent = new FDSObjectDomainEvent(this, 0);
		ADomainObject.fireDomainEvent(this, fdsEvent);
	}

	public boolean isSelected() {
		return d_selected;
	}

	/**
	 * An unset normal adds the text "null". The material name must not be null here.
	 */
	public String getPropertyHashString() {

        String result = "";

        //"Slab geometry
        result = result + d_quad.getPoint(0).x + "," + d_quad.getPoint(0).y + "," + d_quad.getPoint(0).z + ";";

        result = result + d_quad.getPoint(1).x + "," + d_quad.getPoint(1).y + "," + d_quad.getPoint(1).z + ";";

        result = result + d_quad.getPoint(2).x + "," + d_quad.getPoint(2).y + "," + d_quad.getPoint(2).z + ";";

        result = result + d_quad.getPoint(3).x + "," + d_quad.getPoint(3).y + "," + d_quad.getPoint(3).z + ";";

        //Normal properties
        result = result + d_normal + ";";

        //Material
        result = result + d_material.getName();

        return result;
    }

	/**
	 * Equality covers the quad, material, events, name and normal. Color, visibility and selection
	 * are not compared.
	 */
	public boolean equals(Object domainObj) {
		
		boolean result = true;
	
		if (!(domainObj instanceof Vent)) {
			return false;
		}
	
		Vent vent = (Vent)domainObj;

		//Events
		Vector events1 = this.getEventsSeparatedByType();
		Vector events2 = vent.getEventsSeparatedByType();

		//Compare quads
		result = result && d_quad.equals(vent.d_quad);

		//compare material
		result = result && d_material.equals(vent.d_material);

		//compare events
		result = result && events1.equals(events2);

		//compare names
		result = result && getName().equals(vent.getName());

		//compare normal
		if ( d_normal == null) {
			result = result && (vent.d_normal == null);
		} else {
			result = result && d_normal.equals(vent.d_normal);
		}	

		return result;
	}

	public UnitPoint3D[] getVerts() {
		return null;
	}

	public FDSObject getAttachedObj() { 
		return this;
	}

	public IFDSFragGenerator getFDSFragGenerator() { 
		return null;
	}

	public String getTypeDescription() { 
		return "Vent";
	}

	public boolean isRasterizable() {
		return false;
	}

	public boolean isSolid() {
		return false;
	}

	public IFDSFragGenerator getInteriorFragGenerator() {
		return null;
	}
}
