/*
 * Turns the merged-grid boundary faces into vents. For each grid it takes the faces from its
 * BoundaryInfo that lie in the plane of one of the requested sides. Each face is split into
 * pieces, and each piece's bounding rectangle becomes a named Vent with the given surface. Vents
 * are sorted per grid, and grids without vents are left out of the result.
 */
package eltabex.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.Pair;

public class GridUtil
{
    /**
     * The six sides of a grid's bounding box, declared in the same min/max, X/Y/Z order as the
     * GRIDFACE constants.
     */
    public enum GridFace
    {
        XMIN, XMAX, YMIN, YMAX, ZMIN, ZMAX;

        /**
         * Builds the side's plane from the grid bounds, with the normal along the side's axis
         * pointing away from the box. The offset sign is flipped between min and max sides.
         */
        public Plane3d getPlane( Grid grid )
        {
            AABox box = grid.getBounds();
            switch (this) {
            case XMIN:
                return new Plane3d( -1., 0., 0., box.getMinX() );
            case XMAX:
                return new Plane3d( 1., 0., 0., -box.getMaxX() );
            case YMIN:
                return new Plane3d( 0., -1., 0., box.getMinY() );
            case YMAX:
                return new Plane3d( 0., 1., 0., -box.getMaxY() );
            case ZMIN:
                return new Plane3d( 0., 0., -1., box.getMinZ() );
            case ZMAX:
                return new Plane3d( 0., 0., 1., -box.getMaxZ() );
            }
            assert false;
            return null;
        }
    }


    /**
     * boundInfos is the per-grid map from GridMergeUtil.getGridBoundary; a grid with no entry is
     * skipped. With no sides given, no face matches and the result is empty.
     */
    public static List<Pair<Grid, List<Vent>>> constructVents( Collection<? extends Grid> grids,
        Map<Grid, GridMergeUtil.BoundaryInfo> boundInfos, Surface surf, GridFace... sides )
    {
	List<Pair<Grid, List<Vent>>> vents = new ArrayList<Pair<Grid, List<Vent>>>();
	for ( Grid grid : grids ) {
	    GridMergeUtil.BoundaryInfo boundInfo = boundInfos.get(grid);
	    if (boundInfo == null)
		continue;

	    List<Vent> gridVents = new ArrayList<Vent>();
	    for ( Face face : boundInfo.faces ) {
		GridFace matchedSide = null;
		for ( GridFace side : sides ) {
		    Plane3d plane = side.getPlane(grid);
		    // Planes match in either orientation within 1e-9. The first matching side names the
		    // vent.
		    if (equal( face.plane, plane, 1e-9 )) {
			matchedSide = side;
			break;
		    }
		}

		if (matchedSide == null)
		    continue;

                // The vent is built from each piece's bounding box, so a non-rectangular face must
                // be split first or its vent would cover more than the face.
                for ( Face dividedFace : divideFaces(face) ) {
                    AABox bounds = dividedFace.getBounds();
                    AARectangle rect = AARectangle.construct( bounds.getMin(), bounds.getMax(), false );
                    // A piece whose bounds cannot form an axis-aligned rectangle is reported on
                    // stderr and dropped; the other pieces still become vents.
                    if (rect == null) {
                        System.err.println( "Could not construct vent face from mesh boundary." );
                        continue;
                    }
                    gridVents.add( new Vent(String.format(
                        Intl.intl("Mesh Vent: %1$s [%2$s]"), grid.getName(), matchedSide.name()), surf, rect) );
                }
	    }

            if (gridVents.isEmpty())
                continue;
            gridVents = Util.sort(gridVents);

            vents.add( new Pair<Grid, List<Vent>>(grid, gridVents) );
	}

        return vents;
    }


    /**
      * Splits the face along lines through its edges that run along the cut axis.
     **/
    private static Collection<Face> divideFaces( Face face )
    {
        // Cut along X for faces facing Z, otherwise along Z.
        int axis = Util3D.getClosestAxis( face.plane.getNormal() ) == 2 ? 0 : 2;
    
        // Collects the edges whose start tangent is closest to the cut axis. Each is then extended
        // across the whole face, so the cut lines split the outline into bands.
        List<LineSeg> vectors = new ArrayList<LineSeg>();
        for (FaceLoop loop : face.edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                if (Util3D.getClosestAxis( eu.getTangent(0.) ) == axis)
                    vectors.add( new LineSeg(eu.v1().loc, eu.v2().loc) );
            }
        }

        // With no edge along the cut axis, the face is returned whole.
        if (vectors.isEmpty())
            return Arrays.asList(face);
        
        AABox bounds = face.getBounds();
        Model cutGeom = new Model();
        // The face is copied into a scratch model under group 0, so the added edges split the copy
        // and never the merged model.
        cutGeom.addFace( face, new int[] {0} );
        for (LineSeg vect : vectors) {
            Vector3d tangent = vect.getTangent(0., ICurve.Orient.POSITIVE, false);
            // The edge's line is clipped to the face bounds, giving two parameters whose points
            // are the ends of a cut that spans the face; a line that misses the box is skipped.
            double[] d = Inter3D.lineAABoxIsect( vect.p1, tangent,
                bounds.getMin(), bounds.getMax(), 1e-9);
            if (d == null)
                continue;
            Point3d pt1 = vect.evaluate(d[0]);
            Point3d pt2 = vect.evaluate(d[1]);
            cutGeom.addEdge( 0, new LineSeg3D(pt1, pt2) );
        }

        return cutGeom.getFaces();
    }


    /**
     * True when the planes match within eps in either orientation, so side matching ignores which
     * way a face's normal points.
     */
    protected static boolean equal( Plane3d p1, Plane3d p2, double eps )
    {
	return p1.epsilonEquals( p2, eps ) || p1.epsilonEquals( p2.negate(), eps );
    }


} // end of GridUtil class
