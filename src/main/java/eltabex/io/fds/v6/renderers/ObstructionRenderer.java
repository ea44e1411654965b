/*
 * Turns obstructions into OBST records. Rasterized blocks arrive with per-face properties, which
 * are split into color and surface arrays. Unrasterized obstructions pass their flattened local
 * geometry with the object's own arrays. Both paths end in the public renderBlock, which fills the
 * record and hands it to the PinConnectionRenderer. Surfaces go through fillMaterialRecords, which
 * reorders six face surfaces into (-x, +x, -y, +y, -z, +z) by classifying each face's outward
 * normal, taken either from an axis-aligned box's face order or from polygon normals. It then
 * writes the most compact of SURF_ID, SURF_IDS or SURF_ID6.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.units.UnitDouble;

public class ObstructionRenderer extends AFDSObjRenderer<IObstruction> {
    /**
     * Collaborator that takes the finished OBST record for input-pin lookup and renders the
     * connections that drive the obstruction.
     */
    private final PinConnectionRenderer d_pinConns;
    
    public ObstructionRenderer(FDSRasterization rasterization,
            PinConnectionRenderer pinConns) {
        super(rasterization);
        d_pinConns = pinConns;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(IObstruction.class);
    }

    @Override
    protected boolean renderBlock(IFDSRecordRenderer renderer,
            AABoxGeom box, IObstruction obj, FaceProps[] facePropArr) {
        // Index i in both arrays refers to the same face, which is what fillMaterialRecords relies
        // on when it reorders surfaces by face.
        Color[] colors = new Color[facePropArr.length];
        Surface[] surfs = new Surface[facePropArr.length];
        for (int i = 0; i < facePropArr.length; ++i) {
            colors[i] = facePropArr[i].color;
            surfs[i] = facePropArr[i].surface;
        }
        return renderBlock(renderer, box, obj, colors, surfs);
    }

    @Override
    protected boolean renderBlock(IFDSRecordRenderer renderer,
            IObstruction obj) {   
        // NOTE: since colors and surfaces can be on each face of the geometry,
        // we give renderBlock the flattened geometry of the model and the colors
        // and surfaces will be filled in appropriately.
        return renderBlock(renderer, obj.getGeom().flatten().getLocalGeom(), obj, 
                obj.getColors(), obj.getSurfaces());           
    }
    
    /**
     * This is the actual obstruction rendering method that gets called.  It can be called with
     * any geometry type.
     * @param renderer receives the connection records
     * @param geom geometry whose bounding box becomes the XB of the obstruction
     * @param obj the obstruction
     * @param colors face colors
     * @param surfaces face surfaces
     * @return always true
     */
    public boolean renderBlock(IFDSRecordRenderer renderer,
            IGeom geom, IObstruction obj, Color[] colors, Surface[] surfaces) {
        
        FDSRenderRecord rr = FDS6Const.newRenderRecord("OBST");
        
        rr.setValue("ID", obj.getName());
        rr.setComment(obj.getDesc());
        
        // XB is the axis-aligned bounding box of whatever geometry is passed in, so a non-box
        // shape is written as its enclosing box.
        renderAABox(rr, "XB", geom.getBoundingBox(new AABox()));
        
        renderEvac(rr, "EVACUATION", "MESH_ID", obj.getEvac());
        
        // Only the first face's color and surface set the record color; differences between faces
        // show up only in the surface ids written later.
        Color c = resolveSurfaceColor(colors[0], surfaces[0]);
        
        renderColor(rr, obj.isVisible(), c, "RGB", "COLOR", "TRANSPARENCY");     
        
        // Each option flag is read from getOptions with its own mask value, one call per key.
        rr.setValue("PERMIT_HOLE", obj.getOptions(4), false);
        rr.setValue("THICKEN", obj.getOptions(1), false);
        rr.setValue("ALLOW_VENT", obj.getOptions(8), false);
        rr.setValue("BNDF_OBST", obj.getOptions(16), false);
        rr.setValue("OUTLINE", obj.getOptions(32), false);
        rr.setValue("REMOVABLE", obj.getOptions(64), false);
        
        UnitDouble bulkDensity = obj.getBulkDensity();
        // A null bulk density leaves BULK_DENSITY out of the record entirely.
        if (bulkDensity != null) {
            rr.setValue("BULK_DENSITY", bulkDensity, false);
        }
        
        fillMaterialRecords(geom, surfaces, rr);
        
        renderTextureOrigin(rr, "TEXTURE_ORIGIN", obj, obj.getTextureOrigin());
        
        renderCustomFDSProps(rr, obj);

        // The record is not passed to renderer anywhere in this method; it goes only to the
        // pin-connection renderer, and this happens before renderConnections is called for the
        // same obstruction.
        d_pinConns.markForInputRetrieval(obj.getInputPin(), rr, "CTRL_ID", "DEVC_ID"); 
        
        // render the connections driving this obstruction
        d_pinConns.renderConnections(renderer, obj);
        
        return true;
    }
     
    /**
     * 
     * @param shape
     * @param surfs are ordered (-x, +x, -y, +y, -z, +z)
     */
    protected static void fillMaterialRecords(IGeom shape, Surface[] surfs, FDSRenderRecord rr) {
        // One surface, or six identical ones, collapse to a single SURF_ID without looking at the
        // geometry.
        if (surfs.length == 1 || GeomUtil.isUniform(surfs)) {
            rr.setValue("SURF_ID", surfs[0].getName());
        } else {
            // we eliminate degrees of non-uniformity here...  If possible, we convert
            // the 6 pack into SURF_IDS, which is compact and understood by FDS.
            assert surfs.length == 6;
            // Reorders into (-x, +x, -y, +y, -z, +z) so the index tests below refer to fixed
            // sides. Slots that no face maps to are filled with the first input surface, which can
            // make the result uniform.
            surfs = swizzleSurfs(shape, surfs);
            
            if (GeomUtil.isUniform(surfs)) {
                rr.setValue("SURF_ID", surfs[0].getName());
                return; 
            }
                
            // When all four side slots hold the same surface, the three-entry form is used: +z
            // first, then the sides, then -z. For [A, A, A, A, B, C] this writes SURF_IDS (C, A,
            // B).
            if (surfs[0] == surfs[1] && surfs[0] == surfs[2] && surfs[0] == surfs[3] ) {
                FDSArray surfNames = new FDSArray(surfs[5].getName(), 
                        surfs[0].getName(), surfs[4].getName());
                rr.setValue("SURF_IDS", surfNames);
            } else {
                // Otherwise all six names are written in the reordered axis order.
                FDSArray surfNames = new FDSArray(surfs[0].getName(), surfs[1].getName(), 
                        surfs[2].getName(), surfs[3].getName(), surfs[4].getName(), surfs[5].getName());
                rr.setValue("SURF_ID6", surfNames);
            }
        }
    }
    

    /**
     * Moves each surface to the slot of its face's outward axis and skips faces with code 0.
     * Example: if face 0 points +z and face 5 points -x, surfs[0] goes to slot 5 and surfs[5] to
     * slot 0. When two faces share an axis, the later face wins the slot.
     */
    private static Surface[] swizzleSurfs(IGeom shape, Surface[] surfs) {
        int[] fdsFaceNormals = getFDSFaceNormals(shape);
        if (fdsFaceNormals == null) {
            return surfs;
        }
        
        assert fdsFaceNormals.length == surfs.length;
        
        Surface[] dst = new Surface[surfs.length];
        
        for (int i = 0; i < dst.length; ++i) {
            int normal = fdsFaceNormals[i];
            if (normal == 0) {
                continue;
            } else {
                dst[getFDSIndex(normal)] = surfs[i];
            }
        }
        
        // Any slot left empty, from skipped faces or from two faces sharing an axis, takes
        // surfs[0], so every slot gets filled.
        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] == null) {
                dst[i] = surfs[0];
            }
        }
        
        return dst;
    }

    // maps a signed FDS axis (-1/1 = x, -2/2 = y, -3/3 = z) to its slot in the FDS face order
    private static int getFDSIndex(int fdsNormal) {
        switch (fdsNormal) {
            case -1:
                return 0;
            case 1:
                return 1;
            case -2:
                return 2;
            case 2:
                return 3;
            case -3:
                return 4;
            case 3:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Axis-aligned boxes use their known face order; any other shape derives its axes from polygon
     * normals.
     */
    private static int[] getFDSFaceNormals(IGeom shape) {
        if (shape instanceof AABoxGeom) {
            return getFDSFaceNormals((AABoxGeom)shape);
        } else {
            return getGeneralFDSFaceNormals(shape);
        }
    }

    private static int[] getGeneralFDSFaceNormals(IGeom shape) {
        // The bounding-box center is the interior reference point used to orient each face normal.
        Point3d objCen = shape.getBoundingBox(new AABox()).getCenter();
        
        List<IGeom> faces = thunderheadeng.geometry.objs.GeomUtil.explode(shape, IFace.class);
        assert faces.size() == 6;
        
        Vector3d[] faceNormals = new Vector3d[faces.size()];
        for (int i = 0; i < faces.size(); ++i) {
            assert faces.get(i) instanceof IPolygon;
            IPolygon face = (IPolygon)faces.get(i);
            // A zero-length normal from a degenerate face is stored as null and later as code 0,
            // so swizzleSurfs leaves that face out.
            Vector3d n = face.getNormal(true);
            if (n.lengthSquared() > 0) {
                // assumes faces are not coincident and do not pass through center of the geom
                Plane3d f = new Plane3d(n, face.getPoint(0, 0));
                // A positive value means the center lies on the side the normal points to, so that
                // normal faces inward and is negated; afterwards each stored normal points away
                // from the center.
                if (f.dot(objCen) > 0d) {
                    n = Util3D.negate(n); 
                }            
                faceNormals[i] = n;
            } else {
                faceNormals[i] = null;
            }
        }
        
        int[] fdsFaceNormals = new int[faceNormals.length];
        for (int i = 0; i < faceNormals.length; ++i) {
            if (faceNormals[i] == null) {
                fdsFaceNormals[i] = 0;
                continue;
            }
            // Converts the outward normal to a signed axis code of the kind getFDSIndex accepts.
            fdsFaceNormals[i] = eltabex.io.fds.v6.common.GeomUtil.toFDSVec(faceNormals[i]);
        }
        return fdsFaceNormals;
    }

    private static int[] getFDSFaceNormals(AABoxGeom shape) {
        // Box faces go through the box's index-to-name face order, so face i gets the signed axis
        // of the named side it represents.
        int[] map = shape.getIndexToNameFaceOrder();
        int[] fdsFaceNormals = new int[map.length];        
        for (int i = 0; i < map.length; ++i) {
            fdsFaceNormals[i] = boxNameToFDSVec(map[i]);            
        }        
        return fdsFaceNormals;
    }

    // maps a box face index (low/high x, low/high y, low/high z) to a signed FDS axis
    private static int boxNameToFDSVec(int boxNamedIndex) {
        // Named indices 0 to 5 follow the same (-x, +x, -y, +y, -z, +z) order as the FDS slots;
        // any other value gives 0, which swizzleSurfs skips.
        switch (boxNamedIndex) {
            case 0: return -1;
            case 1: return 1;
            case 2: return -2;
            case 3: return 2;
            case 4: return -3;
            case 5: return 3;
            default:
                break;
        }
        return 0;
    }
}
