package eltabex.domain.geom.test;

import java.awt.Color;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.test.TestListener;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.scene3d.geom.DisplayGeom;

public class AlignedBlockTest extends TestCase {

	private Obstruction d_block;
	private TestListener d_listener; //for Event testing
	private Unit d_unit;
	private Surface d_surf;
	private Color d_surfColor;
	
	public AlignedBlockTest(String str) {
		super(str);
	}
	
	private void removeAllListeners() {
		EltaBex.getApp().getMediator().getEvents().clearObservers();
	}
	
	static {
		//ensure app-level resources available
		new EltaBex();
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		this.d_unit=SI.METER;
		
		this.d_surfColor=new Color(0.22f, 0.33f, 0.44f);
		this.d_surf=new Surface("Marble", this.d_surfColor, null);
		
		this.d_listener=new TestListener();
		
        AABoxGeom b=new AABoxGeom(
                new Point3d(1.0, 2.0, 3.0),
                new Point3d(3.0, 4.0, 5.0),
                0);
        
        //uses the marble surface created above
		this.d_block=new Obstruction("Bob",
				GeomNodeUtil.newNode(b),
				new Surface[] {this.d_surf});
	}
	
	/**
	 * This is a basic Event testing method to test changes that
	 * should cause Events to be fired, using only setter methods
	 * of the obstruction
	 */
	public void testEventsFired() {
		// Nothing should fire while setUp builds the block, since it is not attached to a domain
		// yet.
		d_listener.ensureNoEvent();
		// Observers left over from other tests would otherwise also receive these events.
		removeAllListeners();
		
		PyroMod mediator=((EltaBex)Application.getApp()).getMediator();
		mediator.getEvents().addObserver(d_listener);
		
		//setting the domain causes the object to become a part of the 
		//hierarchy, so events are fired
		d_block.setDomain(mediator, null);
		d_block.setName("Joe");
		// One event comes from joining the domain and one from the rename.
		d_listener.ensureEvent(2);
		
		d_block.setSurfaces(new Surface[] {d_surf});
		d_listener.ensureEvent();

		AABoxGeom b=new AABoxGeom(
                new Point3d(1.0, 2.0, 3.0),
                new Point3d(3.0, 4.0, 5.0),
                0);
		// Replacing the geometry with an equal box still counts as a change that fires an event.
		d_block.setGeom(GeomNodeUtil.newNode(b));
		d_listener.ensureEvent();
	}
	
	public void testGetMinPoint() {
		AABoxGeom b=(AABoxGeom)d_block.getGeom().getLocalGeom();
		Point3d p=b.min;
		assertEquals(1.0, p.x, 0.0);
		assertEquals(2.0, p.y, 0.0);
		assertEquals(3.0, p.z, 0.0);
	}
	
	public void testGetMaxPoint() {
		AABoxGeom b=(AABoxGeom)d_block.getGeom().getLocalGeom();
		Point3d p=b.max;
		assertEquals(3.0, p.x, 0.0);
		assertEquals(4.0, p.y, 0.0);
		assertEquals(5.0, p.z, 0.0);
	}
	
	public void testGetSurface() {
		assertEquals("Marble", d_block.getSurfaces()[0].getName());
	}
	
	public void testGetGeometry() {
		DisplayGeom b= d_block.getDisplayGeom(null);
		
		//should test vertices at some point
		assertTrue(b.props.getUniformCount(0, 6)==6);
		assertSame(null, b.props.get(0).getMaterial());
		assertSame(this.d_surf.getColor(), b.props.get(0).getColor());
	}
	
	
}
