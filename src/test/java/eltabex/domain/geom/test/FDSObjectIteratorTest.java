/*
 * Checks shallow and deep iteration over pyro objects. Shallow iteration yields the top-level
 * entries in insertion order. Deep iteration replaces each composite with its FDS-object members,
 * depth first. setUp builds the same three entries once as an array and once as a ModelComposite,
 * so assertIter checks both forms against one expected order. The iterate overloads pass varargs
 * and composites on as a collection, which is walked directly or through Hierarchy.flatten, while
 * the class-typed overload uses the model's own getMembers and flatten filters.
 */
package eltabex.domain.geom.test;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/**
 * Unit tests for shallow and deep iteration over FDS objects.
 */
public class FDSObjectIteratorTest extends TestCase {

  /**
   * Create an obstruction for testing.
   * 
   * @param name
   *          the name
   * @return a test obstruction
   */
  private Obstruction createTestMember( final String name ) {
    // Each member gets its own SurfaceManager, and the predefined surfaces are added to it before
    // the INERT surface is fetched.
    SurfaceManager surfaceMan = new SurfaceManager();
    surfaceMan.addPredefined();
    Surface inert = surfaceMan.get( PredefSurf.INERT );
    // All members share this unit-cube geometry and a single surface, so the tests tell them apart
    // only by name.
    AABoxGeom g =
        new AABoxGeom( new Point3d( 0, 0, 0 ), new Point3d( 1, 1, 1 ), 0 );

    return new Obstruction( name, GeomNodeUtil.newNode( g ), new Surface[] {
      inert
    } );
  }

  /**
   * Both fields hold the same instances in the same order: topBlock1, topComposite1 (holding
   * L2Block1 and L2Block2), then topBlock2.
   */
  private IPyroObject[] d_array;
  private ModelComposite d_composite;

  @Override
  public void setUp() {
    Obstruction top1 = createTestMember( "topBlock1" );

    ModelComposite topComp1 = new ModelComposite( "topComposite1" );
    topComp1.add( createTestMember( "L2Block1" ) );
    topComp1.add( createTestMember( "L2Block2" ) );

    Obstruction top2 = createTestMember( "topBlock2" );

    d_array = new IPyroObject[] {
      top1, topComp1, top2
    };

    // The no-argument constructor is used here, unlike the named topComposite1 above, since only
    // this composite's members are ever iterated.
    d_composite = new ModelComposite();
    d_composite.add( top1 );
    d_composite.add( topComp1 );
    d_composite.add( top2 );
  }

  private static Iterator< ? extends IPyroObject> iterate(
    final boolean isDeep,
    final ModelComposite topComp1 ) {

    // A composite is iterated through its member collection, so it behaves like an array of its
    // members rather than as a single element.
    return iterate( isDeep, topComp1.getMembers() );
  }

  private static Iterator< ? extends IPyroObject> iterate(
    final boolean isDeep,
    final IPyroObject... elements ) {
    // A call with no elements gives an empty list, which testEmptyIter relies on for both depths.
    return iterate( isDeep, Arrays.asList( elements ) );
  }

  private static Iterator< ? extends IPyroObject> iterate(
    final boolean isDeep,
    final Collection< ? extends IPyroObject> collection ) {

    // Shallow mode returns the collection's own iterator; deep mode flattens to FDSObject
    // instances, so composites disappear and their members take their place.
    return isDeep ? Hierarchy
        .flatten( collection, FDSObject.class )
        .iterator() : collection.iterator();
  }

  private static < T extends FDSObject> Iterator< T > iterate(
    final boolean isDeep,
    final Class< T> fdsObjectClass,
    final ModelComposite model ) {

    // The class argument selects this overload, which leaves the type filtering to the model:
    // getMembers for top-level entries and flatten for every depth.
    return isDeep ? model
        .flatten( fdsObjectClass )
        .iterator() : model
        .getMembers( fdsObjectClass )
        .iterator();

  }

  public void testArrayShallow() {
    assertIter( iterate( false, d_array ), false );
  }

  public void testCompositeShallow() {
    assertIter( iterate( false, d_composite ), false );
  }

  public void testArrayDeep() {
    assertIter( iterate( true, d_array ), true );
  }

  public void testCompositeDeep() {
    assertIter( iterate( true, d_composite ), true );
  }

  /**
   * Check the iteration order of the objects built in setUp.
   * 
   * @param iter
   *          the iterator to check
   * @param isDeep
   *          whether the composite's members are expected instead of the
   *          composite itself
   */
  private void assertIter(
    final Iterator< ? extends IPyroObject> iter,
    final boolean isDeep ) {

    // For shallow mode this expects topBlock1, topComposite1, topBlock2; for deep mode it expects
    // topBlock1, L2Block1, L2Block2, topBlock2.
    assertTrue( iter.hasNext() );
    assertEquals( "topBlock1", Util.getName( iter.next() ) );

    if ( isDeep ) {
      assertTrue( iter.hasNext() );
      assertEquals( "L2Block1", Util.getName( iter.next() ) );
      assertTrue( iter.hasNext() );
      assertEquals( "L2Block2", Util.getName( iter.next() ) );
    } else {
      assertTrue( iter.hasNext() );
      assertEquals( "topComposite1", Util.getName( iter.next() ) );
    }

    assertTrue( iter.hasNext() );
    assertEquals( "topBlock2", Util.getName( iter.next() ) );

    // The final check makes sure that nothing is yielded after topBlock2 in either mode.
    assertFalse( iter.hasNext() );

  }

