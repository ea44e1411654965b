/*
 * Holds one grid's display geometry and state and mirrors it to a native renderer. Callers feed
 * merged faces and boundary edges through setData, which builds the shared vertex, triangle,
 * boundary-line and texture-coordinate arrays in DisplayData. The setters store flags, colors,
 * floor, surface and camera, then mark the native copy dirty. writeNativeData later serializes all
 * of it in a fixed order, trimming the grid's vertical extent to the active floor. setVisible and
 * setSelected instead push their values straight to the native side through indexed method calls,
 * and callers making many changes can bracket them with pauseUpdates and resumeUpdates.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.geom.Geometry;
import eltabex.geom.TexCoordGenerator;
import eltabex.geom.Util;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.Application;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.INativelyMirrored;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.io.nativexfer.NativeMirroredHelper;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.util.theUtil;

/**
 * One instance per Grid. The grid is fixed at construction while every other field can be
 * replaced, and each replacement reaches the native side either through markNativeDirty or through
 * a direct native method call.
 */
public class GridDisplay extends Object3D implements IPyroDisplay, IDisplayable, INativelyMirrored
{
    /**
     * Indices passed to Native.manager.execMethod to pick which native method setSelected or
     * setVisible invokes; changing a value changes which method runs.
     */
    private static final int method_setSelected = 0, method_setVisible = 1;
    
    private final Grid d_grid;
    /**
     * Null means writeNativeData writes the grid's full vertical extent with no floor trimming.
     */
    private Floor d_activeFloor;
    /**
     * Written as-is into the native stream and replaced together with d_surface in
     * updateBoundarySurface.
     */
    private NativeMaterial d_boundaryDisp;
    private Surface d_surface;
    private boolean d_selected;
    private boolean d_outlineVis, d_meshVis, d_boundaryVis;
    /**
     * Fallback colors from the application color manager, refreshed by updateColors; a non-null
     * grid color overrides both when written.
     */
    private Color d_outlineColor, d_meshColor;
    /**
     * Stays null until updateActiveCamera is called, since the constructor does not set it.
     */
    private Camera d_activeCamera;
    
    /**
     * Holds the dirty and paused state for the native mirror; every mark, pause and resume
     * override below delegates here.
     */
    private final NativeMirroredHelper d_mirrorHelper = new NativeMirroredHelper(this);
    
    /** source data held in GridDisplay */
    private GridDisplay.DisplayData d_dispData;
    
    /**
     * Starts with outline and mesh visible, boundary hidden, empty display data and colors read
     * from the application. nativeConstructed is called last, after every field has been set.
     */
    public GridDisplay(Grid grid, NativeMaterial tempColor, Surface surf) {
        d_selected = false;
        d_grid = grid;
        d_activeFloor = null;
        d_boundaryDisp = tempColor;
        d_surface = surf;
        
        d_meshVis = true;
        d_outlineVis = true;
        
        d_dispData = new DisplayData();
        updateColors();
        
        nativeConstructed(GridDisplay.class);
    }
    
    @Override
    public Class resolveNativeClass() {
        return GridDisplay.class;
    }
    
    @Override
    public void getDisplayObjs(RenderTarget which, Collection<? super IDisplayable> coll) {
        switch (which) {
        case NORMAL: coll.add(this); break;
        default: break;
        }
    }
    
