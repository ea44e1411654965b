package eltabex.domain.geom.test;

import java.awt.Color;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.test.TestListener;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;

public class FDSCompositeTest extends TestCase {

	private Unit d_unit;
	private ModelComposite d_comp;
	private Obstruction d_member1;
	private Obstruction d_member2;
	private TestListener d_listener;
	private IGeom d_defGeom;
	private ModelComposite d_grandParent;
	private ModelComposite d_parent1;
	private ModelComposite d_parent2;
	private Obstruction d_child1;
	private Obstruction d_child2;
	private Obstruction d_child3;
	private Obstruction d_child4;
		
	static {
		new EltaBex(); //ensure app-level resources available
	}
	
	public FDSCompositeTest(String name) {
		super(name);
	}

	private void removeAllListeners() {
		((EltaBex) EltaBex.getApp()).getMediator()
			.getEvents().clearObservers();
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		this.d_listener=new TestListener();
		
		PyroMod mediator=((EltaBex)Application.getApp()).getMediator();
		
		this.d_unit=SI.METER;
		
		Surface wood=new Surface("Wood", new Color(0.22f, 0.33f, 0.44f), null);
		
		AABoxGeom b=new AABoxGeom(
                new Point3d(1.0, 2.0, 3.0),
                new Point3d(3.0, 4.0, 5.0),
                0);
		
		this.d_member1=new Obstruction("Seat",
				GeomNodeUtil.newNode(b),
				new Surface[] {wood});
		
		AABoxGeom c=new AABoxGeom(new Point3d(4.0, 0.0, 7.0),
				new Point3d(6.0, 2.0, 10.0),
				0);
		
		this.d_member2=new Obstruction("Back",
				GeomNodeUtil.newNode(c),
				new Surface[] {mediator.getDefaultSurface()});
		
		this.d_comp=new ModelComposite();
		this.d_comp.add(this.d_member1);
		this.d_comp.add(this.d_member2);
		
		this.d_defGeom=new AABoxGeom(new Point3d(0.0, 0.0, 0.0),
                new Point3d(1.0, 1.0, 1.0),
                0);
		
		
		//create a series of child obstructions for hierarchy test...
		this.d_grandParent=new ModelComposite();
		this.d_parent1=new ModelComposite();
		this.d_parent2=new ModelComposite();
		
		this.d_child1=createTestMember();
		this.d_child2=createTestMember();
		this.d_child3=createTestMember();
		this.d_child4=createTestMember();

		this.d_grandParent.add(this.d_parent1);
		this.d_grandParent.add(this.d_parent2);
		this.d_parent1.add(this.d_child1);
		this.d_parent1.add(this.d_child2);
		this.d_parent2.add(this.d_child3);
		this.d_parent2.add(this.d_child4);
		
		// Adding the grandparent to the model's obstructions makes it the root of the hierarchy
		// used by the parent and path tests.
		mediator.getObstructions().add(this.d_grandParent);
	}
	
	private Obstruction createTestMember() {
		PyroMod mediator=((EltaBex)Application.getApp()).getMediator();
		
		return new Obstruction("test",
				GeomNodeUtil.newNode(this.d_defGeom),
				new Surface[] {mediator.getDefaultSurface()});
	}
	
	/**
	 * This is a basic Event testing method to test ALL changes that
	 * should cause Events to be fired, but uses only simple getter methods
	 * and does not access a changed object after further modification.
	 */
	public void testEventsFired() {
		//check that no events had been fired up to this point...
		d_listener.ensureNoEvent();
		removeAllListeners();
		
		
		PyroMod mediator=((EltaBex)Application.getApp()).getMediator();
		mediator.getEvents().addObserver(d_listener);

		//setting the domain causes the object to become a part of the 
		//hierarchy, so events are fired
		d_comp.setDomain(mediator, null);
		d_comp.setName("Joe");
		d_listener.ensureEvent(2);
		
		//these different methods of adding, should cause event propagation ...
		d_comp.add(createTestMember());
		// Adding a member fires one event for the composite and then one for its child.
		d_listener.ensureEvent(2); //the composite then each of its children
		
		d_comp.remove(d_member2);
		// Removing a member also fires one event for the composite and one for the child.
		d_listener.ensureEvent(2); //the composite then each of its children
	}

	public void testAddMember() {
		assertEquals(2, this.d_comp.getMembers().size());
		
		Obstruction test=createTestMember();
		this.d_comp.add(test);
		assertEquals(3, this.d_comp.getMembers().size());
		//check it is the same
		Iterator i=this.d_comp.getMembers().iterator();
		// The new member is expected third, so members keep the order they were added in.
		i.next();i.next();
		assertEquals(test, i.next());
	}

	public void testGetMemberCount() {
		assertEquals(2, this.d_comp.getMembers().size());
	}

	public void testGetMember() {
		//test it returns proper object
		Iterator i=this.d_comp.getMembers().iterator();
		assertEquals(this.d_member1, i.next());
		assertEquals(this.d_member2, i.next());
	}

	public void testRemoveMember() {
		assertEquals(2, this.d_comp.getMembers().size());
		Iterator i=this.d_comp.getMembers().iterator();
		assertEquals(this.d_member1, i.next());
		this.d_comp.remove(this.d_member1);
		assertEquals(1, this.d_comp.getMembers().size());
		Iterator i2=this.d_comp.getMembers().iterator();
		assertEquals(this.d_member2, i2.next());
	}

