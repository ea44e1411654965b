/*
 * Generates planar texture coordinates. It picks two unit axes in the plane of a surface normal,
 * projects each point's offset from a fixed texture origin onto them, and divides by the texture's
 * width and height. The same axes serve polygons, which use their own normal, and triangle meshes,
 * which use an averaged normal. When an object is deserialized, readResolve swaps it for the
 * current generator type: a null origin, as in the two shared defaults, becomes the current
 * DEFAULT_OBJ, and any other origin becomes a PlanarCoordMapper.
 */
package eltabex.legacy.v86.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.geom.Geometry;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator;

import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;

/**
 * A generator class for texture coordinates (u, v).
 */
public class TexCoordGenerator implements ITexCoordGenerator, Serializable{

    static final long serialVersionUID = 1L;

    /*
     * The two shared defaults of files before version 87 (one measuring on each primitive, one from
     * the world origin); the current model measures from the world origin for both.
     */
    public static final TexCoordGenerator DEFAULT_PRIM = new TexCoordGenerator(null) {
        private static final long serialVersionUID = 1L;

        private Object readResolve() throws ObjectStreamException {
            return eltabex.geom.TexCoordGenerator.DEFAULT_OBJ;
        }
    };

    public static final TexCoordGenerator DEFAULT_OBJ = new TexCoordGenerator(null) {
        private static final long serialVersionUID = 1L;

        private Object readResolve() throws ObjectStreamException {
            return eltabex.geom.TexCoordGenerator.DEFAULT_OBJ;
        }
    };

    /**
     * Null only in the two shared defaults; generate dereferences it, so those instances cannot
     * produce coordinates.
     */
    private final Point3d d_texOrigin;

    /**
     * Uses the texture origin's world position for the object, in Geometry.LU units, or the world
     * origin when no TexOrigin is given.
     */
    public TexCoordGenerator(IGeom obj, TexOrigin geomTexOrigin){
        this((geomTexOrigin != null) ? geomTexOrigin.getWorld(obj).getValue(Geometry.LU) :
                GeomConstants.PNT3D_ORIGIN);
    }

    public TexCoordGenerator(Point3d d_texOrigin){
        this.d_texOrigin = d_texOrigin;
    }

    /** A generator read from a file becomes the current one. */
    private Object readResolve() throws ObjectStreamException {
        // fromLegacy does not use its dictionary, so null is passed here.
        return d_texOrigin == null ? eltabex.geom.TexCoordGenerator.DEFAULT_OBJ : fromLegacy(null);
    }

    @Override
    public IElemSource<Point2d> fromLegacy(LegacyDictionary_2012_1 dictionary){
        PlanarCoordMapper mapper = eltabex.geom.TexCoordGenerator.newGenerator(this.d_texOrigin);
        // A mapper equal to the shared default is replaced by that shared instance rather than
        // kept as a separate copy.
        return mapper.equals(eltabex.geom.TexCoordGenerator.DEFAULT_OBJ) ?
                       eltabex.geom.TexCoordGenerator.DEFAULT_OBJ : mapper;
    }

    @Override
    public void generate(int primIndex, IPolygon poly, IPrimProps primProps, List<Point2d> uvs){

        // Expects the primitive's material to be a legacy Surface carrying TextureInfo; any other
        // material type fails the cast.
        TextureInfo texInfo = ((Surface)primProps.getMaterial()).getTextureInfo();

        // The scales are reciprocals of the texture size. For example, a width of 2 gives uscale
        // 0.5, so a point 3 units along u maps to u = 1.5, which is one and a half texture
        // repeats.
        double uscale = 1/texInfo.getWidth().getValue(Geometry.LU);
        double vscale = 1/texInfo.getHeight().getValue(Geometry.LU);

        // One pair of axes is shared by every loop of the polygon; uvs are appended in loop order,
        // then point order.
        Vector3d[] vecU_vecV = generateLocalVecs(poly.getNormal());

        for (int loopIndex = 0, numLoops = poly.getNumLoops(); loopIndex < numLoops; ++loopIndex){
            for (int index = 0, numPts = poly.getNumPoints(loopIndex); index < numPts; ++index){
                uvs.add(generateTexUV(d_texOrigin, uscale, vscale, vecU_vecV[0], vecU_vecV[1], poly.getPoint(loopIndex,
                        index)));
            }
        }
    }

    @Override
    public void generate(int primIndex, IFace poly, IPrimProps primProps, Mesh mesh, List<Point2d> uvs){

        assert (mesh.primtype == 2);

        Point3d[] verts = new Point3d[3];
        List<Point3d> vertsSub = Arrays.asList(verts);

        Vector3d normal = new Vector3d(0, 0, 0);

        Vector3d sub;
        // Indices are read three at a time, so their count must be a multiple of three or the
        // vertex lookup overruns the array.
        for (int index = 0; index < mesh.indices.length; ){

            verts[0] = mesh.vertices[mesh.indices[index++]];
            verts[1] = mesh.vertices[mesh.indices[index++]];
            verts[2] = mesh.vertices[mesh.indices[index++]];

            // A degenerate triangle yields null and adds nothing to the summed normal.
            sub = Util3D.simplePolygonNormal(vertsSub);

            if (sub != null){
                normal.add(sub);
            }
        }

        // Scaling by the primitive count does not change the direction after normalizing. If every
        // triangle was degenerate, or the normals cancel out, +Z is used instead.
        if (normal.length() > 0){
            normal.scale(1.0 / mesh.getNumPrims(1));
            normal.normalize();

        } else{
            normal = GeomConstants.VEC3D_ZPOS;
        }

        Vector3d[] vecU_vecV = generateLocalVecs(normal);

        TextureInfo texInfo = ((Surface)primProps.getMaterial()).getTextureInfo();

        double uscale = 1/texInfo.getWidth().getValue(Geometry.LU);
        double vscale = 1/texInfo.getHeight().getValue(Geometry.LU);

        // One uv is added per mesh vertex in vertex order, not per index, so vertices shared
        // between triangles get a single coordinate.
        for (Point3d vertex : mesh.vertices){
            uvs.add(generateTexUV(d_texOrigin, uscale, vscale, vecU_vecV[0], vecU_vecV[1], vertex));
        }
    }

    // Projects a point, relative to the texture origin, onto the local u/v axes and scales it.
    private static Point2d generateTexUV(Point3d d_texOrigin, double uscale, double vscale, Vector3d vec_u,
                                         Vector3d vec_v, Point3d point){

        double x = point.x - d_texOrigin.x;
        double y = point.y - d_texOrigin.y;
        double z = point.z - d_texOrigin.z;

        // u and v are dot products of the offset with the two axes, which are distances along them
        // when both axes are unit length.
        double u = (vec_u.x * x) + (vec_u.y * y) + (vec_u.z * z);
        double v = (vec_v.x * x) + (vec_v.y * y) + (vec_v.z * z);

        return new Point2d(u * uscale, v * vscale);
    }

    private static Vector3d[] generateLocalVecs(Vector3d normal){
        Vector3d u;

        // A normal along the z axis would make (-y, x, 0) zero, so the x axis is used instead.
        // Otherwise u is a horizontal axis perpendicular to the normal. For example, normal
        // (1,0,0) gives u = (0,1,0) and v = normal × u = (0,0,1).
        if ((normal.x == 0) && (normal.y == 0)){
            u = new Vector3d(1, 0, 0);

        } else{

            u = new Vector3d(-normal.y, normal.x, 0);
            u.normalize();
        }

        Vector3d v = Util3D.cross(normal, u);
        v.normalize();

        return new Vector3d[]{ u, v };
    }
}