  public void testCompositeLastDeep() {
    ModelComposite model = new ModelComposite();
    model.setName( "C1" );
    model.add( createTestMember( "B1" ) );

    ModelComposite emptyComposite = new ModelComposite();
    emptyComposite.setName( "C2" );

    // With two composite arguments the varargs overload is chosen; the empty C2 at the end must
    // not leave hasNext true after B1.
    Iterator< ? extends IPyroObject> iter =
        iterate( true, model, emptyComposite );
    assertTrue( iter.hasNext() );
    assertEquals( "B1", ( (Obstruction)iter.next() ).getName() );
    assertFalse( iter.hasNext() );
  }

  /**
   * Test empty composites in the middle of two obstructions.
   * 
   */
  public void testEmptyCompositeInMiddle() {
    Obstruction b1 = createTestMember( "B1" );
    ModelComposite c2 = new ModelComposite( "C2" );
    ModelComposite c3 = new ModelComposite( "C3" );
    Obstruction b2 = createTestMember( "B2" );

    // Two adjacent empty composites between the obstructions must both be skipped, so B2 follows
    // B1 directly.
    Iterator< ? extends IPyroObject> iter =
        iterate( true, b1, c2, c3, b2 );
    assertTrue( iter.hasNext() );
    assertEquals( "B1", ( (Obstruction)iter.next() ).getName() );

    assertTrue( iter.hasNext() );
    assertEquals( "B2", ( (Obstruction)iter.next() ).getName() );

    assertFalse( iter.hasNext() );
  }

  public void testEmptyIter() {

    // A call with no element arguments resolves to the varargs overload and iterates an empty
    // list.
    assertFalse( iterate( false ).hasNext() );
    assertFalse( iterate( true ).hasNext() );

    assertFalse( iterate( false, new ModelComposite() ).hasNext() );
    assertFalse( iterate( true, new ModelComposite() ).hasNext() );

    ModelComposite c = new ModelComposite();
    ModelComposite b = new ModelComposite();
    ModelComposite a = new ModelComposite();

    b.add( c );
    a.add( b );

    // a holds b, which holds c, and none of them has leaves, so deep iteration yields nothing
    // while shallow iteration yields b alone.
    assertFalse( iterate( true, a ).hasNext() );

    Iterator< ? extends IPyroObject> iter = iterate( false, a );
    assertTrue( iter.hasNext() );
    iter.next();
    assertFalse( iter.hasNext() );
  }

  public void testFilterIter() {
    SurfaceManager surfaceMan = new SurfaceManager();
    surfaceMan.addPredefined();
    Surface inert = surfaceMan.get( PredefSurf.INERT );

    Obstruction b1 = createTestMember( "topBlock1" );
    Vent topVent1 = new Vent( "topVent1", inert, new AARectangle() );

    ModelComposite comp1 = new ModelComposite();
    comp1.setName( "topComposite1" );
    Obstruction l2Block1 = createTestMember( "L2Block1" );
    comp1.add( l2Block1 );
    Vent l2Vent1 = new Vent( "L2Vent1", inert, new AARectangle() );
    comp1.add( l2Vent1 );
    Vent l2Vent2 = new Vent( "L2Vent2", inert, new AARectangle() );
    comp1.add( l2Vent2 );
    Obstruction l2Block2 = createTestMember( "L2Block2" );
    comp1.add( l2Block2 );

    Obstruction b2 = createTestMember( "topBlock2" );
    Vent topVent2 = new Vent( "topVent2", inert, new AARectangle() );

    ModelComposite top = new ModelComposite();
    top.add( b1 );
    top.add( topVent1 );
    top.add( comp1 );
    top.add( b2 );
    top.add( topVent2 );

    // The deep Vent filter yields vents in depth-first order, so the two nested vents sit between
    // topVent1 and topVent2.
    assertExpectedEntries(
      new Vent[] {
        topVent1, l2Vent1, l2Vent2, topVent2
      },
      iterate( true, Vent.class, top ) );

    assertExpectedEntries(
      new Vent[] {
        topVent1, topVent2
      },
      iterate( false, Vent.class, top ) );

    // AFDSObject matches both obstructions and vents, giving all eight leaves in insertion order
    // with the composite left out.
    assertExpectedEntries(
      new FDSObject[] {
        b1, topVent1, l2Block1, l2Vent1, l2Vent2, l2Block2, b2, topVent2 },
      iterate( true, AFDSObject.class, top ) );

    assertExpectedEntries( new FDSObject[] {
      b1, topVent1, b2, topVent2 }, iterate( false,
      AFDSObject.class,
      top ) );

    // None of the top-level members is an IHole, so the filtered shallow iterator is empty.
    assertTrue( !iterate( false, IHole.class, top ).hasNext() );
  }

  /**
   * Check that the iterator returns exactly the given objects in order.
   * 
   * @param <T>
   *          the iterated type
   * @param elements
   *          the expected objects
   * @param iter
   *          the iterator to check
   */
  private < T extends FDSObject> void assertExpectedEntries(
    final FDSObject[] elements,
    final Iterator<T> iter ) {

    // n counts the returned entries; each must be the very instance at that position, and the
    // count check catches an iterator that stops early.
    int n = 0;
    while ( iter.hasNext() ) {
      assertSame( iter.next(), elements[n++] );
    }

    assertSame( n, elements.length );

  }

}
