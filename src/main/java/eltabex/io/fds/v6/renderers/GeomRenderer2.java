/*
 * Converts an obstruction's display geometry into a triangle list for FDS 6: each distinct vertex
 * becomes one VERT record, and each triangle becomes one FACE record naming its surface and three
 * 1-based vertex numbers. A static block registers the field layout of both record types when the
 * class loads. render tessellates the geometry and deduplicates vertices through indexOf. It also
 * keeps a per-triangle list of primitive properties in step with the index list, so each FACE can
 * look up its own surface.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;

/**
 * Renders obstructions as triangulated VERT and FACE records.
 */
public class GeomRenderer2 extends AFDS6Renderer {
    private final PinConnectionRenderer d_pinRenderer;

    public final static String FACE = "FACE";
    public final static String FACE_N = "N";
    public final static String FACE_SURF_ID = "SURF_ID";

    public final static String VERT = "VERT";
    public final static String VERT_X = "X";

    static {
        FDSRecordSpec spec = new FDSRecordSpec(FACE);
        spec.addField(new FDSRecordSpec.StringFld(FACE_SURF_ID, null));
        // Each FACE carries exactly three vertex numbers, and integer elements default to -1.
        spec.addField(new FDSRecordSpec.ArrayFld(FACE_N, new FDSRecordSpec.IntFld(null, -1), 3));
        FDS6Const.addSpec(spec);

        spec = new FDSRecordSpec(VERT);
        spec.addField(new FDSRecordSpec.ArrayFld(VERT_X, new FDSRecordSpec.DoubleFld(null, 0.0), 3));
        FDS6Const.addSpec(spec);
    }

    public GeomRenderer2(PinConnectionRenderer pins) {
        super();

        d_pinRenderer = pins;
    }

    public void getPyroTypes(Set<Class<? extends IPyroObject>> set) {
        set.add(IObstruction.class);
    }

    @Override
    protected boolean render(IFDSRecordRenderer recordRenderer, IPyroObject item) {
        IObstruction ob = (IObstruction)item;

        // Export uses fixed display settings: set face and curve tolerances, hole cutting on, and
        // no rasterizer or clipping manager.
        DisplayGeom geom = ob.getDisplayGeom(new IPyroDisplayProps() {
            public double getFaceError() {
                return .1;
            }

            public FDSRasterization getRasterizer() {
                return null;
            }

            public double getCurveError() {
                return .01;
            }

            public boolean getCutHoles() {
                return true;
            }

            public ClippingManager getClippingManager() {
                return null;
            }
        });

        // Insertion order gives each new vertex its index, and the VERT loop below walks the map
        // in that same order, so a vertex's written position matches its index.
        Map<Point3d, Integer> verts = new LinkedHashMap<Point3d, Integer>();
        List<Integer> indices = new ArrayList<Integer>();
        PropsBuilder propsBuilder = new PropsBuilder();
        int primIx = 0;
        for (IPrimitive prim : (List<IPrimitive>) (List) GeomUtil.explodeToTypes(geom.node.flatten().getLocalGeom(), 7)) {
            // primIx advances for every primitive, whether or not it is a face, so props stays
            // paired with the primitive it came from.
            IPrimProps props = geom.props.get(primIx++);
            if (!(prim instanceof IFace))
                continue;
            IFace solid = (IFace)prim;

            if (solid instanceof Triangle) {
                Triangle tri = (Triangle)prim;
                indices.add(indexOf(verts, tri.p1));
                indices.add(indexOf(verts, tri.p2));
                indices.add(indexOf(verts, tri.p3));

                propsBuilder.add(props);
            } else {
                // Faces other than triangles are split into a mesh whose indices come in triples,
                // one triple per triangle.
                Mesh mesh = solid.triangulate(0.1);

                for (int i = 0; i < mesh.indices.length; i++) {
                    indices.add(indexOf(verts, mesh.vertices[mesh.indices[i]]));
                }

                // Props are added once per generated triangle, so the builder holds one entry per
                // triangle, matching indices.size() / 3.
                propsBuilder.add(props, mesh.indices.length / 3);
            }

        }

        IPropsSrc propsSrc = propsBuilder.finalizeProps();

        // Nothing is written when no face produced a triangle, so an obstruction without faces
        // emits no VERT records.
        if (indices.isEmpty())
            return false;

        for (Point3d vertex : verts.keySet()) {
            FDSRenderRecord record = FDS6Const.newRenderRecord(VERT);
            record.setValue(VERT_X, new FDSArray(vertex.x, vertex.y, vertex.z));

            recordRenderer.render(record, item);
        }

        for (int i = 0; i < indices.size();) {
            FDSRenderRecord record = FDS6Const.newRenderRecord(FACE);
            // i / 3 is the triangle number: indices 0..2 use entry 0, and indices 3..5 use entry
            // 1.
            record.setValue(FACE_SURF_ID, ((Surface)propsSrc.get(i / 3).getMaterial()).getName());
            // Each get advances i, so one pass consumes one triangle, and +1 converts to 1-based
            // numbering. For example, stored indices 1, 3, 2 become N = 2, 4, 3.
            record.setValue(FACE_N, new FDSArray(indices.get(i++) + 1,
                                                 indices.get(i++) + 1,
                                                 indices.get(i++) + 1));
            recordRenderer.render(record, item);
        }

        return true;
    }

    /**
     * Returns the index already assigned to an equal point, or else assigns the next free one (the
     * current map size). Shared corners of adjacent triangles are therefore written once, with
     * points matched by exact coordinate equality.
     */
    private static int indexOf(Map<Point3d, Integer> verts, Point3d vertex) {
        Integer i = verts.get(vertex);
        if (i == null)
            verts.put(vertex, i = verts.size());
        return i;
    }
}
