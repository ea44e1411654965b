/*
 * Turns model objects into box fragments by voxelising their geometry on the cell lines of each
 * enabled grid, keeping one reusable raster per grid. Objects are grouped by fragment generator.
 * Each group's face properties go into a shared index cache, and every triangle is tagged with an
 * id that packs the object index together with the face-property index. After a grid's raster is
 * finalised, its cell listings are decoded back into per-object lists of boxes, each with per-face
 * properties. Objects whose cells end up in the same listing share one list and so one result.
 * update keeps the grid-to-raster map in step with model events; it must be current before
 * rasterizing.
 */
package eltabex.domain.rasterization;

import static thunderheadeng.util.theUtil.binarySearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.geom.FDSObject;
import eltabex.geom.Geometry;
import eltabex.geom.Util;
import eltabex.geom.rasterization.IRaster3D;
import eltabex.geom.rasterization.IRaster3D.CellListing;
import eltabex.geom.rasterization.Raster3D_V2;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.AdjacencyMerger;
import thunderheadeng.util.AdjacencyMerger.Dir;
import thunderheadeng.util.AdjacencyMerger.IMergeQuery;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.MergedCell;
import thunderheadeng.util.Pair;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.theUtil.DoubleComparator;

public class FDSRasterization {

    /**
     * Marker for a face or interior region with no single face property. It must stay negative:
     * the arithmetic right shift in decodeId turns any encoded -1 back into -1.
     */
    private static final int INTERIOR_GROUP = -1;

    private final PyroMod d_domain;
    /**
     * One raster per grid, created from that grid's line positions. The rasters are also scratch
     * space: rasterize clears each one before use and again after reading it.
     */
    private final Map<Grid, IRaster3D> d_gridRasterMap = new LinkedIdentityHashMap();

    /**
     * Tolerance comparator (1e-6) used to test whether a box corner lies on a grid line; note that
     * it compares its arguments in reversed order.
     */
    private static final DoubleComparator s_gridAlignComp = new DoubleComparator() {
        @Override
        public int compare(double d1, double d2) {
            return theUtil.compare(d2, d1, 1e-6);
        }
    };

    public FDSRasterization(PyroMod domain) {
        d_domain = domain;
    }

    /**
     * Builds a raster for each given grid right away, so these grids can be used by rasterize
     * without an update event.
     */
    public FDSRasterization(PyroMod domain, Collection<? extends Grid> grids) {
        this(domain);
        addRasters(grids);
    }

    /**
     * Single place where the concrete raster type is chosen; every raster in this class comes from
     * here.
     */
    private static IRaster3D createRaster(double[] xDiv, double[] yDiv, double[] zDiv) {
        return new Raster3D_V2(xDiv, yDiv, zDiv);
    }

    public RasterizationOptions getRastOptions() {
        return d_domain.getRastOptions();
    }
    
    /**
     * Collects the face properties of every primitive of each object that needs rasterizing. The
     * set drops duplicates and keeps first-seen order, so cache.indexOf gives the small integer
     * that is packed into raster ids.
     */
    private SortCache<FaceProps> getFaceProps(Collection<? extends FDSObject> objs){
        Set<FaceProps> fpSet = new LinkedHashSet();        
        for(FDSObject obj : objs){
            IFDSObjProps fprops = retrieveRasterProps(obj, d_gridRasterMap.values());

            if(fprops == null)
                continue;

            for(int i = 0; i < obj.getGeom().getNumPrims(1); i++){
                fpSet.add(fprops.getFace(i));
            }
        }        
        return new SortCache(fpSet, false);
    }
    
    /**
     * Returns null when the object is skipped (no fragment generator, or already grid aligned) or
     * has no face properties. Otherwise one object yields exactly one result, either in the
     * cached-object entry or in a geometry-list entry.
     */
    public FDSObjectRasterization rasterize(FDSObject obj){
        FDSObjectRasterization[] rastArr = rasterize(Arrays.asList(obj));
        return rastArr.length > 0 ? rastArr[0] : null;
    }
    
    public FDSObjectRasterization[] rasterize(FDSObject ... objs){
        return rasterize(Arrays.asList(objs));
    }
    
    /**
     * Each fragment-generator group is rasterized separately, so ids and face caches never mix
     * across groups. Results are appended in the order the groups were first seen.
     */
    public FDSObjectRasterization[] rasterize(Collection<? extends FDSObject> objs){
        Map<IFragGenerator, List<FDSObject>> fragGenMap = separateByFragGen(objs);
        List<FDSObjectRasterization> fobjRastList = new ArrayList(fragGenMap.size());
        
        //group them
        for(Entry<IFragGenerator, List<FDSObject>> entry : fragGenMap.entrySet()){
            rasterize(fobjRastList, entry.getKey(), entry.getValue());
        }
        
        return fobjRastList.toArray(new FDSObjectRasterization[fobjRastList.size()]);
    }
    
