/*
 * Builds Obstruction fragments from one source obstruction, copying per-face surfaces and colors
 * from the face properties and carrying over the name, visibility, option bits, texture origin,
 * signal connection, bulk density and evac settings. Generators compare equal when their sources
 * agree on option bits, visible and enabled flags, signal source identity, texture origin, bulk
 * density, evac and, unless ignoreMergeNames is set, name, so obstructions that differ only in
 * geometry give equal generators. transformGeom returns its input, and display properties come
 * from FDSUtil.newObstFaceProps.
 */
package eltabex.domain.rasterization;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.theUtil;

public class ObstFragGenerator implements IFragGenerator<IObstruction> {
	private final RasterizationOptions	d_options;
	public final IObstruction src;

	public ObstFragGenerator(IObstruction src, RasterizationOptions options) {
		this.src = src;
		d_options = options;
	}

	@Override
	public int hashCode() {
		// Adds up the same properties equals compares; the option mask is added as a raw int and
		// the signal source is hashed by identity to match the == test in equals.
		return src.getSetOptions()
				+ theUtil.hashCode(src.isVisible())
				+ theUtil.hashCode(src.isEnabled())
				+ System.identityHashCode(getSignalSource(src))
				+ src.getTextureOrigin().hashCode()
				+ theUtil.hashCode(src.getBulkDensity())
				+ src.getEvac().hashCode()
				+ (d_options.ignoreMergeNames ? 0 : src.getName().hashCode());
	}

	@Override
	public boolean equals(Object that) {
		if (that == this)
			return true;
		if (!(that instanceof ObstFragGenerator))
			return false;
		ObstFragGenerator t = (ObstFragGenerator) that;
		// Bulk density goes through theUtil.equal rather than ==, while the signal source is
		// compared by reference, so only a shared output pin (or none on both) matches.
		return (this.src.getSetOptions() == t.src.getSetOptions())
				&& (this.src.isVisible() == t.src.isVisible())
				&& (this.src.isEnabled() == t.src.isEnabled())
				&& (getSignalSource(this.src) == getSignalSource(t.src))
				&& (this.src.getTextureOrigin().equals(t.src
						.getTextureOrigin()))
				&& (theUtil.equal(this.src.getBulkDensity(),
						t.src.getBulkDensity()))
				&& (this.src.getEvac().equals(t.src.getEvac()))
				&& (d_options.ignoreMergeNames
						|| (this.src.getName().equals(t.src.getName())));
	}

	@Override
	public IGeom transformGeom(IGeom in) {
		return in;
	}

	public IObstruction getOriginatingObj() {
		return src;
	}

	public int getOptions() {
		return src.getSetOptions();
	}

	public TexOrigin getTextureOrigin() {
		return src.getTextureOrigin();
	}

	public IOutPin getSignalSource() {
		return getSignalSource(src);
	}

	private IOutPin getSignalSource(ISignalSink sink) {
		Set<IOutPin> conn = sink.getInputPin().getConnections();
		return (!conn.isEmpty() ? conn.iterator().next() : null);
	}

	@Override
	public IObstruction generateFrag(IGeom geom, FaceProps[] facePropList) {
		Color[] colors;
		Surface[] surfaces;
		// A single FaceProps entry supplies one color and one surface for every face.
		if (facePropList.length == 1) {
			colors = new Color[] { facePropList[0].color };
			surfaces = new Surface[] { facePropList[0].surface };
		} else {
			int numPrims = geom.getNumPrims(1);
			// The assert only runs with assertions enabled; without them a shorter facePropList
			// fails with ArrayIndexOutOfBoundsException, and a longer one has its extra entries
			// ignored.
			assert facePropList.length == numPrims;
			colors = new Color[numPrims];
			surfaces = new Surface[colors.length];
			for (int i = 0; i < colors.length; ++i) {
				FaceProps fp = facePropList[i];
				surfaces[i] = fp.surface;
				colors[i] = fp.color;
			}
			// Surfaces and colors collapse independently: faces sharing one surface but having
			// different colors give a one-element surface array and a full color array.
			if (GeomUtil.isUniform(surfaces))
				surfaces = new Surface[] { surfaces[0] };
			if (GeomUtil.isUniform(colors))
				colors = new Color[] { colors[0] };
		}

		// set face data
		Obstruction out = new Obstruction(src.getName(),
				GeomNodeUtil.newNode(geom), surfaces);
		out.setColors(colors);

		// set other data
		out.setVisible(src.isVisible());
		// Setting the source's mask to true and then its complement to false makes the fragment's
		// option bits mirror the source's, e.g. mask 0b0101 turns bits 0 and 2 on and clears every
		// other bit, whatever the fragment started with.
		out.setOptions(src.getSetOptions(), true);
		out.setOptions(~src.getSetOptions(), false);

		// set texture origin
		out.setTextureOrigin(src.getTextureOrigin());

		// connect input pin
		IOutPin srcPin = getSignalSource();
		// As with holes, the input pin is connected only when the source has a signal source.
		if (srcPin != null)
			out.getInputPin().connect(srcPin);

		// set density
		out.setBulkDensity(src.getBulkDensity());

		// set evac properties
		out.setEvac(src.getEvac());

		return out;
	}

	@Override
	public IPrimProps generateDisplayProps(FaceProps face) {
		return FDSUtil.newObstFaceProps(face.color, face.surface, 2);
	}

}
