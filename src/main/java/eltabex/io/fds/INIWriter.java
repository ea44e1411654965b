/*
 * Produces a Smokeview .ini text stream. write emits a fixed block of display and lighting
 * entries, then unit-class preferences when the application uses US units, then one VIEWPOINT5
 * record per qualifying view, and finally flushes. Every named entry goes through the nested
 * IniWriter, which prints a name line followed by a space-separated value line. The viewpoint and
 * unit code print extra raw lines straight to its shared PrintWriter. Camera positions are
 * normalized against the mesh bounds given to the constructor, and camera orientation is reduced
 * to heading and pitch through getAxes and tr2rpy.
 */
package eltabex.io.fds;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.DoubleStream;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.unitsystem.EnglishUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;

/**
 * Writes Smokeview .ini settings and viewpoints.
 *
 */
public class INIWriter {
    /**
     * Field of view assumed for perspective cameras; aperatureToZoom turns it into the factor
     * written in the ZOOM entry and in each perspective viewpoint.
     */
    public static final UnitDouble FOV = new UnitDouble(65.0, NonSI.DEGREE_ANGLE);

    // Mesh bounding box corner dimensions
    private final AABox d_meshBounds;
    /**
     * Integer unit codes; Units pairs one metric and one English code per quantity, and
     * writeUnitPrefs prints the English code of each.
     */
    public static final int TEMPUNIT_CELCIUS = 0;
    public static final int TEMPUNIT_FARENHEIT = 1;
    public static final int TEMP_KELVIN = 2;
    public static final int VELOUNIT_METER_SECOND = 0;
    public static final int VELOUNIT_MPH = 1;
    public static final int VELOUNIT_FOOT_SECOND = 2;
    public static final int DISTUNIT_METER = 0;
    public static final int DISTUNIT_FOOT = 1;
    public static final int VOLFLOWUNIT_METER3_SECOND = 0;
    public static final int VOLFLOWUNIT_CFM = 1;
    public static final int MASSFRACUNIT_KG_KG = 0;
    public static final int MASSFRACUNIT_G_KG = 1;
    public static final int CONCUNIT_MOL_MOL = 0;
    public static final int CONCUNIT_PPM = 1;

    /**
     * The bounds are read only in writeViewpoints, where coordinates are divided by the largest
     * side, so a box with all sides zero gives infinite scaled values.
     */
    public INIWriter(AABox meshBounds) {
        d_meshBounds = meshBounds;
    }

    /**
     * Entries appear in the order written: display flags, lighting, units, viewpoints. Output may
     * stay buffered until the final flush, and the stream is not closed here.
     */
    public void write(OutputStream out, boolean showBlocks, boolean usePhongShading, Collection<? extends IPyroObject> views) throws IOException {
        IniWriter iw = new IniWriter(out);

        // BLOCKLOCATION is written only when blocks are shown, with its value chosen by the
        // shading flag; otherwise the entry is omitted.
        if (showBlocks) {

            if (usePhongShading) {
                iw.write("BLOCKLOCATION", 7);
            } else {
                iw.write("BLOCKLOCATION", 5);
            }
        }
        iw.write("SHOWNORMALWHENSMOOTH", 1);
        iw.write("SHOWALLTEXTURES", 1);

        iw.write("APERTURE", 1);

        // ZOOM takes -1 and then the factor from FOV: for 65 degrees that is tan(22.5°)/tan(32.5°)
        // ≈ 0.4142/0.6371 ≈ 0.650.
        iw.write("ZOOM", -1, aperatureToZoom(FOV));
        iw.write("LIGHT1", 0);
        iw.write("LIGHTPOS0", 0, 0, 0, 1);
        iw.write("LIGHTMODELLOCALVIEWER", 1);
        iw.write("LIGHTMODELSEPARATESPECULARCOLOR", 1);
        iw.write("ENABLETEXTURELIGHTING", 1);
        iw.write("AMBIENTLIGHT", 0.2, 0.2, 0.2, 1);
        iw.write("DIFFUSELIGHT", 1, 1, 1, 1);
        iw.write("BLOCKSPECULAR", 0, 0, 0);
        iw.write("BLOCKSHININESS", 0);

        writeUnitPrefs(iw);

        writeViewpoints(iw, views);

        iw.flush();
    }

