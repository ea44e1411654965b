/*
 * Edits the local transform of geometry sources as a location, a rotation axis and angle, and a
 * per-axis scale. load(Collection) reads the transform shared by the sources through xformProp,
 * splits its matrix into those parts and fills the fields. save(Collection) rebuilds a matrix from
 * the fields and writes it back through the same property. validateData rejects a zero rotation
 * axis or a zero scale component, and save does not repeat those checks.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropertyUtil;
import thunderheadeng.util.theUtil;

/**
 * A <code>guiPanel</code> that shows surface geometry and allows the user to
 * alter the geometry by specifying and applying a standard affine
 * transformation.
 */
public class TransformEditor extends guiPanel implements IGeomEditor<IGeom>
{
	private final Point3DPanel d_rotAxisPnl;
	private final ValueField<UnitDouble> d_rotAngleFld;
	private final Point3DPanel d_offsetPnl;
	private final Point3DPanel d_scalePnl;
	
	/**
	 * Reading a property returns the local transform. Writing one replaces the geometry's local
	 * transform with the given one, and a null writes nothing.
	 */
	private final PropertyUtil.IProp<IPyroGeomSrc, TransformInfo> xformProp =
		new PropertyUtil.AProp<IPyroGeomSrc, TransformInfo>(IPyroGeomSrc.class)
		{
			@Override
			public Object get(IPyroGeomSrc src)
			{
				return src.getGeom().getLocalTransform();
			}
		
			@Override
			public void set(IPyroGeomSrc src, TransformInfo xform)
			{
				if (xform == null)
					return;
				
				src.setGeom(src.getGeom().applyLocalTransform(xform.xform));
			}
		};
			
	/**
	 * Sole constructor.
	 */
	public TransformEditor()
	{
		super(new GridBagLayout());
		
		d_offsetPnl = new Point3DPanel(Intl.intl("Location") + ":", true);
		
		d_rotAxisPnl = new Point3DPanel(
			Intl.intl("Rotation Axis") + ":",
			true, 28);
		
		guiLabel rotAngleLbl = new guiLabel(Intl.intl("Rotation Angle") + ":");
		// Angles are stored in radians, and the unit system picks the unit shown to the user. Null
		// is allowed so the field can be blank when no rotation is found or the sources share no
		// transform.
		d_rotAngleFld =
			ValueFields.udFld(
				0.0,
				SI.RADIAN,
				UnitSystem.getSource(
					29));
		
		d_rotAngleFld.setNullAllowed(true);

		d_scalePnl = new Point3DPanel(
			Intl.intl("Scale") + ":",
			true, 28);
		
		// Rows: location 0, rotation axis 1, angle 2 (label in column 0, field in column 2), scale
		// 3.
		int iy = 0;
		d_offsetPnl.addToPanel(this, 0, iy);
		d_rotAxisPnl.addToPanel(this, 0, ++iy);
		
		++iy;
		GridBagUtil.add(
			this,
			rotAngleLbl,
			0,
			iy,
			1,
			1,
			0,
			0,
			6,
			0,
			GridBagConstraints.NONE,
			0,
			0,
			GridBagConstraints.WEST);
		GridBagUtil.add(
			this,
			d_rotAngleFld,
			2,
			iy,
			1,
			1,
			0,
			0,
			6,
			0,
			GridBagConstraints.NONE,
			0,
			0,
			GridBagConstraints.WEST);
		
		d_scalePnl.addToPanel(this, 0, ++iy);
		
		GridBagUtil.addGlue(this);
	}
	
	/**
	 * Indicates if the specified surface objects require this editor.
	 * @param srcs objects to test.
	 * @return <code>true</code> if a transform is needed.
	 */
	public static boolean isNeeded(Collection<? extends IPyroGeomSrc> srcs)
	{
		// An empty collection gives false, because anyMatch finds no element.
		return srcs
			.stream()
			.anyMatch(
				src ->
					!src.getGeom().getLocalTransform().isIdentity());
	}
	
	/**
	 * @see IGeomEditor#getGeomName()
	 */
	@Override
	public String getGeomName()
	{
		return Intl.intl("Transformation");
	}
	
	/**
	 * @see IGeomEditor#getPanel()
	 */
	@Override
	public guiPanel getPanel()
	{
		return this;
	}
		
	/**
	 * @see IGeomEditor#validateData(java.util.Collection, boolean, boolean)
	 */
	@Override
	public boolean validateData(
		Collection<? extends IPyroGeomSrc> srcs,
		boolean showError,
		boolean applyMsg)
	{
		UnitPoint3D rotAxis = d_rotAxisPnl.save();
		// A zero-length axis gives no rotation direction. A blank axis (null) passes here, and
		// save then returns null.
		if (rotAxis != null && rotAxis.x() == 0
			&& rotAxis.y() == 0
			&& rotAxis.z() == 0)
		{
			if (showError)
			{
				JOptionPane.showMessageDialog(
					getParent(),
					Intl.intl("The rotation axis must have non-zero length."),
					Intl.intl("Invalid Rotation Axis"),
					JOptionPane.ERROR_MESSAGE);
			}

			return false;
		}

		UnitPoint3D scale = d_scalePnl.save();
		// A zero scale on any axis flattens the geometry and leaves the matrix without an inverse.
		// For example, (1, 0, 1) is rejected.
		if (scale != null
			&& (scale.x() == 0 || scale.y() == 0 || scale.z() == 0))
		{
			if (showError)
			{
				JOptionPane.showMessageDialog(
					getParent(),
					Intl.intl("The scale must be non-zero in every dimension."),
					Intl.intl("Invalid Scale"),
					JOptionPane.ERROR_MESSAGE);
			}

			return false;
		}

		return true;
	}
	
