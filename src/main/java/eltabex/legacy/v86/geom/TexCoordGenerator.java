package eltabex.legacy.v86.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * The texture coordinate generator of files before version 87, with its two shared defaults (one
 * measuring on each primitive, one from the world origin); read back as the current generator.
 */
public class TexCoordGenerator implements Serializable
{
	static final long serialVersionUID = 1L;

	/** The default that measured on each primitive: the current model measures from the world origin. */
	public static final TexCoordGenerator DEFAULT_PRIM = new TexCoordGenerator(null) {
		private static final long serialVersionUID = 1L;

		private Object readResolve() throws ObjectStreamException
		{
			return eltabex.geom.TexCoordGenerator.DEFAULT_OBJ;
		}
	};

	/** The default measuring from the world origin. */
	public static final TexCoordGenerator DEFAULT_OBJ = new TexCoordGenerator(null) {
		private static final long serialVersionUID = 1L;

		private Object readResolve() throws ObjectStreamException
		{
			return eltabex.geom.TexCoordGenerator.DEFAULT_OBJ;
		}
	};

	private final Point3d d_texOrigin;

	private TexCoordGenerator(Point3d texOrigin)
	{
		d_texOrigin = texOrigin;
	}

	private Object readResolve() throws ObjectStreamException
	{
		return d_texOrigin == null ? eltabex.geom.TexCoordGenerator.DEFAULT_OBJ
			: eltabex.geom.TexCoordGenerator.newGenerator(d_texOrigin);
	}
}
