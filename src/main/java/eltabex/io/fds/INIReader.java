/*
 * Turns the viewpoint sections of an FDS .ini file into View objects with a perspective camera, a
 * navigation tool and an optional section box. read scans the file line by line and hands each
 * VIEWPOINT5 or VIEWPOINT6 header to a reader that differs only in how it parses the orientation
 * block. Both feed readViewpoint, which rebuilds a view matrix from the stored angles and offsets,
 * scales the file's grid-relative coordinates back into world units, then inverts the matrix to
 * recover the eye, look-at point and up vector. Problems that only skip one viewpoint go into the
 * shared warning report; anything else aborts the read.
 */
package eltabex.io.fds;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.function.UnaryOperator;
import java.util.stream.DoubleStream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.FileWarningReport;

/** Reads FDS viewpoint data from an .ini file. */
public class INIReader {

    /**
     * Collects the warnings from every read call made on this reader, so one report can cover
     * several files.
     */
    private final FileWarningReport d_warnings = new FileWarningReport();
    /**
     * Supplies the default section-box extents for viewpoints that clip some faces but not others.
     */
    private final AABox d_modelBounds;
    /**
     * When valid, its largest side and its minimum corner turn the file's normalized coordinates
     * back into world coordinates; when invalid, coordinates are used unchanged.
     */
    private final AABox d_gridBounds;

    /**
     * Creates reader.
     * @param modelBounds Model bounding box.
     * @param gridBounds Computational grid bounding box.
     */
    public INIReader(AABox modelBounds, AABox gridBounds) {
        d_modelBounds = modelBounds;
        d_gridBounds = gridBounds;
    }

    /**
     * Returns warnings encountered during read.
     * @return Warnings encountered during read.
     */
    public FileWarningReport getWarnings() { return d_warnings; }
    
