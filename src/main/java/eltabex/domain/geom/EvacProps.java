package eltabex.domain.geom;

import java.io.Serializable;

import eltabex.domain.Grid;

import thunderheadeng.util.theUtil;

/**
 * Evacuation settings of an FDS object (EVACUATION, MESH_ID); immutable.
 */
public final class EvacProps implements Serializable {
	static final long serialVersionUID = 1L;

	/** EVACUATION not given, no mesh. */
	public static final EvacProps DEFAULT = new EvacProps(0, null);

	/** 0 not given, 1 false, 2 true. */
	public final int evacuation;
	/** The evacuation mesh, or null. */
	public final Grid mesh;

	private EvacProps(int evacuation, Grid mesh) {
		this.evacuation = evacuation;
		this.mesh = mesh;
	}

	public static EvacProps get(int evacuation, Grid mesh) {
		// With no EVACUATION setting and no mesh, this always returns the shared DEFAULT instance.
		return evacuation == 0 && mesh == null ? DEFAULT : new EvacProps(evacuation, mesh);
	}

	private Object readResolve() {
		// Deserialization maps the default back onto DEFAULT.
		return get(evacuation, mesh);
	}

	@Override
	public boolean equals(Object o) {
		// Meshes are compared by identity; hashCode matches this by using identityHashCode.
		return o instanceof EvacProps && ((EvacProps) o).evacuation == evacuation && ((EvacProps) o).mesh == mesh;
	}

	@Override
	public int hashCode() {
		return evacuation * 31 + System.identityHashCode(mesh);
	}
}
