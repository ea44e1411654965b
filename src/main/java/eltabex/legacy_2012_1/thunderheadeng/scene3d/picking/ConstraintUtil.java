/*
 * Combines point, line and plane snap constraints: it tests whether two of them conflict and
 * computes the constraint that satisfies both. Both public entry points rank each argument and
 * swap the pair so the lower rank comes first, which halves the type pairs to handle. The generic
 * intersect dispatches to a typed overload that returns a contained input, a new point or line, or
 * throws NoIntersectionException. Tests use absolute tolerances of 1e-09, or 1e-12 on squared
 * distances.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Utilities for working with ISnapConstraint
 */
public class ConstraintUtil {
	/**
	 * Only a line paired with a line or plane can conflict; nulls, points and two planes give
	 * false, whatever the argument order.
	 */
	public static boolean conflict( ISnapConstraint a, ISnapConstraint b ) {
		if (a == null || b == null) return false;
		
		int rankA = rank(a);
		int rankB = rank(b);
		if (rankB < rankA) {
			// avoid duplication of code by reversing the argument order if necessary:
			ISnapConstraint tmp = a; a = b; b = tmp;
		}
		
		// now we know that the rank of a <= the rank of b
		if (a instanceof LineConstraint) {
			LineConstraint lc = (LineConstraint) a;
			if (b instanceof LineConstraint) {
				// return lines perpendicular
				LineConstraint lc2 = (LineConstraint) b;
				// For example, directions (1,0,0) and (0,2,0) normalize to a dot of 0, so they
				// conflict.
				return theUtil.eq0( Util3D.normalize(lc.dir).dot( Util3D.normalize(lc2.dir) ), 1e-09 );
			}
			else if (b instanceof PlanarConstraint) {
				// return line parallel to plane normal
				PlanarConstraint pc = (PlanarConstraint) b;
				// abs counts opposite directions too: direction (0,0,-3) against normal (0,0,1)
				// gives |-1| = 1.
				return theUtil.eq( Math.abs(Util3D.normalize(lc.dir).dot( pc.plane.getNormal())), 1, 1e-09 );
			}
		}
		
		return false;
	}
	
	/**
	 * Thrown when two constraints share no point within tolerance, and for pairs involving
	 * unranked types.
	 */
	public static class NoIntersectionException extends Exception {}
	
	
	
	/**
	 * A null argument acts as no constraint: the other one is returned unchanged, and two nulls
	 * give null.
	 */
	public static ISnapConstraint intersect( ISnapConstraint a, ISnapConstraint b ) 
		throws NoIntersectionException
	{
		if (a==null) {
			if (b==null) return null;
			else return b;
		} else if (b==null) {
			return a;
		}
		
		int rankA = rank(a);
		int rankB = rank(b);
		if (rankB < rankA) {
			// reverse args
			ISnapConstraint tmp = a; a = b; b = tmp;
		}
		
		// now guaranteed rank(a) <= rank(b)
		
		if (a instanceof PointConstraint) {
			PointConstraint pt0 = (PointConstraint)a;
			if (b instanceof PointConstraint) {
				PointConstraint pt1 = (PointConstraint)b;
				return intersect( pt0, pt1 );
			}
			else if (b instanceof LineConstraint) {
				LineConstraint line1 = (LineConstraint)b;
				return intersect( pt0, line1 );
			}
			else if (b instanceof PlanarConstraint) {
				PlanarConstraint p1 = (PlanarConstraint)b;
				return intersect( pt0, p1 );
			}
		} else if (a instanceof LineConstraint) {
			LineConstraint line0 = (LineConstraint)a;
			if (b instanceof LineConstraint) {
				LineConstraint line1 = (LineConstraint)b;
				return intersect( line0, line1 );
			}
			else if (b instanceof PlanarConstraint) {
				PlanarConstraint p1 = (PlanarConstraint)b;
				return intersect( line0, p1 );
			}
		} else if (a instanceof PlanarConstraint) {
			PlanarConstraint p0 = (PlanarConstraint)a;
			if (b instanceof PlanarConstraint) {
				PlanarConstraint p1 = (PlanarConstraint)b;
				return intersect( p0, p1 );
			}
		}

		// otherwise there is no intersection
		throw new NoIntersectionException();

	}
	
