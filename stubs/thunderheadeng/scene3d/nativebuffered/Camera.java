/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a camera. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;

/**
 * A high level class for the camera features such as perspective and ortho.
 */
public class Camera implements Cloneable {

	/**
	 * Forward axis constant for use with {@link #vecToPointAlongLocalAxis(Point3d, int)}
	 */
	public static final int LOCALAXIS_FORWARD = 0;
	
	/**
	 * Right axis constant for use with {@link #vecToPointAlongLocalAxis(Point3d, int)}
	 */
	public static final int LOCALAXIS_RIGHT = LOCALAXIS_FORWARD + 1;
	
	/**
	 * Up axis constant for use with {@link #vecToPointAlongLocalAxis(Point3d, int)}
	 */
	public static final int LOCALAXIS_UP = LOCALAXIS_RIGHT + 1;
	
	/** Postion of the camera */
 	private Point3d d_pos;

	/** Reference (lookat) point */
 	private Point3d d_ref;

	/** The up vector */
 	private Vector3d d_up;

	/** Near clip plane */
 	private double d_near;

	/** Far clip plane */
 	private double d_far;

	/** Field of view */
 	private double d_fov;

	/** Flag indicating the camera is ortho */
 	private boolean d_orthographic;

	/**
	 * The scale factor of the ortho projection (used sort of like FOV)
	 */
 	private double d_orthoScale;

	/**
	 * A vector defining the view forward direction - mostly valuable when
	 * camera is ortho at it's quite hard to determine an appropriate forward
	 * vector based on orientation alone
	 */
 	private Vector3d d_resetViewVector;

	/**
	 * Up vector used to define as rotation base for camera
	 */
 	private Vector3d d_resetUpVector;

	/** The initial camera position */
 	private Point3d d_resetPos;

	/** The intiial reference (lookat) point */
 	private Point3d d_resetRef;

	/** True if the camera should display everything as a wireframe */
 	private boolean d_wireframe;

	/** True if the camera should use flat shading */
 	private boolean d_flatShading;
	
	/** True if the stored camera data has been changed, and local copies info need to be updated */
 	private boolean d_dirty;

	/** The size in pixels of the view drawn into. */
	private int d_vpWidth = 1, d_vpHeight = 1;
 	
	/**
	 * Constructs a camera based on the given viewVector and up vector. The
	 * camera will be set up to look towards the view vector (with an orthogonal
	 * projection) and centered at the world origin.
	 */
	public Camera(Vector3d viewVector, Vector3d upVector, boolean wireframe, boolean flatShading) {
		// The camera sits at the origin and looks at the tip of viewVector, so the distance to the
		// reference equals that vector's length.
		d_pos = new Point3d(0.0, 0.0, 0.0);
		d_ref = new Point3d(0.0, 0.0, 0.0);
		d_ref.add(viewVector);
		d_up = new Vector3d(upVector);

		d_resetPos = new Point3d(d_pos); // Position for reseting
		d_resetRef = new Point3d(d_ref);
		d_resetUpVector = new Vector3d(d_up);
		d_resetViewVector = new Vector3d(viewVector);

		// set some defaults
		d_fov = 65.0;
		d_near = 0.1;
		d_far = 100.0;

		// This constructor alone starts orthographic; the others start in perspective.
		d_orthographic = true;
		d_orthoScale = 10.0;

		d_wireframe = wireframe;
		d_flatShading = flatShading;
		
		d_dirty = true;
	}

	/**
	 * Constructs a new perspective Camera
	 * 
	 * @param pos
	 *            Camera position
	 * @param ref
	 *            Reference point
	 * @param up
	 *            Up vector
	 */
	public Camera(Point3d pos, Point3d ref, Vector3d up, boolean wireframe, boolean flatShading) {
		d_ref = new Point3d(ref); // Reference (focus) point
		d_pos = new Point3d(pos); // Camera position 
		d_up = new Vector3d(up); // Up vector for orientation

		d_resetPos = new Point3d(pos); // Position for reseting
		d_resetRef = new Point3d(ref);
		d_resetUpVector = new Vector3d(up);
		d_resetViewVector = new Vector3d();
		// This vector points from the reference back to the position, the reverse of the view
		// direction the other constructors store.
		d_resetViewVector.sub(pos, ref);

		// set some defaults
		d_fov = 65.0;
		d_near = 0.1;
		d_far = 100.0;

		d_orthographic = false;
		d_orthoScale = 0.0;

		d_wireframe = wireframe;
		d_flatShading = flatShading;

		d_dirty = true;
	}