    /**
     * Converts the unit-tagged angle to radians before the ratio is taken.
     */
    private static double aperatureToZoom(UnitDouble u) {
        return aperatureToZoom(u.get(SI.RADIAN));
    }
    /**
     * A 45 degree field gives exactly 1; wider fields give values below 1, and narrower ones give
     * values above 1.
     */
    private static double aperatureToZoom(double fov) {
        // Ratio of a 45 degree aperture to the given field of view
        return Math.tan(Math.toRadians(45.0) / 2) / Math.tan(fov / 2);
    }

    /**
     * Writes a VIEWPOINT5 entry for each view with a perspective camera.
     *
     * @param iw IniWriter instance
     * @param views List of viewpoints
     * @throws IOException
     */
    public void writeViewpoints(IniWriter iw, Collection<? extends IPyroObject> views) throws IOException {

        // Raw lines go to the same PrintWriter that IniWriter.write uses, so the two kinds of
        // output interleave in call order.
        PrintWriter w = iw.iniWriter;

        // Only views with a perspective camera
        ArrayList<View> multViews = new ArrayList<>(Hierarchy.flatten(views, View.class,
                        v -> v.get(View.PROP_CAMERA) != null
                            && v.get(View.PROP_CAMERA).get().frustum instanceof PerspectiveCamera.FrustumRecord));

        // Largest of the three extents. Scaling by its inverse maps the mesh into a unit cube
        // anchored at its minimum corner while keeping the aspect ratio. Example: bounds 0..20,
        // 0..10 and 0..5 give scale 0.05, so point (10,5,2) becomes (0.5,0.25,0.1).
        double maxDim = DoubleStream.of(d_meshBounds.getWidth(), d_meshBounds.getHeight(), d_meshBounds.getDepth()).max().getAsDouble();
        double scale = 1 / maxDim;

        // Returns a new point. This matters because mode 0 later transforms the result in place,
        // and the camera record's own loc and ref must stay unchanged.
        UnaryOperator<Point3d> normalizer = p ->
                new Point3d( (p.x - d_meshBounds.getMinX()) * scale,
                        (p.y - d_meshBounds.getMinY()) * scale,
                        (p.z - d_meshBounds.getMinZ()) * scale);

        // overload navigation mode to mean something about what view is being written out
        BiConsumer<CameraRecord, Integer> vWriter = (camera, viewType) -> {

            // The filter above already requires a perspective frustum, yet the writer still
            // handles other frustums by using zoom 1 and writing projection flag 1.
            boolean isPerspective = camera.frustum instanceof PerspectiveCamera.FrustumRecord;

            double zoom = (isPerspective) ? aperatureToZoom(FOV) : 1.0;

            zoom *= camera.zoom; // apply camera record's zoom

            // viewType is the navMode computed in the loop below: 1 for ROAM and 0 for any other
            // tool.
            boolean MOUSE_LOOK = viewType == 0;

            // Element 2 is the rotation about z and is used as heading; element 1 is used as
            // pitch. MOUSE_LOOK forces the singular branch of tr2rpy. Example: a camera looking
            // along +x with up +z gives the identity matrix and all angles 0, so heading becomes
            // 90 degrees.
            double[] xyz = getAxes(camera, Order.XYZ, MOUSE_LOOK);
            // Example: xyz[2] = 3π/4 gives 5π/4, which exceeds π, so it wraps to -3π/4, or -135
            // degrees.
            double heading = xyz[2] + Math.PI / 2; // shift by 90 degrees, wrapped to (-PI, PI]
            if(heading > Math.PI) {
                heading -= 2 * Math.PI;
            }
            heading = Math.toDegrees(heading);
            double pitch = Math.toDegrees(xyz[1]);

            Point3d vLoc = normalizer.apply(camera.loc);
            Point3d vTo = normalizer.apply(camera.ref); // this a point!

            // These pairs stay zero unless the switch fills them. Mode 0 writes its angles on the
            // fourth record line, and mode 1 writes its angles on the second.
            double heading2 = 0;
            double pitch2 = 0;

            double heading3 = 0;
            double pitch3 = 0;

            switch (viewType) {
                case 0:
                    // now APPLY transformation to coordinates
                    pitch = -pitch;
                    // getSMVXform takes radians, so the degree values are converted back.
                    Matrix4d mat = getSMVXform(vTo, Math.toRadians(heading), Math.toRadians(pitch));
                    mat.transform(vLoc);
                    mat.transform(vTo);

                    heading3 = heading;
                    pitch3 = pitch;
                    break;
                case 1:
                    // keep the pitch just short of straight up or down
                    if(pitch < -89.999) {
                        pitch = -89.999;
                    } else if(pitch > 89.999) {
                        pitch = 89.999;
                    }
                    heading2 = heading;
                    pitch2 = pitch;
                    break;

            }

            // Eight lines follow the VIEWPOINT5 header and index line: location with zoom, mode-1
            // angles with projection flag, target, mode-0 angles, then a fixed 4x4 identity
            // matrix.
            w.printf("%f %f %f %f -1%n", vLoc.x, vLoc.y, vLoc.z, zoom);
            w.printf("0.0 %f %f %d%n", heading2, pitch2, (isPerspective) ? 0 : 1);  // last item 0 == perspective
            w.printf("%f %f %f%n", vTo.x, vTo.y, vTo.z);
            w.printf("%f %f%n", heading3, pitch3);
            w.printf("1.0 0.0 0.0 0.0%n");
            w.printf("0.0 1.0 0.0 0.0%n");
            w.printf("0.0 0.0 1.0 0.0%n");
            w.printf("0.0 0.0 0.0 1.0%n");
        };

        // take section box and require it to be an axis aligned box of 6 planar faces
        Function<SectionBox, AABoxGeom> g = sb -> {
            // A null result means no usable section box; wBox then writes zero lines of the same
            // shape as a real box.
            if (sb == null) {
                return null;
            }

            IGeom geom = sb.get();
            // Geometry that is already an axis-aligned box is used as is.
            if (geom instanceof AABoxGeom) {
                return (AABoxGeom) geom;
            }

            // Otherwise the geometry must report exactly six primitives for getNumPrims(1).
            if (geom.getNumPrims(1) != 6) {
                return null;
            }
            // Each face normal that matches one axis direction within 1e-6 sets its own bit, and
            // 0x3f means all six directions appeared. A repeated direction sets the same bit
            // again, so six faces with a duplicate leave a bit unset and the shape is rejected. An
            // accepted shape is rebuilt from its bounding box.
            int good = 0;
            for (IPlanarFace face : (List<IPlanarFace>) (List) GeomUtil.explode(Arrays.asList(geom),
                    new Class[]{IPlanarFace.class})) {
                Vector3d norm = face.getPlane(true).getNormal();

                if (norm.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-6)) {
                    good = good | 0x1;
                } else if (norm.epsilonEquals(GeomConstants.VEC3D_XPOS, 1e-6)) {
                    good = good | 0x2;
                } else if (norm.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-6)) {
                    good = good | 0x4;
                } else if (norm.epsilonEquals(GeomConstants.VEC3D_YPOS, 1e-6)) {
                    good = good | 0x8;
                } else if (norm.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-6)) {
                    good = good | 0x10;
                } else if (norm.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-6)) {
                    good = good | 0x20;
                }
            }
            if (good == 0x3f) {
                return new AABoxGeom(geom.getBoundingBox(new AABox()));
            } // box!

            return null;
        };

        Consumer<SectionBox> wBox = sb -> {

            AABoxGeom box = g.apply(sb);

            // Seven flags and six coordinates are written in both branches, so every record keeps
            // the same length.
            if (box == null) {
                w.printf("0 0 0 0 0 0 0%n");
                w.printf("0 0 0 0 0 0%n");
            } else {
                w.printf("1 1 1 1 1 1 1%n");
                w.printf("%f %f %f %f %f %f%n",
                        box.min.x, box.min.y, box.min.z,
                        box.max.x, box.max.y, box.max.z);
            }
        };

        // Multiple Views
        final int startingViewNum = 2;
        // Views are written last to first, but each number is its list index plus startingViewNum.
        // Numbering therefore follows list order, starting at 2, regardless of the order of
        // output.
        for (int v = multViews.size() - 1; v >= 0; --v) {
            View view = multViews.get(v);
            CameraState camPropVal = view.get(View.PROP_CAMERA);
            int navMode;
            int dataSetType = 4;
            int lastOpenScript = 0;
            // ROAM maps to mode 1 and every other tool maps to 0; the same value selects the angle
            // handling in vWriter.
            switch (view.get(View.PROP_NAV_TOOL)) {
                case ROAM:
                    navMode = 1;
                    break;
                default:
                    navMode = 0;
            }
            w.println("VIEWPOINT5");
            w.printf("%d %d %d%n", navMode, dataSetType, startingViewNum + v);
            vWriter.accept(camPropVal.get(), navMode);
            wBox.accept(view.get(View.PROP_SECTION_BOX));
            // The view name closes the record.
            w.println(view.getName());

        }
    }


    /**
     * Writes the English unit classes when the application uses US units.
     */
    private void writeUnitPrefs(IniWriter iw) {

        // Only the English unit system produces output. The count is the number of Units
        // constants, six, followed by one English code per line in declaration order.
        if (EltaBex.getApp().getUnitSystem() instanceof EnglishUS) {
            iw.write("UNITCLASSES", Units.values().length);
            PrintWriter w = iw.iniWriter;
            for (Units unit : Units.values()) {
                w.println(unit.engUnit);
            }
        }
    }

    /**
     * Tours are currently not written.
     */
    private static void writeTours(IniWriter w, Collection<? extends IPyroObject> objs) throws IOException {
    }


    // Rotates about com: first about z by zrot_rad, then about x by xrot_rad
    private static Matrix4d getSMVXform(Point3d com, double zrot_rad, double xrot_rad) {

        // Matrices are post-multiplied, so a point is first translated by -com, then rotated about
        // z, then about x, then translated back; com itself stays fixed.
        Matrix4d mat = new Matrix4d();
        mat.setIdentity();
        mat.mul(Util.translateMat(com.x, com.y, com.z));
        mat.mul(Util.rotMat(1, 0, 0, xrot_rad));
        mat.mul(Util.rotMat(0, 0, 1, zrot_rad));
        mat.mul(Util.translateMat(-com.x, -com.y, -com.z));

        return mat;
    }

    private static double[] getAxes(CameraRecord camera, Order order, boolean useCrap) {

        // The rows of the matrix are this direction from loc to ref, the negated cross product of
        // direction and up, and the up vector as stored.
        Vector3d m = Util3D.vectorN(camera.loc, camera.ref);
        Vector3d u = camera.up;
        Vector3d n = Util3D.cross(m, u);

        return tr2rpy(new Matrix3d(m.x, m.y, m.z, -n.x, -n.y, -n.z, u.x, u.y, u.z), order, 1e-9, useCrap);
    }

    // Roll, pitch and yaw angles of a rotation matrix
    private static double[] tr2rpy(Matrix3d m, Order order, double eps, boolean useCrap) {
        // All three angles are in radians. The XYZ branch treats the matrix as singular when m22
        // and m12 are both under eps, or when useCrap is set. In that case it fixes the x angle at
        // 0 and reads the other two angles directly from single entries.
        double[] ret = new double[]{0, 0, 0};
        if (order == Order.XYZ) {
            if (useCrap || Math.abs(m.m22) < eps && Math.abs(m.m12) < eps) {
                // singularity
                ret[0] = 0;
                // rotate only about x & z
                ret[1] = Math.atan2(m.m02, m.m22);
                ret[2] = Math.atan2(m.m10, m.m11);
            } else {
                //Yaw
                ret[0] = Math.atan2(-m.m12, m.m22);
                double sr = Math.sin(ret[0]);
                double cr = Math.cos(ret[0]);
                double oR00 = cr * m.m22 - sr * m.m12;

                // Pitch
                ret[1] = Math.atan2(m.m02, oR00);

                // Roll
                ret[2] = Math.atan2(-m.m01, m.m00);
            }

        } else {
            // The ZYX branch mirrors the XYZ branch, with the singular test on m00 and m10
            // instead.
            if (useCrap || Math.abs(m.m00) < eps && Math.abs(m.m10) < eps) {
                // singularity
                ret[0] = 0;
                // rotate only about y & z
                ret[1] = Math.atan2(-m.m20, m.m00);
                ret[2] = Math.atan2(-m.m12, m.m11);
            } else {
                // Yaw
                ret[0] = Math.atan2(m.m10, m.m00);
                double sr = Math.sin(ret[0]);
                double cr = Math.cos(ret[0]);

                // Pitch
                ret[1] = Math.atan2(-m.m20, cr * m.m00 + sr * m.m10);

                // Roll
                ret[2] = Math.atan2(sr * m.m02 - cr * m.m12, cr * m.m11 - sr * m.m01);
            }
        }
        return ret;
    }

    /**
     * engUnit is the only field read in this file, by writeUnitPrefs.
     */
    public enum Units {
        TEMPERATURE(TEMPUNIT_CELCIUS, TEMPUNIT_FARENHEIT),
        VELOCITY(VELOUNIT_METER_SECOND, VELOUNIT_FOOT_SECOND),
        DISTANCE(DISTUNIT_METER, DISTUNIT_FOOT),
        VOLUME_FLOW(VOLFLOWUNIT_METER3_SECOND, VOLFLOWUNIT_CFM),
        MASS_FRACTION(MASSFRACUNIT_KG_KG, MASSFRACUNIT_KG_KG),
        CONCENTRATION(CONCUNIT_MOL_MOL, CONCUNIT_MOL_MOL);

        public final int siUnit;
        public final int engUnit;

        private Units(int unit1, int unit2) {
            siUnit = unit1;
            engUnit = unit2;
        }
    }

    /**
     * Helper class that writes an entry name on one line, followed by its values separated by spaces on the next
     * line.
     *
     */
    private static class IniWriter {

        /**
         * Shared with writeViewpoints and writeUnitPrefs, which print raw lines to it directly.
         */
        final PrintWriter iniWriter;

        public IniWriter(OutputStream out) throws IOException {
            // Uses the platform default charset and has no autoflush, so flush must be called for
            // output to reach the stream.
            iniWriter = new PrintWriter(new OutputStreamWriter(out));
        }

        /**
         * Example: write("LIGHTPOS0", 0, 0, 0, 1) prints LIGHTPOS0 and then "0 0 0 1". With no
         * items an empty value line is still printed, and a null item throws on toString.
         */
        public void write(String name, Object... items) {

            iniWriter.println(name);
            for (int i = 0; i < items.length; ++i) {
                // space separate the data
                if (i != 0) {
                    iniWriter.print(' ');
                }
                iniWriter.print(items[i].toString());
            }
            iniWriter.println();
        }

        public void flush() {
            iniWriter.flush();
        }
    }


    /**
     * Selects which decomposition tr2rpy applies.
     */
    private enum Order {XYZ, ZYX}
}