    /**
     * Objects that retrieveRasterProps rejects are left out here and never appear in the output.
     * Grouping uses the generator's equals and hashCode through the map.
     */
    private Map<IFragGenerator, List<FDSObject>> separateByFragGen(Collection<? extends FDSObject> objs){
        Map<IFragGenerator, List<FDSObject>> fragGenMap = new LinkedHashMap();
        
        //group objects by FragGenerator
        for(FDSObject obj : objs){
            IFDSObjProps fprops = retrieveRasterProps(obj, d_gridRasterMap.values());

            if(fprops == null)
                continue; //skipping

            IFragGenerator fragGen = fprops.getFragGenerator(getRastOptions());
            List<FDSObject> objList = fragGenMap.get(fragGen);
            if(objList == null){
                objList = new ArrayList(2);
                fragGenMap.put(fragGen, objList);
            }

            objList.add(obj);
        }   
        
        return fragGenMap;
    }
    
    /**
     * Runs grid by grid over all objects of one generator group. geomTemp gathers each object's
     * boxes across every grid. At the end, objects are grouped by the list their slot holds,
     * giving one FDSObjectRasterization per shared list.
     */
    protected void rasterize(List<FDSObjectRasterization> rastList, IFragGenerator fragGen, List<? extends FDSObject> objs){
        SortCache<FaceProps> cache = getFaceProps(objs);
            
        if(cache.size() == 0)
            return;
        
        RasterizationOptions rastOpts = d_domain.getRastOptions();
                
        AABox tbounds = new AABox();
        // Number of low bits that encodeId reserves for the object index.
        int shift = calculateShift(objs.size());
        // Slot i holds the box list for object i. Slots can point at the same list after
        // getGeomList merges objects whose cells touched, and a slot that stays null means the
        // object produced no geometry.
        List<Pair<IGeom, FaceProps[]>>[] geomTemp = new List[objs.size()];
        
        for(Entry<Grid, IRaster3D> gridRastInfo : d_gridRasterMap.entrySet()){
            Grid grid = gridRastInfo.getKey();
            IRaster3D primRaster = gridRastInfo.getValue();
            IRaster3D raster = null;
            boolean skipGrid = !grid.isEnabled();

            if(skipGrid)
                continue;

            // Pieces touching this grid only from outside are skipped. orientCount counts the
            // pieces actually rasterized in this grid.
            AABox workGridBounds = grid.getGeom().getBoundingBox(new AABox());
            int orientCount = 0;

            for(int objIdx = 0; objIdx < objs.size(); objIdx++){
                FDSObject obj = objs.get(objIdx);

                // An evac value of 1 keeps the object off evacuation grids, and 2 keeps it off
                // non-evacuation grids; any other value uses every grid.
                int evac = obj.getEvac().evacuation;
                if((evac == 1 && grid.getEvacuation())
                        || evac == 2 && !grid.getEvacuation())
                    continue;

                IFDSObjProps fprops = retrieveRasterProps(obj, d_gridRasterMap.values());

                if(fprops == null)
                    continue; //skipping

                // The object is flattened to oriented leaf pieces. faceIndexOffset tracks where
                // each piece's faces start in the object's face-property numbering.
                List<Pair<TransformInfo, IGeom>> orientedList = obj.getGeom().quickFlatten(1);

                int faceIndexOffset = 0;

                for(Pair<TransformInfo, IGeom> orientedGeom : orientedList){
                    IGeom geomItem = orientedGeom.v2;

                    tbounds.reset();
                    // tbounds is reused for each piece, so it is reset first; otherwise the bounds
                    // of earlier pieces would carry over.
                    if(!outsideMesh(workGridBounds, orientedGeom.v1.getBounds(geomItem, tbounds))){
                        orientCount++;

                        // The first piece in a grid draws straight into the primary raster. The
                        // second piece creates a side raster, and later pieces reuse that side
                        // raster after clearing it. Each side result is merged into the primary
                        // raster, so its data is never overwritten.
                        if(raster == null)
                            raster = primRaster;
                        else if(raster == primRaster)//if there were multiple instances of thie obj or there are multiple grids, then we need to create new rasters (and not overwrite data)
                            raster = createRaster(grid);

                        //clear raster for new generation                
                        raster.clear();

                        // This call either rasterizes the piece or, when the piece is an aligned
                        // box, adds it directly to the object's list in geomTemp.
                        rasterize(rastOpts, raster, fprops, orientedGeom.v1, geomItem, cache, faceIndexOffset, shift, objIdx, geomTemp);

                        if(raster != primRaster){//a separate raster was used, so merge it into the primary one
                            //join rasters
                            primRaster.merge(raster);
                        }
                    }

                    // Added even for skipped pieces, so face numbering stays aligned with the
                    // object's own primitive order.
                    faceIndexOffset += geomItem.getNumPrims(1);
                }
            }

            
            //merge grid
            primRaster.finalizeData();
            // Splitting a listing into connected regions is only requested when more than one
            // piece went into this grid.
            boolean separateDisconnected = getRastOptions().separateDisconnected && orientCount > 1;
            // Must run after finalizeData and before primRaster.clear, because it reads the
            // raster's cell listings.
            retrieveRasterizations(primRaster, cache, rastOpts.largeBlocks, separateDisconnected, shift, geomTemp);
            
            //clear primary raster
            primRaster.clear();
        }
        
        List<FDSObject> cachedObjs = new ArrayList();
        // Keyed by the list each slot of geomTemp holds, so objects that were joined in
        // getGeomList come out in one entry.
        Map<List<Pair<IGeom, FaceProps[]>>, List<FDSObject>> geomProps = new LinkedIdentityHashMap();
        
        for(int i = 0; i < objs.size(); i++){            
            FDSObject obj = objs.get(i);
            List<Pair<IGeom, FaceProps[]>> source = geomTemp[i];

            if(source != null){
                //add to map
                List<FDSObject> objList = geomProps.get(source);

                if(objList == null){
                    objList = new ArrayList();
                    geomProps.put(source, objList);
                }

                objList.add(obj);                
            }else{
                cachedObjs.add(obj);   
            }
        }
        
        //construct new rasterizations (must be done after iterating through everything (above))
        if(!cachedObjs.isEmpty()){
            // Objects that made no geometry in any grid share one result with an empty fragment
            // array.
            rastList.add(new FDSObjectRasterization(fragGen, cachedObjs, new Pair[0]));
        }
        
        // All grids must be processed before this loop, because getGeomList can still repoint
        // slots until the last listing is read.
        for(Entry<List<Pair<IGeom, FaceProps[]>>, List<FDSObject>> objLists : geomProps.entrySet()){
            List<Pair<IGeom, FaceProps[]>> ls = objLists.getKey();
            rastList.add(new FDSObjectRasterization(fragGen, objLists.getValue(), ls.toArray(new Pair[ls.size()])));
        }
    }    
    