	/**
	 * Construct a default perspective camera at 0, 0, 10 looking at the
	 * origin with a 0, 1, 0 up vector
	 */
	public Camera() {
		d_ref = new Point3d(0.0, 0.0, 0.0);
		d_pos = new Point3d(0.0, 0.0, 10.0);
		d_up = new Vector3d(0.0, 1.0, 0.0);

		d_resetPos = new Point3d(d_pos);
		d_resetRef = new Point3d(d_ref);
		d_resetUpVector = new Vector3d(d_up);

		// set some defaults
		d_fov = 65.0;
		d_near = 0.1;
		d_far = 100.0;

		d_resetViewVector = new Vector3d(0.0, 0.0, -1.0);

		d_orthographic = false;
		d_orthoScale = 1.0;

		d_wireframe = false;
		d_flatShading = false;

		d_dirty = true;
	}
	
	/**
	 * Reset the camera's rotation, keeping the position: look along the Y
	 * axis with Z up
	 */
	public void resetRotation() {
		// The old position is kept as an offset. Position and reference are rebuilt from the
		// origin and then shifted by it, so the camera stays in place and faces +Y.
		Vector3d vView = new Vector3d(d_pos);
		d_up.set(0,0,1);
		d_ref.set(0,1,0);
		d_pos.set(0,0,0);
		d_ref.add(vView);
		d_pos.add(vView);
		
		d_dirty = true;
	}
	
	/**
	 * Get the orthographic flag
	 * 
	 * @return orthographic flag
	 */
	public boolean isOrthographic() {
		return d_orthographic;
	}

	/**
	 * Set the orthographic flag
	 * 
	 * @param orthographic flag
	 */
	public void setOrthographic(boolean d) {
		if (d_orthographic != d) {
			d_orthographic = d;
			d_dirty = true;
		}
	}

	/**
	 * Check if wireframe flag is enabled
	 * 
	 * @return wireframe flag
	 */
	public boolean isWireframe() {
		return d_wireframe;
	}

	/**
	 * Set the wireframe flag
	 * 
	 * @param wireframe flag
	 */
	public void setWireframe(boolean d) {
		if (d_wireframe != d) {
			d_wireframe = d;
			d_dirty = true;
		}
	}

	/**
	 * Check if shading should be flat or smooth
	 * 
	 * @return shading flag
	 */
	public boolean isShadingFlat() {
		return d_flatShading;
	}

	/**
	 * Setter for shading flag
	 * 
	 * @param shading flag
	 */
	public void setShadingFlat(boolean d) {
		if (d_flatShading != d) {
			d_flatShading = d;
			d_dirty = true;
		}
	}

	/**
	 * Getter for scale of ortho camera
	 *
	 * @return scale of ortho
	 */
	public double getOrthoScale() {
		return d_orthoScale;
	}

	/**
	 * Set the scale of ortho camera
	 * 
	 * @param scale
	 */
	public void setOrthoScale(double d) {
		if (d_orthoScale != d) {
			d_orthoScale = d;
			d_dirty = true;
		}
	}

	/**
	 * Returns the view vector that resets the view - this is only useful if the
	 * camera has orthographic settings
	 * 
	 * @return
	 */
	public Vector3d getResetViewVector() {
		return d_resetViewVector;
	}

	/**
	 * Set the reset view vector - note that this has no visible effect on the
	 * current camera.
	 * 
	 * @param d
	 */
	public void setResetViewVector(Vector3d d) {
		if (!d.equals(d_resetViewVector)) {
			d_resetViewVector.set(d);
			d_dirty = true;
		}
	}