    @Override
    public void writeNativeData(INativeStream str) {
        str.writeBoolean(d_selected);
        
        Unit units = Geometry.LU; // always this
        
        // trim displayed grid against visible Floor
        Point3d min = d_grid.getMinPoint().getPoint3dValue(units);
        Point3d max = d_grid.getMaxPoint().getPoint3dValue(units);
        // Example: a grid spanning z 0 to 10 with a floor whose slab bottom is 3 and ceiling is 6
        // is written as z 3 to 6. A floor entirely above the grid, with slab 12 and ceiling 15,
        // raises min to 12 while max stays 10, so the check below collapses both to 10.
        if (d_activeFloor != null) {
            Floor f = d_activeFloor;
            double slabBot = f.getSlabBottom().getValue(Geometry.LU);
            double ceil = f.getCeilingLoc().getValue(Geometry.LU);
            if (theUtil.gt(slabBot, min.z, 1e-9)) {
                min.z = slabBot;
            }
            if (theUtil.lt(ceil, max.z, 1e-9)) {
                max.z = ceil;
            }
            if (max.z < min.z) { // collapse to zero thickness
                min.z = max.z;
            }
        }
        
        str.writeDoubles(new double[]{min.x, min.y, min.z});
        str.writeDoubles(new double[]{max.x, max.y, max.z});
        
        // Each line array is preceded by its length, and positions are converted to the same
        // length unit as the bounds.
        double[] xline = Util.convertArray(d_grid.getXLinePositions(), units);
        double[] yline = Util.convertArray(d_grid.getYLinePositions(), units);
        double[] zline = Util.convertArray(d_grid.getZLinePositions(), units);
        str.writeInt(xline.length);
        str.writeDoubles(xline);
        str.writeInt(yline.length);
        str.writeDoubles(yline);
        str.writeInt(zline.length);
        str.writeDoubles(zline);
        
        str.write(d_boundaryDisp);
        
        // Vertices are narrowed to single-precision floats on the way out.
        str.writeInt(d_dispData.verts.length);
        for (int i = 0; i < d_dispData.verts.length; i++) {
            writeAsP3f(str, d_dispData.verts[i]);
        }
        str.writeInt(d_dispData.tris.length);
        str.writeInts(d_dispData.tris);
        
        // texture coordinates for surface
        str.writeInt(d_dispData.texuv.length);
        // The count is of Point2d entries, each written as two floats; it is zero when
        // generateDisplayData found no diffuse texture.
        for (Point2d texuv: d_dispData.texuv) {
            str.writeFloat((float)texuv.x);
            str.writeFloat((float)texuv.y);
        }
        
        str.writeInt(d_dispData.boundaryLines.length);
        str.writeInts(d_dispData.boundaryLines);
        
        // Flag order here is boundary, outline, mesh, which differs both from the argument order
        // of setVisible and from the order getVisibility returns.
        str.writeBooleans(new boolean[]{d_boundaryVis, d_outlineVis, d_meshVis});
        
        // the color of the grid overrides the global color assigned
        Color gridColor = d_grid.getColor();
        Color outlineColor = (gridColor != null) ? gridColor : d_outlineColor;
        Color meshColor = (gridColor != null) ? gridColor : d_meshColor;
        
        Surface surface = d_surface;
        // d_surface must be non-null here because its color is always written.
        Color surfColor = surface.getColor();

        str.writeFloats(outlineColor.getComponents(new float[4]));
        str.writeFloats(meshColor.getComponents(new float[4]));
        str.writeFloats(surfColor.getComponents(new float[4]));
        
        str.write(d_activeCamera);
    }
    
    /**
     * Narrows each coordinate to float and writes the three values as one array.
     */
    private static void writeAsP3f(INativeStream str, Point3d p3d) {
        str.writeFloats(new float[]{(float)p3d.x, (float)p3d.y, (float)p3d.z});
    }
    
    @Override
    public void update() {
        // Only marks the native copy dirty; nothing is written immediately.
        markNativeDirty();
    }
    
    @Override
    public void markNativeDirty() {
        d_mirrorHelper.markNativeDirty();
    }
    
    @Override
    public void pauseUpdates() {
        d_mirrorHelper.pauseUpdates();
    }
    
    @Override
    public void resumeUpdates() {
        d_mirrorHelper.resumeUpdates();
    }
    
    @Override
    public void markNativeClean() {
        d_mirrorHelper.markNativeClean();
    }
    
    public void setActiveFloor(Floor floor) {
        // The identity check skips the dirty mark when the same floor, or null twice, is set
        // again.
        if (d_activeFloor == floor) {
            return;
        }
        d_activeFloor = floor;
        update();
    }
    
    /**
     * Requires Application.getApp() to be an EltaBex instance, because the cast fails otherwise.
     */
    public void updateColors() {
        EltaBex app = (EltaBex)Application.getApp();
        EltaBexColors colors = app.getColorManager();
        d_outlineColor = colors.getColor(EltaBexColors.BOUNDARY_LINE_COLOR);
        d_meshColor = colors.getColor(EltaBexColors.SNAP_TO_GRID_COLOR);
        markNativeDirty();
    }
    
    /**
     * Builds a new Mesh on each call from the current display data's vertices and triangle
     * indices; getOutlineMesh does the same with the boundary-line indices.
     */
    public Mesh getSurfaceMesh() {
        return new Mesh(d_dispData.verts, d_dispData.tris, (byte) 2);
    }
    
    public Mesh getOutlineMesh() {
        return new Mesh(d_dispData.verts, d_dispData.boundaryLines, (byte) 1);
    }
    