    /**
     * Returns true when, along any axis, the piece's bounds only touch the mesh boundary from the
     * outside.
     */
    private static boolean outsideMesh(AABox workGridBounds, AABox bounds) {
        //if any axis is outside mesh then return true (polygon is strictly on or outside mesh boundary)
        return outsideMesh(workGridBounds.getMinX(), workGridBounds.getMaxX(), bounds.getMinX(), bounds.getMaxX())
                || outsideMesh(workGridBounds.getMinY(), workGridBounds.getMaxY(), bounds.getMinY(), bounds.getMaxY())
                || outsideMesh(workGridBounds.getMinZ(), workGridBounds.getMaxZ(), bounds.getMinZ(), bounds.getMaxZ());
    }
    
    /**
     * Example: mesh x range [0,10] and piece [10,12] gives bndsMin equal to max, so true. A piece
     * of zero thickness on this axis (bndsMin equal to bndsMax) never counts as outside here.
     */
    private static boolean outsideMesh(double min, double max, double bndsMin, double bndsMax){
        return !theUtil.eq(bndsMin, bndsMax, 1e-9) && (theUtil.eq(bndsMin, max, 1e-9) || theUtil.eq(bndsMax, min, 1e-9));
    }
    
    private static List<Pair<IGeom, Integer>> flatten(IGeom geom){
        List<Pair<IGeom, Integer>> geomList = new ArrayList();
        getNonGroups(geom, 0, geomList);
        return geomList;
    }
    
    /**
     * Collects leaf geometries, each with the index of its first primitive. For example, a group
     * with child A (4 prims) then child B (6 prims) gives (A,0) and (B,4).
     */
    private static void getNonGroups(IGeom geom, int index, List<Pair<IGeom, Integer>> nonGroups){
        if(geom instanceof GeomGroup){
            GeomGroup group = (GeomGroup)geom;
            
            for(IGeom child : group.children){
                getNonGroups(child, index, nonGroups);
                index += child.getNumPrims(1);
            }
        }else{
            nonGroups.add(new Pair(geom, index));
        }
    }
    
    /**
     * With one index, returns that object's list and creates it if missing. With several, it joins
     * all their lists into the largest one and repoints every slot that held an absorbed list. As
     * a result, objects meeting in one cell listing share one list identity.
     */
    private static List<Pair<IGeom, FaceProps[]>> getGeomList(List<Pair<IGeom, FaceProps[]>>[] geomTemp, int ... geomIdx){
        if(geomIdx.length == 1){
            List<Pair<IGeom, FaceProps[]>> sourceList = geomTemp[geomIdx[0]];
            if(sourceList == null){
                sourceList = new ArrayList(2);
                geomTemp[geomIdx[0]] = sourceList;
            }
            return sourceList;
        }else{
            //find largest list
            List<Pair<IGeom, FaceProps[]>> largestList = null;

            for(int index : geomIdx){
                List<Pair<IGeom, FaceProps[]>> craplist = geomTemp[index];
                // A null first list is replaced by the next one seen, so largestList ends up null
                // only if every slot was null.
                if(largestList == null || craplist != null && craplist.size() > largestList.size()){
                    largestList = craplist;
                }
            }

            // A new empty list is created here and then stored into every slot given.
            if(largestList == null)//if they all happened to be null...
                largestList = new ArrayList();

            //merge lists and update geomTemp
            for(int index : geomIdx){
                List<Pair<IGeom, FaceProps[]>> craplist = geomTemp[index];
                if(craplist != null && craplist != largestList){
                    largestList.addAll(craplist);                    

                    //point every object that shared the absorbed list at the largest one
                    for(int i = 0; i < geomTemp.length; i++){
                        if(geomTemp[i] == craplist)
                            geomTemp[i] = largestList;
                    }
                }

                //update geomTemp
                geomTemp[index] = largestList;
            }

            return largestList;
        }        
    }
    
