package eltabex.mv.snappers;

import eltabex.geom.IGeomSource;

import thunderheadeng.scene3d.picking.IPickable;

/**
 * Something the mouse can snap to that is not a model object (a grid, an origin, fixed points); it
 * sits in the model's geometry locator so that picking finds it.
 */
public interface ISnapper extends IGeomSource, IPickable {
    /**
     * Shows or hides the snapper in the view.
     */
    void setVisible(boolean visible);
}
