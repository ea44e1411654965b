/*
 * Holds one view's drawing settings (clip manager, rasterizer, hole-cutting flag) and fixed
 * tessellation tolerances. It sends every material lookup through the PyroNativeProps given at
 * construction. clone gives a shallow copy that keeps the same native props, clip manager and
 * rasterizer references, so a caller can clone and then change one setting without touching the
 * original.
 */
package eltabex.mv;

import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;

/**
 * Display settings for drawing EltaBex geometry. Material lookups go to the shared
 * PyroNativeProps, while clipping, rasterizer and hole cutting are held per instance.
 */
public class PyroDrawProps implements IPyroDisplayProps, INativeDisplayProps, Cloneable {

    /**
     * Final and assigned once, so every clone of this object looks up materials in the same
     * registry.
     */
    private final PyroNativeProps d_nprops;

    private ClippingManager d_clipRegion = null;
    private boolean d_cutHoles = true;
    private FDSRasterization d_rasterizer = null;

    public PyroDrawProps(PyroNativeProps nprops) {
        d_nprops = nprops;
    }

    @Override
    public PyroDrawProps clone() {
        try {
            // Object.clone copies field values shallowly; the class implements Cloneable, so the
            // exception branch is not expected to be taken.
            return (PyroDrawProps) super.clone();
        } catch (CloneNotSupportedException cnse) {
            return null;
        }
    }

    @Override
    public ClippingManager getClippingManager() {
        return d_clipRegion;
    }

    public void setClippingManager(ClippingManager clipRegion) {
        d_clipRegion = clipRegion;
    }

    @Override
    public FDSRasterization getRasterizer() {
        return d_rasterizer;
    }

    public void setRasterizer(FDSRasterization rasterizer) {
        d_rasterizer = rasterizer;
    }

    public void setCutHoles(boolean cutHoles) {
        if (d_cutHoles == cutHoles) {
            return;
        }
        d_cutHoles = cutHoles;
    }

    /**
     * Returns the same flag as getCutHoles, which is the interface form of this accessor.
     */
    public boolean cutHoles() {
        return d_cutHoles;
    }

    @Override
    public boolean getCutHoles() {
        return d_cutHoles;
    }

    @Override
    public double getCurveError() {
        // Both tolerances are constants and cannot be set per instance; the curve tolerance (0.01)
        // is ten times tighter than the face tolerance (0.1).
        return 1.0e-2;
    }

    @Override
    public double getFaceError() {
        return 1.0e-1;
    }

    public NativeMaterial getNativeMat(IMaterial mat) {
        return d_nprops.getNativeMat(mat);
    }

}