    /**
     * Handles one leaf piece in one grid. An aligned box is stored as-is with its six face
     * properties. Anything else is exploded into faces and triangulated, and each polygon is
     * tagged with the encoded face-property id before it is drawn into the raster.
     */
    private void rasterize(RasterizationOptions rastOpts, IRaster3D raster, IFDSObjProps fprops, TransformInfo transform, IGeom geom, SortCache<FaceProps> cache, int faceIndexOffset, int shift,  int objIdx, List<Pair<IGeom, FaceProps[]>>[] geomTemp){
        assert !(geom instanceof GeomGroup);
        
        List<IRaster3D> rasterList = Arrays.asList(raster);
        
        // The alignment check runs against this grid's raster only, so an object rasterized
        // elsewhere can still be kept as a plain box here.
        if(!shouldRasterize(transform, geom, rasterList)){
            //add to geom props info and move on
            IGeom moved = geom.transform(transform, 0);
            // If the transformed geometry is not already an AABoxGeom, its transformed bounding
            // box is used in its place.
            AABoxGeom tgeom = moved instanceof AABoxGeom ? (AABoxGeom)moved : new AABoxGeom(transform.getBounds(geom, new AABox()));
            // Six entries, one per box face, read from the object's face properties starting at
            // this piece's offset.
            FaceProps[] fps = new FaceProps[6];
            
            for(int i = 0; i < fps.length; i++){
                fps[i] = fprops.getFace(i + faceIndexOffset);
            }
                
            // Uniform faces collapse to a single entry, matching the single-entry form that
            // getProps produces.
            if(areAllEqual(fps))
                fps = new FaceProps[]{fps[0]};

            // The object's own slot is used here; no joining happens for directly stored boxes.
            List<Pair<IGeom, FaceProps[]>> sourceList = getGeomList(geomTemp, objIdx);
            sourceList.add(new Pair(tgeom, fps));
        }else{//if at least one needs rasterization then do that
            // The global option forces thickening even when the object's properties leave it off.
            boolean thicken = rastOpts.forceThicken || fprops.thickenEnabled();
            
            List<IGeom> fcs = GeomUtil.explode(geom.transform(transform, 0), IFace.class);

            // Solids get an interior code; shells always get INTERIOR_GROUP as theirs.
            if(!geom.isShell()){
                //solid
                List<Point3d[]> coords = new ArrayList(fcs.size());
                List<Integer> fpIndices = new ArrayList(fcs.size());

                for(int i = 0; i < fcs.size(); i++){
                    IFace face = (IFace)fcs.get(i);

                    //triangulate
                    int fp = cache.indexOf(fprops.getFace(i + faceIndexOffset));
                    // Each face may yield several polygons. Every polygon repeats its face's
                    // property index, so coords and fpIndices stay parallel.
                    for(IPolygon poly : eltabex.domain.GeomUtil.toPolys(face, 0.1, true)){
                        coords.add(PolyUtil.getAllVerts(poly, false));
                        fpIndices.add(fp);
                    }                        
                }
                
                int[] prims = theUtil.toIntArray(fpIndices);                
                // If every triangle uses the same face property, the solid's interior takes that
                // property; otherwise it is marked INTERIOR_GROUP.
                int internalCode = getInteriorGroup(prims);                
                internalCode = encodeId(shift, objIdx, internalCode);
                
                for(int i = 0; i < prims.length; i++){
                    prims[i] = encodeId(shift, objIdx, prims[i]);
                }
                
                // Interior and face codes are both encoded with the object index, so
                // extractSources can later find the owner of each cell.
                raster.rasterizeSolid(thicken, internalCode, prims, theUtil.toArray(coords, Point3d[].class));                
            }else{
                List<Point3d[]> coords = new ArrayList(fcs.size());
                List<Integer> fpIndices = new ArrayList(fcs.size());
                
                for(int i = 0; i < fcs.size(); i++){
                    IFace face = (IFace)fcs.get(i);

                    //triangulate
                    int fpIndex = encodeId(shift, objIdx, cache.indexOf(fprops.getFace(i + faceIndexOffset)));
                    
                    for(IPolygon poly : eltabex.domain.GeomUtil.toPolys(face, 0.1, true)){
                        coords.add(PolyUtil.getAllVerts(poly, false));
                        fpIndices.add(fpIndex);
                    }
                }
                
                // Encoded like the face codes, so decodeId gives back the object index and -1.
                int internalCode = encodeId(shift, objIdx, INTERIOR_GROUP);
                
                raster.rasterizeShell(thicken, internalCode, theUtil.toIntArray(fpIndices), theUtil.toArray(coords, Point3d[].class));
            }
            
        }
    }
    