	/**
	 * Unknown types get 3, so after the swap they sit in b (or both are unknown) and reach the
	 * exception.
	 */
	private static int rank( ISnapConstraint c ) {
		if (c instanceof PointConstraint) return 0;
		else if (c instanceof LineConstraint) return 1;
		else if (c instanceof PlanarConstraint) return 2;
		else return 3;
	}


	public static ISnapConstraint intersect( PointConstraint pt0, PointConstraint pt1 )
		throws NoIntersectionException
	{
		// Coincident points return the first argument instead of a new constraint.
		if (theUtil.eq0( pt0.p.distance(pt1.p), 1e-09 )) return pt0;
		else throw new NoIntersectionException();
	}
	
	
	public static ISnapConstraint intersect( PointConstraint pt0, LineConstraint line1 ) 
		throws NoIntersectionException
	{
		// This is a squared distance, so 1e-12 means the point lies within 1e-06 of the line.
		if (theUtil.eq0(Inter3D.distSqToNearestPtOnLine( line1.p, line1.dir, pt0.p ), 
				1e-12 )) return pt0;
		else throw new NoIntersectionException();
	}
	
	public static ISnapConstraint intersect( PointConstraint pt0, PlanarConstraint plane1 ) 
		throws NoIntersectionException
	{
		if (theUtil.eq0(plane1.plane.distance( pt0.p ), 1e-09)) 
			return pt0; else throw new NoIntersectionException();
	}
	
	public static ISnapConstraint intersect( LineConstraint line0, LineConstraint line1 ) 
		throws NoIntersectionException
	{
		// abs folds antiparallel directions together with parallel ones.
		final double cos = Math.abs(Util3D.normalize(line0.dir).dot( Util3D.normalize(line1.dir)));
		final double epsAng = 1e-09;

		// Parallel lines meet only if line1's anchor lies on line0, in which case they are the
		// same line and line0 is returned.
		if (theUtil.eq(cos,1,epsAng)) {
			// colinear or parallel:
			if (theUtil.eq0(
					Inter3D.distSqToNearestPtOnLine( line0.p, line0.dir, line1.p ),
					1e-12)) return line0;
			else throw new NoIntersectionException();
		} else {
			// skewed
			Point3d p0 = new Point3d(), p1 = new Point3d();
			// The lines meet only if their closest points coincide within 1e-09, yielding a single
			// point constraint.
			if (Inter3D.lineLineProximity(p0, p1, 
					line0.p, line0.dir,
					line1.p, line1.dir)) 
			{
				if (theUtil.eq0(p0.distance(p1), 1e-09))
					return new PointConstraint(p0); 

			}
			
			throw new NoIntersectionException();
		}
	}
	
	public static ISnapConstraint intersect( LineConstraint line0, PlanarConstraint plane1 ) 
		throws NoIntersectionException
	{
		// A direction perpendicular to the normal means the line runs parallel to the plane: it
		// lies in it or misses it.
		if (theUtil.eq0(plane1.plane.getNormal().dot(line0.dir), 1e-09)) 
		{
			// check also for containment
			if (theUtil.eq0(plane1.plane.distance(line0.p), 1e-09)) 
				return line0;
			else throw new NoIntersectionException();
		}
		else {
			Point3d hit = Inter3D.linePlaneIntersection( 
				line0.p, line0.dir, plane1.plane, 1e-09);
			// A null from the helper is reported as no intersection.
			if (hit != null) return new PointConstraint(hit);
			else throw new NoIntersectionException();
		}
	}
	

	public static ISnapConstraint intersect( PlanarConstraint p0, PlanarConstraint p1 ) 
		throws NoIntersectionException
	{
		final double dot = Math.abs(p0.plane.getNormal().dot( p1.plane.getNormal() ));
		if (theUtil.eq(dot,1,1e-09)) {
			// planes are parallel
			if (theUtil.eq0(p0.plane.distance(p1.plane.getPointOnPlane()), 1e-09))
				return p0;	// point on plane1 is on plane0, so they must be identical
			else throw new NoIntersectionException();
		}
		
		// The result is read as a point on the line followed by its direction.
		Tuple3d[] isect = Inter3D.planePlaneIsect( p0.plane, p1.plane, 1e-09);
		if (isect != null) 
			return new LineConstraint( (Point3d) isect[0], (Vector3d) isect[1] );
		else throw new NoIntersectionException();
	}
}
