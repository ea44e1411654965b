/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a displayable object with a transform. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * An object placed in a scene by a transform, shown or hidden. It has no native peer: it keeps its
 * state for the program to read back.
 */
public class Object3D implements IDisplayable
{
	private Matrix4d d_transform;
	private boolean d_visible = true;
	private boolean d_selected;

	/** @return the class whose native counterpart would draw this object */
	public Class resolveNativeClass()
	{
		return getClass();
	}

	/** Called by subclasses once constructed; there is no native counterpart to make. */
	protected void nativeConstructed(Class cls)
	{
	}

	/** @param transform the local to world transform, or null for none */
	public void setTransform(Matrix4d transform)
	{
		d_transform = transform == null ? null : new Matrix4d(transform);
	}

	/** @return the local to world transform (the identity when there is none) */
	public Matrix4d getTransform()
	{
		Matrix4d m = new Matrix4d();
		if (d_transform != null)
			m.set(d_transform);
		else
			m.setIdentity();
		return m;
	}

	public void setVisible(boolean visible)
	{
		d_visible = visible;
	}

	public boolean isVisible()
	{
		return d_visible;
	}

	public void setSelected(boolean selected)
	{
		d_selected = selected;
	}

	public boolean isSelected()
	{
		return d_selected;
	}

	/** Grows box by the object's bounds in local coordinates; none by default. */
	protected void getLocalBounds(AABox box)
	{
	}

	/** Grows box by the object's bounds in world coordinates. */
	public void getBounds(AABox box)
	{
		AABox local = new AABox();
		getLocalBounds(local);
		if (!local.isValid())
			return;
		Matrix4d m = getTransform();
		Point3d c = new Point3d();
		for (int i = 0; i < 8; i++)
		{
			local.getCorner(i, c);
			m.transform(c);
			box.add(c);
		}
	}

	public void dispose()
	{
	}
}
