/*
 * Models a straight segment from p1 to p2, where parameter t runs from 0 at p1 to 1 at p2. Point,
 * tangent, closest-point and intersection queries are handed to the Util2D and Inter2D helpers.
 * getIsects passes the work to the other curve's segment routine and then reorders the parameter
 * pairs. The two endpoint objects are held by reference and changed in place, so anything else
 * holding them sees every change.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;

public class LineSeg2D extends AParametric2D implements IParametric2D {

    public final Point2d p1;
    public final Point2d p2;

    /**
     * The points are stored without copying, so later changes to the caller's objects move this
     * segment.
     */
    public LineSeg2D(Point2d p1, Point2d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public double length() {
        return p1.distance(p2);
    }

    @Override
    public boolean isValid(double epsilon) {
        return !p1.epsilonEquals(p2, epsilon);
    }

    @Override
    public void setBegin(Point2d p) {
        // Overwrites p1's coordinates in place instead of replacing the reference, so a segment
        // from reverse() that shares this object moves too.
        p1.set(p);
    }

    @Override
    public void setEnd(Point2d p) {
        p2.set(p);
    }

    @Override
    public boolean epsilonEquals(IParametric2D other, double epsilon) {
        if (this == other) return true;
        if (!(other instanceof LineSeg2D)) return false;
        LineSeg2D that = (LineSeg2D) other;
        return p1.epsilonEquals(that.p1, epsilon) && p2.epsilonEquals(that.p2, epsilon);
    }

    @Override
    public Point2d get(double t) {
        return Util2D.linePoint(p1, p2, t);
    }

    @Override
    public Vector2d getTangent(double t) {
        // The result is the same for every t because a straight segment's direction does not
        // change, so t is ignored.
        return Util2D.vector(p1, p2);
    }

    @Override
    public double getClosestT(Point2d p) {
        return Inter2D.nearestTOnLineSeg(p, p1, p2);
    }

    @Override
    public List<double[]> getLineIsects(Point2d orig, Vector2d d, double distTol) {
        double[] t = Inter2D.isectLineLine(p1, Util2D.vector(p1, p2), orig, d, distTol);
        if (t == null)
            return Collections.emptyList();
        // Only t[0], the parameter along this segment, is checked against 0..1, and t[1] is passed
        // through unchanged.
        t[0] = Util.clampTIfValid(t[0], 0, 1, distTol);
        if (Double.isNaN(t[0])) {
            // lines intersect away from the segment
            return Collections.emptyList();
        }
        return Collections.singletonList(t);
    }

    @Override
    public List<double[]> getIsects(IParametric2D other, double distTol) {
        List<double[]> isects = other.getLinesegIsects(p1, p2, distTol);
        // The other curve reports each hit with its own parameter first, so the pair is swapped in
        // place to put this segment's parameter first.
        for (double[] t : isects) {
            double tmp = t[0];
            t[0] = t[1];
            t[1] = tmp;
        }
        return isects;
    }

    @Override
    public List<double[][]> getAlignedSegs(IParametric2D other, double distTol) {
        // Overlap is only computed between two line segments, so any other curve type gives an
        // empty list.
        if (!(other instanceof LineSeg2D)) {
            return Collections.emptyList();
        }
        LineSeg2D that = (LineSeg2D) other;
        double[][] segs = Inter2D.lineSeglineSegOverlap(p1, p2, that.p1, that.p2, distTol);
        if (segs == null) return Collections.emptyList();
        List<double[][]> retVal = new ArrayList<double[][]>(1);
        retVal.add(segs);
        return retVal;
    }

    @Override
    public IParametric2D subsegment(double t1, double t2) {
        // Clamping keeps the piece inside the segment's ends. If t1 > t2, the new piece runs from
        // p2's side back toward p1.
        t1 = Util.clampT(t1, 0, 1);
        t2 = Util.clampT(t2, 0, 1);
        return new LineSeg2D(get(t1), get(t2));
    }

    @Override
    public void append(Path2D.Double path) {
        // Only the end point is added, so the path's current point must already be at p1, for
        // example from a moveTo or the previous piece.
        path.lineTo(p2.x, p2.y);
    }

    @Override
    public IParametric2D reverse() {
        // The new segment holds the same two point objects in swapped order.
        return new LineSeg2D(p2, p1);
    }

    @Override
    public String toString() {
        return super.toString() + ": " + p1 + " -> " + p2;
    }
}