    /**
     * Reads from an .ini file.
     * @param stream Input stream containing the file contents.
     * @return Views read, in reverse order of the file.
     * @throws IOException If stream errors.
     * @throws ParseException If the stream is unreadable as an .ini file.
     */
    public Collection<IPyroObject> read(InputStream stream) throws IOException, ParseException {
        // Filled as an ArrayList, which the cast in the reversal loop below depends on.
        Collection<IPyroObject> objs = new ArrayList<>();
        
        Type readMode = Type.UNKNOWN;
        LineScanner s = new LineScanner(stream);
        
        try {
            while (true) {
                String line;
                try {
                    // Running out of lines while looking for a section header is the normal end of
                    // the file, not a parse error.
                    line = s.nextLine();
                } catch (NoSuchElementException ex) {
                    break;
                }
                
                if (line == null) { break; }
                
                Type type;
                try {
                    // Header matching ignores case and surrounding whitespace, so " viewpoint6 "
                    // selects VIEWPOINT6; any line that names no constant, including data lines of
                    // unknown sections, becomes UNKNOWN and is skipped.
                    type = Type.valueOf(line.trim().toUpperCase());
                } catch (Throwable ex) {
                    type = Type.UNKNOWN;
                }
                
                switch (type) {
                    case VIEWPOINT5:
                        readViewpoint5(s, objs);
                        break;

                    case VIEWPOINT6:
                        readViewpoint6(s, objs);
                        break;
                        
                    default:
                        // Unknown section
                        continue;
                }
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Throwable ex) {
            // Any failure other than a stream error, such as a scanner running out of tokens
            // inside a viewpoint, is reported as a ParseException at the scanner's current line.
            throw new ParseException(ex.getLocalizedMessage(), s.line);
        }
        
        // Reverse order of views.
        List<IPyroObject> views = new ArrayList<>();
        // Walks the list from the last view to the first, so a file holding views A, B, C returns
        // C, B, A.
        for (int i = objs.size() - 1; i >= 0; --i) {
            views.add(((List<IPyroObject>) objs).get(i));
        }
        
        return views;
    }

    private interface CheckedFunction<T, R, E extends Throwable> {
        R apply(T input) throws E;
    };
    
    /**
     * Reads and discards the four rows of a 4x4 matrix so the scanner stays aligned with the lines
     * that follow, then reports an identity orientation.
     */
    private void readViewpoint5(LineScanner s, Collection<IPyroObject> objs) throws Throwable {
        readViewpoint(s, objs, new CheckedFunction<LineScanner, Matrix4d, Throwable>() {
            public Matrix4d apply(LineScanner input) throws Throwable {
                input.nextDoubles(4); input.nextLine();
                input.nextDoubles(4); input.nextLine();
                input.nextDoubles(4); input.nextLine();
                input.nextDoubles(4); input.nextLine();
                Matrix4d mat = new Matrix4d();
                mat.setIdentity();
                return mat;
            }
        });
    }
        
    private void readViewpoint6(LineScanner s, Collection<IPyroObject> objs) throws Throwable {
        readViewpoint(s, objs, new CheckedFunction<LineScanner, Matrix4d, Throwable>() {
            public Matrix4d apply(LineScanner input) throws Throwable {
                // vecmath's Quat4d(double[]) takes the four values as x, y, z, w and normalizes
                // them before the matrix is built.
                double[] quat = input.nextDoubles(4); input.nextLine();
                Quat4d quat4d = new Quat4d(quat);
                Matrix4d mat = new Matrix4d();
                mat.set(quat4d);
                return mat;
            }
        });
    }
    
    /**
     * The field order and line breaks of a viewpoint block are fixed; the discarded reads keep the
     * scanner in step. Every line is consumed even when the viewpoint is rejected, so the next
     * section header is still found.
     */
    private void readViewpoint(LineScanner s, Collection<IPyroObject> objs, 
            CheckedFunction<LineScanner, Matrix4d, Throwable> readOrientation) throws Throwable {
        boolean parseFailed = false;
        
        int rotationtype = s.nextInt(); s.nextInt(); s.nextInt(); s.nextLine();
        double[] centervector = s.nextDoubles(3); s.nextDouble();
        // The zoom value from the file is skipped and a fixed zoom of 1.0 is used instead.
        double defaultZoomConst = 1.0; s.nextInt(); s.nextLine();
        double azim_ciewAngle = s.nextDouble();
        double elev_ciewAngle = s.nextDouble();
        double orientnode_Angle = s.nextDouble();
        int orthographic = s.nextInt();
        if (orthographic != 0) {
            d_warnings.addWarning(s.newWarning(
                    Intl.intl("Orthographic projections are not supported."),
                    Intl.intl("Skipped viewpoint.")));
            parseFailed = true;
        }
        s.nextLine();
        double[] vectorOffset_ciewVector = s.nextDoubles(3); s.nextLine();
        double[] upvector_ciewVector = s.nextDoubles(2); s.nextLine();
        Matrix4d orientation = readOrientation.apply(s);
        int clipType = s.nextInt();
        int[] clipFlags = s.nextInts(6); s.nextLine();
        double[] clipDistances = s.nextDoubles(6); s.nextLine();
        // The view name is the whole remaining line, so it may contain spaces.
        String viewName = s.nextLine();

        // Returns only after all of the block's lines have been read, so rejecting an orthographic
        // viewpoint does not desynchronize the scanner.
        if (parseFailed) {
            // already warned
            return;
        }
        
        View view = new View(viewName);
        
        Matrix4d fixOrientation = new Matrix4d();
        fixOrientation.setIdentity();
        
        // Viewpoint coordinates are normalized to the grid; scale and translate them back.
        
        double sceneScale; {
            if (!d_gridBounds.isValid()) {
                sceneScale = 1.0;
            } else {
                AABox grid = d_gridBounds;
                // With a 10 x 20 x 5 grid the scale is 20, which keeps the aspect ratio by
                // stretching every axis by the same amount.
                sceneScale = DoubleStream.of(grid.getWidth(), grid.getHeight(), grid.getDepth())
                        .max().getAsDouble();
            }
        }
        
        double[] sceneTrans;
        if (!d_gridBounds.isValid()) {
            sceneTrans = new double[] { 0.0, 0.0, 0.0 };
        } else {
            sceneTrans = new double[] { d_gridBounds.getMinX(), d_gridBounds.getMinY(), d_gridBounds.getMinZ() };
        }
        
        // Maps each coordinate to value * scale + grid minimum; with scale 20 and minimum (-5, 0,
        // 0), the point (0.5, 0.5, 0) becomes (5, 10, 0).
        UnaryOperator<double[]> gridTrans = (double[] in) -> {
            double[] out = Arrays.copyOf(in, in.length);
            for (int i = 0; i < in.length; ++i) {
                out[i] = in[i] * sceneScale + sceneTrans[i];
            }
            return out;
        };
        
        // Multiplying by this value turns the degree values from the file into the radians that
        // Math.sin and Math.cos expect.
        final double DEGREES_PER_RADIAN = Math.PI / 180;
        double cameraTranslation = 0.0;
        double surfaceOrientAngle = orientnode_Angle * DEGREES_PER_RADIAN;
        double xLookAngle = azim_ciewAngle * DEGREES_PER_RADIAN;
        double yLookAngle = elev_ciewAngle * DEGREES_PER_RADIAN;
        double[] cameraPos = gridTrans.apply(vectorOffset_ciewVector);
        double[] cameraUp = new double[] { 0.0, 0.0, 1.0 };
        double[] cameraNextPos = gridTrans.apply(centervector);
        // With a rotation of 0 and a tilt of 90 degrees, the face vector below works out to about
        // (0, 0, 1).
        double[] surfaceNormal = new double[] { 0.0, 90.0, 0.0 }; // points up (+Z)
        double surfaceRot0 = surfaceNormal[0] * DEGREES_PER_RADIAN;
        double surfaceRot1 = surfaceNormal[1] * DEGREES_PER_RADIAN;
        Vector3d surfaceFaceV = new Vector3d(
                Math.cos(surfaceRot0) * Math.cos(surfaceRot1),
                Math.sin(surfaceRot0) * Math.cos(surfaceRot1),
                Math.sin(surfaceRot1)
        );
        // rotate camera
        {
            double sinXX = Math.sin(xLookAngle);
            double cosXX = Math.cos(xLookAngle);
            double sinYX = Math.sin(yLookAngle);
            double cosYX = Math.cos(yLookAngle);
            double cosRotXZ = Math.cos(surfaceOrientAngle);
            double sinRotXZ = Math.sin(surfaceOrientAngle);

            double dxX, dxY;
            // These are the angle-sum identities, so dxX = sin(azimuth + elevation) and dxY =
            // cos(azimuth + elevation); an azimuth of 90 with an elevation of 0 gives a direction
            // of (1, 0).
            dxX = sinYX * cosXX + cosYX * sinXX;
            dxY = cosYX * cosXX - sinYX * sinXX;

            // cameraTranslation is 0, so the look-at origin is just the denormalized center
            // vector.
            double xP = cameraNextPos[0] + cameraTranslation * dxY;
            double yP = cameraNextPos[1] - cameraTranslation * dxX;
            double zP = cameraNextPos[2];

            fixOrientation.mul(gluLookAt(xP, yP, zP, 
                    xP + dxX * cosRotXZ, yP + dxY * cosRotXZ, zP + sinRotXZ,
                    cameraUp[0], cameraUp[1], cameraUp[2]));
        }
        
        fixOrientation.mul(Util.translateMat(cameraPos[0], cameraPos[1], cameraPos[2]));
        Vector3d nextDir = new Vector3d(0.0, 0.0, 1.0);
        Vector3d axis = new Vector3d();
        // The face vector and +Z are nearly parallel, so the axis-angle rotation added here is
        // close to zero.
        double angle = rotateu2v(surfaceFaceV, nextDir, axis);
        fixOrientation.mul(Util.rotMat(axis.x, axis.y, axis.z, angle));
        fixOrientation.mul(Util.rotMat(nextDir.x, nextDir.y, nextDir.z, DEGREES_PER_RADIAN * surfaceNormal[2]));

        // Only type 3 uses the parsed orientation matrix. Type 0 adds an elevation turn about X
        // and an azimuth turn about Z, and every other type adds only the Z turn.
        if (rotationtype == ROTATION_3AXIS) {
            // Three-axis rotation uses the stored orientation matrix
            fixOrientation.mul(orientation);
        } else {
            if (rotationtype == ROTATION_2AXIS) {
                fixOrientation.mul(Util.rotMat(1.0, 0.0, 0.0, DEGREES_PER_RADIAN * upvector_ciewVector[1]));
            }
            fixOrientation.mul(Util.rotMat(0.0, 0.0, 1.0, DEGREES_PER_RADIAN * upvector_ciewVector[0]));
        }
        fixOrientation.mul(Util.translateMat(-cameraPos[0], -cameraPos[1], -cameraPos[2]));

        try {
            // vecmath signals a singular matrix with an exception; that viewpoint is skipped with
            // a warning instead of failing the whole read.
            fixOrientation.invert();
        } catch (Throwable ex) {
            d_warnings.addWarning(s.newWarning(
                    String.format(Intl.intl("Cannot reconstruct view angle from viewpoint, \"%s\"."), viewName),
                    Intl.intl("Skipped viewpoint.")));
            return;
        }
        
        // Once inverted, the matrix maps camera space to world space. The camera-space origin, a
        // point one unit down -Z, and the +Y vector therefore become the eye, a point along the
        // view direction, and the up vector.
        Point3d eye = new Point3d(0.0, 0.0, 0.0);
        Point3d negZ = new Point3d(0.0, 0.0, -1.0);
        Vector3d up = new Vector3d(0.0, 1.0, 0.0);
        fixOrientation.transform(eye);
        fixOrientation.transform(negZ);
        fixOrientation.transform(up);
        
        // The look-at point is set at the same distance from the eye as the file's center vector
        // is from its offset vector.
        double camRadius = new Point3d(cameraNextPos).distance(new Point3d(cameraPos));

        Vector3d positionOffset = Util3D.vectorN(eye, negZ);
        positionOffset.scale(camRadius);
        
        Point3d lookAt = Util3D.add(eye, positionOffset);
        
        Point2d location = new Point2d(0.0, 0.0);
        double nearClip = 0.1;
        double farClip = 10000.0;
        double fovy = Math.PI/4;
        CameraRecord record = new CameraRecord(eye, lookAt, up, defaultZoomConst, location,
                nearClip, farClip, new PerspectiveCamera.FrustumRecord(fovy));

        View.NavTool tool;
        switch (rotationtype) {
            // Rotation types without a case of their own, such as 2, get the orbit tool like the
            // 2-axis and 3-axis types.
            default:
            case ROTATION_2AXIS:
            case ROTATION_3AXIS:
                tool = View.NavTool.ORBIT;
                break;
            case ROTATION_EYECENTERED:
                tool = View.NavTool.ROAM;
                break;
        }
        
        view.set(View.PROP_CAMERA, new CameraState(record));
        view.set(View.PROP_NAV_TOOL, tool);
        
        // A nonzero clip type gives the view a section box. Faces whose flag is off keep the
        // enlarged model bounds, and faces whose flag is on take the file's distance.
        if (clipType != 0) {
            AABox box = d_modelBounds.scale(1.1); // 1/10 margin beyond bounding box
            
            // The indices run minX, minY, minZ, maxX, maxY, maxZ, matching the order of the clip
            // flags and distances.
            double[] bounds = new double[] {
                box.getMinX(), box.getMinY(), box.getMinZ(),
                box.getMaxX(), box.getMaxY(), box.getMaxZ(),
            };
            
            for (int i = 0; i < 6; ++i) {
                // For example, flags {1,0,0,0,0,0} with a first distance of 2.0 move only the
                // minimum X face, to 2.0.
                if (clipFlags[i] != 0) {
                    bounds[i] = clipDistances[i];
                }
            }
            
            AABox clip = new AABox(
                    bounds[0], bounds[1], bounds[2], 
                    bounds[3], bounds[4], bounds[5]);
            
            SectionBox clipObj = new SectionBox(new AABoxGeom(clip));
            view.set(View.PROP_SECTION_BOX, clipObj);
        }
        
        objs.add(view);
    }
    
    /**
     * Values of the file's rotation type field; types 0 and 3 also decide whether the parsed
     * orientation matrix is used.
     */
    private static final int ROTATION_3AXIS = 0x3;
    private static final int ROTATION_EYECENTERED = 0x1;
    private static final int ROTATION_2AXIS = 0x0;
    
    /**
     * Writes the unit rotation axis taking u toward v into out and returns the angle between them
     * in radians. The cosine is clamped to [-1, 1] so rounding cannot push acos outside its
     * domain. If the cross product or either input has zero length, it returns the +Z axis with
     * angle 0.
     */
    private static double rotateu2v(Vector3d u, Vector3d v, Vector3d out) {
        out.cross(u, v);
        double norm = Util3D.safeNormalize(out, 0.0);
        double maguPre = Util3D.safeNormalize(u, 0.0);
        double magvPre = Util3D.safeNormalize(v, 0.0);
        if (norm <= 0.0 || maguPre <= 0.0 || magvPre <= 0.0) {
            out.x = 0.0;
            out.y = 0.0;
            out.z = 1.0;
            return 0.0;
        }
        out.x /= norm;
        out.y /= norm;
        out.z /= norm;
        return Math.acos(Util.clampT(u.dot(v) / (maguPre * magvPre), -1.0, 1.0));
    }
    
    /**
     * Builds a view matrix whose rows are the side, corrected up, and negated viewing direction,
     * then post-multiplies it by the matrix from translateMat for the negated eye coordinates.
     */
    private static Matrix4d gluLookAt(double eyex, double eyey, double eyez, double centerx, double centery, double centerz, double upx, double upy, double upz)
    {
        Vector3d eyeDir = Util3D.vectorN(new Point3d(eyex, eyey, eyez), new Point3d(centerx, centery, centerz));
        Vector3d up = new Vector3d(upx, upy, upz);
        up.normalize();
        Vector3d side = Util3D.cross(eyeDir, up);
        Vector3d correctedUp = Util3D.cross(side, eyeDir);
        
        Matrix4d out = new Matrix4d(
                side.x, side.y, side.z, 0.0,
                correctedUp.x, correctedUp.y, correctedUp.z, 0.0,
                -eyeDir.x, -eyeDir.y, -eyeDir.z, 0.0,
                0.0, 0.0, 0.0, 1.0
        );
        out.mul(Util.translateMat(-eyex, -eyey, -eyez));
        return out;
    }
    
    /**
     * Splits a line on spaces and tabs and drops empty tokens, so "1  2\t3" yields three tokens.
     */
    private static List<String> getTokens(String line) {
        StringTokenizer tok = new StringTokenizer(line, " \t");
        List<String> out = new ArrayList<>(tok.countTokens());
        while (tok.hasMoreTokens()) {
            out.add(tok.nextToken());
        }
        return out;
    }

    /**
     * Constant names are compared against trimmed, upper-cased header lines in read.
     */
    private enum Type {
        UNKNOWN,
        VIEWPOINT5,
        VIEWPOINT6,
    }
}
