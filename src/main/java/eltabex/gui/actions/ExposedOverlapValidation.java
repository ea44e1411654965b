/*
 * Pre-run validation that finds enabled obstructions which use a layered surface with an EXPOSED
 * backing and whose geometry reaches into a region where two enabled meshes meet with non-matching
 * cells. It works in three stages, and each stage can end early with an empty set. First it
 * collects suspect obstructions. Next it computes, for each pair of meshes that touch along a face
 * with misaligned grid lines, a thin region one cell deep on either side of that face. Last it
 * searches each suspect's geometry against those regions. getPrompt builds the warning shown with
 * the number of returned objects.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class ExposedOverlapValidation extends ARunFDSValidation
{
	/**
	 * Returns a HashSet of obstructions, so one touching several regions is listed only once.
	 */
	public static Collection<IPyroObject> getExposedOverlapObst( final EltaBex sim, final PyroMod engine )
	{
		// Check if any object is using a layer surface with an exposed backing. (avoid some overhead)
		final Collection<IObstruction> suspectObst = new ArrayDeque<IObstruction>();
		for( IObstruction o : engine.getObstructions().flatten( IObstruction.class, x -> x.isEnabled() ) )
			for( Surface s : o.getSurfaces() )
				if( s.getSurfDesc() instanceof LayeredSurfDesc && ((LayeredSurfDesc)s.getSurfDesc()).d_surfComp.d_backing instanceof Backing.Exposed )
				{
					suspectObst.add( o );
					// One qualifying surface is enough; break stops scanning this obstruction's
					// other surfaces so it is added once.
					break;
				}
		if( suspectObst.isEmpty() )
			return Collections.emptySet();

		// Look for adjacent meshes that don't align entirely.
		Deque<Grid> overlap = new ArrayDeque<Grid>( engine.getGridManager().flatten( x -> x.isEnabled() ) );
		final Deque<AABox> adjacentRegions = new ArrayDeque<AABox>();
		while( !overlap.isEmpty() )
		{
			Grid g = overlap.removeFirst();
			for( Grid o : overlap )
			{
				AABox candidate = getAdjacentRegion( g, o );
				if( candidate != null )
					adjacentRegions.add( candidate );
			}
		}
		if( adjacentRegions.isEmpty() )
			return Collections.emptySet();

		// Look for mesh adjacent regions that overlap with exposed materials.
		final Collection<IPyroObject> warnFor = new HashSet<IPyroObject>();
		for( final IObstruction o : suspectObst )
		{
			AABox ob = o.getBounds();
			for( AABox zone : adjacentRegions )
			{
				// The cheap bounding-box test with 1e-6 tolerance runs first, and only boxes that
				// pass trigger the geometry search with the zone as the test.
				if( ob.intersects( zone, 1.0e-6 ) )
					try
					{
						// The search reports primitives through mark; the first positive
						// containment records the obstruction and throws CancellationException to
						// stop the rest of this search.
						o.getGeom().find( (ITest)zone, new IResult<IPrimitive>()
						{
							@Override
							public void mark( IPrimitive item, Containment test )
							{
								if( test.positive )
								{
									warnFor.add( o );
									throw new CancellationException();
								}
							}
						} );
					}
					catch( CancellationException ex )
					{
						// The cancellation only ends the search for this zone; the loop still goes
						// on to the remaining zones even though o is already recorded.
						;
					}
			}
		}
		return warnFor;
	}

	/**
	 * Determine if the two grids are face adjacent with misaligned meshes.
	 * 
	 * @param g
	 *            Candidate box.
	 * @param o
	 *            Other candidate box.
	 * @return <code>null</code> if the grids aren't face adjacent to each other or the grids contain complimentary cells.
	 */
	private static AABox getAdjacentRegion( final Grid g, final Grid o )
	{
		// Boxes farther apart than 1e-6 cannot share a face, so the pair yields no region.
		if( g.getBounds().test( o.getBounds(), 1.0e-6 ) == Containment.OUTSIDE )
			return null;

		Pair<Point3d, Point3d> overlap = ExposedOverlapValidation.getOverlap( g, o );

		Integer X = 0;
		Integer Y = 1;
		Integer Z = 2;
		List<Pair<Integer, Double>> pOLap = new ArrayList<Pair<Integer, Double>>();
		pOLap.add( new Pair<Integer, Double>( X, overlap.v2.x - overlap.v1.x ) );
		pOLap.add( new Pair<Integer, Double>( Y, overlap.v2.y - overlap.v1.y ) );
		pOLap.add( new Pair<Integer, Double>( Z, overlap.v2.z - overlap.v1.z ) );

		//sort
		Collections.sort( pOLap, new Comparator<Pair<Integer, Double>>()
		{
			@Override
			public int compare( Pair<Integer, Double> o1, Pair<Integer, Double> o2 )
			{
				return Double.compare( o1.v2, o2.v2 );
			}
		} );

		// The axis with the smallest overlap extent is taken as the face normal: two meshes
		// sharing the plane x=2 over y 0..3 and z 0..1 give extents (0, 3, 1), so d is X.
		int d = pOLap.get( 0 ).v1;
		AABox top;
		AABox bottom;
		if( d == X )
		{
			// Face contact needs real extent on the other two axes; a shared edge or corner, with
			// extent under 1e-6, gives no region.
			if( overlap.v2.y - overlap.v1.y < 1.0e-6 || overlap.v2.z - overlap.v1.z < 1.0e-6 )
				return null;

			// The grid with the lower centre along the normal becomes low and the other hi; on a
			// tie o is low and g is hi.
			Grid low = g.getBounds().getCenter().x < o.getBounds().getCenter().x ? g : o;
			Grid hi = g.getBounds().getCenter().x < o.getBounds().getCenter().x ? o : g;

			// Only grid lines inside the shared face span, widened by the tolerance, are compared,
			// so lines of either mesh outside the contact area are ignored.
			List<Double> lowGY = ExposedOverlapValidation.getLinesInRange( low.getYLinePositions(), overlap.v1.y, overlap.v2.y, 1.0e-6 );
			List<Double> hiGY = ExposedOverlapValidation.getLinesInRange( hi.getYLinePositions(), overlap.v1.y, overlap.v2.y, 1.0e-6 );
			List<Double> lowGZ = ExposedOverlapValidation.getLinesInRange( low.getZLinePositions(), overlap.v1.z, overlap.v2.z, 1.0e-6 );
			List<Double> hiGZ = ExposedOverlapValidation.getLinesInRange( hi.getZLinePositions(), overlap.v1.z, overlap.v2.z, 1.0e-6 );
			// If the lines on both in-face axes coincide within 1e-6, the cells match one-to-one
			// across the face and no region is reported.
			if( ExposedOverlapValidation.getLinesMatch( lowGY, hiGY, 1.0e-6 ) && ExposedOverlapValidation.getLinesMatch( lowGZ, hiGZ, 1.0e-6 ) )
				return null;

			// top extends low by hi's first cell width along the normal and bottom extends hi back
			// by low's last cell width, so their intersection is one cell layer on each side of
			// the face. E.g. low x 0..2 with last cell 0.2 and hi x 2..4 with first cell 0.5 give
			// top x 0..2.5, bottom x 1.8..4 and a region of x 1.8..2.5.
			top = new AABox( low.getBounds().getMin(), new Point3d( low.getBounds().getMaxX() + hi.getXDivisions()[0].get( SI.METER ), low.getBounds().getMaxY(), low.getBounds().getMaxZ() ) );
			bottom = new AABox( new Point3d( hi.getBounds().getMinX() - low.getXDivisions()[low.getXDivisions().length - 1].get( SI.METER ), hi.getBounds().getMinY(), hi.getBounds().getMinZ() ),
					hi.getBounds().getMax() );
		}
		else if( d == Y )
		{
			if( overlap.v2.x - overlap.v1.x < 1.0e-6 || overlap.v2.z - overlap.v1.z < 1.0e-6 )
				return null;

			Grid low = g.getBounds().getCenter().y < o.getBounds().getCenter().y ? g : o;
			Grid hi = g.getBounds().getCenter().y < o.getBounds().getCenter().y ? o : g;

			List<Double> lowGX = ExposedOverlapValidation.getLinesInRange( low.getXLinePositions(), overlap.v1.x, overlap.v2.x, 1.0e-6 );
			List<Double> hiGX = ExposedOverlapValidation.getLinesInRange( hi.getXLinePositions(), overlap.v1.x, overlap.v2.x, 1.0e-6 );
			List<Double> lowGZ = ExposedOverlapValidation.getLinesInRange( low.getZLinePositions(), overlap.v1.z, overlap.v2.z, 1.0e-6 );
			List<Double> hiGZ = ExposedOverlapValidation.getLinesInRange( hi.getZLinePositions(), overlap.v1.z, overlap.v2.z, 1.0e-6 );
			if( ExposedOverlapValidation.getLinesMatch( lowGX, hiGX, 1.0e-6 ) && ExposedOverlapValidation.getLinesMatch( lowGZ, hiGZ, 1.0e-6 ) )
				return null;

			// Same construction as the X branch, with Y as the normal axis.
			top = new AABox( low.getBounds().getMin(), new Point3d( low.getBounds().getMaxX(), low.getBounds().getMaxY() + hi.getYDivisions()[0].get( SI.METER ), low.getBounds().getMaxZ() ) );
			bottom = new AABox( new Point3d( hi.getBounds().getMinX(), hi.getBounds().getMinY() - low.getYDivisions()[low.getYDivisions().length - 1].get( SI.METER ), hi.getBounds().getMinZ() ),
					hi.getBounds().getMax() );
		}
		else if( d == Z )
		{
			if( overlap.v2.x - overlap.v1.x < 1.0e-6 || overlap.v2.y - overlap.v1.y < 1.0e-6 )
				return null;

			Grid low = g.getBounds().getCenter().z < o.getBounds().getCenter().z ? g : o;
			Grid hi = g.getBounds().getCenter().z < o.getBounds().getCenter().z ? o : g;

			List<Double> lowGX = ExposedOverlapValidation.getLinesInRange( low.getXLinePositions(), overlap.v1.x, overlap.v2.x, 1.0e-6 );
			List<Double> hiGX = ExposedOverlapValidation.getLinesInRange( hi.getXLinePositions(), overlap.v1.x, overlap.v2.x, 1.0e-6 );
			List<Double> lowGY = ExposedOverlapValidation.getLinesInRange( low.getYLinePositions(), overlap.v1.y, overlap.v2.y, 1.0e-6 );
			List<Double> hiGY = ExposedOverlapValidation.getLinesInRange( hi.getYLinePositions(), overlap.v1.y, overlap.v2.y, 1.0e-6 );
			if( ExposedOverlapValidation.getLinesMatch( lowGX, hiGX, 1.0e-6 ) && ExposedOverlapValidation.getLinesMatch( lowGY, hiGY, 1.0e-6 ) )
				return null;

			// Same construction as the X branch, with Z as the normal axis.
			top = new AABox( low.getBounds().getMin(), new Point3d( low.getBounds().getMaxX(), low.getBounds().getMaxY(), low.getBounds().getMaxZ() + hi.getZDivisions()[0].get( SI.METER ) ) );
			bottom = new AABox( new Point3d( hi.getBounds().getMinX(), hi.getBounds().getMinY(), hi.getBounds().getMinZ() - low.getZDivisions()[low.getZDivisions().length - 1].get( SI.METER ) ),
					hi.getBounds().getMax() );
		}
		else
			throw new IllegalArgumentException( "Error calculating mesh adjacency." );

		// Intersection of top and bottom on every axis; it is returned only if isValid accepts it,
		// otherwise null.
		AABox rtn = new AABox( //
				Math.max( top.getMinX(), bottom.getMinX() ), //
				Math.max( top.getMinY(), bottom.getMinY() ), //
				Math.max( top.getMinZ(), bottom.getMinZ() ), //
				Math.min( top.getMaxX(), bottom.getMaxX() ), //
				Math.min( top.getMaxY(), bottom.getMaxY() ), //
				Math.min( top.getMaxZ(), bottom.getMaxZ() ) );

		return rtn.isValid() ? rtn : null;
	}

	/**
	 * Collects line positions in metres that lie within [min - tol, max + tol], keeping the array
	 * order.
	 */
	private static List<Double> getLinesInRange( UnitDouble[] gLines, double min, double max, double tol )
	{
		List<Double> rtn = new ArrayList<Double>();
		for( UnitDouble dd : gLines )
		{
			Double d = dd.get( SI.METER );
			if( min - tol <= d && d <= max + tol )
				rtn.add( d );
		}
		return rtn;
	}

	/**
	 * Compares two line lists position by position. A different count means a mismatch, so one
	 * extra line in either mesh fails the match. Both lists must be in the same order.
	 */
	private static boolean getLinesMatch( List<Double> a, List<Double> b, double tol )
	{
		if( a.size() != b.size() )
			return false;

		for( int i = 0, l = a.size(); i < l; i++ )
			if( tol < Math.abs( a.get( i ) - b.get( i ) ) )
				return false;

		return true;
	}

	/**
	 * Intersection of the two grids' extents in metres. On an axis where they are apart by less
	 * than the 1e-6 tolerance, max is slightly below min and the extent comes out negative, which
	 * still sorts as the smallest.
	 */
	private static Pair<Point3d, Point3d> getOverlap( Grid g, Grid o )
	{
		Point3d mi = new Point3d( Math.max( g.getMinPoint().x( SI.METER ), o.getMinPoint().x( SI.METER ) ), Math.max( g.getMinPoint().y( SI.METER ), o.getMinPoint().y( SI.METER ) ), Math.max(
				g.getMinPoint().z( SI.METER ), o.getMinPoint().z( SI.METER ) ) );
		Point3d ma = new Point3d( Math.min( g.getMaxPoint().x( SI.METER ), o.getMaxPoint().x( SI.METER ) ), Math.min( g.getMaxPoint().y( SI.METER ), o.getMaxPoint().y( SI.METER ) ), Math.min(
				g.getMaxPoint().z( SI.METER ), o.getMaxPoint().z( SI.METER ) ) );
		return new Pair<Point3d, Point3d>( mi, ma );
	}

	@Override
	public Collection<IPyroObject> validateModel( EltaBex instance, PyroMod engine )
	{
		return getExposedOverlapObst( instance, engine );
	}

	@Override
	public Prompt getPrompt( Window parent, int objectCount )
	{
		// objectCount fills the %d after translation, so translated text must keep the
		// placeholder.
		String text = String.format( //
				Intl.intl( "Obstructions that use a layered surface with the backing type EXPOSED\n" + //
						"can only occupy the boundary cells of a mesh when all adjacent mesh\n" + //
						"cells are one-to-one. This model contains %d obstructions that violate\n" + //
						"this requirement.\n\nPress OK to select affected obstructions." ), //
				objectCount );
		return new Prompt( parent, text );
	}

}