	/**
	 * Returns the up vector that resets the view
	 * 
	 * @return
	 */
	public Vector3d getResetUpVector() {
		return d_resetUpVector;
	}

	/**
	 * Set the reset up vector - note that this has no visible effect on the
	 * current camera.
	 * 
	 * @param d
	 */
	public void setResetUpVector(Vector3d d) {
		if (!d.equals(d_resetUpVector)) {
			d_resetUpVector.set(d);
			d_dirty = true;
		}
	}

	/**
	 * Orbit the camera around its reference; <em>v</em> defines the axis in
	 * camera space [right, up, -forward ] about which to orbit. Note for typical
	 * autodesk style orbit usage:
	 * 
	 * <pre>
	 *            orbit( degrees, Vector3d( -y, x, 0) );
	 *            
	 *            orbit( degrees, new Vector3d(0,-1,0) ); //orbits the X axis
	 *            orbit( degrees, new Vector3d(1,0,0) ); //orbits the Y axis
	 * </pre>
	 */
	public void orbit(double degrees, Vector3d v) {
		// set the orbit location in object space
		Vector3d vRight = new Vector3d();
		Vector3d vUp = new Vector3d();
		Vector3d vBackwards = new Vector3d();

		vBackwards.sub(d_pos, d_ref);
		vUp.set(d_up);
		// up x backwards gives the camera's right axis; this only holds if up is not parallel to
		// the view line, otherwise the normalize produces NaN.
		vRight.cross(vUp, vBackwards);
		vRight.normalize();
		vUp.normalize();
		vBackwards.normalize();

		// now scale it appropriately by the denominator
		vRight.scale(v.x);
		vUp.scale(v.y);
		vBackwards.scale(v.z);

		// add
		Vector3d vAxis = new Vector3d(0, 0, 0);
		vAxis.add(vRight);
		vAxis.add(vUp);
		vAxis.add(vBackwards);

		// get the rotation matrix for this orbit
		AxisAngle4d axis = new AxisAngle4d(vAxis.x, vAxis.y, vAxis.z, 
				(degrees * Math.PI) / 180.0);
		Matrix3d m = new Matrix3d();
		m.set(axis);

		// get the position vector relative to the current reference
		Vector3d vPos = new Vector3d();
		// The rotation acts on the offset from the reference, so the reference stays fixed and the
		// distance to it is preserved.
		vPos.sub(d_pos, d_ref);
		m.transform(vPos);

		// set the new position & new up
		d_pos.add(d_ref, vPos);
		// Up is turned by the same matrix so it stays consistent with the new view direction.
		m.transform(d_up);
		
		d_dirty = true;
	}

	/**
	 * Orbit the camera around its reference. The vector defines an axis in
	 * camera space (right, up, -forward ) to orbit about.
	 * 
	 * @param degrees rotation angle
	 * @param dx vector x
	 * @param dy vector y
	 * @param dz vector z
	 */
	public void orbit(double degrees, double dx, double dy, double dz) {
		orbit(degrees, new Vector3d(dx, dy, dz));
	}

	/**
	 * Rotate camera orientation around the given vector 
	 * @param degrees rotation angle
	 * @param dx vector x
	 * @param dy vector y
	 * @param dz vector z
	 */
	public void rotate(double degrees, double dx, double dy, double dz) {

		// Unlike orbit, the axis is taken in world space and the position stays fixed while the
		// reference swings around it.
		AxisAngle4d axis = new AxisAngle4d(dx, dy, dz, (degrees * Math.PI) / 180.0);
		Matrix3d m = new Matrix3d();
		m.set(axis);

		// calculate a new reference given the current position
		Vector3d vRef = new Vector3d();
		vRef.sub(d_ref, d_pos);
		m.transform(vRef);
		d_ref.add(d_pos, vRef);

		// transform the up vector
		m.transform(d_up);
		d_dirty = true;
	}