	public void testSetMember() {
		assertEquals(2, this.d_comp.getMembers().size());
		
		Obstruction test=createTestMember();
		this.d_comp.add(test);
		assertEquals(3, this.d_comp.getMembers().size());
		//check it is the same
		Iterator i=this.d_comp.getMembers().iterator();
		i.next();i.next();
		assertEquals(test, i.next());
	}

	public void testGetMinPoint() {
		//test composition of just the two members created in setUp
		Point3d p=GeomUtil.getBounds(this.d_comp.flatten()).getMin();
		assertEquals(1.0, p.x, 0.0);
		assertEquals(0.0, p.y, 0.0);
		assertEquals(3.0, p.z, 0.0);
	}
	
	public void testGetMaxPoint() {
		Point3d p=GeomUtil.getBounds(this.d_comp.flatten()).getMax();
		// Max x and z come from the back (6 and 10) and max y from the seat (4).
		assertEquals(6.0, p.x, 0.0);
		assertEquals(4.0, p.y, 0.0);
		assertEquals(10.0, p.z, 0.0);
	}
	
	public void testGetParent() {
		assertTrue(this.d_grandParent==this.d_parent1.getParent());
		assertTrue(this.d_grandParent==this.d_parent1.getParent());
		
		assertTrue(this.d_parent1==this.d_child1.getParent());
		assertTrue(this.d_parent2==this.d_child4.getParent());
	}

	public void testGetPathFromRoot() {
		IPyroObject[] path=null;
		
		path=Hierarchy.getPath(this.d_child2,
									this.d_grandParent,
									true);
		// The path includes the root and the child itself: grandparent, parent1 and child2.
		assertEquals(3, path.length); //should probably have something to eliminate root node from this???
		assertTrue(this.d_grandParent==path[0]);
		assertTrue(this.d_parent1==path[1]);
		
		path=Hierarchy.getPath(this.d_child3,
				this.d_parent2,
				true);
		assertEquals(2, path.length); //should probably have something to eliminate root node from this???
		assertTrue(this.d_parent2==path[0]);
	}
	
	public void testIsDecendent() {
		assertTrue(Hierarchy.isDescendent(
				this.d_grandParent,
				this.d_parent1));
		
		assertTrue(Hierarchy.isDescendent(
				this.d_parent1,
				this.d_child2));
		
		assertTrue(Hierarchy.isDescendent(
				this.d_grandParent,
				this.d_child2));
		
		// A node counts as its own descendant (Hierarchy.isDescendent: "parent is obj or one of its ancestors").
		assertTrue(Hierarchy.isDescendent(
				this.d_grandParent,
				this.d_grandParent));
		
		assertTrue(!Hierarchy.isDescendent(
				this.d_parent2,
				this.d_grandParent));
		
		// Siblings' children are not descendants, so only real parent links count.
		assertTrue(!Hierarchy.isDescendent(
				this.d_parent1,
				this.d_child4));
	}
	
	/**
	 * test case of nested vents, to ensure
	 * flattening the hierarchy returns every vent
	 */
	public void testGetVents() {
		PyroMod mediator=((EltaBex)Application.getApp()).getMediator();

		ModelComposite size1=new ModelComposite();
		ModelComposite size2=new ModelComposite();
		ModelComposite area2=new ModelComposite();
		ModelComposite area1=new ModelComposite();
		ModelComposite base1=new ModelComposite();
		
		size1.add(size2);
		size1.add(area1);
		area1.add(base1);
		size2.add(area2);
		
		// The vents go into a list so each one found by flatten can be crossed off; an empty list
		// at the end means each vent was found.
		Vector v=new Vector();
		v.add(new Vent("blaha1", mediator.getDefaultSurface()));
		v.add(new Vent("blaha2", mediator.getDefaultSurface()));
		v.add(new Vent("blahaa1", mediator.getDefaultSurface()));
		v.add(new Vent("blahaa2", mediator.getDefaultSurface()));
		v.add(new Vent("blahb1", mediator.getDefaultSurface()));
		v.add(new Vent("blahb2", mediator.getDefaultSurface()));
		v.add(new Vent("base1", mediator.getDefaultSurface()));
		v.add(new Vent("base2", mediator.getDefaultSurface()));
		
		size2.add((Vent)v.get(0));
		size2.add(createTestMember());
		size2.add((Vent)v.get(1));
		area2.add(createTestMember());
		area2.add((Vent)v.get(2));
		area2.add((Vent)v.get(3));
		area1.add((Vent)v.get(4));
		area1.add((Vent)v.get(5));
		size1.add((Vent)v.get(6));
		size1.add((Vent)v.get(7));
		size1.add(createTestMember());
	
		//remove each vent found in the flattened hierarchy
		Iterator i=size1.flatten(Vent.class).iterator();
		while (i.hasNext()) {
			Vent current=(Vent)i.next();
			for (int j=0; j<v.size(); j++) {
				// Matching is by name, so every vent is given a distinct name.
				if (((Vent)v.get(j)).getName().equals(
						current.getName())) {
					v.remove(j);
					break;
				}
			}
		}
		assertTrue(v.size()==0);
	}

}
