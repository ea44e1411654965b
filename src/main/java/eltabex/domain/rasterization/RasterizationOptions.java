/*
 * Holds the flags that steer rasterization in final fields, so changing a value means making a
 * copy. The default constructor takes immersedBoundary from EltaBex.FSD7; setImmersedBoundary
 * returns this when the value already matches, and otherwise clones the object and writes the
 * final field on the copy through reflection, so code already holding an instance never sees it
 * change. equals compares all eight flags.
 */
package eltabex.domain.rasterization;

import java.io.Serializable;

import eltabex.EltaBex;

import thunderheadeng.util.theUtil;

public class RasterizationOptions implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public final boolean immersedBoundary;
	public final boolean largeBlocks;
	public final boolean mergeIdentical;
	public final boolean separateDisconnected;
	public final boolean ignoreMergeNames;
	public final boolean forceThicken;
	public final boolean geomGroups;
	public final boolean rasterizeAligned;
	
	/** Default options suitable for FDS 7. */
	public RasterizationOptions() {
		// Immersed boundary follows EltaBex.FSD7; merging, splitting disconnected parts, large
		// blocks and geometry groups are on, while ignoring names, forced thickening and aligned
		// rasterization are off.
		this(EltaBex.FSD7, true /* large */, true /* merge */,
				true /* separate */, false /* ignore names */, false,
				true /* geomGroups */, false/* doRasterizeAligned */);
	}

	public RasterizationOptions(boolean immersedBoundary, boolean largeBlocks,
			boolean mergeIdentical, boolean separateDisconnected,
			boolean ignoreMergeNames, boolean forceThicken,
			boolean separateGeoms, boolean doRasterizeAligned) {
		super();
		this.immersedBoundary = immersedBoundary;
		this.largeBlocks = largeBlocks;
		this.mergeIdentical = mergeIdentical;
		this.separateDisconnected = separateDisconnected;
		this.ignoreMergeNames = ignoreMergeNames;
		this.forceThicken = forceThicken;
		// The separateGeoms parameter is stored in geomGroups.
		this.geomGroups = separateGeoms;
		this.rasterizeAligned = doRasterizeAligned;
	}

	@Override
	public boolean equals(Object that) {
		if (that == this)
			return true;
		if (!(that instanceof RasterizationOptions))
			return false;
		RasterizationOptions t = (RasterizationOptions) that;
		return (this.immersedBoundary == t.immersedBoundary)
				&& (this.largeBlocks == t.largeBlocks)
				&& (this.mergeIdentical == t.mergeIdentical)
				&& (this.separateDisconnected == t.separateDisconnected)
				&& (this.ignoreMergeNames == t.ignoreMergeNames)
				&& (this.forceThicken == t.forceThicken)
				&& (this.geomGroups == t.geomGroups)
				&& (this.rasterizeAligned == t.rasterizeAligned);
	}

	@Override
	protected RasterizationOptions clone() {
		try {
			// A shallow clone is a full copy, since every field is a boolean.
			return (RasterizationOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public RasterizationOptions setImmersedBoundary(boolean immersedBoundSurf) {
		// An unchanged value returns the same instance, so callers may get back the object they
		// passed in.
		if (immersedBoundSurf == immersedBoundary) {
			return this;
		} else {
			RasterizationOptions that = clone();
			try {
				// The final field is written only on the fresh copy; if the write throws, the
				// assert fails when assertions are on, otherwise the stack trace is printed and
				// the copy comes back still holding the old value.
				theUtil.assignFinalField(that, RasterizationOptions.class,
						"immersedBoundary", immersedBoundSurf);
			} catch (Exception e) {
				assert false;
				e.printStackTrace();
			}
			return that;
		}
	}

}
