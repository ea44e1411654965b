/*
 * Draws a ModelImage as a raster object and keeps its native image, transform and opacity in step
 * with it. setImage stores the image and then runs update.
 */
package eltabex.mv.displays;

import java.awt.Color;

import eltabex.domain.ModelImage;

import thunderheadeng.image.Image;
import thunderheadeng.scene3d.nativebuffered.NativeImageMgr;
import thunderheadeng.scene3d.nativebuffered.RasterObj;

public class ModelImageDisplay extends RasterObj {


    private ModelImage d_image;


    public ModelImageDisplay(ModelImage image) {
        setImage(image);
    }


    public void setImage(ModelImage image) {
        d_image = image;
        update();
    }


    /** @return image */
    public ModelImage getObject() {
        return d_image;
    }


    public void update() {
        final Image<?, ?> baseImg = (null != d_image) ? d_image.getImage() : null;

        final Image<?, ?> currBaseImg = (null != super.getImage()) ? super.getImage().getBaseImage() : null;
        // Base images are compared by identity, so the native image is fetched again only when the
        // underlying image object changes; a null image clears it.
        if (baseImg != currBaseImg) {
            super.setImage((null != baseImg) ? NativeImageMgr.getImage(baseImg) : null);
        }
        // With no model image, the existing transform and color stay as they are.
        if (null != d_image) {
            setTransform(d_image.getLWTransform().toMatrix(true));
            // Opacity goes into the alpha channel of a white tint, so the image colors stay
            // unchanged.
            setColor(new Color(1.0F, 1.0F, 1.0F, d_image.getOpacity()));
        }
    }
}