    /** @return display data built from the given faces and boundary edges */
    public static GridDisplay.DisplayData generateDisplayData(Collection<Face> realFaces, Collection<Edge> boundaryEdges, Surface surf) {
        // Vertices are keyed by Point3d equality in insertion order, so corners shared between
        // faces and edges get a single index. Empty DisplayData is returned when both inputs are
        // empty, or when they yield no vertices, or neither triangles nor lines.
        Map<Point3d,Integer> veridxmap = new LinkedHashMap();
        if (!realFaces.isEmpty() || !boundaryEdges.isEmpty()) {
            /* extract triangles from faces, indexing vertices through veridxmap
            */
            List<Integer> trilist = new ArrayList();
            // Faces are triangulated into trilist through the shared veridxmap, so their triangle
            // indices and the edge indices below refer to the same vertex numbering.
            for (Face face: realFaces) {
                face.triangulate(0, veridxmap, trilist);
            }
            
            // set of boundary lines
            List<Integer> rimslist = new ArrayList(boundaryEdges.size());
            // Each edge adds two consecutive indices, so boundary line i uses entries 2i and 2i+1.
            // Example: with 4 vertices already known, an edge with one end at index 1 and a new
            // other end adds 1 and 4.
            for (Edge edge: boundaryEdges) {
                // ensure all vertices are registered in vertex map
                Integer ix1 = getIx(veridxmap, edge.v1.loc);
                Integer ix2 = getIx(veridxmap, edge.v2.loc);
                rimslist.add(ix1);
                rimslist.add(ix2);
            }
            // && binds tighter than ||, so this reads as an empty map, or both no triangles and no
            // lines.
            if (veridxmap.isEmpty() || trilist.isEmpty() && rimslist.isEmpty()) {
                // protect against occasional empty display data
                return new DisplayData();
            } else {
                // LinkedHashMap keeps insertion order, so the position of each key in this array
                // equals the index getIx assigned to it.
                Point3d[] verts = veridxmap.keySet().toArray(new Point3d[veridxmap.size()]);
                int[] tris = theUtil.toIntArray(trilist);
                int[] rims = theUtil.toIntArray(rimslist);
                
                // texture UV pump
                Point2d[] texuv = new Point2d[0];
                // Texture coordinates are produced only when the surface appearance has a diffuse
                // texture; otherwise texuv stays empty.
                if (surf.getAppearance() != null && surf.getAppearance().getAttributes().getTexture(MatChannel.DIFFUSE) != null) {
                    Point3d texOrigin = new Point3d(0,0,0);
                    IElemSource<Point2d> tcgen = TexCoordGenerator.newGenerator(texOrigin);
                    
                    IPrimProps.Face primProps = new IPrimProps.Face(surf.getColor(), surf, 0);
                    UniformProps uniformProps = new UniformProps(primProps);
                    Mesh tcgenMesh = new Mesh(verts, tris, (byte) 2);
                    
                    ElementMesh<Point2d> texuvElems = tcgen.generate(Point2d.class, tcgenMesh, Elements.CW, uniformProps);
                    if (texuvElems != null) {
                        // If the generator already returns one element per primitive corner in
                        // direct order, its array is used as-is; any other layout is expanded by
                        // looking up each primitive's corners in turn.
                        if (texuvElems.indices == ElementMesh.DIRECT && 
                            texuvElems.mapping == ElementMesh.Mapping.PER_PRIM_VERTEX) {
                            assert texuvElems.elements.length == tris.length;
                            texuv = texuvElems.elements;
                        } else {
                            // expand indexed elements to one per primitive vertex
                            
                            texuv = new Point2d[tris.length];
                            int nprim = tcgenMesh.getNumPrims(7);
                            assert nprim == tris.length;
                            int k = 0;
                            for (int i = 0; i < nprim; i++) {
                                for (int ii = 0; ii < 3; ii++) {
                                    texuv[k++] = texuvElems.getPrimVertElement(i, ii);
                                }
                            }
                        }
                    } else {
                        // With assertions disabled, a null result falls back to one (0,0)
                        // coordinate per triangle index, all sharing the same Point2d instance.
                        assert false;
                        texuv = new Point2d[tris.length];
                        Arrays.fill(texuv, new Point2d(0, 0));
                    }
                }
                
                return new DisplayData(verts, tris, texuv, rims);
            }
        } else {
            return new DisplayData();
        }
    }
    
    /**
     * Shared by every empty DisplayData instance.
     */
    private static final Point3d[] s_emptyP3dArr = new Point3d[]{};
    private static final int[] s_emptyIntArr = new int[]{};
    
