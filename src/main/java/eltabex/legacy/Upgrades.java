package eltabex.legacy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.vecmath.Vector3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.geom.Vent;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Helpers of the records that stand for older forms of current classes: they rebuild the current
 * object from what an older file held.
 */
public final class Upgrades
{
	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private Upgrades()
	{
	}

	/**
	 * Copies every instance field that {@code to}'s superclasses declare from {@code from}, which
	 * must be an instance of those classes too (a legacy record read under a current base class).
	 */
	public static void copyInherited(Object from, Object to)
	{
		// Starts at the direct superclass, so fields declared by the class of to itself are never
		// copied.
		for (Class<?> c = to.getClass().getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				try {
					// Private fields need access turned on; any failure is rethrown naming the
					// field.
					f.setAccessible(true);
					f.set(to, f.get(from));
				} catch (ReflectiveOperationException | RuntimeException e) {
					throw new IllegalStateException("Cannot copy " + f, e);
				}
			}
		}
	}

	/**
	 * Builds the current vent of an older vent record: {@code old} carries the inherited state (name,
	 * colours, options, input pin), the other arguments what the older class held itself.
	 */
	public static Vent vent(Vent old, Surface surf, AARectangle quad, Vector3d normal, Vector3d louver,
		UnitDouble spreadRate, UnitPoint3D center, UnitDouble radius, TexOrigin texOrigin, Vent.OpenProps openProps)
	{
		// A vent with no rectangle gets a fixed default one, so the geometry always has a
		// rectangle.
		AARectangle rect = quad != null ? quad : new AARectangle((byte) 2, 0, 0, 0, 1, 1, false);
		Vent vent = new Vent(old.getName(), surf, new Vent.VentGeom(rect, normal, center, louver, radius),
			spreadRate, center);
		// Runs after the constructor, so inherited fields such as the name are overwritten by the
		// old record's values.
		copyInherited(old, vent);
		// The copied input pin still has the old record as its sink; it is pointed at the new
		// vent.
		if (vent.getInputPin() != null)
			vent.getInputPin().setSink(vent);
		// Without a texture origin the new vent keeps the one its constructor gave it.
		if (texOrigin != null)
			vent.setTextureOrigin(texOrigin);
		vent.setOpenProps(openProps);
		return vent;
	}
}
