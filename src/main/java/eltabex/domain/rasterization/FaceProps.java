package eltabex.domain.rasterization;

import java.awt.Color;

import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.util.theUtil;

/**
 * The surface and color of one face of an FDS object; fragments keep these for the faces they
 * inherit. Compared by value (the surface by identity).
 */
public final class FaceProps {

	/** The face's surface; null where the object has none (holes). */
	public final Surface surface;
	/** The face's own color; null for the surface color. */
	public final Color color;

	public FaceProps(Surface surface, Color color) {
		this.surface = surface;
		this.color = color;
	}

	public FaceProps(Color color) {
		this(null, color);
	}

	@Override
	public boolean equals(Object o) {
		// The surface is compared by identity, the color by value.
		return o == this || o instanceof FaceProps && ((FaceProps) o).surface == surface && theUtil.equal(((FaceProps) o).color, color);
	}

	@Override
	public int hashCode() {
		// identityHashCode matches the identity comparison; a null surface hashes to 0.
		return System.identityHashCode(surface) * 31 + theUtil.hashCode(color);
	}
}
