/*
 * Extends a geometry source with default bounds and picking behaviour built on getGeom(). Bounds
 * are recomputed from the current geometry on each call, so they follow setGeom without any cached
 * state. Point and box picking both pass through the static IPickable helpers, which receive
 * getPickGeom as the geometry to test.
 */
package eltabex.domain;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.IGeomSource;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * Interface for objects that hold geometry for display in the 3D view.
 */
public interface IPyroGeomSrc
    extends IGeomSource,IPyroObject,IMutableGeomSrc
{
    @Override
    DisplayGeom getDisplayGeom( IDisplayProps props );

    @Override
    public default AABox getBounds()
    {
        return getGeom().getBoundingBox( new AABox() );
    }

    //
    // Default to object display properties for picking
    
    default public DisplayGeom getPickGeom()
    {
        // Picking uses DEF_PROPS rather than the props given to getDisplayGeom, so hit tests do
        // not depend on the current display settings.
        return new DisplayGeom( getGeom(), DEF_PROPS );
    }

    @Override
    void setGeom( IGeomNode geom );

    @Override
    public default void pickPoints( IIsectCollector col, IIsectFilter filter,
        Point3d rayStart, Point3d rayEnd, Vector3d rayDir, ITest<AABox> boundsTester )
    {
        // Because getPickGeom is passed as a method reference, an implementation that overrides it
        // changes point picking and box picking together.
        IPickable.pickPoints( this, this::getPickGeom, col, filter, rayStart, rayEnd, rayDir, boundsTester );
    }

    @Override
    public default void pickBox( IBoxCollector col, IIsectFilter filter, ConvexHull hull )
    {
        IPickable.pickBox(this, this::getPickGeom, col, filter, hull );
    }
}