	/**
	 * 'Zoom' the camera by a given scale - result is a scale on the field of
	 * view (if camera is a perspective one) or a scale on the ortho project (if
	 * camera is parallel projection)
	 * 
	 * @param factor
	 */
	public void zoom(double factor) {
		// Factors above 1 zoom in by shrinking the scale or field of view; a factor of 0 makes the
		// value infinite.
		if (d_orthographic) {
			d_orthoScale /= factor;
		} else {
			d_fov /= factor;
		}
		d_dirty = true;
	}

	/**
	 * Translate camera along a world axis and optionally move location of
	 * reference point as well.
	 * <ul>
	 * <li>{@code v.x} Translate along world X axis
	 * <li>{@code v.y} Translate along world Y axis
	 * <li>{@code v.z} Translate along world Z axis
	 * </ul>
	 * 
	 * @param v the translation vector in world space
	 * @param followRef If true, then move reference as well
	 */
	public void translateWorld(Vector3d v, boolean followRef) {
		// translate the position
		d_pos.add(v);

		// move the reference if we're supposed to
		if (followRef) d_ref.add(v);
		d_dirty = true;
	}

	/**
	 * Translate camera along an axis relative to its current position. The axes
	 * are defined in global/objects space coordinates are as follows:
	 * <ul>
	 * <li>{@code v.x} Translate along X axis of camera frame
	 * <li>{@code v.y} Translate along Y axis of camera frame
	 * <li>{@code v.z} Translate along Z axis of camera frame
	 * </ul>
	 * 
	 * @param v
	 *            The translation vector in camera space (right vector)
	 * @param followRef
	 *            If true, then move reference as well
	 */
	public void translateEye(Vector3d v, boolean followRef) {

		//
		// set the orbit location in object space
		//
		Vector3d vRight = new Vector3d();
		Vector3d vUp = new Vector3d();
		Vector3d vBackwards = new Vector3d();

		vBackwards.sub(d_pos, d_ref);
		vUp.set(d_up);
		vRight.cross(vUp, vBackwards);
		vRight.normalize();
		vUp.normalize();
		vBackwards.normalize();

		// now scale it appropriately by the denominator
		vRight.scale(v.x);
		vUp.scale(v.y);
		vBackwards.scale(v.z);

		// add
		Vector3d vAxis = new Vector3d(0, 0, 0);
		vAxis.add(vRight);
		vAxis.add(vUp);
		vAxis.add(vBackwards);

		//
		// now translate accordingly
		//
		d_pos.add(vAxis);

		// move the reference if we're supposed to
		if (followRef) d_ref.add(vAxis);
		d_dirty = true;
	}

	/**
	 * Translate the eye relative to its current position. The axes is defined
	 * in global/objects space coordinates are as follows:
	 * 
	 * <ul>
	 * <li>{@code vx} Translate along X axis of camera frame
	 * <li>{@code vy} Translate along Y axis of camera frame
	 * <li>{@code vz} Translate along Z axis of camera frame
	 * </ul>
	 * 
	 * @param vx X translation
	 * @param vy Y translation
	 * @param vz Z translation
	 * @param move_ref whether we shoud move the reference point
	 */
	public void translateEye(double vx, double vy, double vz, boolean move_ref) {
		translateEye(new Vector3d(vx, vy, vz), move_ref);
	}

	/**
	 * Sets the new camera position
	 * 
	 * @param p
	 *            New camera position
	 */
	public void setPosition(Point3d p) {
		// Both the current and reset values are overwritten, so setting a position also redefines
		// what a reset returns to.
		if (!p.equals(d_pos) || !p.equals(d_resetPos)) {
			d_pos.set(p);
			d_resetPos.set(p);
			d_dirty = true;
		}
	}

	/**
	 * Sets the new postion of the camera
	 * 
	 * @param px
	 *            X position
	 * @param py
	 *            Y position
	 * @param pz
	 *            Z position
	 */
	public void setPosition(double px, double py, double pz) {
		setPosition(new Point3d(px, py, pz));
	}