	private void load(ITransform xform)
	{
		if (xform == null)
		{
			d_rotAngleFld.setValue(null);
			d_rotAxisPnl.load(null);
			d_offsetPnl.load(null);
			d_scalePnl.load(null);
			return;
		}
				
		/**
		 * Location; rotation axis & angle.
		 */
		final Matrix4d m = xform.toMatrix(false);
		// Single-element arrays let the decompose callbacks, which can only capture effectively
		// final locals, hand their results back.
		final AxisAngle4d[] aa = { null };
		final UnitPoint3D[] offset = { null };
		final UnitPoint3D[] scale = { null };
		GeomUtil.decompose(
			m,
			l -> offset[0] = new UnitPoint3D(l, Geometry.LU),
			r -> aa[0] = r,
			s -> scale[0] = new UnitPoint3D(s, Unit.ONE));
		
		if (aa[0] != null)
		{
			AxisAngle4d aa2 = aa[0];
			d_rotAngleFld.setValue(
				new UnitDouble(aa2.angle, SI.RADIAN));
			
			// The axis is normalized before display, so a stored axis of (0, 0, 3) shows as (0, 0,
			// 1).
			Vector3d axis = new Vector3d(aa2.x, aa2.y, aa2.z);
			axis.normalize();
			d_rotAxisPnl.load(
				new UnitPoint3D(
					axis.x,
					axis.y,
					axis.z,
					Unit.ONE));
		}
		else
		{
			d_rotAngleFld.setValue(null);
			// With no rotation part, the angle and axis stay blank instead of showing a made-up
			// axis.
			d_rotAxisPnl.load(null);
		}
		
		assert offset[0] != null;
		d_offsetPnl.load(offset[0]);

		/**
		 * Scale.
		 */
		d_scalePnl.load(scale[0]);
	}
	
	private static final double getScale(double x, double y, double z)
	{
		if (x == 0 && y == 0 && z == 0)
		{
			return 0.0;
		}
		else if (x == 0 && y == 0)
		{
			return z;
		}
		else if (x == 0 && z == 0)
		{
			return y;
		}
		else if (y == 0 && z == 0)
		{
			return x;
		}
		else if (x == 0)
		{
			if (theUtil.eq(y, z, 1e-5))
				return y;
			return Double.NaN;
		}
		else if (y == 0)
		{
			if (theUtil.eq(x, z, 1e-5))
				return x;
			return Double.NaN;
		}
		else if (z == 0)
		{
			if (theUtil.eq(x, y, 1e-5))
				return x;
			return Double.NaN;
		}
		else
		{
			if (theUtil.eq(x, y, 1e-5) && theUtil.eq(x, z, 1e-5))
				return x;
			
			return Double.NaN;
		}
	}

	private ITransform save()
	{
		//	Preconditions ...
		//	Rotation axis.
		UnitPoint3D rotAxis = d_rotAxisPnl.save();
		// Any blank field makes the whole result null. save(Collection) then passes a null
		// TransformInfo, so the geometry keeps its current transform.
		if (rotAxis == null)
			return null;
		
		//	Rotation angle.
		UnitDouble rotAngle = d_rotAngleFld.getValue();
		if (rotAngle == null)
			return null;
		
		//	Location
		UnitPoint3D offset = d_offsetPnl.save();
		if (offset == null)
			return null;
			
		//	Scale
		UnitPoint3D scale = d_scalePnl.save();
		if (scale == null)
			return null;
		
		/**
		 * Generate transformation.
		 */
		final Matrix4d m = new Matrix4d();
		// Rotation, translation and scale are written into one matrix as translate * rotate *
		// scale, so scale is applied first. For example, with scale (2, 1, 1), a 90 degree turn
		// about z and a zero offset, the point (1, 0, 0) maps to (0, 2, 0).
		m.setIdentity();
		
		// Rotation
		m.setRotation(
			new AxisAngle4d(
				rotAxis.x(),
				rotAxis.y(),
				rotAxis.z(),
				rotAngle.getValue(SI.RADIAN)));

		// Translation
		m.m03 = offset.x(Geometry.LU);
		m.m13 = offset.y(Geometry.LU);
		m.m23 = offset.z(Geometry.LU);

		// Scale
		m.m00 *= scale.x();
		// Multiplying column j by scale component j is the same as right-multiplying by a diagonal
		// scale matrix. It does not disturb the translation column set above.
		m.m10 *= scale.x();
		m.m20 *= scale.x();
		m.m01 *= scale.y();
		m.m11 *= scale.y();
		m.m21 *= scale.y();
		m.m02 *= scale.z();
		m.m12 *= scale.z();
		m.m22 *= scale.z();

		return new MatrixXform(m).optimize();
	}
	
	/**
	 * @see IGeomEditor#load(Collection)
	 */
	@Override
	public void load(Collection<? extends IPyroGeomSrc> srcs)
	{
		Object oTransform = PropertyUtil.getProperty(xformProp, srcs);
		// Any value that is not an ITransform clears every field through load(null).
		if (!(oTransform instanceof ITransform))
			oTransform = null;
		
		load((ITransform)oTransform);
	}
	
	/**
	 * @see IGeomEditor#save(Collection)
	 */
	@Override
	public void save(Collection<? extends IPyroGeomSrc> srcs)
	{
		ITransform xform = save();
		TransformInfo info = xform != null ? xform.getInfo() : null;
		PropertyUtil.setProperty(xformProp, info, srcs);
	}

	@Override
	public int getNumFaces()
	{
		// A transform has no faces of its own, so there is no face count, no face names and no
		// face order.
		return 0;
	}
	
	@Override
	public String[] getFaceNames()
	{
		return new String[0];
	}
	
	@Override
	public int[] getFaceOrder(IGeomNode node)
	{
		return null;
	}
}
