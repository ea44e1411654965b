package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectCollector;

/**
 * A snapper made of grid lines whose cells can be picked, as the block drawing tool does.
 */
public interface IGridSnapper extends ISnapper {
    /**
     * Reports the grid cells hit by the ray from start along line to the collector.
     */
    void pickCells(IIsectCollector collector, Point3d start, Vector3d line, ITest<AABox> test);
}