	/**
	 * Changes reference (lookat) point
	 * 
	 * @param ref
	 *            New reference point
	 */
	public void setReference(Point3d ref) {
		// As with setPosition, the reset reference is overwritten too.
		if (!ref.equals(d_ref) || !ref.equals(d_resetRef)) {
			d_ref.set(ref);
			d_resetRef.set(ref);
			d_dirty = true;
		}
	}

	/**
	 * Sets the new camera reference
	 * 
	 * @param x
	 *            X axis coordinate
	 * @param y
	 *            Y axis coordinate
	 * @param z
	 *            Z axis coordinate
	 */
	public void setReference(double x, double y, double z) {
		setReference(new Point3d(x, y, z));
	}

	/**
	 * Changes up vector
	 * 
	 * @param up
	 *            New up vector
	 */
	public void setUpVector(Vector3d up) {
		// As with setPosition, the reset up vector is overwritten too.
		if (!up.equals(d_up) || !up.equals(d_resetUpVector)) {
			d_up.set(up);
			d_resetUpVector.set(up);
			d_dirty = true;
		}
	}

	/**
	 * Sets up vector
	 * 
	 * @param dx
	 *            X magnitude
	 * @param dy
	 *            Y magnitude
	 * @param dz
	 *            Z magnitude
	 */
	public void setUpVector(double dx, double dy, double dz) {
		setUpVector(new Vector3d(dx, dy, dz));
	}

	/**
	 * Set the near clip param
	 * 
	 * @param d
	 *            New near clip
	 */
	public void setNearClip(double d) {
		if (d != d_near) {
			d_near = d;
			d_dirty = true;
		}
	}

	/**
	 * Set the far clip
	 * 
	 * @param d
	 *            New far clip param
	 */
	public void setFarClip(double d) {
		if(d != d_far ) {
			d_far = d;
			d_dirty = true;
		}
	}

	/**
	 * Set the perspective mode field of view
	 * 
	 * @param d
	 *            The new field of view
	 */
	public void setFieldOfView(double d) {
		if(d != d_fov) {
			d_fov = d;
			d_dirty = true;
		}
	}

	/**
	 * Returns the position of the camera in a copy
	 * 
	 * @return The location
	 */
	public Point3d getPosition() {
		return new Point3d(d_pos);
	}

	/**
	 * Get the position into the given array
	 * 
	 * @param pos array to receive the position (dim should be 3)
	 */
	public void getPosition(double[] pos) {
		pos[0] = d_pos.x;
		pos[1] = d_pos.y;
		pos[2] = d_pos.z;
	}

	/**
	 * Returns a copy of the reference point
	 * 
	 * @return The reference point
	 */
	public Point3d getReference() {
		return new Point3d(d_ref);
	}

	/**
	 * Get the reference into the given array
	 * 
	 * @param ref
	 *            array to receive the reference (dim should be 3)
	 */
	public void getReference(double[] ref) {
		ref[0] = d_ref.x;
		ref[1] = d_ref.y;
		ref[2] = d_ref.z;
	}

	/**
	 * Returns the view vector - this vector extends from the position to the
	 * reference
	 * 
	 * @return the view vector
	 */
	public Vector3d getViewVector() {
		Vector3d vView = new Vector3d(d_ref);
		vView.sub(d_pos);
		return vView;
	}

	/**
	 * Returns a copy of the up vector
	 * 
	 * @return The up vector
	 */
	public Vector3d getUpVector() {
		return new Vector3d(d_up);
	}

	/**
	 * Returns a copy of the up vector into the given array
	 * @param up up vector copy
	 */
	public void getUpVector(double up[]) {
		up[0] = d_up.x;
		up[1] = d_up.y;
		up[2] = d_up.z;
	}

	/**
	 * Compute the right vector for the camera
	 * @return the right vector
	 */
	public Vector3d getRightVector() {
		// cross the up vector and the view vector to determine right
		Vector3d vUp = getUpVector();
		Vector3d vFront = getViewVector();
		Vector3d vRight = new Vector3d();
		// front x up, the reverse order of orbit's up x backwards, gives the same right direction
		// because the front vector is the negated backwards vector. The result is not normalized.
		vRight.cross(vFront, vUp);
		return vRight;
	}

