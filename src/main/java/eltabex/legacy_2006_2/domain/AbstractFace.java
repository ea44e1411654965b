/*
 * Holds the one material that a face carries, with shallow cloning and equality by material alone.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

/** Base of the faces of a 2006.2 model's objects: the material. */
public abstract class AbstractFace implements IFace, Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	private Material d_material;

	protected AbstractFace()
	{
	}

	protected AbstractFace(Material material)
	{
		d_material = material;
	}

	@Override
	public Material getMaterial()
	{
		return d_material;
	}

	@Override
	public void setMaterial(Material material)
	{
		d_material = material;
	}

	@Override
	public Object clone()
	{
		try {
			// This is a field copy only, so a clone shares the same Material object; the catch
			// never fires because the class is Cloneable.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		// Faces of any subclasses compare equal when their materials are equal or both null, and
		// hashCode agrees with this.
		return obj instanceof AbstractFace
			&& (d_material == null ? ((AbstractFace) obj).d_material == null : d_material.equals(((AbstractFace) obj).d_material));
	}

	@Override
	public int hashCode()
	{
		return d_material == null ? 0 : d_material.hashCode();
	}
}