    /**
     * Gives ceil(log2(n)) bits for object indices. For example, 5 objects give ceil(2.32) = 3
     * bits, which fits indices 0 to 4. One object gives 0 bits, so ids stay unshifted.
     */
    private static int calculateShift(int objs){
        if(objs == 0)
            return 0;
        
        return (int)Math.ceil(Math.log(objs) / Math.log(2));
    }
    
    //object index goes in the low bits, face props index above it
    private static int encodeId(int shift, int objIdx, int id){
        // With shift 3, object 4 and face index 7 give (7<<3)|4 = 60. INTERIOR_GROUP gives
        // (-1<<3)|4 = -4.
        return (id << shift) | objIdx;
    }
    
    /**
     * Returns {object index, face id}. For example, 60 with shift 3 gives {4, 7}, and -4 gives {4,
     * -1}. With shift 0 the mask is 0, so the object index is always 0.
     */
    private static int[] decodeId(int shift, int encode){
        return new int[]{encode & ((1 << shift) - 1), encode >> shift};
    }
    
    /**
     * Returns the shared value when all entries are equal. An empty or mixed array returns
     * INTERIOR_GROUP.
     */
    private static int getInteriorGroup(int[] fcs){
        if(fcs.length > 0){
            int fcode = fcs[0];
            for(int i = 1; i < fcs.length; i++){
                if(fcs[i] != fcode)
                    return INTERIOR_GROUP;
            }
            
            return fcode;
        }
        
        return INTERIOR_GROUP;
    }
    
    /**
     * Turns each finalised cell listing into boxes. Full cells become solid boxes; the xy, xz and
     * yz entries become zero-thickness plates. With largeBlocks, neighbouring cells with
     * compatible faces are first merged into larger boxes.
     */
    private void retrieveRasterizations(IRaster3D raster, SortCache<FaceProps> cache, boolean largeBlocks, boolean separateDisconnected, int shift, List<Pair<IGeom, FaceProps[]>>[] geomTemp){
        //get divisions
        double[] xdiv = raster.getXDiv();
        double[] ydiv = raster.getYDiv();
        double[] zdiv = raster.getZDiv();
 
        // Each listing is one group of cells, split into connected regions when
        // separateDisconnected is set.
        Collection<CellListing> listings = Arrays.asList(raster.getListings(separateDisconnected));
        
        //add geometry
        for(CellListing collisions : listings){               
            // Must run before the getFragGeom calls below, because it rewrites each cell's data in
            // place from encoded ids to face-property indices.
            int[] sources = extractSources(collisions, shift);
            
            // Every object contributing to this listing is joined onto one shared list.
            List<Pair<IGeom, FaceProps[]>> sourceList = getGeomList(geomTemp, sources);
            
            if(largeBlocks){ //merge orthogonal regions
                // fpInd gives the box extent per axis in cells (0 makes a plate). faceInd lists
                // which of the six face slots the cell data fills: 0 and 1 for x, 2 and 3 for y, 4
                // and 5 for z.
                int[] fpInd = new int[]{1,1,1};
                int[] faceInd = new int[]{0,1,2,3,4,5};
                
                //cell data (x,y,z); full cubic rule
                Collection<MergedCell<MultiProps>> newBins = mergeCells(collisions.cell, new MultiPropMerger());
                // Full cells merge in all three directions under the six-face compatibility rule.
                getFragGeom(newBins, fpInd, faceInd, xdiv, ydiv, zdiv, cache, sourceList);
                
                //x-y
                fpInd = new int[]{1,1,0};
                faceInd = new int[]{4,5};
                // Plates lying in the xy plane can only merge within that plane, never along z.
                newBins = mergeCells(collisions.xy, new PlaneMultiPropMerger(Dir.Z));
                getFragGeom(newBins, fpInd, faceInd, xdiv, ydiv, zdiv, cache, sourceList);

                //x-z
                fpInd = new int[]{1,0,1};
                faceInd = new int[]{2,3};
                newBins = mergeCells(collisions.xz, new PlaneMultiPropMerger(Dir.Y));
                getFragGeom(newBins, fpInd, faceInd, xdiv, ydiv, zdiv, cache, sourceList);

                //y-z
                fpInd = new int[]{0,1,1};
                faceInd = new int[]{0,1};
                newBins = mergeCells(collisions.yz, new PlaneMultiPropMerger(Dir.X));
                getFragGeom(newBins, fpInd, faceInd, xdiv, ydiv, zdiv, cache, sourceList);
            }else{
                //cell data
                getFragGeom(collisions.cell, new int[]{1,1,1}, new int[]{0,1,2,3,4,5}, xdiv, ydiv, zdiv, cache, sourceList);

                //x-y
                getFragGeom(collisions.xy, new int[]{1,1,0}, new int[]{4,5}, xdiv, ydiv, zdiv, cache, sourceList);

                //x-z
                getFragGeom(collisions.xz, new int[]{1,0,1}, new int[]{2,3}, xdiv, ydiv, zdiv, cache, sourceList);

                //y-z
                getFragGeom(collisions.yz, new int[]{0,1,1}, new int[]{0,1}, xdiv, ydiv, zdiv, cache, sourceList);
            }            
        }
    }
    
