package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Prism;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ATask;
import thunderheadeng.util.Task;

/**
 * Superclass of all axis-aligned FDS objects.
 */
public abstract class AAlignedFDSObject extends AbstractFDSObject
		implements Serializable, Cloneable{
	static final long serialVersionUID = 1;
	/**
	 * One corner of the bounding box (minimum x, minimum y, minimum z).  The
	 * minimum coordinates should always be the minimum coordinates.
	 */
	private UnitPoint3D d_minPoint;
	/**
	 * One corner of the bounding box (maximum x, maximum y, maximum z).  The
	 * maximum coordinates should always be the maximum coordinates.
	 */
	private UnitPoint3D d_maxPoint;

	/** Indice for the min x face. */
	public static final byte MIN_X = 0;
	/** Indice for the max x face. */
	public static final byte MAX_X = 1;
	/** Indice for the min y face. */
	public static final byte MIN_Y = 2;
	/** Indice for the max y face. */
	public static final byte MAX_Y = 3;
	/** Indice for the min z face. */
	public static final byte MIN_Z = 4;
	/** Indice for the max z face. */
	public static final byte MAX_Z = 5;
	/** Useful for array sizing. */
	public static final int NUM_FACES = 6;

	/**
	 * This is indexed by the face constants MIN_X..MAX_Z, so its order must match their values
	 * 0..5.
	 */
	private static final String[] FACE_NAMES = {"Min X", "Max X", "Min Y",
		"Max Y", "Min Z", "Max Z"};

	/**
	 * These are row indices into FACE_INDEX_ROT_LU and the values accepted by rotateFaces90. They
	 * are also compared against cardinalDir in mirrorFaces.
	 */
	private static final byte X = 0;
	private static final byte Y = 1;
	private static final byte Z = 2;
	private static final int NUM_ROT_AXES = 3;
	/**
	 * Rotation index lookup map.  Provides the rotated new index of object
	 * index m when rotated around axis n.  <strong>VERY IMPORTANT</strong>: the
	 * map should always contain the new index of the old face at that position.
	 */
	private final static byte[][] FACE_INDEX_ROT_LU =
			new byte[NUM_ROT_AXES][NUM_FACES];

	static{
		// Each row maps an old face index to the index that face moves to after one 90 degree turn
		// about that axis. Faces on the rotation axis map to themselves, and the other four form a
		// single 4-cycle, so four applications restore the original layout.
		FACE_INDEX_ROT_LU[X][MIN_X] = MIN_X;
		FACE_INDEX_ROT_LU[X][MAX_X] = MAX_X;
		// For X: MIN_Y goes to MIN_Z, MIN_Z to MAX_Y, MAX_Y to MAX_Z, and MAX_Z to MIN_Y, which is
		// a 4-cycle.
		FACE_INDEX_ROT_LU[X][MIN_Y] = MIN_Z;
		FACE_INDEX_ROT_LU[X][MAX_Y] = MAX_Z;
		FACE_INDEX_ROT_LU[X][MIN_Z] = MAX_Y;
		FACE_INDEX_ROT_LU[X][MAX_Z] = MIN_Y;

		// For Y: MIN_X goes to MAX_Z, MAX_Z to MAX_X, MAX_X to MIN_Z, and MIN_Z back to MIN_X.
		FACE_INDEX_ROT_LU[Y][MIN_X] = MAX_Z;
		FACE_INDEX_ROT_LU[Y][MAX_X] = MIN_Z;
		FACE_INDEX_ROT_LU[Y][MIN_Y] = MIN_Y;
		FACE_INDEX_ROT_LU[Y][MAX_Y] = MAX_Y;
		FACE_INDEX_ROT_LU[Y][MIN_Z] = MIN_X;
		FACE_INDEX_ROT_LU[Y][MAX_Z] = MAX_X;

		// For Z: MIN_X goes to MIN_Y, MIN_Y to MAX_X, MAX_X to MAX_Y, and MAX_Y back to MIN_X.
		FACE_INDEX_ROT_LU[Z][MIN_X] = MIN_Y;
		FACE_INDEX_ROT_LU[Z][MAX_X] = MAX_Y;
		FACE_INDEX_ROT_LU[Z][MIN_Y] = MAX_X;
		FACE_INDEX_ROT_LU[Z][MAX_Y] = MIN_X;
		FACE_INDEX_ROT_LU[Z][MIN_Z] = MIN_Z;
		FACE_INDEX_ROT_LU[Z][MAX_Z] = MAX_Z;
	}

	/**
	 * A face for an axis-aligned FDS object.
	 */
	static class AAlignedFDSObjectFace extends AbstractFace implements
		Serializable{
		static final long serialVersionUID = 1;
		/** Block that the receiver is attached to. */
		private AAlignedFDSObject d_block;
		/** Index into the cube faces array.*/
		private byte d_index;

		/**
		 * AAlignedFDSObject$AAlignedFDSObjectFace default constructor.
		 */
		public AAlignedFDSObjectFace(){
			super();
		}
		/**
		 * AAlignedFDSObject$AAlignedFDSObjectFace constructor.
		 *
		 * @param block Block that this receiver belongs to.
		 *
		 * @param index Index of the receiver in the receiver's block.
		 *
		 * @param material
		 */
		public AAlignedFDSObjectFace(final AAlignedFDSObject block,
				final byte index, final Material material){
			super(material);
			d_block = block;
			d_index = index;
		}
		/**
		 * Return a clone of the receiver.
		 */
		public Object clone(){
			return super.clone();
		}
		/**
		 * Check for equality against another object.  They are equal if they are
		 * the same class and have equal values.
		 */
		public boolean equals(final Object obj){
			// Equality compares only the face index and the base state. The owning block is not
			// compared, so matching faces of different blocks can be equal.
			if(!super.equals(obj)){
				return false;
			}
			if(!(obj instanceof AAlignedFDSObjectFace)){
				return false;
			}
			AAlignedFDSObjectFace f = (AAlignedFDSObjectFace)obj;
			if(d_index != f.d_index){
				return false;
			}
			return true;
		}
		/**
		 * Set the material for the receiver.
		 *
		 * @param material
		 *                          to set the material to
		 */
		public void setMaterial(final Material material){
			super.setMaterial(material);
		}
		/**
		 * Preferably small string describing the receiver.
		 */
		public String getName(){
			// This throws if d_index is outside 0..5, for example on a face built with the default
			// constructor, whose index stays 0 and block stays null.
			return FACE_NAMES[d_index];
		}
		/**
		 * Get a <code>Geometry</code> object that contains the faces
		 * associated with the receiver.
		 *
		 * @param geom Geometry in which to store the result.
		 */
		public void getGeometry(final Geometry geom){
			// The face has no coordinates of its own. The quad is always rebuilt from the owning
			// block's current bounds, so it follows later min/max changes.
			UnitPoint3D minUnit = d_block.getMinPoint();
			Point3d min = minUnit.getValue(Geometry.GEOM_LENGTH_UNIT);
			UnitPoint3D maxUnit = d_block.getMaxPoint();
			Point3d max = maxUnit.getValue(Geometry.GEOM_LENGTH_UNIT);
			final PrimProps props = new PrimProps(getMaterial(),
				getGeometryColor());
			geom.addQuad(Prism.getFaceForBox(min, max, d_index, props));
		}
		/**
		 * Get the color to be used in the geometric representation of the
		 * receiver.
		 */
		protected Color getGeometryColor(){
			return d_block.getColor();
		}
		/**
		 * @return an array of corner vectors on the face.  <strong>For now, this
		 * always returns null!</strong>
		 */
		public UnitPoint3D[] getVerts(){
			return null;
		}
		/**
		 * Get the object that the face is attached to.
		 *
		 * @return receiver's parent block.
		 */
		public FDSObject getAttachedObj(){
			return d_block;
		}
		/**
		 * @return the <code>IFDSFragGenerator</code> for the receiver; always
		 * null for aligned object faces.
		 */
		public IFDSFragGenerator getFDSFragGenerator(){
			return null;
		}
	}
	/**
	 * Change of geometry task class.
	 */
	private class SaveGeomTask extends ATask{
		/**
		 * Minimum point.
		 */
		private UnitPoint3D d_min;
		/**
		 * Maximum point.
		 */
		private UnitPoint3D d_max;
		/**
		 * Array of old face materials.
		 */
		private final Material[] d_mats = new Material[AAlignedFDSObject.
			NUM_FACES];

		/**
		 * SaveGeomTask class constructor.
		 *
		 * @param ndx Priority passed to the base task.
		 */
		public SaveGeomTask(final int ndx){
			super(ndx, true);
		}
		/**
		 * Undo a change of geometry.
		 */
		public void undo(){
			// Updates are paused so that restoring two points and six materials reaches listeners
			// as one batch rather than eight separate events.
			ADomainObject.pauseUpdates(AAlignedFDSObject.this);
			setMinPoint(d_min);
			setMaxPoint(d_max);
			//replace the materials
			for(int i = 0; i < NUM_FACES; i++){
				// This relies on run() having been called first. Otherwise d_min, d_max and d_mats
				// are still null, and null would be written back.
				d_faces.get(i).setMaterial(d_mats[i]);
			}
			ADomainObject.resumeUpdates(AAlignedFDSObject.this);
		}
		/**
		 * Perform the task - record the state of the receiver's geometry and
		 * material at the time.
		 */
		public void run(){
			//store the minimum point
			d_min = (UnitPoint3D)AAlignedFDSObject.this.getMinPoint().clone();
			//store the maximum point
			d_max = (UnitPoint3D)AAlignedFDSObject.this.getMaxPoint().clone();
			//store the material
			for(int i = 0; i < NUM_FACES; i++){
				d_mats[i] = AAlignedFDSObject.this.d_faces.get(i).getMaterial();
			}
		}
	}
	/**
	 * AAlignedFDSObject constructor.
	 *
	 * @param name Name to assign the object.
	 *
	 * @param material Material to assign to all faces of the object.
	 */
	public AAlignedFDSObject(final String name, final Material material){
		this(new UnitPoint3D(0.0, 0.0, 0.0, SI.METER), new UnitPoint3D(0.0, 0.0, 0.0,
			SI.METER), name, material);
	}
	/**
	 * AAlignedFDSObject constructor.
	 *
	 * @param min Minimum bounding point for the object.
	 *
	 * @param max Maximum bounding point for the object.
	 *
	 * @param name Name to assign the object.
	 *
	 * @param material Material to assign to all faces of the object.
	 */
	public AAlignedFDSObject(final UnitPoint3D min, final UnitPoint3D max,
			final String name, final Material material){
		//pass name to super
		this(min, max, name, null, material);
	}
	/**
	 * AAlignedFDSObject constructor.
	 *
	 * @param min Minimum bounding point for the object.
	 *
	 * @param max Maximum bounding point for the object.
	 *
	 * @param name Name to assign the object.
	 *
	 * @param color Initial color for the block.  Null is acceptable.
	 *
	 * @param material Material to assign to all faces of the object.
	 */
	public AAlignedFDSObject(final UnitPoint3D min, final UnitPoint3D max,
			final String name, final Color color, final Material material){
		//pass name to super
		super(name);
		//ensure that min is smaller than max!
		assert (min.xu().compareTo(max.xu()) <= 0 && min.yu().compareTo(max.yu()) <= 0 && min.zu().compareTo(max.zu()) <= 0);
		// The points are stored by reference, not copied. A caller mutating min or max afterwards
		// changes this block.
		d_minPoint = min;
		d_maxPoint = max;
		//construct the faces
		d_faces = new Vector<>(6);
		// Faces are added in constant order, so the face at list position i has index i. Lookups
		// such as d_faces.get(MIN_Y) depend on this.
		for(byte i = MIN_X; i <= MAX_Z; i++){
			d_faces.add(new AAlignedFDSObjectFace(this, i, material));
		}
		// This runs after the faces exist, because the faces read their color from the block.
		setColor(color);
	}
	/**
	 * Fill in block members from values in a legacy block object.  Does not
	 * remove <code>legacy</code> from the domain.
	 *
	 * @param legacy Legacy block object to pull value from.
	 *
	 * @param result Block to store newly created data in.
	 */
	public static void fromLegacy(final eltabex.legacy_2006_2.legacy.v16.AlignedBlock legacy,
			final AAlignedFDSObject result){
		//do common initialization
		fromLegacy(legacy, (AbstractFDSObject)result);
		//set points
		result.setMinPoint(legacy.getMinPoint());
		// The legacy points are stored as given, with no min/max ordering check. Each setter fires
		// its own domain event.
		result.setMaxPoint(legacy.getMaxPoint());
	}
	/**
	 * Functional core of imprinting code.  This method should be overrided
	 * in subclasses if something useful needs to be done during imprinting.
	 *
	 * @param imprintee Object to imprint the receiver onto.  This object should
	 * be the same class as the receiver (or at least be assignable FROM the
	 * receiver's class); if this is not the case no action is taken.
	 */
	protected void imprint(final Object imprintee){
		if(!(imprintee instanceof AAlignedFDSObject)){
			return;
		}
		//<PERFORMANCE>
		//pause all updates to the receiver (there may be a lot of changes made)
		ADomainObject.pauseUpdates(this, false);
		//convert imprintee to a block object
		AAlignedFDSObject block = (AAlignedFDSObject)imprintee;
		//first, have super class do its thing
		super.imprint(imprintee);
		//change all the faces' block attachments correctly
		Iterator iter = getFaceIterator();
		// The faces come from the imprintee via super.imprint and still point at the old block.
		// Re-pointing them is needed so that getGeometry and getAttachedObj use this block.
		while(iter.hasNext()){
			((AAlignedFDSObjectFace)iter.next()).d_block = this;
		}
		//import the min point into the receiver
		d_minPoint = (UnitPoint3D)block.d_minPoint.clone();
		//import the max point into the receiver
		d_maxPoint = (UnitPoint3D)block.d_maxPoint.clone();
		//</PERFORMANCE>
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this,
			5));
	}
	/**
	 * Get a new <code>SaveGeomTask</code> ready to undo changes
	 * to the receiver's geometry.
	 *
	 * @return the newly created SaveGeomTask.
	 */
	protected Task taskSaveGeometry(){
		return new SaveGeomTask(0);
	}
	/**
	 * Translation functional core.
	 *
	 * @param trans Translation to apply to the receiver.
	 */
	protected void translate(final UnitPoint3D trans){
	}
	/**
	 * Scalar transformation functional core.
	 *
	 * @param ctr Center of scale.
	 *
	 * @param factors Scalar for the 3 axes.
	 */
	protected void scale(final UnitPoint3D ctr, final Tuple3d factors){
		//assert that all scalars are positive
		assert factors.x >= 0 && factors.y >= 0 && factors.z >= 0;
		//PERFORMANCE: changing min & max point can be slow, disable updates
		//for the time being
		ADomainObject.pauseUpdates(this, false);
		//perform scaling
		Unit unit = Geometry.GEOM_LENGTH_UNIT;
		// Scaling keeps min and max ordered only because the factors are non-negative. A zero
		// factor collapses that axis to the center coordinate. Example: min 1, max 3, center 0,
		// factor 2 gives 2 and 6.
		Point3d center = ctr.getPoint3dValue(unit);
		//get min point
		Point3d minCorner = getMinPoint().getPoint3dValue(unit);
		//get max point
		Point3d maxCorner = getMaxPoint().getPoint3dValue(unit);
		//scale the model's corners
		scalePoint(minCorner, center, factors);
		scalePoint(maxCorner, center, factors);
		//make the modified points into real unit points and move them into the
		//geometry
		setMinPoint(new UnitPoint3D(minCorner, unit));
		setMaxPoint(new UnitPoint3D(maxCorner, unit));
		//PERFORMANCE: fire off the deferred events
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this,
			5));
	}
	/**
	 * Rotation functional core.
	 *
	 * @param ctr Center of rotation.
	 *
	 * @param axis Axis of rotation.
	 *
	 * @param angle Angle of rotation.
	 */
	protected void rotate(final UnitPoint3D ctr, final Vector3d axis,
			final UnitDouble angle){
		Unit unit = Geometry.GEOM_LENGTH_UNIT;
		//find the center point
		Point3d center = ctr.getPoint3dValue(unit);
		//get the rotation matrix for the angle
		Matrix3d rotate = getRotateMat(axis, angle);
		//get minimum corner
		Point3d minCorner = getMinPoint().getPoint3dValue(unit);
		//get maximum corner
		Point3d maxCorner = getMaxPoint().getPoint3dValue(unit);
		//rotate the block's corners around the center point computed above
		rotatePoint(minCorner, center, rotate);
		// Rotating both corners can swap coordinates between them. Example: a box 0..1 in x
		// rotated 180 degrees about the origin gives min x 0 and max x -1. The points are
		// therefore reordered before they are stored.
		rotatePoint(maxCorner, center, rotate);
		//now rectify the min and max points to enforce assumptions about order
		//that the receiver makes
		rectifyPoints(minCorner, maxCorner);
		//PERFORMANCE: changing min & max point can be slow, start deferring
		//changes
		ADomainObject.pauseUpdates(this);
		//store the modified points as real unit points
		setMinPoint(new UnitPoint3D(minCorner, unit));
		// Materials are remapped after the bounds are set, in the same paused batch, so listeners
		// never see new bounds with old face assignments.
		setMaxPoint(new UnitPoint3D(maxCorner, unit));
		//rotate all the faces to make up for the rotation we just performed
		rotateFaces(axis, angle);
		//PERFORMANCE: resume normal processing mode and fire off any events
		//waiting
		ADomainObject.resumeUpdates(this);
	}
	/**
	 * Rotate the faces by the angle rounded to the nearest multiple of 90
	 * degrees, around the standard axis closest to the given axis.
	 *
	 * @param axis Axis that the face is being moved around.
	 *
	 * @param angle Angle that the face is being moved around the axis.
	 */
	protected void rotateFaces(final Vector3d axis, final UnitDouble angle){
		//extract the angle as a value in degrees
		double deg = angle.getValue(NonSI.DEGREE_ANGLE);
		//first convert the angle into a number of 90 degree rotations,
		//rounded to the nearest whole count
		//get whole number count, note the abs is ONLY used to get around some
		//weird issue with rounding negative decimal numbers
		int rotCount = (int)(Math.round(Math.abs(deg) / 90.0) % 4);
		//correct for negative deg
		if(deg < 0){
			rotCount = 4 - rotCount;
		}
		//now convert the axis into an int so that the XB-axis ambiguity can be
		//resolved
		//get the closest standard axis for the given axis
		Vector3d standardAxis = getClosestAxis(axis);
		//storage for the index of the XB axis
		int ndx;
		//resolve ambiguity as per constants above
		if(standardAxis.equals(Geometry.VEC3D_XPOS)){
			ndx = X;
		} else if(standardAxis.equals(Geometry.VEC3D_YPOS)){
			ndx = Y;
		} else{
			ndx = Z;
		}
		//now we can perform the actual transformation; store the material for
		//each block
		rotateFaces(ndx, rotCount);
	}
	/**
	 * Rotate all faces along the XB axis <code>XB</code> a total of
	 * <code>rotCount</code> 90 degree turns.
	 * Values for <code>XB</code> must be <code>X, Y</code> or
	 * <code>Z</code>.
	 *
	 * @param XB representation of the axis of rotation.
	 *
	 * @param rotCount number of 90 degree turns to rotate the faces.
	 */
	protected void rotateFaces(final int XB, final int rotCount){
		// A rotCount of zero or less leaves the faces unchanged.
		for(int i = 0; i < rotCount; i++){
			rotateFaces90(XB);
		}
	}
	/**
	 * Rotate the materials of the receiver's faces by a single 90 degree turn.
	 *
	 * @param axis Axis about which the rotation is occurring; must be one of
	 * X, Y, or Z.
	 */
	protected void rotateFaces90(final int axis){
		//store the materials since they will be changing
		Material[] remap = new Material[NUM_FACES];
		for(int i = 0; i < NUM_FACES; i++){
			remap[i] = d_faces.get(i).getMaterial();
		}
		//perform material mapping
		for(int i = 0; i < NUM_FACES; i++){
			byte ndx = FACE_INDEX_ROT_LU[axis][i];
			// The face at old index i gives its material to the face at the table's new index.
			// This reads row by old position, as the table's contract requires.
			d_faces.get(ndx).setMaterial(remap[i]);
		}
	}
	/**
	 * Mirror functional core.  This implementation leaves the receiver
	 * unchanged.
	 *
	 * @param cardinalDir axis to use to mirror the block.
	 *
	 * @param off Offset from the origin along the mirror axis.
	 */
	protected void mirror(final int cardinalDir, final UnitDouble off){
	}
	/**
	 * Mirror the faces of the receiver given circumstances where the receiver
	 * must be mirrored.
	 *
	 * @param cardinalDir 0 indicated that the block should be mirrored about the
	 * x-axis, etc.
	 *
	 * @param off Offset from the origin that the block should be aligned along.
	 * Not used.
	 */
	protected void mirrorFaces(final int cardinalDir, final UnitDouble off){
		//when mirrored along an axis, the two faces normal to that axis swap
		//materials
		if(cardinalDir == X){
			//store the -x material for swapping
			Material tmp = getMaterial(MIN_X);
			//set the -x material
			setMaterial(MIN_X, getMaterial(MAX_X));
			//set the +x material to the original value
			setMaterial(MAX_X, tmp);
		} else if(cardinalDir == Y){
			//store the -y material for swapping
			Material tmp = getMaterial(MIN_Y);
			//set the -y material
			setMaterial(MIN_Y, getMaterial(MAX_Y));
			//set the +y material to the original value
			setMaterial(MAX_Y, tmp);
		} else{
			//store the -z material for swapping
			Material tmp = getMaterial(MIN_Z);
			//set the -z material
			setMaterial(MIN_Z, getMaterial(MAX_Z));
			//set the +z material to the original value
			setMaterial(MAX_Z, tmp);
		}
	}
	/**
	 * Is the receiver equal to the given object?
	 */
	public boolean equals(final Object obj){
		//skip the check if they aren't the same class
		if(!super.equals(obj) || !(obj instanceof AAlignedFDSObject)){
			return false;
		}
		AAlignedFDSObject b = (AAlignedFDSObject)obj;
		//now check the simple members for equality, but handle null values
		if(!(d_minPoint == null ? b.d_minPoint == null : d_minPoint.equals(b.
			d_minPoint))){
			return false;
		}
		if(!(d_maxPoint == null ? b.d_maxPoint == null : d_maxPoint.equals(b.
			d_maxPoint))){
			return false;
		}
		return true;
	}
	/**
	 * Get a (hopefully) unique <code>String</code> of what makes the receiver
	 * unique.
	 *
	 * @return the <code>String</code> representation of the property-hash.
	 */
	public String getPropertyHashString(){
		//to be unique, we need to add everything up in machine units... meters
		//sounds good
		Unit unit = SI.METER;
		//start the string off with the base class information
		String result = super.getPropertyHashString();
		//now simply add the min point to the string
		if(d_minPoint != null){
			// Coordinates are written in meters, so that blocks with the same geometry but
			// different input units give the same string.
			result += d_minPoint.x(unit) + "," + d_minPoint.y(unit) + "," +
				d_minPoint.z(unit) + ";";
		}
		//simply add the max point to the string
		if(d_maxPoint != null){
			result += d_maxPoint.x(unit) + "," + d_maxPoint.y(unit) + "," +
				d_maxPoint.z(unit) + ";";
		}
		return result;
	}
	/**
	 * Set the minimum point of the boundary of the receiver.
	 *
	 * @param pt The receiver's new bounding minimum point.
	 */
	public void setMinPoint(final UnitPoint3D pt){
		// No ordering against the max point is checked here. The caller must keep min no greater
		// than max on each axis.
		d_minPoint = pt;
		//fire a domain events to notify anyone watching
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this,
			5));
	}
	/**
	 * Set the maximum point of the boundary of the receiver.
	 *
	 * @param pt Receiver's new bounding maximum point.
	 */
	public void setMaxPoint(final UnitPoint3D pt){
		d_maxPoint = pt;
		//fire a domain event to notify anyone watching
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this,
			5));
	}
	/**
	 * One corner of the bounding box.
	 */
	public UnitPoint3D getMinPoint(){
		return d_minPoint;
	}
	/**
	 * Other corner of the bounding box.
	 */
	public UnitPoint3D getMaxPoint(){
		return d_maxPoint;
	}
	/**
	 * Get a <code>String</code> that describes the object for a listview
	 * or table view.
	 *
	 * @return String to use to describe the object, containing the name in
	 * brackets if the object has a non-empty name.
	 */
	public String toString(){
		// An object with a null or empty name gives an empty string, and a named one gives a
		// leading space before the brackets.
		String result = "";
		String name = getName();
		//if the instance has a visible name, print it
		if(name != null && !name.equals("")){
			result += " [" + name + "]";
		}
		return result;
	}
	/**
	 * Get the number of faces in the receiver.
	 */
	public int getNumFaces(){
		return NUM_FACES;
	}
	/**
	 * Get the material at the given index.
	 *
	 * @return Material of the indicated face.
	 *
	 * @param faceNdx
	 * Index of the face to retrieve the material for.
	 */
	public Material getMaterial(final int faceNdx){
		return d_faces.get(faceNdx).getMaterial();
	}
	/**
	 * Set the material for the given face.
	 *
	 * @param faceNdx
	 * Index of the face to set the material for.
	 *
	 * @param material
	 * New material for the face.
	 */
	public void setMaterial(final int faceNdx, final Material material){
		d_faces.get(faceNdx).setMaterial(material);
		//fire a general domain event
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this,
			5));
	}
	/**
	 * Get the material for all faces of the block.  Returns null if there is no
	 * uniform material.  Never sets any material.
	 *
	 * @return Material for all faces or null if all lack a uniform material.
	 */
	public Material getMaterial(){
		// Materials are compared by reference, not equals, so equal but distinct material objects
		// count as non-uniform. If every face has a null material, this returns null and
		// isUniformMaterial reports false.
		Material result = getMaterial(0);
		for(int i = 0; i < NUM_FACES; i++){
			if(result != getMaterial(i)){
				return null;
			}
		}
		return result;
	}
	/**
	 * Does the block have one material across all faces?
	 *
	 * @return True if one material is assigned across all block's faces, false
	 * if more than one material is assigned to the faces.
	 */
	public boolean isUniformMaterial(){
		return getMaterial() != null;
	}
	/**
	 * Allow subclasses to insert their specific records into a record for output.
	 *
	 * @param record Record to fill in any extra information for.
	 */
	protected abstract void fillExtraRecords(FDSInputRecord record);
	/**
	 * Fill the given record with the material properties of the receiver.
	 *
	 * @param record <code>FDSInputRecord</code> to fill in.
	 */
	protected void fillMaterialRecords(final FDSInputRecord record){
		//if there's only one material, simply use SURF_ID for all faces
		if(isUniformMaterial()){
			//add a SURF_ID element with the material's name
			record.setValue("SURF_ID", d_faces.get(0).getMaterial().getName());
		}else{
			//the faces have a non-uniform material
			//
			//if all faces but the Z-axis faces share a material, use SURF_IDS
			if(d_faces.get(0).getMaterial() == d_faces.get(1).getMaterial()){
				if(d_faces.get(0).getMaterial() == d_faces.get(2).getMaterial()){
					if(d_faces.get(0).getMaterial() == d_faces.get(3).getMaterial()){
						String[] surfIDs = {d_faces.get(5).getMaterial().getName(), d_faces.get(0).
							getMaterial().getName(), d_faces.get(4).getMaterial().getName()};
						//the all but Z-axis faces use the same material!
						record.setValue("SURF_IDS", new VectorFromArray<String>(surfIDs));
						return;
					}
				}
			}
			//otherwise go into raw output mode
			//
			//faces not all equal, fill in elements
			Vector<String> surfIDs6 = new Vector<String>(6);
			// Raw output lists materials in face constant order: min x, max x, min y, max y, min
			// z, max z.
			for(int i = 0; i < 6; i++){
				surfIDs6.add(d_faces.get(i).getMaterial().getName());
			}
			record.setValue("SURF_ID6", surfIDs6);
		}
	}
	/**
	 * Get the <code>FDSInputFile</code> records required to represent the
	 * object and append them to the given collection.  Does not remove or clear
	 * <code>result</code> of whatever it is already holding.  Intended for
	 * combining all records for a model into a single list.
	 *
	 * @param result
	 * Non-null <code>Collection</code> to add the results to.
	 */
	public void getInputRecords(final Collection<eltabex.legacy_2006_2.io.FDSInputRecord> result){
		//create the FDS input record object that will be used to store the base
		//FDS input record information that every block requires (the
		//sub-classes worry about their specific FDS input information)
		FDSInputRecord fdsrcd = new FDSInputRecord();
		//set the record's type according to fds type of the receiver
		fdsrcd.setType(getFDSType());
		//store the XB dimensions into the record object put into a vector
		Vector<Double> vecValue = new Vector<Double>(6);
		// XB is written interleaved per axis (x min, x max, y min, y max, z min, z max) in the FDS
		// length unit.
		Unit units = FdsSISystem.getInstance().getLengthUnit();
		vecValue.add(new Double(d_minPoint.x(units)));
		vecValue.add(new Double(d_maxPoint.x(units)));
		vecValue.add(new Double(d_minPoint.y(units)));
		vecValue.add(new Double(d_maxPoint.y(units)));
		vecValue.add(new Double(d_minPoint.z(units)));
		vecValue.add(new Double(d_maxPoint.z(units)));
		fdsrcd.setValue("XB", vecValue);
		//only include color if it is defined
		Color rgb = getColor();
		//store the RGB color values into the record object put into a vector
		if(rgb != null){
			// Only the RGB components are written, as floats in 0..1. Alpha is ignored.
			float[] colorVec = rgb.getRGBComponents(null);
			Vector<Double> rgbVec = new Vector<Double>(3);
			rgbVec.add(new Double(colorVec[0]));
			rgbVec.add(new Double(colorVec[1]));
			rgbVec.add(new Double(colorVec[2]));
			fdsrcd.setValue("RGB", rgbVec);
		}
		//if receiver is an OBST and is invisible, write out the INVISIBLE color
		if(getFDSType().equals("OBST")){
			if(!isVisible()){
				fdsrcd.setValue("COLOR", "INVISIBLE");
			}
		}
		//copy the object name into the comment
		fdsrcd.setComment(getName());
		//fill in the records for the blocks surface id(s)
		fillMaterialRecords(fdsrcd);
		//fill in any extra, type-specific information
		fillExtraRecords(fdsrcd);
		//pickup events
		Collection<FDSInputRecord> eventcol = getEventInputRecords(fdsrcd);
		// When event records exist, they replace the plain record in the output rather than being
		// added next to it. getEventInputRecords receives the filled record, so it must run after
		// all the setValue calls.
		if(eventcol.size() != 0){
			result.addAll(eventcol);
		} else{
			//add the record to the result vector
			result.add(fdsrcd);
		}
	}
}
