/*
 * Converts an obstruction's display geometry into records for FDS version 6: one GEOM record per
 * solid piece plus PTCH records carrying vertices, face indices, surfaces and colours. render asks
 * the obstruction for a tessellated DisplayGeom and divideSolidsAndShells sorts it into solids and
 * one merged shell group. For each group, split walks the faces and emits Patch objects, which are
 * cut so that no PTCH exceeds its array limits. render then writes each Patch, using the most
 * common surface and colour as defaults and listing per-face exceptions. The used GEOM IDs are
 * kept for the renderer's lifetime so repeated obstruction names get unique suffixes.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRecordSpec.ArrayFld;
import eltabex.io.fds.FDSRecordSpec.BooleanFld;
import eltabex.io.fds.FDSRecordSpec.DoubleFld;
import eltabex.io.fds.FDSRecordSpec.IntFld;
import eltabex.io.fds.FDSRecordSpec.StringFld;
import eltabex.io.fds.FDSRecordSpec.UnitDoubleFld;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class GeomRenderer extends AFDS6Renderer
{
    /**
     * Receives the CTRL_ID/DEVC_ID wiring and renders pin connections for every record passed
     * through renderRecord.
     */
    private final PinConnectionRenderer d_pinRenderer;
    /**
     * Every GEOM ID issued by getNextName so far, kept across all render calls on this instance so
     * IDs stay unique across obstructions.
     */
    private final Set<String> d_usedGeomNames;

    /*----------*
     * GEOM FLD *
     *----------*/

    public static final String GEOM = "GEOM";
    public static final String GEOM_ID = "ID";
    public static final String GEOM_SHAPE = "SHAPE";
    public static final String GEOM_SHAPE_SOLID = "SOLID";
    public static final String GEOM_ALLOW_VENT = "ALLOW_VENT";
    public static final String GEOM_BNDF_OBST = "BNDF_OBST";
    public static final String GEOM_BULK_DENSITY = "BULK_DENSITY";
    public static final String GEOM_CTRL_ID = "CTRL_ID";
    public static final String GEOM_DEVC_ID = "DEVC_ID";
    public static final String GEOM_OUTLINE = "OUTLINE";
    public static final String GEOM_REMOVABLE = "REMOVABLE";
    public static final String GEOM_TEXTURE_ORIGIN = "TEXTURE_ORIGIN";

    /**
     * Registers the GEOM record layout with FDS6Const when the class loads, so records created
     * later through FDS6Const.newRenderRecord(GEOM) know their fields and defaults.
     */
    static
    {
        FDSRecordSpec fld = new FDSRecordSpec(GEOM);

        fld.addField(new StringFld(GEOM_ID, null));
        fld.addField(new StringFld(GEOM_SHAPE, null));
        fld.addField(new BooleanFld(GEOM_ALLOW_VENT, true));
        fld.addField(new BooleanFld(GEOM_BNDF_OBST, true));
        fld.addField(new UnitDoubleFld(GEOM_BULK_DENSITY, -1.0, SI.KILOGRAM.divide(SI.METER.pow(3))));
        fld.addField(new StringFld(GEOM_CTRL_ID, null));
        fld.addField(new StringFld(GEOM_DEVC_ID, null));
        fld.addField(new BooleanFld(GEOM_OUTLINE, false));
        fld.addField(new BooleanFld(GEOM_REMOVABLE, true));
        fld.addField(FDS6Const.getLocField(GEOM_TEXTURE_ORIGIN));

        FDS6Const.addSpec(fld);
    }

    /*----------*
     * PTCH RCD *
     *----------*/

    public static final String PTCH = "PTCH";
    public static final String PTCH_COLOR = "COLOR";
    public static final String PTCH_FACES = "FACES";
    public static final String PTCH_GEOM_ID = "GEOM_ID";
    public static final String PTCH_RGB = "RGB";
    public static final String PTCH_RGBS = "RGBS";
    public static final String PTCH_SURF_ID = "SURF_ID";
    public static final String PTCH_SURF_IDS = "SURF_IDS";
    public static final String PTCH_TRANSPARENCY = "TRANSPARENCY";
    public static final String PTCH_TYPE = "TYPE";
    public static final String PTCH_UV_VERTS = "UV_VERTS";
    public static final String PTCH_VERTS = "VERTS";
    public static final String PTCH_ALLOW_VENT = "ALLOW_VENT";
    public static final String PTCH_BNDF_OBST = "BNDF_OBST";
    public static final String PTCH_BULK_DENSITY = "BULK_DENSITY";
    public static final String PTCH_CTRL_ID = "CTRL_ID";
    public static final String PTCH_DEVC_ID = "DEVC_ID";
    public static final String PTCH_OUTLINE = "OUTLINE";
    public static final String PTCH_REMOVABLE = "REMOVABLE";
    public static final String PTCH_TEXTURE_ORIGIN = "TEXTURE_ORIGIN";

    public static final String PTCH_TYPE_TRI = "TRI";
    public static final String PTCH_TYPE_QUAD = "QUAD";

    public static final int PTCH_MAX_VERT_COORDS = 999;
    /**
     * 999 / 3 = 333 vertices of x, y, z; split cuts patches so this count is never exceeded.
     */
    public static final int PTCH_MAX_VERTS = PTCH_MAX_VERT_COORDS / 3;
    public static final int PTCH_MAX_FACE_INDICES = 2400;
    /**
     * 2400 / 3 = 800 triangular faces per PTCH.
     */
    public static final int PTCH_MAX_FACES = PTCH_MAX_FACE_INDICES / 3;

    /**
     * Registers the PTCH layout; the array fields are sized from the limits above, e.g.
     * PTCH_SURF_IDS holds 800 entries (one per face) and PTCH_UV_VERTS holds 333 * 2 = 666 values.
     */
    static
    {
        FDSRecordSpec fld = new FDSRecordSpec(PTCH);
        
        fld.addField(new StringFld(PTCH_COLOR, null));
        fld.addField(new ArrayFld<Integer>(PTCH_FACES, new IntFld(null, 0), PTCH_MAX_FACE_INDICES));
        fld.addField(new StringFld(PTCH_GEOM_ID, null));
        fld.addField(FDS6Const.getColorField(PTCH_RGB));
        fld.addField(new ArrayFld<Integer>(PTCH_RGBS, new IntFld(null, -1), PTCH_MAX_FACE_INDICES));
        fld.addField(new StringFld(PTCH_SURF_ID, null));
        fld.addField(new ArrayFld<String>(PTCH_SURF_IDS, new StringFld(null, null), PTCH_MAX_FACES));
        fld.addField(FDS6Const.getTransparencyFld(PTCH_TRANSPARENCY));
        fld.addField(new StringFld(PTCH_TYPE, PTCH_TYPE_TRI));
        fld.addField(new ArrayFld<Double>(PTCH_UV_VERTS, new DoubleFld(null, -1.0), PTCH_MAX_VERTS * 2));
        fld.addField(new ArrayFld<Double>(PTCH_VERTS, new DoubleFld(null, 0.0), PTCH_MAX_VERT_COORDS));
        fld.addField(new BooleanFld(PTCH_ALLOW_VENT, true));
        fld.addField(new BooleanFld(PTCH_BNDF_OBST, true));
        fld.addField(new UnitDoubleFld(PTCH_BULK_DENSITY, -1., SI.KILOGRAM.divide(SI.METER.pow(3))));
        fld.addField(new StringFld(PTCH_CTRL_ID, null));
        fld.addField(new StringFld(PTCH_DEVC_ID, null));
        fld.addField(new BooleanFld(PTCH_OUTLINE, false));
        fld.addField(new BooleanFld(PTCH_REMOVABLE, true));
        fld.addField(FDS6Const.getLocField(PTCH_TEXTURE_ORIGIN));

        FDS6Const.addSpec(fld);
    }

    /*--------------------------*
     * Constructors and Methods *
     *--------------------------*/

    public GeomRenderer(PinConnectionRenderer d_pinRenderer)
    {
        this.d_pinRenderer = d_pinRenderer;
        d_usedGeomNames = new HashSet<String>();
    }

    /**
     * Only IObstruction objects are routed to this renderer, which is why render casts without a
     * check.
     */
    public void getPyroTypes(Set<Class<? extends IPyroObject>> outTypes)
    {
        outTypes.add(IObstruction.class);
    }

    @Override
    protected boolean render(IFDSRecordRenderer renderer, IPyroObject pyroObj)
    {
        // Multi-line output is switched on for the long vertex and face arrays, and the earlier
        // settings are restored by popProps before returning.
        renderer.props().pushProps();
        renderer.props().setRenderMultiLine(true);
        boolean rendered = false;
        IObstruction obstruction = (IObstruction)pyroObj;

        // The display props fix tessellation tolerances at .1, request cut holes, and supply no
        // rasterizer or clipping manager.
        DisplayGeom displayGeom = obstruction.getDisplayGeom(new IPyroDisplayProps() {
            public double getFaceError() { return .1; }
            public double getCurveError() { return .1; }
            public boolean getCutHoles() { return true; }
            public FDSRasterization getRasterizer() { return null; }
            public ClippingManager getClippingManager() { return null; }
        });

        // These buffers are sized to the record limits and reused for every patch; split
        // guarantees a patch never needs more slots than they hold.
        Double[] verts = new Double[PTCH_MAX_VERT_COORDS];
        Integer[] faces = new Integer[PTCH_MAX_FACE_INDICES];
        String[] surfs = new String[PTCH_MAX_FACES];
        Integer[] rgbs = new Integer[PTCH_MAX_FACE_INDICES];

        // Each solid is written as its own GEOM, while all shells are merged
        // into a single group whose patches are written without a GEOM.
        for (DisplayGeom resultGroup : divideSolidsAndShells(displayGeom))
        {
            IGeom newGeom = resultGroup.node.flatten().getLocalGeom();
            // Props are indexed from 0 because each group built by divideSolidsAndShells carries
            // its own props array aligned with its flattened primitives.
            List<Patch> patches = split(newGeom, resultGroup.props, 0);

            if (patches.isEmpty())
            {
                // Nothing to write when the geometry yields no faces
                continue;
            }

            // Stays null for the shell group, so its patches are written without PTCH_GEOM_ID.
            String geomId = null;

            if (! newGeom.isShell())
            {
                // Only solid stuff gets the GEOM record
                FDSRenderRecord geomRcd = FDS6Const.newRenderRecord(GEOM);
                geomRcd.setComment(obstruction.getName());

                // E.g. two obstructions both named "Wall" yield IDs "Wall" and then "Wall_0".
                geomId = getNextName(obstruction.getName());
                geomRcd.setValue(GEOM_ID, geomId);
                geomRcd.setValue(GEOM_SHAPE, GEOM_SHAPE_SOLID);
                // renderRecord can fill a GEOM record too, because the PTCH_ field names it sets
                // are the same strings as the GEOM_ ones.
                renderRecord(renderer, obstruction, geomRcd);
                renderer.renderEmptyLine();
            }

            for (Patch part : patches)
            {
                // Clearing every slot keeps values from a longer previous patch out of the arrays
                // of a shorter one.
                Arrays.fill(verts, null);
                Arrays.fill(faces, null);
                Arrays.fill(surfs, null);
                Arrays.fill(rgbs, null);

                FDSRenderRecord ptchRcd = FDS6Const.newRenderRecord(PTCH);

                if (geomId != null)
                {
                    ptchRcd.setValue(PTCH_GEOM_ID, geomId);
                }

                // primtype 2 marks a triangle mesh
                ptchRcd.setValue(PTCH_TYPE, part.mesh.primtype == 2 ? PTCH_TYPE_TRI : PTCH_TYPE_QUAD);

                for (int i = 0; i < part.mesh.vertices.length; i++)
                {
                    Point3d vert = part.mesh.vertices[i];
                    // Vertex i occupies slots 3i..3i+2, e.g. vertex 2 fills slots 6, 7 and 8.
                    int idx = 3 * i;

                    verts[idx + 0] = vert.x;
                    verts[idx + 1] = vert.y;
                    verts[idx + 2] = vert.z;
                }

                for (int i = 0; i < part.mesh.indices.length; i++)
                {
                    // Indices are patch-local: split restarts vertex numbering at 0 for each
                    // patch, so they point into this patch's VERTS.
                    faces[i] = part.mesh.indices[i];
                }

                ptchRcd.setValue(PTCH_VERTS, new FDSArray(verts), false);
                ptchRcd.setValue(PTCH_FACES, new FDSArray(faces), false);

                // A single surface means one face, so SURF_ID alone covers it.
                if (part.surfs.length == 1)
                {
                    ptchRcd.setValue(PTCH_SURF_ID, part.surfs[0].getName());
                }
                else
                {
                    // The most common surface becomes the default SURF_ID and only faces that
                    // differ get a SURF_IDS entry; matching faces keep a null slot. E.g. surfaces
                    // [A, B, A] write SURF_ID=A and SURF_IDS slot 1 = B.
                    Surface mostCommon = getMostCommon(part.surfs);
                    ptchRcd.setValue(PTCH_SURF_ID, mostCommon.getName());

                    for (int i = 0; i < part.surfs.length; i++)
                    {
                        Surface surf = part.surfs[i];

                        if (surf != mostCommon)
                        {
                            surfs[i] = surf.getName();
                        }
                    }

                    ptchRcd.setValue(PTCH_SURF_IDS, new FDSArray(surfs), false);
                }

                if (part.colors.length == 1)
                {
                    renderColor(ptchRcd, obstruction.isVisible(), part.colors[0],
                                PTCH_RGB, PTCH_COLOR, PTCH_TRANSPARENCY);
                }
                else
                {
                    // Colours follow the same default-plus-exceptions scheme; null colours and
                    // those equal to the default leave their RGBS slots empty.
                    Color mostCommon = getMostCommon(part.colors);
                    renderColor(ptchRcd, obstruction.isVisible(), mostCommon,
                                PTCH_RGB, PTCH_COLOR, PTCH_TRANSPARENCY);

                    for (int i = 0; i < part.colors.length; i++)
                    {
                        Color color = part.colors[i];

                        if (color == null || color.equals(mostCommon))
                        {
                            continue;
                        }

                        // Each face uses three RGBS slots, so face 4 writes slots 12, 13 and 14;
                        // 800 faces fill exactly the 2400 slots.
                        int idx = 3 * i;
                        rgbs[idx + 0] = color.getRed();
                        rgbs[idx + 1] = color.getGreen();
                        rgbs[idx + 2] = color.getBlue();
                    }

                    ptchRcd.setValue(PTCH_RGBS, new FDSArray(rgbs), false);
                }

                renderRecord(renderer, obstruction, ptchRcd);
            }


            // Set once a group produces at least one patch; groups without faces leave it false.
            rendered = true;
        }

        renderer.props().popProps();
        return rendered;
    }

    /**
     * Returns the name unchanged on first use, otherwise appends _0, _1, ... until an unused name
     * is found, and records the result. E.g. with "A" and "A_0" taken, "A" gives "A_1".
     */
    private String getNextName(String geomName)
    {
        String name = geomName;
        int i = 0;

        while (d_usedGeomNames.contains(name))
        {
            name = geomName + "_" + (i++);
        }

        d_usedGeomNames.add(name);
        return name;
    }

    /**
     * Copies the obstruction-level attributes (option flags, bulk density, texture origin,
     * control/device wiring) onto a GEOM or PTCH record, then renders pin connections; it runs
     * once for the GEOM and once per PTCH.
     */
    private void renderRecord(IFDSRecordRenderer renderer, IObstruction obstruction, FDSRenderRecord ptchRcd)
    {
        // allow vent
        ptchRcd.setValue(PTCH_ALLOW_VENT, obstruction.getOptions(8), false);
        ptchRcd.setValue(PTCH_BNDF_OBST, obstruction.getOptions(16), false);
        ptchRcd.setValue(PTCH_OUTLINE, obstruction.getOptions(32), false);
        ptchRcd.setValue(PTCH_REMOVABLE, obstruction.getOptions(64), false);
        UnitDouble density = obstruction.getBulkDensity();

        // With no bulk density the field keeps its registered default of -1.
        if (density != null)
        {
            ptchRcd.setValue(PTCH_BULK_DENSITY, density, false);
        }

        renderTextureOrigin(ptchRcd, PTCH_TEXTURE_ORIGIN, obstruction, obstruction.getTextureOrigin());
        d_pinRenderer.markForInputRetrieval(obstruction.getInputPin(), ptchRcd, PTCH_CTRL_ID, PTCH_DEVC_ID);
        d_pinRenderer.renderConnections(renderer, obstruction);
    }

    /**
     * Counts each value in a HashMap and tracks the leader while counting, so ties go to whichever
     * value first reached the winning count. E.g. [A, B, B, A]: B reaches 2 at index 2, and A's
     * later 2 does not exceed it, so B is returned. Empty input returns null; null elements are
     * counted like any other value.
     */
    private static <T> T getMostCommon(T[] surfs)
    {
        if (surfs.length == 0)
        {
            return null;
        }

        T surf = null;
        int cnt = 0;

        Map<T, Integer> counts = new HashMap<T, Integer>();

        for (T obj : surfs)
        {
            Integer usage = counts.get(obj);

            if (usage == null)
            {
                usage =  0;
            }

            counts.put(obj, usage + 1);

            if (usage + 1 > cnt)
            {
                surf = obj;
                cnt = usage + 1;
            }
        }

        return surf;
    }

    /**
     * Walks the flattened geometry breadth-first, pairing each node with the offset of its first
     * primitive in displayGeom.props. Each non-shell leaf becomes its own DisplayGeom with its
     * slice of props. Shell leaves and their props are collected in visit order and grouped into
     * one DisplayGeom appended last.
     */
    private static List<DisplayGeom> divideSolidsAndShells(DisplayGeom displayGeom)
    {
        List<DisplayGeom> solids = new ArrayList<DisplayGeom>();
        List<IGeom> shells = new ArrayList<IGeom>();
        List<IPrimProps> shellProps = new ArrayList<IPrimProps>();

        Deque<Pair<IGeom, Integer>> queue = new ArrayDeque<Pair<IGeom, Integer>>();
        queue.push(new Pair<IGeom, Integer>(
            displayGeom.node.flatten().getLocalGeom(), 0));

        while (! queue.isEmpty())
        {
            Pair<IGeom, Integer> pair = queue.removeFirst();
            IGeom geom = pair.v1;
            // indexLow is the position of this node's first primitive within the full props array.
            int indexLow = pair.v2;

            if (geom instanceof GeomGroup)
            {
                for (IGeom child : (List<IGeom>) (List) ((GeomGroup)geom).children)
                {
                    // Each child starts where its earlier siblings' primitives end, e.g. children
                    // with 5 and 3 primitives start at offsets indexLow and indexLow + 5.
                    queue.addLast(
                        new Pair<IGeom, Integer>(child, indexLow));
                    // 7 counts points, edges and faces
                    indexLow += child.getNumPrims(7);
                }
            }
            else
            {
                // The same primitive mask is used as in the group branch, so the props slice lines
                // up with the offsets computed there.
                int numPrims = geom.getNumPrims(7);

                if (! geom.isShell())
                {
                    List<IPrimProps> props = new ArrayList<IPrimProps>();
                    for (int i = 0; i < numPrims; i++)
                    {
                        props.add(displayGeom.props.get(indexLow + i));
                    }

                    solids.add(new DisplayGeom(
                        GeomNodeUtil.newNode(geom),
                        props.toArray(new IPrimProps[props.size()])));
                }
                else
                {
                    shells.add(geom);

                    for (int i = 0; i < numPrims; i++)
                    {
                        // Shell props are appended in the same order as shells, so the grouped
                        // shell geometry's primitives line up with shellProps.
                        shellProps.add(displayGeom.props.get(indexLow + i));
                    }
                }
            }
        }

        if (! shells.isEmpty())
        {
            solids.add(new DisplayGeom(
                GeomNodeUtil.newNode(GeomUtil.group(shells)),
                shellProps.toArray(new IPrimProps[shellProps.size()])));
        }

        return solids;
    }

    /**
     * Turns flattened geometry into a list of patches, all triangles. Primitive i from
     * explodeToTypes takes its props from props.get(index + i), so the order must match the props
     * source. Non-face primitives are skipped but still consume an index. Faces are accumulated
     * through addFace, which closes a patch whenever the next face might overflow the limits, and
     * a final addPatch flushes what is left.
     */
    private static List<Patch> split(IGeom geom, IPropsSrc props, int index)
    {
        // The passed in geom should have been flatten()'d before being
        // operated upon.
        if (geom instanceof GeomGroup)
        {
            assert(false);
        }

        ArrayList<Patch> results = new ArrayList<Patch>();
        List<IPrimitive> prims = GeomUtil.explodeToTypes(geom, 7);

        // Always false here, so quads take the triangulate branch below and every Mesh built is a
        // triangle mesh.
        boolean quadsAllowed = false;

        ArrayList<Surface> surfaces = new ArrayList<Surface>();
        ArrayList<Color> colors = new ArrayList<Color>();
        ArrayList<Integer> indices = new ArrayList<Integer>();
        // Insertion order gives each distinct point its index, so the key order matches the
        // indices stored in the face list.
        Map<Point3d, Integer> verts = new LinkedHashMap<Point3d, Integer>();

        for (int i = 0; i < prims.size(); i++)
        {
            IPrimitive prim = prims.get(i);

            if (! (prim instanceof IFace))
            {
                continue;
            }

            IPrimProps prop = props.get(index + i);
            Surface surf = (Surface)prop.getMaterial();
            Color color = prop.getColor();

            IFace face = (IFace)prim;

            if (face instanceof Triangle)
            {
                Triangle tri = (Triangle)face;
                addFace(results, verts, surfaces, colors, indices, surf, color, tri.p1, tri.p2, tri.p3);
            }
            else if (quadsAllowed && face instanceof Quad)
            {
                Quad quad = (Quad)face;
                addFace(results, verts, surfaces, colors, indices, surf, color, quad.p1, quad.p2, quad.p3, quad.p4);
            }
            else
            {
                // Any other face is triangulated with tolerance .1 and its triangles are added one
                // by one, each with the face's surface and colour.
                Mesh newMesh = face.triangulate(.1);
                int j = 0;

                while (j < newMesh.indices.length)
                {
                    Point3d p1 = newMesh.vertices[newMesh.indices[j++]];
                    Point3d p2 = newMesh.vertices[newMesh.indices[j++]];
                    Point3d p3 = newMesh.vertices[newMesh.indices[j++]];
                    addFace(results, verts, surfaces, colors, indices, surf, color, p1, p2, p3);
                }
            }
        }

        // lastFace forces whatever faces remain into a final patch; when nothing is pending
        // addPatch returns without adding one.
        addPatch(verts.keySet(), indices, surfaces, colors, quadsAllowed, results, true);
        return results;
    }

    /**
     * Maps the face's points to patch-local indices (reusing indices of points already seen),
     * records one surface and colour for the face, then lets addPatch decide whether the patch is
     * full.
     */
    private static void addFace(List<Patch> results, Map<Point3d, Integer> verts, List<Surface> surfaces,
                                List<Color> colors, List<Integer> indices, Surface surf, Color color, Point3d ... faceVerts)
    {
        for (Point3d p : faceVerts)
        {
            indices.add(indexOf(p, verts));
        }

        surfaces.add(surf);
        colors.add(color);
        addPatch(verts.keySet(), indices, surfaces, colors, faceVerts.length == 4, results, false);
    }

    /**
     * Closes the current patch when lastFace is set or when one more face could exceed a limit.
     * For triangles it closes at 2400 indices (2400 + 3 > 2400), i.e. 800 faces. It also closes
     * once more than 330 vertices are in use, because the next face may add 3 new points and 330 +
     * 3 = 333 is the most allowed. Returns whether a patch was emitted.
     */
    private static boolean addPatch(Collection<Point3d> verts, List<Integer> indices, List<Surface> surfaces,
                                    List<Color> colors, boolean quad, List<Patch> results, boolean lastFace)
    {
        if (indices.isEmpty())
        {
            return false;
        }

        int inc = quad ? 4 : 3;

        if (lastFace || indices.size() + inc > PTCH_MAX_FACE_INDICES || verts.size() + inc > PTCH_MAX_VERTS)
        {
            // primtype 3 for quads, 2 for triangles
            Mesh newMesh = new Mesh(verts.toArray(new Point3d[verts.size()]),
                theUtil.toIntArray(indices), quad ? (byte) 3 : (byte) 2);

            results.add(new Patch(newMesh,
                surfaces.toArray(new Surface[surfaces.size()]),
                colors.toArray(new Color[colors.size()])));

            surfaces.clear();
            colors.clear();
            indices.clear();
            // verts is the key set of the caller's vertex map, so clearing it also empties the
            // map, and the next patch numbers its vertices from 0.
            verts.clear();
            return true;
        }

        return false;
    }

    /**
     * Returns the existing index for a point, or assigns the next one, the current map size; e.g.
     * the first three new points get 0, 1 and 2. Matching relies on Point3d equality of
     * coordinates.
     */
    private static int indexOf(Point3d p, Map<Point3d, Integer> verts)
    {
        Integer index = verts.get(p);

        if (index == null)
        {
            index = verts.size();
            verts.put(p, index);
        }

        return index;
    }

    /**
     * One PTCH worth of geometry; surfs[i] and colors[i] belong to face i of the mesh.
     */
    private static class Patch
    {
        private final Mesh mesh;
        private final Surface[] surfs;
        private final Color[] colors;

        public Patch(Mesh mesh, Surface[] surfs, Color[] colors)
        {
            this.mesh = mesh;
            this.surfs = surfs;
            this.colors = colors;
        }
    }
}
