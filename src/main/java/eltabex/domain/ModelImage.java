/*
 * Holds an image with its placement and opacity. The image and opacity are fixed at construction,
 * while the placement can be swapped later through setLWTransform. Two images are equal when all
 * three values match.
 */
package eltabex.domain;

import java.io.Serializable;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.Image;
import thunderheadeng.util.theUtil;

/**
 * A background image draped in the model (a floor's plan), with its placement and opacity.
 */
public class ModelImage implements Serializable {
	static final long serialVersionUID = 1L;

	private final Image<?, ?> d_image;
	/**
	 * This is the only field that can change after construction, and setLWTransform replaces it.
	 */
	private BGImageXform d_xform;
	private final float d_opacity;

	public ModelImage(Image<?, ?> image, BGImageXform xform, float opacity) {
		d_image = image;
		d_xform = xform;
		d_opacity = opacity;
	}

	public Image<?, ?> getImage() {
		return d_image;
	}

	/** The image-to-model placement. */
	public BGImageXform getLWTransform() {
		return d_xform;
	}

	public void setLWTransform(BGImageXform xform) {
		d_xform = xform;
	}

	/** Opacity from 0 (clear) to 1 (opaque). */
	public float getOpacity() {
		return d_opacity;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ModelImage))
			return false;
		ModelImage other = (ModelImage) o;
		return d_opacity == other.d_opacity && theUtil.equal(d_image, other.d_image) && theUtil.equal(d_xform, other.d_xform);
	}

	@Override
	public int hashCode() {
		// The placement is left out of the hash, so replacing it with setLWTransform leaves
		// hashCode unchanged. Equal objects still hash alike, because equals checks everything the
		// hash uses.
		return theUtil.hashCode(d_image) * 31 + Float.floatToIntBits(d_opacity);
	}
}
