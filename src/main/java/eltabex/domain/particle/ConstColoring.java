/*
 * Compares and hashes by the color alone, so two instances with the same color are interchangeable
 * in sets or as map keys.
 */
package eltabex.domain.particle;

import java.awt.Color;

import thunderheadeng.util.theUtil;

/**
 * Particles drawn in one color (FDS RGB).
 */
public class ConstColoring implements IColoring {
	static final long serialVersionUID = 1L;

	public final Color color;

	public ConstColoring(Color color) {
		this.color = color;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ConstColoring && theUtil.equal(((ConstColoring) o).color, color);
	}

	@Override
	public int hashCode() {
		return theUtil.hashCode(color);
	}
}
