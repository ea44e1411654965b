package eltabex.geom;

import eltabex.domain.rasterization.FDSRasterization;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.scene3d.geom.IDisplayProps;

/**
 * Display properties for drawing model geometry: tessellation tolerances, hole cutting, the
 * rasterizer for the FDS preview and the section-box clipping.
 */
public interface IPyroDisplayProps extends IDisplayProps {
	/**
	 * The tessellation tolerance for faces.
	 */
	double getFaceError();

	/**
	 * The tessellation tolerance for curves.
	 */
	double getCurveError();

	/**
	 * Whether holes are cut when the geometry is drawn.
	 */
	boolean getCutHoles();

	/** @return the rasterizer for the FDS block preview, or null to draw the geometry itself */
	FDSRasterization getRasterizer();

	/** @return the clipping manager, or null when nothing is clipped */
	ClippingManager getClippingManager();
}