    /**
     * Computes the forward/view vector for the camera
     * 
     * @return the forward vector
     */
    
    public Vector3d getForwardVector() {
        // If the camera is orthographic, the reset will have a fixed axis we
        // can use for forward. For the perspective camera, no such fixed axis
        // can be computed - so we just compute the ref pos - camera pos
        if( d_orthographic ) {
            // This returns the stored vector itself, not a copy, so a caller that changes it
            // changes the camera's reset direction.
            return d_resetViewVector;
        } else {
            Vector3d vForward = new Vector3d();
            vForward.sub(d_ref, d_pos);
            return vForward;
        }
    }

	/**
	 * Sets the size in pixels of the view the camera draws into, which {@link #getMatrix(int)} maps
	 * to.
	 */
	public void setViewport(int width, int height) {
		d_vpWidth = Math.max(1, width);
		d_vpHeight = Math.max(1, height);
	}

	/**
	 * Returns matrix 6, world to screen (pixels, y down, depth 0 at the near plane and 1 at the far
	 * plane; divide by w), or 7, screen to world, for the viewport last set.
	 */
	public Matrix4d getMatrix(int which) {
		if (which != 6 && which != 7)
			throw new IllegalArgumentException("No camera matrix " + which);
		Vector3d f = getViewVector();
		f.normalize();
		Vector3d r = new Vector3d();
		r.cross(f, d_up);
		r.normalize();
		Vector3d u = new Vector3d();
		u.cross(r, f);
		double w = d_vpWidth, h = d_vpHeight;
		double hh = d_orthographic ? d_orthoScale : Math.tan(Math.toRadians(d_fov) / 2);
		double sx = h / (2 * hh), sy = -sx;
		Vector3d[] rows = new Vector3d[4];
		double[] consts = new double[4];
		rows[0] = Util3D.scale(r, sx);
		rows[1] = Util3D.scale(u, sy);
		if (d_orthographic) {
			consts[0] = w / 2;
			consts[1] = h / 2;
			rows[2] = Util3D.scale(f, 1 / (d_far - d_near));
			consts[2] = -d_near / (d_far - d_near);
			rows[3] = new Vector3d();
			consts[3] = 1;
		} else {
			rows[0].scaleAdd(w / 2, f, rows[0]);
			rows[1].scaleAdd(h / 2, f, rows[1]);
			rows[2] = Util3D.scale(f, d_far / (d_far - d_near));
			consts[2] = -d_near * d_far / (d_far - d_near);
			rows[3] = f;
		}
		Matrix4d m = new Matrix4d();
		for (int i = 0; i < 4; i++)
			m.setRow(i, rows[i].x, rows[i].y, rows[i].z, consts[i] - rows[i].dot(new Vector3d(d_pos)));
		if (which == 7)
			m.invert();
		return m;
	}

	/**
	 * Returns the near clip
	 * 
	 * @return New near clip param
	 */
	public double getNearClip() {
		return d_near;
	}

	/**
	 * Returns far clip param
	 * 
	 * @return New far clip param
	 */
	public double getFarClip() {
		return d_far;
	}

	/**
	 * Returns the perspective mode field of view
	 * 
	 * @return The new field of view
	 */
	public double getFieldOfView() {
		return d_fov;
	}

	/**
	 * Returns the distance from camera to reference
	 * 
	 * @return distance from camera to reference
	 */
	public double getDistance() {
		Vector3d vView = new Vector3d();
		vView.sub(d_ref, d_pos);
		return vView.length();
	}

	/**
	 * Get the approximate size of the camera's subject
	 * 
	 * @return size of the camera's subjec
	 */
	public double getSubjectSize() {
		if(isOrthographic()) {
			return getOrthoScale() * 2.0;
		} else {
			// The field of view in radians times the distance is the arc length. For example, 65
			// degrees at distance 10 gives about 11.3.
			return getDistance() * ((getFieldOfView() * Math.PI) / 180.0);
		}
	}
	
