/*
 * Drives an interactive rotation in three stages: a center point, a reference direction and an
 * angle. Each stage can be filled from mouse points through pointAdded or from typed input through
 * valueEditorChanged. Both paths write into one lazily created RotInfo and call update, which
 * redraws the preview and hands the transform manager a rotation about the working-plane normal
 * through the center. The committed flags decide which stage is active: mouse input fills, and the
 * editor shows, the first value not yet committed. Once the angle is committed, update calls
 * finish, and reset discards RotInfo so the next activation starts over.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;
import eltabex.mv.manip.TransformMgr;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.format.DoubleListFormat;
import thunderheadeng.gui.format.UDListFormat;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public class RotateTool extends ATransformTool implements ValueEditor.IListener
{
	// -----------------------------------------------------------------------
	public RotateTool(ModelView view, TransformMgr xformMgr,
			ModelScene scene, DrawProps props)
	{
		super(view, xformMgr, scene, props);
	}
	// =======================================================================
	private enum Value {BASE, REF_VECTOR, ANGLE}
	@Override // ATransformTool
	protected void initValueEditor(ValueEditor valEditor)
	{
		// The center is typed as three length values with unit source 0, while the reference
		// direction below is a plain unitless triple because it is normalized before use.
		valEditor.addChoice(Value.BASE.name(), new ValueEditor.Choice(Intl.intl("Rotate Center (x,y,z)"),
				new guiFormattedFld(new UDListFormat(UnitSystem.getSource(0),3,3), null)));
		valEditor.addChoice(Value.REF_VECTOR.name(), new ValueEditor.Choice(Intl.intl("Reference Direction (x,y,z)"),
				new guiFormattedFld(new DoubleListFormat(3,3), null)));
		valEditor.addChoice(Value.ANGLE.name(), new ValueEditor.Choice(Intl.intl("Angle"),
				new guiFormattedFld(new UnitDoubleFormat(new ConstantUnitSrc(NonSI.DEGREE_ANGLE)), null)));
	}
	// -----------------------------------------------------------------------
	@Override
	public void activate()
	{
		super.activate();
		// Calling reset here drops any RotInfo left from an earlier use, so every activation
		// begins at the center stage.
		reset();
	}
	// -----------------------------------------------------------------------
	@Override
	public Point3d getAngledSnapBasis()
	{
		RotInfo rotate = getRotation();
		// Angled snapping is based on the center only after it is committed; while the center is
		// still following the mouse there is no basis.
		return rotate.baseCommitted ? rotate.base : null;
	}
	// -----------------------------------------------------------------------
	protected RotInfo getRotation()
	{
		// Created on demand because reset nulls it; a fresh instance has no center or direction, a
		// NaN angle and every flag false.
		if (d_rotation == null)
			d_rotation = new RotInfo();
		return d_rotation;
	}
	private RotInfo d_rotation = null;
	
	// -----------------------------------------------------------------------
	@Override
	public void reset()
	{
		d_rotation = null;
		super.reset();
	}
	// -----------------------------------------------------------------------
	@Override
	public void valueEditorChanged(ValueEditor source, boolean committed)
	{
		RotInfo rotat = getRotation();
		// The current type string is one of the Value names set by updateEditorState, so valueOf
		// matches it.
		Value type = Value.valueOf(source.getCurrentValueType());
		switch (type)
		{
		case BASE:
		{
			// interpret input as an absolute coord against plane of rot
			UnitDouble[] uds = (UnitDouble[])source.getValue();
			if (uds.length >= 3)
			{
				UnitPoint3D up = new UnitPoint3D(uds);
				Point3d pt = up.getPoint3dValue(Geometry.LU);
				try
				{
					// If constrain rejects the point, the catch leaves the stored center
					// unchanged.
					setBase(rotat, constrain(getSnapConstraint(), pt), committed);
				}
				catch (CursorTool.ConstraintException e)
				{
					// invalid point
				}
			}
			break;
		}
		case REF_VECTOR:
		{
			// interpret input as a vector offset, but
			// forcibly project onto plane of rot
			double[] values = (double[])source.getValue();
			if (values.length >= 3)
			{
				Vector3d vec = new Vector3d(values);
				Plane3d plane = getWorkingPlane();
				// Projecting both the origin and the tip onto the working plane and subtracting
				// removes the component along the plane normal; with a z-normal plane, input
				// (1,0,1) becomes (1,0,0) before normalizing.
				Vector3d v1 = Util3D.vector(
						plane.projectOntoPlane(new Point3d(0,0,0)),
						plane.projectOntoPlane(new Point3d(vec.x, vec.y, vec.z)));
				double mag = v1.length();
				// A vector parallel to the normal projects to nearly zero length; the direction is
				// then cleared and left uncommitted, so the editor stays on this stage.
				if (!theUtil.eq0(mag, 1e-6))
				{
					v1.scale(1.0 / mag);
					setV1(rotat, v1, committed);
				}
				else
					setV1(rotat, null, false);
			}
			break;
		}
		case ANGLE:
		{
			// The typed degrees are converted to Geometry.AU units before storing, the same units
			// update passes to the arc and rotation.
			setAngle(rotat, ((UnitDouble)source.getValue()).getValue(Geometry.AU), committed);
			break;
		}
		}

		// Passing false only switches which choice is shown, so text the user is typing is not
		// overwritten.
		updateEditorState(false);
	}
	// -----------------------------------------------------------------------
	public void pointAdded(MouseHistory sketch, MouseHistory.Point mousePoint)
	{
		RotInfo rotat = getRotation();
		// Each point fills the first uncommitted stage; points whose committed flag is false only
		// preview that stage.
		if (!rotat.baseCommitted)
			setBase(rotat, getBase(rotat, mousePoint), mousePoint.committed);
		else if (!rotat.v1Committed)
			setV1(rotat, getV1(rotat, mousePoint), mousePoint.committed);
		else if (!rotat.angleCommitted)
			setAngle(rotat, getAngle(rotat, mousePoint), mousePoint.committed);
	}
	// -----------------------------------------------------------------------
	private Point3d getBase(RotInfo rotat, MouseHistory.Point mousePoint)
	{
		return mousePoint.p;
	}
	// -----------------------------------------------------------------------
	private Vector3d getV1(RotInfo rotat, MouseHistory.Point mousePoint)
	{
		// A point on the center gives no direction, so null is returned and setV1 leaves the
		// direction uncommitted.
		return mousePoint.p.equals(rotat.base) ? null :
			Util3D.vectorN(rotat.base, mousePoint.p);
	}
	// -----------------------------------------------------------------------
	private double getAngle(RotInfo rotat, MouseHistory.Point mousePoint)
	{
		Vector3d v2 = Util3D.vector(rotat.base, mousePoint.p);
		double mag = v2.length();
		if (!theUtil.eq0(mag, 1e-6))
		{
			Vector3d norm = getWorkingPlane().getNormal();
			v2.scale(1.0 / mag);
			// Signed angle from the reference direction to the mouse direction, measured about the
			// working-plane normal.
			double angle = Util3D.angle(rotat.v1, v2, norm);
			IDOF dof = getXformMgr().getDOF();
			// With no degree of freedom the angle is NaN, so update applies no rotation and
			// setAngle cannot commit.
			if (dof == IDOF.NONE) return Double.NaN;
			double dofAngle = snapAngle(angle, dof);
			if (dofAngle != angle)
			{
				angle = dofAngle;
				Matrix4d xform = Util.rotMat(norm.x, norm.y, norm.z, angle);
				xform.transform(new Vector3d(rotat.v1));
			}
			// Angles within 1e-9 of pi are set exactly to pi.
			if (theUtil.eq(angle, Math.PI, 1e-9))
				angle = Math.PI;
			return angle;
		}
		return Double.NaN;
	}
	// -----------------------------------------------------------------------
	private static double snapAngle(double angle, IDOF dof)
	{
		if (!GeomUtil.isAligned(dof))
			return angle;
		// When the DOF is aligned, the angle rounds to the nearest quarter turn; 1.2 / (pi/2) is
		// about 0.76, which rounds to 1, giving pi/2.
		return Math.round(angle / (Math.PI * 0.5)) * Math.PI * 0.5;
	}
	// -----------------------------------------------------------------------
	private void setBase(RotInfo rotat, Point3d pt, boolean commit)
	{
		rotat.base = pt;
		// A null value never commits, even if the caller asked to commit.
		rotat.baseCommitted = commit && pt != null;
		update(rotat);
	}
	// -----------------------------------------------------------------------
	private void setV1(RotInfo rotat, Vector3d vec, boolean commit)
	{
		rotat.v1 = vec;
		rotat.v1Committed = commit && vec != null;
		update(rotat);
	}
	// -----------------------------------------------------------------------
	private void setAngle(RotInfo rotat, double angle, boolean commit)
	{
		rotat.angle = angle;
		// A NaN angle never commits, so update never calls finish without a usable angle.
		rotat.angleCommitted = commit && !Double.isNaN(angle);
		update(rotat);
	}
	// -----------------------------------------------------------------------
	@Override
	protected void updateEditorState(boolean currentValueOnly)
	{
		RotInfo rotat = getRotation();

		// Selects the first uncommitted stage; with currentValueOnly true it also writes the
		// stored value into that field.
		if (!rotat.baseCommitted)
		{
			getValueEditor().setValueType(Value.BASE.name());
			if (currentValueOnly && rotat.base != null)
			{
				UnitPoint3D up = new UnitPoint3D(rotat.base, Geometry.LU);
				UnitDouble[] uds = new UnitDouble[] {up.xu(), up.yu(), up.zu()};
				getValueEditor().setValue(uds);
			}
		}
		else if (!rotat.v1Committed)
		{
			getValueEditor().setValueType(Value.REF_VECTOR.name());
			if (currentValueOnly && rotat.v1 != null)
				getValueEditor().setValue(new double[] {rotat.v1.x, rotat.v1.y, rotat.v1.z});
		}
		else if (!rotat.angleCommitted)
		{
			getValueEditor().setValueType(Value.ANGLE.name());
			if (currentValueOnly && !Double.isNaN(rotat.angle))
				getValueEditor().setValue(new UnitDouble(rotat.angle, Geometry.AU));
		}
	}
	// -----------------------------------------------------------------------
	private void update(RotInfo rotat)
	{
		Plane3d plane = getWorkingPlane();
		Vector3d norm = plane != null ? plane.getNormal() : null;
		List geoms = new ArrayList();
		PropsBuilder props = new PropsBuilder();

		// draw current angle
		if (!Double.isNaN(rotat.angle))
		{
			assert norm != null;
			// draw an arc about base
			double radius = getView().screenToWorld(25, rotat.base);
			Vector3d vx = rotat.v1;
			Vector3d vz = norm;
			Vector3d vy = Util3D.cross(vz, vx);
			// Local x maps to the reference direction, local z to the plane normal and local y to
			// their cross product, then everything moves to the center, so the 2D arc drawn at the
			// origin lies in the working plane and starts along the reference direction.
			Matrix4d mat = Util.translateMat(rotat.base.x, rotat.base.y, rotat.base.z);
			mat.mul(new Matrix4d(
					vx.x, vy.x, vz.x, 0.0,
					vx.y, vy.y, vz.y, 0.0,
					vx.z, vy.z, vz.z, 0.0,
					0.0, 0.0, 0.0, 1.0
				));
						
			// The final flag follows the angle's sign, so negative angles sweep the arc the other
			// way.
			Arc2D.Double arc = ShapeUtil.newCircularArc(0,0, radius, 0, rotat.angle, rotat.angle >= 0.0);
			geoms.add(new ShapeGeom(arc, mat));
			props.add(new IPrimProps.Edge(Color.BLUE, 2, IPrimProps.DEF_STIPPLE, 0));
			
			// draw v2 vector
			Point3d p1 = rotat.base;
			// The rotated direction is built from a copy, so the stored reference direction is
			// left unchanged.
			Vector3d v2 = new Vector3d(rotat.v1);
			Matrix4d rmat = Util.rotMat(norm.x, norm.y, norm.z, rotat.angle);
			rmat.transform(v2);
			Point3d p2 = projectToFrustum(rotat.base, v2);
			geoms.add(new LineSeg(p1,p2));
			props.add(new IPrimProps.Edge(Color.GREEN, 3, IPrimProps.DEF_STIPPLE, 0));
		}
		
		// draw v1 vector
		if (rotat.v1 != null)
		{
			Point3d p1 = rotat.base;
			Point3d p2 = projectToFrustum(rotat.base, rotat.v1);
			geoms.add(new LineSeg(p1,p2));
			props.add(new IPrimProps.Edge(Color.RED, 3, IPrimProps.DEF_STIPPLE, 0));
		}

		// draw base point
		if (rotat.base != null)
		{
			geoms.add(new Point(rotat.base));
			props.add(new IPrimProps.Vertex(Color.RED, 10));
		}

		updateToolDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());
	
		// hook up xform
		ITransform xform = TransformUtil.IDENTITY;
		if (!Double.isNaN(rotat.angle))
		{
			ITransform roton = TransformUtil.rotate(norm.x, norm.y, norm.z,rotat.angle);
			if (roton.getInfo().isAccepted(getXformMgr().getDOF()))
			{
				// The rotation is composed between translations by the center and by its negation,
				// so the rotation pivots on the center rather than on the world origin.
				xform = TransformUtil.translate(rotat.base.x, rotat.base.y, rotat.base.z)
					.concatenate(roton)
					.concatenate(TransformUtil.translate(- rotat.base.x, - rotat.base.y, - rotat.base.z));
			}
		}
		getXformMgr().modify(xform);
		
		// Only a committed angle ends the tool; previews keep it running.
		if (rotat.angleCommitted)
			finish();
		repaintSurface();
	}
	// -----------------------------------------------------------------------
	/**
	 * This tool forces the working plane to be the plane defined
	 * by the currently set basepoint if perspective view.
	 */
	@Override
	protected Plane3d getWorkingPlane()
	{
		RotInfo rotat = getRotation();
		// Before the center is committed the inherited plane is used, so in perspective the plane
		// switches to a horizontal one through the center once it is committed.
		if (getView().getCamera() instanceof PerspectiveCamera &&
			rotat.baseCommitted)
			return new Plane3d(new Vector3d(0,0,1), rotat.base);
		return super.getWorkingPlane();
	}
	// =======================================================================
	private static class RotInfo
	{
		public Point3d base = null;
		public boolean baseCommitted = false;
		public Vector3d v1 = null;
		public boolean v1Committed = false;
		public double angle = Double.NaN;
		public boolean angleCommitted = false;
	}
}
