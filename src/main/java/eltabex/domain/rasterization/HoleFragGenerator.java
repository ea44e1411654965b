/*
 * Builds Hole fragments from one source hole once its geometry has been split, giving each
 * fragment the source's name, visibility, signal connection and evac settings along with the
 * colors taken from the given face properties. Generators compare equal when their sources share
 * visible and enabled flags, the same first signal source by identity, equal evac values and,
 * unless ignoreMergeNames is set, equal names, so holes that differ only in geometry give equal
 * generators. Geometry passes through transformGeom unchanged.
 */
package eltabex.domain.rasterization;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.GeomUtil;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.theUtil;

public class HoleFragGenerator implements IFragGenerator<IHole> {
	private final RasterizationOptions	d_options;
	public final IHole src;

	public HoleFragGenerator(IHole src, RasterizationOptions options) {
		d_options = options;
		this.src = src;
	}

	@Override
	public int hashCode() {
		// Sums the same properties that equals compares, and hashes the signal source by identity
		// to match the == test there; the name term becomes 0 when ignoreMergeNames is set, so
		// names cannot separate generators that equals treats as equal.
		return theUtil.hashCode(src.isVisible())
				+ theUtil.hashCode(src.isEnabled())
				+ System.identityHashCode(getSignalSource(src))
				+ src.getEvac().hashCode()
				+ (d_options.ignoreMergeNames ? 0 : src.getName().hashCode());
	}

	@Override
	public boolean equals(Object that) {
		if (that == this)
			return true;
		if (!(that instanceof HoleFragGenerator))
			return false;
		HoleFragGenerator t = (HoleFragGenerator) that;
		// Signal sources compare by reference, so two holes wired to the same output pin match,
		// and two unconnected holes (both null) match as well.
		return (this.src.isVisible() == t.src.isVisible())
				&& (this.src.isEnabled() == t.src.isEnabled())
				&& (getSignalSource(this.src) == getSignalSource(t.src))
				&& (this.src.getEvac().equals(t.src.getEvac()))
				&& (d_options.ignoreMergeNames || (this.src.getName()
						.equals(t.src.getName())));
	}

	@Override
	public IGeom transformGeom(IGeom in) {
		return in;
	}

	@Override
	public IPrimProps generateDisplayProps(FaceProps face) {
		// A null face color falls back to Hole.DEF_COLOR; otherwise the RGB is kept and alpha is
		// set to 102 of 255, about 40% opaque.
		Color c = face.color == null ? Hole.DEF_COLOR : new Color(face.color
				.getRed(), face.color.getGreen(), face.color.getBlue(), 102);
		return new IPrimProps.Face(c, null, 2);
	}

	public IOutPin getSignalSource() {
		return getSignalSource(src);
	}

	private IOutPin getSignalSource(ISignalSink sink) {
		Set<IOutPin> conn = sink.getInputPin().getConnections();
		// Only the first pin the connection set's iterator yields is used; with no connections the
		// result is null.
		return (!conn.isEmpty() ? conn.iterator().next() : null);
	}

	@Override
	public IHole generateFrag(IGeom geom, FaceProps[] facePropList) {
		Hole out = new Hole(src.getName(), GeomNodeUtil.newNode(geom));

		Color[] colors;
		// One FaceProps entry gives one color for the whole geometry; otherwise one color is read
		// per count from geom.getNumPrims(1), and facePropList must be at least that long or the
		// loop throws ArrayIndexOutOfBoundsException.
		if (facePropList.length == 1) {
			colors = new Color[] { facePropList[0].color };
		} else {
			colors = new Color[geom.getNumPrims(1)];
			for (int i = 0; i < colors.length; ++i)
				colors[i] = facePropList[i].color;
			// Identical per-face colors collapse to a one-element array, e.g. three faces all red
			// become {red}.
			if (GeomUtil.isUniform(colors))
				colors = new Color[] { colors[0] };
		}
		out.setColors(colors);

		out.setVisible(src.isVisible());
		IOutPin srcPin = getSignalSource();
		// The fragment is connected only when the source has a connection; an unconnected source
		// leaves the fragment unconnected.
		if (srcPin != null)
			out.getInputPin().connect(srcPin);
		out.setEvac(src.getEvac());
		return out;
	}

}