	/**
	 * Returns a Vector4d representing the view plane for this camera
	 * @return
	 */
	public Vector4d getViewPlane() {
		Vector3d nViewVector = getViewVector();
		nViewVector.normalize();
		Point3d pCam = getPosition();
		// d is minus the dot product of the normal and the position, so the plane passes through
		// the eye with the normal pointing toward the reference.
		double d = -(pCam.x * nViewVector.x) - (pCam.y * nViewVector.y) - (pCam.z * nViewVector.z); 
		return new Vector4d(nViewVector.x, nViewVector.y, nViewVector.z, d);
	}
	
	/**
	 * Gets the vector to a given point from the eye based on local camera's
	 * sense of forward and right
	 * 
	 * @param point
	 * @return vector to point using forward and up as axes
	 */
	public Vector3d vecToPointAlongLocalAxis(Point3d point, int localAxis) {
		Vector3d axisVec = new Vector3d();
		if(localAxis == LOCALAXIS_FORWARD) {
			axisVec.normalize(getViewVector());
		} else if(localAxis == LOCALAXIS_UP) {
			axisVec.normalize(getUpVector());
		} else {
			// assume we want right
			Vector3d vUp = getUpVector();
			Vector3d vFront = getViewVector(); 
			Vector3d vRight = new Vector3d();
			vRight.cross(vFront, vUp);
			axisVec.normalize(vRight);
		}
		
		// Compute vec to point
		Vector3d vecToPoint = new Vector3d();
		vecToPoint.sub(point, getPosition());
		
		// project the vector to the point onto the chosen axis
		axisVec.scale(vecToPoint.dot(axisVec));
		return axisVec;
	}
	
	/**
	 * Get a matrix containing local coordinates, useful for things like billboarding
	 * @return (3x3) Matrix
	 */
	public Matrix3d getLocalTransformLHR() {
		Vector3d vec;
		vec = getUpVector();
		vec.normalize();
		double up[] = { vec.x, vec.y, vec.z };
		
		vec = getRightVector();
		vec.normalize();
		double right[] = { vec.x, vec.y, vec.z };
		
		vec = getViewVector();
		vec.normalize();
		double forward[] = { vec.x, vec.y, vec.z };	
		
		// The rows are right, up and forward, each normalized. The right vector comes from the
		// live up vector, so the rows are orthogonal only if up is perpendicular to the view.
		return new Matrix3d(
				right[0],right[1],right[2], 
				up[0],up[1],up[2], 
				forward[0], forward[1], forward[2]
				);
	}

	/**
	 * Get a matrix containing local coordinates, useful for things like billboarding. Like
	 * {@link #getLocalTransformLHR()} but with a right-handed rule coordinate space.
	 * @return (3x3) Matrix
	 */
	public Matrix3d getLocalTransformRHR() {
		Matrix3d lhr = getLocalTransformLHR();
		// Invert z component
		lhr.m20 = -lhr.m20;
		lhr.m21 = -lhr.m21;
		lhr.m22 = -lhr.m22;
		return lhr;
	}
	
	/**
	 * Determine if the camera data has changed
	 * @return true if the camera data has been changed since the dirty flag was last cleared
	 */
	public boolean isDirty() {
		return d_dirty;
	}
	
	/**
	 * Manually set the dirty flag for this camera
	 * @param is a flag to set on this camera's dirty state
	 */
	public void setDirty(boolean is) {
		d_dirty = is;
	}

