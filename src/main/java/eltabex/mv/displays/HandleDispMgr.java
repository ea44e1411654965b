/*
 * Builds and tracks scene displays for manipulator handles in a single model scene. createDisplay
 * wraps each handle in a DisplayableHandle and passes it to a CapDisplay along with the
 * application's current draw properties. DisplayableHandle derives bounds and blue display
 * geometry from the handle's geometry node each time they are requested. Visibility depends only
 * on the display filter, and updateSelected pushes a selection change to an existing display.
 */
package eltabex.mv.displays;

import java.awt.Color;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.mv.PyroDrawProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * Manages manipulator handle displays
 *
 */
public class HandleDispMgr extends APyroDisplayMgr<IHandle, GeomDisplayMgr.CapDisplay> {


    public HandleDispMgr(PyroMod mod, ModelScene scene, DisplayFilter filter) {
        // No model view is passed, and the scene map holds just the one scene given here.
        super(mod, null, newSceneMap(scene), IHandle.class, filter);
    }


    /**
     * Nothing is added during the initial fill, so handle displays exist only for handles added
     * afterward.
     */
    @Override
    public void addAll() {       
        //do nothing
    }


    @Override
    protected GeomDisplayMgr.CapDisplay createDisplay(IHandle handle, boolean visible, boolean selected) {
        // Draw properties are read at creation time, so each display uses whatever properties the
        // model view holds at that moment.
        final PyroDrawProps pdp = EltaBex.getApp().getModelView().getDrawProps();


        DisplayableHandle dh = new DisplayableHandle(handle);


        GeomDisplayMgr.CapDisplay d = new GeomDisplayMgr.CapDisplay(pdp, dh, false);
        d.setSelected(selected);
        d.setVisible(visible);
        return d;
    }


    public void updateSelected(IHandle object, boolean selected) {        
        GeomDisplayMgr.CapDisplay cd = getDisplay(object);
        // getDisplay returns null for a handle this manager does not track, and such a call does
        // nothing.
        if (null != cd) {
            cd.setSelected(selected);
        }
    }


    /**
     * The handle's own state is ignored here; only the display filter decides visibility.
     */
    @Override
    protected boolean isVisible(IHandle object) {
        return !isFiltered(object);
    }




    public static class DisplayableHandle implements IDisplayableGeomSrc {
        private final IHandle d_handle;

        /**
         * This flag starts true and changes only through setVisible.
         */
        private boolean d_visible;


        public DisplayableHandle(IHandle handle) {
            d_handle = handle;
            d_visible = true;
        }


        public IHandle getHandle() {
            return d_handle;

        }


        @Override
        public AABox getBounds() {
            return d_handle.getGeom().getBoundingBox(new AABox());
        }


        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps dp) {
            IGeomNode handleGeom = d_handle.getGeom();

            // Geometry that has any primitives of kind 1 is drawn at alpha 50 of 255, about 20%
            // opaque; otherwise it is fully opaque.
            final int alpha = (handleGeom.getNumPrims(1) > 0) ? 50 : 255;

            IPrimProps.GenericProps props = new IPrimProps.GenericProps(
                    new Color(0, 0, 255, alpha), null, 3.0, IPrimProps.DEF_STIPPLE, 7.0, 0);
            return new DisplayGeom(handleGeom, props);
        }


        @Override
        public boolean isVisible() {
            return d_visible;
        }


        @Override
        public void setVisible(boolean visible) {
            d_visible = visible;
        }       
    }

}