    /**
     * Final references to the four arrays GridDisplay serializes: vertices, triangle indices into
     * verts, per-corner texture coordinates, and index pairs forming boundary lines.
     */
    public static class DisplayData
    {
        public final Point3d[] verts;
        public final int[] tris;
        public final Point2d[] texuv;
        public final int[] boundaryLines;
        
        public DisplayData() {
            this(s_emptyP3dArr, s_emptyIntArr, new Point2d[]{}, s_emptyIntArr);
        }
        
        public DisplayData(Point3d[] verts, int[] tris, Point2d[] texuv, int[] boundaryLines) {
            this.verts = verts;
            this.tris = tris;
            this.texuv = texuv;
            this.boundaryLines = boundaryLines;
        }
        
        /**
         * Wraps the surface mesh and the texture coordinates into a geometry node, attaching the
         * coordinates under the given string key.
         */
        public IGeomNode getGeom() {
            Mesh surfMesh = getSurfaceMesh();
            IElemSource<Point2d> uv = getUV();
            return GeomNodeUtil.newNode(surfMesh, Elements.newElements(new Object[]{"teciuv0x193fa", uv}));
        }
        
        public Mesh getSurfaceMesh() {
            return new Mesh(verts, tris, (byte) 2);
        }
        
        public IElemSource<Point2d> getUV() {
            // Declares one Point2d per primitive corner, three per primitive, which matches the
            // per-corner layout generateDisplayData aims for.
            return new ElementMesh<Point2d>(ElementMesh.Mapping.PER_PRIM_VERTEX, texuv, 3);
        }
        
        public Mesh getOutlineMesh() {
            return new Mesh(verts, boundaryLines, (byte) 1);
        }
    }
    
    /**
     * Rebuilds the display data from scratch using the current d_surface. When the surface changes
     * as well, call updateBoundarySurface first, as GridDisplayManager.updateDisplay does.
     */
    public void setData(Collection<Face> realFaces, Collection<Edge> boundaryEdges) {
        d_dispData = generateDisplayData(realFaces, boundaryEdges, d_surface);
        markNativeDirty();
    }
    
    /**
     * Returns the existing index for key or assigns the next one, equal to the map size before
     * insertion, so indices run densely from zero.
     */
    private static Integer getIx(Map<Point3d,Integer> map, Point3d key) {
        Integer value = map.get(key);
        if (value == null) {
            value = map.size();
            map.put(key, value);
        }
        return value;
    }
    
    /**
     * Each update setter here and below stores its value and only marks the mirror dirty; unlike
     * setVisible and setSelected, none of them sends anything at once.
     */
    public void updateActiveCamera(Camera cam) {
        d_activeCamera = cam;
        markNativeDirty();
    }
    
    public void updateOutlineVisible(boolean vis) {
        d_outlineVis = vis;
        markNativeDirty();
    }
    
    public void updateMeshVisible(boolean vis) {
        d_meshVis = vis;
        markNativeDirty();
    }
    
    public void updateBoundaryVisible(boolean vis) {
        d_boundaryVis = vis;
        markNativeDirty();
    }
    
    public void updateSelected(boolean vis) {
        d_selected = vis;
        markNativeDirty();
    }
    
    /**
     * Order is mesh, boundary, outline, the reverse of the outline, boundary, mesh order that
     * setVisible takes.
     */
    public boolean[] getVisibility() {
        return new boolean[]{d_meshVis, d_boundaryVis, d_outlineVis};
    }
    
    /**
     * Stores the flags and invokes the native method at once, without marking the mirror dirty.
     */
    public void setVisible(boolean outline, boolean boundary, boolean mesh) {
        d_outlineVis = outline;
        d_meshVis = mesh;
        d_boundaryVis = boundary;
        Native.manager.execMethod(GridDisplay.class, this, method_setVisible, new Object[]{d_outlineVis,d_boundaryVis,d_meshVis});
    }
    
    @Override
    public void setSelected(boolean selected) {
        // Like setVisible, this sends the flag through a direct native call rather than a dirty
        // mark.
        d_selected = selected;
        Native.manager.execMethod(GridDisplay.class, this, method_setSelected, new Object[]{d_selected});
    }
    
    /**
     * Both values feed writeNativeData and generateDisplayData. Texture coordinates built earlier
     * reflect the previous surface until setData runs again.
     */
    public void updateBoundarySurface(NativeMaterial disp, Surface surface) {
        d_boundaryDisp = disp;
        d_surface = surface;
        markNativeDirty();
    }
    
    @Override
    public Grid getObject() {
        return d_grid;
    }
    
    @Override
    public Object getSelectionObject() {
        return d_grid;
    }
}