    /**
     * Gathers the object indices found in every cell and plate of the listing, decoding the cell
     * data as a side effect.
     */
    private static int[] extractSources(CellListing collisions, int shift){
        HashSet<Integer> srcset = new HashSet();
        
        //cell
        extractSources(collisions.cell, srcset, shift);
                    
        //x-y
        extractSources(collisions.xy, srcset, shift);

        //x-z
        extractSources(collisions.xz, srcset, shift);

        //y-z
        extractSources(collisions.yz, srcset, shift);
        
        return theUtil.toIntArray(srcset);
    }
    
    /**
     * Mutates data: each int becomes its decoded face id, and an array whose entries all match is
     * replaced by a one-element array.
     */
    private static void extractSources(Pair<Point3i, int[]>[] data, Set<Integer> srcset, int shift){
        for(int i = 0; i < data.length; i++)
        {
            Pair<Point3i, int[]> item = data[i];
            for(int s = 0; s < item.v2.length; s++){
                int source = item.v2[s];
                int[] split = decodeId(shift, source);
                srcset.add(split[0]);
                item.v2[s] = split[1];
            }
            
            if(areAllSame(item.v2))
                data[i] = new Pair(item.v1, new int[]{item.v2[0]});
        }
    }
    
    /**
     * Each entry becomes one box from the division at its cell index to the division fpInd cells
     * further. For example, an xy plate at (2,3,4) spans xdiv[2] to xdiv[3] and ydiv[3] to
     * ydiv[4], with z fixed at zdiv[4].
     */
    private void getFragGeom(Pair<Point3i, int[]>[] crossSections, int[] fpInd, int[] faceInd, double[] xdiv, double[] ydiv, double[] zdiv, SortCache<FaceProps> cache, List<Pair<IGeom, FaceProps[]>> results){
        for(Pair<Point3i, int[]> xsect : crossSections){
            Point3i c1 = xsect.v1;

            AABoxGeom geom = new AABoxGeom(new Point3d(xdiv[c1.x], ydiv[c1.y], zdiv[c1.z]), new Point3d(xdiv[c1.x + fpInd[0]], ydiv[c1.y + fpInd[1]], zdiv[c1.z + fpInd[2]]), 0);
                    
            FaceProps[] fps = getProps(cache, xsect.v2, faceInd);
            results.add(new Pair(geom, fps));
        }
    }
    
    /**
     * Same as the per-cell version, but each box spans from its merged cell's lower index to its
     * upper index plus fpInd.
     */
    private void getFragGeom(Collection<MergedCell<MultiProps>> crossSections, int[] fpInd, int[] faceInd, double[] xdiv, double[] ydiv, double[] zdiv, SortCache<FaceProps> cache, List<Pair<IGeom, FaceProps[]>> results){
        for(MergedCell<MultiProps> xsect : crossSections){
            AABoxGeom geom = new AABoxGeom(new Point3d(xdiv[xsect.x1], ydiv[xsect.y1], zdiv[xsect.z1]), new Point3d(xdiv[xsect.x2 + fpInd[0]], ydiv[xsect.y2 + fpInd[1]], zdiv[xsect.z2 + fpInd[2]]), 0);
                    
            FaceProps[] fps = getProps(cache, xsect.val.props, faceInd);
            results.add(new Pair(geom, fps));
        }
    }
    
    /**
     * Uniform data gives a one-entry array. Otherwise all six faces first take data[0]'s property,
     * so faces not named in faceInd still have a value, and then each listed face gets its own.
     */
    private FaceProps[] getProps(SortCache<FaceProps> cache, int[] data, int[] faceInd){
        FaceProps[] fps;

        if(areAllSame(data)){
            fps = new FaceProps[]{getProp(cache, data, data[0])};
        }else{
            fps = new FaceProps[6];

            //fill ALL (b/c of internal faces) with main then override
            FaceProps main = getProp(cache, data, data[0]);

            Arrays.fill(fps, main);

            // For example, plate data {3,5} with faceInd {4,5} sets face 4 to entry 3 and face 5
            // to entry 5; faces 0 to 3 keep entry 3.
            for(int i = 0; i < Math.min(faceInd.length, 6); i++){
                fps[faceInd[i]] = getProp(cache, data, data[i]);
            }
        }
        
        return fps;
    }
    
    /**
     * An interior marker resolves to the first real property among the cell's values. If there is
     * none, a new FaceProps on the domain's default surface is used.
     */
    private FaceProps getProp(SortCache<FaceProps> cache, int[] collisions, int index){
        if(index == INTERIOR_GROUP){
            //get priority
            for(int val : collisions){
                if(val != INTERIOR_GROUP)
                    return cache.get(val);
            }
            
            return new FaceProps(d_domain.getDefaultSurface(), null);
        }else
            return cache.get(index);
    }
    
    /**
     * A single-entry array counts as uniform; this matches the collapsed form made in
     * extractSources.
     */
    private static boolean areAllSame(int[] data){
        if(data.length == 1)
            return true;
        
        int d = data[0];
        
        for(int i = 1; i < data.length; i++){
            if(data[i] != d)
                return false;
        }
        
        return true;
    }
    
