package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.IFDSRecordRenderer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.Pair;

/**
 * Renders FDS objects as blocks, either directly or after rasterizing them into axis-aligned
 * parts.
 */
public abstract class AFDSObjRenderer<T extends FDSObject> extends AFDS6Renderer {

    private final FDSRasterization d_raster;

    public AFDSObjRenderer(FDSRasterization raster) {
        d_raster = raster;
    }

    // merges identical objects when the rasterization options ask for it
    @Override
    public boolean render(IFDSRecordRenderer rec, Collection<? extends IPyroObject> objs) {
        // With merging on, the whole batch goes to renderMerged and the per-object path in the
        // superclass is bypassed; renderMerged ends the batch with doneRendering as that path does.
        if (d_raster.getRastOptions().mergeIdentical) {
            // this merge takes priority over other optimizations that might be applied in subclasses
            return renderMerged(rec, objs);
        }
        else {
            return super.render(rec, objs);
        }
    }

    protected abstract boolean renderBlock(IFDSRecordRenderer rec, T srcObj);

    protected abstract boolean renderBlock(IFDSRecordRenderer rec, AABoxGeom part, T srcObj, FaceProps[] faceProperties);

    // renders merged blocks for supported objects, regular blocks otherwise
    private boolean renderMerged(IFDSRecordRenderer rec, Collection<? extends IPyroObject> objs) {
        boolean rendered = false;

        // split supported records and handle unsupported records one-by-one
        ArrayList<FDSObject> mergedObjs = new ArrayList<FDSObject>();
        // Every object is cast to FDSObject, so the collection must hold only FDSObject instances.
        for (IPyroObject iObj : objs) {
            // de-Pyro typed objects
            FDSObject dObj = (FDSObject) iObj;
            if (d_raster.shouldRasterize(dObj)) {
                // will come back as one big merged result
                mergedObjs.add(dObj);
            }
            else {
                // handle immediately
                rendered |= renderBlock(rec, (T) dObj);
            }
        }

        // All objects to be rasterized are processed in one call so that identical neighbours can
        // merge across objects.
        for (FDSObjectRasterization rast : d_raster.rasterize(mergedObjs)) {
            // The first source stands in for every object merged into this result, so any
            // per-object properties of the others are lost.
            T srcRep = (T) rast.sources.get(0);
            for (Pair<IGeom, FaceProps[]> partAndFP : rast.geoms) {
                rendered |= renderBlock(rec, toBlock(partAndFP.v1), srcRep, partAndFP.v2);
            }
        }

        doneRendering(rec);
        return rendered;
    }

    @Override
    protected boolean render(IFDSRecordRenderer rec, IPyroObject iObj) {
        T dObj = (T) iObj; // de-Pyro typing
        // An object that is not rasterized keeps its own geometry and is written as a single
        // block.
        if (!d_raster.shouldRasterize(dObj)) {
            return renderBlock(rec, dObj);
        }

        boolean rendered = false;

        // post-rasterize:
        FDSObjectRasterization rasterization = d_raster.rasterize(dObj);
        for (Pair<IGeom, FaceProps[]> partAndFP : rasterization.geoms) {
            rendered |= renderBlock(rec, toBlock(partAndFP.v1), dObj, partAndFP.v2);
        }

        return rendered;
    }

    // converts retrieved geometry to block, using the bounding box for non-block geometry
    protected static AABoxGeom toBlock(IGeom geom) {
        if (geom instanceof AABoxGeom) {
            return (AABoxGeom) geom;
        }
        else {
            AABox b = geom.getBoundingBox(new AABox());
            // Any geometry that is not a box is replaced by its axis-aligned bounding box, so its
            // exact shape is not kept.
            return new AABoxGeom(b.getMin(), b.getMax(), 0);
        }
    }

}