	/**
	 * Clone the camera, useful for backups
	 *
	 * @return cloned camera
	 */
	public Object clone() {
		try {
			// The field-by-field clone shares the point and vector objects, so each one is copied
			// here so that moving the clone does not move this camera.
			Camera c = (Camera) super.clone();
			c.d_pos = new Point3d(d_pos);
			c.d_ref = new Point3d(d_ref);
			c.d_up = new Vector3d(d_up);
			c.d_resetViewVector = new Vector3d(d_resetViewVector);
			c.d_resetUpVector = new Vector3d(d_resetUpVector);
			c.d_resetPos = new Point3d(d_resetPos);
			c.d_resetRef = new Point3d(d_resetRef);
			c.d_orthographic = d_orthographic;
			// The clone always starts dirty, so whoever receives it updates from it at least once.
			c.d_dirty = true;
			return c;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return new Camera();
	}

	/**
	 * Returns the direction from the eye through the point: the view vector for a parallel
	 * projection.
	 */
	public Vector3d getViewVector(Point3d point) {
		if (d_orthographic)
			return getViewVector();
		Vector3d v = new Vector3d(point);
		v.sub(d_pos);
		return v;
	}

	/** Returns a copy of the camera, of the same kind. */
	public Camera createCopyCam() {
		return (Camera) clone();
	}

	/** Returns the state of the camera. */
	public CameraRecord capture() {
		CameraRecord.IFrustum frustum = d_orthographic ? new OrthoCamera.FrustumRecord(d_orthoScale)
				: new PerspectiveCamera.FrustumRecord(Math.toRadians(d_fov));
		return new CameraRecord(getPosition(), getReference(), getUpVector(), 1.0, new Point2d(), d_near, d_far, frustum);
	}

	/** Takes on a saved state. */
	public void apply(CameraRecord rec) {
		setPosition(rec.loc);
		setReference(rec.ref);
		setUpVector(rec.up);
		setNearClip(rec.near);
		setFarClip(rec.far);
		double zoom = rec.zoom > 0 ? rec.zoom : 1.0;
		if (rec.frustum instanceof OrthoCamera.FrustumRecord) {
			setOrthographic(true);
			setOrthoScale(((OrthoCamera.FrustumRecord) rec.frustum).scale / zoom);
		} else if (rec.frustum instanceof PerspectiveCamera.FrustumRecord) {
			setOrthographic(false);
			setFieldOfView(Math.toDegrees(((PerspectiveCamera.FrustumRecord) rec.frustum).fovy) / zoom);
		}
	}

	/**
	 * Makes box usable to fit the camera to: an empty box becomes a cube of size minSize about the
	 * origin. Returns box.
	 */
	public AABox ensureValidForReset(AABox box, double minSize) {
		if (!box.isValid()) {
			box.add(new Point3d(-minSize / 2, -minSize / 2, -minSize / 2));
			box.add(new Point3d(minSize / 2, minSize / 2, minSize / 2));
		}
		return box;
	}

	/** Looks along forward with the given up vector, then fits the view to the box. */
	public void reset(Vector3d forward, Vector3d up, AABox box, int width, int height) {
		Point3d centre = Util3D.getMidPoint(box.getMin(), box.getMax());
		Point3d pos = new Point3d(centre);
		pos.sub(forward);
		setReference(centre);
		setPosition(pos);
		setUpVector(up);
		setResetViewVector(forward);
		setResetUpVector(up);
		fillView(box, width, height);
	}

	/**
	 * Keeps the view direction and moves the camera so that the box fills a view of the given
	 * size (in pixels).
	 */
	public void fillView(AABox box, int width, int height) {
		Point3d centre = Util3D.getMidPoint(box.getMin(), box.getMax());
		double r = Math.max(box.getMin().distance(box.getMax()) / 2, 1e-6);
		// the smaller of the vertical and horizontal half extents sets the fit
		double aspect = height > 0 && width > 0 ? (double) width / height : 1.0;
		double fit = Math.min(1.0, aspect);
		Vector3d dir = getViewVector();
		dir.normalize();
		double dist;
		if (d_orthographic) {
			d_orthoScale = r / fit;
			dist = 2 * r;
		} else {
			double halfFov = Math.atan(Math.tan(Math.toRadians(d_fov) / 2) * fit);
			dist = r / Math.sin(halfFov);
		}
		dir.scale(-dist);
		Point3d pos = new Point3d(centre);
		pos.add(dir);
		setReference(centre);
		setPosition(pos);
		setNearClip(Math.max(dist - 2 * r, dist * 1e-3));
		setFarClip(dist + 2 * r);
		d_dirty = true;
	}
}