    /**
     * Compares with equals, so a null first element is allowed but a null in a later slot throws.
     */
    private static <T> boolean areAllEqual(T[] data){
        if(data.length == 1)
            return true;
        
        T d = data[0];
        
        for(int i = 1; i < data.length; i++){
            if(!data[i].equals(d))
                return false;
        }
        
        return true;
    }
    
    /**
     * INTERIOR_GROUP acts as a wildcard that matches any property.
     */
    private static boolean compareProps(int prop1, int prop2){
        return prop1 == INTERIOR_GROUP || prop2 == INTERIOR_GROUP || prop1 == prop2;
    }
    
    /**
     * Writes into the caller's scratch array, so the result is only valid until the next call with
     * the same cache.
     */
    private static int[] expand(int[] data, int size, int[] cache){
        if(data.length == 1){
            for(int i = 0; i < size; i++){
                cache[i] = data[0];
            }
            return cache;
        }
                
        return data;
    }
    
    /**
     * Each entry starts as a one-cell MergedCell (x1 equal to x2, and so on); AdjacencyMerger then
     * grows the regions using the query.
     */
    private static Collection<MergedCell<MultiProps>> mergeCells(Pair<Point3i, int[]>[] cross, IMergeQuery<MultiProps> query){
        Collection<MergedCell<MultiProps>> cells = new ArrayList();
        
        for(Pair<Point3i, int[]> c : cross){
            cells.add(new MergedCell(new MultiProps(c.v2), c.v1.x, c.v1.x, c.v1.y, c.v1.y, c.v1.z, c.v1.z));
        }
        
        return AdjacencyMerger.mergeCells(cells, query);
    }

    /**
     * A model change rebuilds every raster from the grid manager. Otherwise grid events are
     * applied per channel in the order added, removed, then changed.
     */
    public void update(Events events) {
        boolean modelChanged = false;
        for(EventChannel chan : events.getAffectedChannels(PyroMod.class)){
            if(chan.containsChange(PyroMod.EVT_MODEL_CHANGED)){
                modelChanged = true;
                break;
            }
        }
        
        if(modelChanged){
            //start from a clean slate
            reset();
        }else{
            for(EventChannel chan : events.getAffectedChannels(Grid.class)){
                addRasters(chan.getAddedObjs());
                
                removeRasters(chan.getRemovedObjs());
                
                updateRasters(chan.getChangedObjs(EventChannel.EVT_GENERAL));
            }
        }
    }
    
    /**
     * Any raster still referenced outside this class stays detached from the new map.
     */
    private void reset(){
        d_gridRasterMap.clear();
        
        if(d_domain != null){
            addRasters(d_domain.getGridManager().flatten());
        }
    }
    
    /**
     * Grid line positions are converted to the geometry length unit before building the raster
     * divisions.
     */
    private static IRaster3D createRaster(Grid grid){
        Unit unit = Geometry.LU;
        return createRaster(Util.convertArray(grid.getXLinePositions(), unit), Util.convertArray(grid.getYLinePositions(), unit), Util.convertArray(grid.getZLinePositions(), unit));        
    }

    /**
     * Adding a grid that is already present replaces its raster with a new one.
     */
    public void addRasters(Collection<? extends Grid> grids) {
        for(Grid grid : grids){
            IRaster3D raster = createRaster(grid);
            d_gridRasterMap.put(grid, raster);
        }
    }
    
    public void removeRasters(Collection<? extends Grid> grids){
        for(Grid grid : grids){
            d_gridRasterMap.remove(grid);
        }
    }
    
    /**
     * Changed grids keep their raster object and only get new divisions; the grid must already be
     * in the map.
     */
    public void updateRasters(Collection<? extends Grid> grids){
        Unit unit = Geometry.LU;
        
        for(Grid grid : grids){
           IRaster3D raster = d_gridRasterMap.get(grid);
           assert raster != null;
           
           raster.setDivisions(Util.convertArray(grid.getXLinePositions(), unit), Util.convertArray(grid.getYLinePositions(), unit), Util.convertArray(grid.getZLinePositions(), unit));
        }
    }

    /**
     * Returns the live map, so changes made through it affect this class.
     */
    public Map<Grid, IRaster3D> getGridRasters() {
        return d_gridRasterMap;
    }
    
    public Collection<IRaster3D> getRasters(){
        return d_gridRasterMap.values();
    }
    
    public Collection<Grid> getRasterGrids(){
        return d_gridRasterMap.keySet();
    }
    
    public boolean shouldRasterize(FDSObject obj){
        return shouldRasterize(obj, getRasters());
    }
    
    /**
     * Objects without a fragment generator are never rasterized. Objects with child nodes always
     * are. A single leaf is tested for axis alignment.
     */
    private boolean shouldRasterize(FDSObject obj, Collection<? extends IRaster3D> rasts){
        //frag generator not used, don't bother rasterizing
        if(obj.getFragGenerator() == null)
            return false;
        
        IGeomNode geom = obj.getGeom();
        
        if(!geom.getChildren().isEmpty()){
            //nested geometry is always rasterized
            return true;
        }else{
            return shouldRasterize(geom.getLocalTransform().getInfo(), geom.getLocalGeom(), rasts);
        }
    }
    
