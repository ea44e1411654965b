/*
 * Flags enabled vents that would shrink to a point or line once their in-plane extents are snapped
 * to the line positions of the enabled grids they touch. validateModel asks the model's geometry
 * locator for grids overlapping each vent's bounds. It then rounds each in-plane bound to the
 * nearest grid line with getSnapMin and getSnapMax and compares the snapped widths. A vent is
 * returned only when some grid overlaps it and no overlapping grid clears the flag. getPrompt
 * turns the count of flagged vents into the message shown to the user.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.HashSet;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomLocator;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;
import eltabex.io.fds.EnabledFilter;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.units.UnitDouble;

public class VentCollapseValidation extends ARunFDSValidation
{
    @Override
    public Collection<IPyroObject> validateModel( EltaBex sim, PyroMod model ) {
        GeomLocator locator = model.getGeomLocator();
        Collection<IPyroObject> ret = new HashSet<IPyroObject>();

        for( Vent vent : model.getObstructions().flatten( Vent.class, new EnabledFilter() )) {
            AABoxTest test = new AABoxTest( vent.getBounds(), 1.0e-6 );
            CollResult res = new CollResult( Grid.class, new EnabledFilter() );
            locator.find( (ITest) test, res, true );
            // The flag starts true only when at least one grid overlaps, so a vent lying outside
            // every grid is never reported.
            boolean collapse = res.coll.size() > 0;

            for( Grid grid : (Collection<Grid>) (Collection) res.coll ) {
                UnitDouble[] Xpos = grid.getXLinePositions();
                UnitDouble[] Ypos = grid.getYLinePositions();
                UnitDouble[] Zpos = grid.getZLinePositions();
                AABox bounds = vent.getBounds();

                double xMin = bounds.getMinX(), xMax = bounds.getMaxX();
                double yMin = bounds.getMinY(), yMax = bounds.getMaxY();
                double zMin = bounds.getMinZ(), zMax = bounds.getMaxZ();

                double vxMin = 0.0, vxMax = 0.0;
                double vyMin = 0.0, vyMax = 0.0;
                double vzMin = 0.0, vzMax = 0.0;

                // The vent collapses if, once snapped to the grid lines, either in-plane extent is zero
                switch( vent.getVentGeom().d_plane ) {
                    // The plane index picks the axis the vent is flat along, so only the other two
                    // axes are snapped; for plane 0 those are y and z.
                    case 0:
                        vyMin = getSnapMin( yMin, Ypos );
                        vyMax = getSnapMax( yMax, Ypos );
                        vzMin = getSnapMin( zMin, Zpos );
                        vzMax = getSnapMax( zMax, Zpos );
                        // Because of &=, a single grid in which both snapped widths stay at or
                        // above 1.0e-9 clears the flag for good. For example, with lines at 0 and
                        // 0.1, y bounds 0.02 and 0.04 both snap to 0, which gives a width of 0 and
                        // keeps the flag.
                        collapse &= vyMax - vyMin < 1.0e-9 || vzMax - vzMin < 1.0e-9;
                        break;
                    case 1:
                        vxMin = getSnapMin( xMin, Xpos );
                        vxMax = getSnapMax( xMax, Xpos );
                        vzMin = getSnapMin( zMin, Zpos );
                        vzMax = getSnapMax( zMax, Zpos );
                        collapse &= vxMax - vxMin < 1.0e-9 || vzMax - vzMin < 1.0e-9;
                        break;
                    case 2:
                        vyMin = getSnapMin( yMin, Ypos );
                        vyMax = getSnapMax( yMax, Ypos );
                        vxMin = getSnapMin( xMin, Xpos );
                        vxMax = getSnapMax( xMax, Xpos );
                        collapse &= vxMax - vxMin < 1.0e-9 || vyMax - vyMin < 1.0e-9;
                        break;
                }
            }

            // Plane values other than 0, 1 and 2 skip every check, so for them the flag only
            // reflects whether a grid overlaps.
            if( collapse ) {
                ret.add( vent );
            }
        }

        return ret;
    }

    // Snaps a lower coordinate to the nearest grid line, clamped to the first line
    private double getSnapMin( double theVent, UnitDouble[] theMeshes ) {
        // Assumes at least one line and ascending positions. The first line is the default result
        // and is kept when the coordinate lies below it.
        double ret = theMeshes[0].get( Geometry.LU );
        if( theVent < theMeshes[0].get( Geometry.LU )) {
            ;
        } else if( theVent >= theMeshes[theMeshes.length - 1].get( Geometry.LU )) {
            ret = theMeshes[theMeshes.length - 1].get( Geometry.LU );
        } else {
            for( int i = 0; i < theMeshes.length - 1; ++i ) {
                if( theVent >= theMeshes[i].get( Geometry.LU )
                  && theVent < theMeshes[i + 1].get( Geometry.LU )) {
                    // Rounds to the nearer end of the bracketing interval, and a tie at the
                    // midpoint goes up. With lines at 0 and 1, a coordinate of 0.5 snaps to 1.
                    if( theVent < (theMeshes[i].get( Geometry.LU ) + theMeshes[i + 1].get( Geometry.LU )) / 2.0 ) {
                        ret = theMeshes[i].get( Geometry.LU );
                    } else {
                        ret = theMeshes[i + 1].get( Geometry.LU );
                    }
                    break;
                }
            }
        }
        return ret;
    }

    // Snaps an upper coordinate to the nearest grid line, clamped to the last line
    private double getSnapMax( double theVent, UnitDouble[] theMeshes ) {
        // The last line is the default result and stays the result unless the coordinate falls
        // inside one of the half-open intervals scanned from the top down.
        double ret = theMeshes[theMeshes.length - 1].get( Geometry.LU );
        if( theVent >= theMeshes[theMeshes.length - 1].get( Geometry.LU )) {
            ;
        } else {
            for( int i = theMeshes.length - 1; i > 0; --i ) {
                if( theVent >= theMeshes[i - 1].get( Geometry.LU ) && theVent < theMeshes[i].get( Geometry.LU )) {
                    // Uses the same midpoint rule as getSnapMin, so the two methods agree on which
                    // line an interior coordinate snaps to.
                    if( theVent < (theMeshes[i - 1].get( Geometry.LU ) + theMeshes[i].get( Geometry.LU )) / 2.0 ) {
                        ret = theMeshes[i - 1].get( Geometry.LU );
                    } else {
                        ret = theMeshes[i].get( Geometry.LU );
                    }
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public Prompt getPrompt( Window win, int nObj ) {
        // The text goes through Intl.intl before formatting, so the %d placeholder that receives
        // nObj must remain in the looked-up string.
        String msg = String.format( Intl.intl( "The model contains %d vents that will be collapsed to a point or\nline in FDS.\n\nClick OK to select the vents that will collapse.\n\nClick Ignore to continue.\n" ), nObj );
        return new Prompt( win, msg );
    }
}
