package eltabex.domain.geom.test;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import junit.framework.TestCase;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.geom.Obstruction;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.WallGeom.Alignment;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint2D;
import thunderheadeng.units.UnitPoint3D;

/**
 * Provides unit tests of wall obstructions.
 * 
 */
public class WallTest extends TestCase {

  /**
   * Initialize static data.
   */
  static {
    // Constructed once when the class loads, before any test runs.
    new EltaBex();
  }

  /**
   * Surface manager to use for tests.
   */
  SurfaceManager d_surfMgr;

  /**
   * Wall to use for tests.
   */
  Obstruction d_wall;

  /**
   * The default length unit.
   */
  Unit unit;

  /**
   * Create a new test wall as an obstruction with wall geometry.
   * 
   * @param start
   *          the start position of the wall
   * @param end
   *          the end position of the wall
   * @param minZ
   *          the bottom of the wall
   * @param maxZ
   *          the top of the wall
   * @param thickness
   *          the thickness of the wall; negative values align it to the right
   * 
   * @return the new test wall
   */
  private
      Obstruction
      newTestWall(
        final Point2d start,
        final Point2d end,
        final double minZ,
        final double maxZ,
        final double thickness ) {

    // The base line lies at minZ; the height passed on is maxZ - minZ, so the wall spans minZ to
    // maxZ.
    LineSeg l =
        new LineSeg( new Point3d( start.x, start.y, minZ ), new Point3d(
          end.x,
          end.y,
          minZ ) );

    Alignment alignment;
    // Sign picks the side: negative means RIGHT, zero or positive means LEFT, and the magnitude is
    // the thickness.
    if ( thickness < 0 ) {
      alignment = Alignment.RIGHT;
    } else {
      alignment = Alignment.LEFT;
    }

    WallGeom wall = new WallGeom( l, alignment, Math.abs( thickness ), maxZ
        - minZ );

    return new Obstruction(
      "test",
      GeomNodeUtil.newNode( wall ),
      new Surface[] {
        d_surfMgr.get( PredefSurf.INERT )
      } );
  }

  /**
   * Create the test wall and surface manager.
   */
  @Override
  protected void setUp() throws Exception {
    d_surfMgr = new SurfaceManager();
    d_surfMgr.addPredefined();

    unit = SI.METER;

    // Default wall; testMinPoint replaces it with its own walls.
    d_wall =
        newTestWall(
          new Point2d( 1, 2 ),
          new Point2d( 4, 5 ),
          3,
          6,
          3 );
  }

  /**
   * Test that the minimum and maximum points of the wall bounds fall in the
   * correct places for both alignments.
   */
  public void testMinPoint() {
    unit = SI.METER;

    d_wall =
        newTestWall(
          new Point2d( 1, 0 ),
          new Point2d( 1, 4 ),
          3,
          6,
          2 );

    // Walking in +y with LEFT alignment, thickness 2 extends toward -x: x spans -1 to 1, y 0 to 4,
    // z 3 to 6.
    assertEquals(
      GeomUtil.getUnitBounds( d_wall ).getMin().getValue( unit ),
      new Point3d(
        -1,
        0,
        3 ) );

    // The max is compared as a unit point while the min is compared as a raw Point3d in metres.
    assertEquals( GeomUtil.getUnitBounds( d_wall ).getMax(), new UnitPoint3D(
      1,
      4,
      6,
      unit ) );

    d_wall =
        newTestWall(
          new Point2d( 1, 0 ),
          new Point2d( 1, 4 ),
          3,
          6,
          -2 );

    // RIGHT alignment moves the thickness to +x, giving x from 1 to 3.
    assertEquals(
      GeomUtil.getUnitBounds( d_wall ).getMin().getValue( unit ),
      new Point3d(
        1,
        0,
        3 ) );

    assertEquals( GeomUtil.getUnitBounds( d_wall ).getMax(), new UnitPoint3D(
      3,
      4,
      6,
      unit ) );

    // The direction (12, 9) has length 15, unit (0.8, 0.6); the left offset is (-0.6, 0.8) * 5 =
    // (-3, 4), giving corners (5,0), (17,9), (2,4), (14,13), so the bounds are (2,0) to (17,13).
    d_wall =
        newTestWall(
          new Point2d( 5, 0 ),
          new Point2d( 17, 9 ),
          0,
          5,
          5 );

    assertEquals(
      GeomUtil.getUnitBounds( d_wall ).getMin().getValue( unit ),
      new Point3d(
        2,
        0,
        0 ) );

    assertEquals( GeomUtil.getUnitBounds( d_wall ).getMax(), new UnitPoint3D(
      17,
      13,
      5,
      unit ) );

    // The right offset is (3, -4), giving corners (8,-4) and (20,5), so the bounds are (5,-4) to
    // (20,9).
    d_wall =
        newTestWall(
          new Point2d( 5, 0 ),
          new Point2d( 17, 9 ),
          0,
          5,
          -5 );

    assertEquals(
      GeomUtil.getUnitBounds( d_wall ).getMin().getValue( unit ),
      new Point3d(
        5,
        -4,
        0 ) );

    assertEquals( GeomUtil.getUnitBounds( d_wall ).getMax(), new UnitPoint3D(
      20,
      9,
      5,
      unit ) );
  }

  /**
   * Determine equality with epsilon error
   * 
   * @param expected
   *          expected values
   * @param actual
   *          actual values
   */
  private void assertEpsEquals(
    final UnitPoint2D expected,
    final UnitPoint2D actual ) {
    BaseUnit unit = SI.METER;
    // Both points are converted to metres before comparison, so equal lengths given in different
    // units still match; the tolerance is 1e-9 m per coordinate.
    assertTrue( "expected:<" + expected.toString() + "> but was:<"
      + actual.toString() + ">", expected.getP2dValue( unit ).epsilonEquals(
      actual.getP2dValue( unit ),
      1e-9 ) );
  }

  /**
   * Determine equality with epsilon error
   * 
   * @param expected
   *          expected values
   * @param actual
   *          actual values
   */
  private void assertEpsEquals(
    final UnitPoint3D expected,
    final UnitPoint3D actual ) {
    BaseUnit unit = SI.METER;
    // Same metre conversion and per-coordinate 1e-9 tolerance as the 2D version.
    assertTrue( "expected:<" + expected.toString() + "> but was:<"
      + actual.toString() + ">", expected.getPoint3dValue( unit ).epsilonEquals(
      actual.getPoint3dValue( unit ),
      1e-9 ) );
  }

  /**
   * Determine equality with epsilon error
   * 
   * @param expected
   *          expected values
   * @param actual
   *          actual values
   */
  private void assertEpsEquals(
    final UnitDouble expected,
    final UnitDouble actual ) {
    // The tolerance is applied by UnitDouble itself, in whatever terms it defines.
    assertTrue( "expected:<" + expected.toString() + "> but was:<"
      + actual.toString() + ">", expected.epsilonEquals( actual, 1e-9 ) );
  }
}