    /**
     * An unaligned box always needs rasterizing. An aligned box needs it only when aligned
     * rasterizing is enabled and some corner of its bounds is off the lines of some raster. It
     * returns false only when all eight corners sit on lines of every raster.
     */
    private boolean shouldRasterize(TransformInfo transform, IGeom geom, Collection<? extends IRaster3D> rasts){
        if(!geom.isAxisAlignedBlock(transform)){
            return true;
        }               
        
        if(!d_domain.getRastOptions().rasterizeAligned)
            return false; 
        
        Point3d[] verts = transform.getBounds(geom, new AABox()).getVerts();
        
        //rasterize if any corner is not positioned at a grid line
        for(IRaster3D raster : rasts){          
            double[] xdiv = raster.getXDiv();
            double[] ydiv = raster.getYDiv();
            double[] zdiv = raster.getZDiv();
            
            // A negative search result means the coordinate matched no division within 1e-6.
            for(Point3d p : verts){
                if(binarySearch(xdiv, p.x, s_gridAlignComp) < 0)
                    return true;
                    
                if(binarySearch(ydiv, p.y, s_gridAlignComp) < 0)
                    return true;

                if(binarySearch(zdiv, p.z, s_gridAlignComp) < 0)
                    return true;
            }
        }
        
        return false;
    }
    
    /**
     * Rejected objects give null, which callers treat as "skip this object".
     */
    private IFDSObjProps retrieveRasterProps(FDSObject obj, Collection<? extends IRaster3D> rasts){
        return shouldRasterize(obj, rasts) ? obj.getFragGenerator() : null;
    }
    
    /**
     * Merge rule for full cells that have six face slots. Two cells may join along an axis when
     * the faces on the other two axes match, with INTERIOR_GROUP matching anything.
     */
    private static class MultiPropMerger implements IMergeQuery<MultiProps>{

        /**
         * Scratch arrays for expand; they make an instance unsafe to share between threads.
         */
        private final int[] props1 = new int[6];
        private final int[] props2 = new int[6];
        
        @Override
        public MultiProps merge(MultiProps val1, MultiProps val2, Dir dir) {
            switch(dir){
                case X:
                    return mergeX(val1, val2);
                case Y:
                    return mergeY(val1, val2);
                case Z:
                    return mergeZ(val1, val2);
                default:
                    return null;
            }
        }

        private MultiProps mergeX(MultiProps val1, MultiProps val2) {
            return merge(val1, val2, 2, 4);
        }

        private MultiProps mergeY(MultiProps val1, MultiProps val2) {
            return merge(val1, val2, 0, 4);
        }

        private MultiProps mergeZ(MultiProps val1, MultiProps val2) {
            return merge(val1, val2, 0, 2);
        }
        
        /**
         * ix1 and ix2 are the first slots of the two face pairs that must agree. For example,
         * merging along X checks y faces 2,3 and z faces 4,5.
         */
        private MultiProps merge(MultiProps val1, MultiProps val2, int ix1, int ix2){
            int[] m1 = expand(val1.props, 6, props1);
            int[] m2 = expand(val2.props, 6, props2);
            
            if(compareProps(m1[ix1], m2[ix1]) && compareProps(m1[ix1 + 1], m2[ix1 + 1])
                    && compareProps(m1[ix2], m2[ix2]) && compareProps(m1[ix2 + 1], m2[ix2 + 1])){
                //merge
                int[] ps = new int[6];
                
                // The joined cell takes each low face (even slot) from val1 and each high face
                // (odd slot) from val2, falling back to the other cell when the preferred one is
                // interior.
                for(int i = 0; i < ps.length; i += 2){
                    ps[i] = m1[i] != INTERIOR_GROUP ? m1[i] : m2[i];
                    ps[i + 1] = m2[i + 1] != INTERIOR_GROUP ? m2[i + 1] : m1[i + 1];
                }
                
                return new MultiProps(ps);
            }else{
                return null;
            }
        }
        
    }
    
    /**
     * Merge rule for plates with two face slots: they join only within their own plane and only
     * when both face ids match exactly.
     */
    private static class PlaneMultiPropMerger implements IMergeQuery<MultiProps>{

        private final int[] props1 = new int[2];
        private final int[] props2 = new int[2];
        private final Dir dir;

        public PlaneMultiPropMerger(Dir checkDir){
            dir = checkDir;
        }
        
        @Override
        public MultiProps merge(MultiProps val1, MultiProps val2, Dir dir) {
            // Merging along the plate's normal would stack plates on different planes, so it is
            // refused.
            if(dir.equals(this.dir)){
                return null;
            }
            
            int[] m1 = expand(val1.props, 2, props1);
            int[] m2 = expand(val2.props, 2, props2);
            
            if(m1[0] == m2[0] && m1[1] == m2[1])
                return val1;
            else
                return null;                
        }

    }
    
    /**
     * Holds the face-property indices of one cell or merged region: one shared value, two for a
     * plate, or six for a cell.
     */
    private static class MultiProps{
        public final int[] props;

        public MultiProps(int[] props) {
            this.props = props;
        }                
    }
}
