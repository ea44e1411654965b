/*
 * Models a particle insertion region made of a point or an axis-aligned box, a particle type, a
 * rule that gives the number of computational particles, and an insertion mode. The mode either
 * inserts once by mass per volume or inserts periodically at an interval with a mass per time. The
 * nested IDropletCount and IInsertion classes hold final fields and define equals, which is how
 * equals on PartCloud compares these settings. Setters call changedEvt. The particle is a strong
 * dependency, and replacing or updating it produces tasks that reset the reference or report a
 * change. The display color comes from the particle and is made translucent for volumes, and
 * setGeom accepts only points and boxes.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * 
 * An object that represents an {@code &INIT} record.
 * 
 */
public class PartCloud extends AFDSObject
		implements IDirectDependent, ICustomFDSPropsContainer {

	static final long serialVersionUID = 1L;

	/**
	 * Applied as an integer alpha in getColors to any geometry that is not a Point; DEF_COLOR uses
	 * the same value as a float.
	 */
	private static final int VOLUME_ALPHA = 51;
	private static final Color DEF_COLOR = new Color(0.7F, 0.7F, 0.9F,
			VOLUME_ALPHA / 255F);

	/**
	 * Geometry of the insertion volume.
	 */
	private IGeom d_geom;

	//**************************************************
	private Particle d_particle;

	/**
	 * Set to a DropDensityCount by the main constructor.
	 */
	private IDropletCount d_initDropCount;

	private IInsertion d_insertion;

	//*************************************************
	/**
	 * Legacy density; when present after deserialization it is converted into
	 * an {@code InsertOnce} insertion.
	 */
	private UnitDouble d_density;

	//*************************************************
	public static final Composite.IObjectProp insertionProp;
	public static final Composite.IObjectProp initDropsProp;
	public static final Composite.IObjectProp partProp;

	static {
		// Runs once when the class loads, before the property objects below are created.
		TVEntryPoint.registerReferencedUpdateTypes(Particle.class);
		insertionProp = new Composite.AObjectProp<PartCloud, IInsertion>(PartCloud.class) {
			@Override
			public void set(PartCloud obj, IInsertion val) {
				obj.setInsertion(val);
			}

			@Override
			public Object get(PartCloud obj) {
				return obj.getInsertion();
			}
		};
		initDropsProp = new Composite.AObjectProp<PartCloud, IDropletCount>(PartCloud.class) {
			@Override
			public void set(PartCloud obj, IDropletCount val) {
				obj.setInitDrops(val);
			}

			@Override
			public Object get(PartCloud obj) {
				return obj.getInitDrops();
			}
		};
		partProp = new Composite.AObjectProp<PartCloud, Particle>(PartCloud.class) {
			@Override
			public void set(PartCloud obj, Particle val) {
				obj.setParticle(val);
			}

			@Override
			public Object get(PartCloud obj) {
				return obj.getParticle();
			}

			// Particles are compared by identity, so replacing one with a distinct but equal
			// Particle object still counts as a change.
			@Override
			public boolean equal(Particle a, Particle b) {
				return a == b;
			}
		};
	}

	public static interface IDropletCount extends Serializable {
		/**
		 * Returns the number of droplets for this insertion.
		 * 
		 * @param pc particle cloud
		 * 
		 * @return number of computational particles for {@code pc}
		 */
		int getNumDrops(PartCloud pc);
	}

	public static class ConstDropletCount implements IDropletCount {

		static final long serialVersionUID = 1L;

		/**
		 * A fixed count that ignores the cloud's size.
		 */
		public final int d_dropCount;

		/**
		 * Default constructor. Inserts 100 parcels.
		 */
		public ConstDropletCount() {
			this(100);
		}

		public ConstDropletCount(int dropCount) {
			d_dropCount = dropCount;
		}

		@Override
		public int getNumDrops(PartCloud pc) {
			return d_dropCount;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ConstDropletCount)) {
				return false;
			}
			ConstDropletCount c = (ConstDropletCount) o;
			return d_dropCount == c.d_dropCount;
		}
	}

	public static class PerCellCount implements IDropletCount {

		static final long serialVersionUID = 1L;

		public final int partPerCell;
		public final boolean cellCentered;

		/**
		 * Default constructor. Inserts one non-cell-centered parcel per cell.
		 */
		public PerCellCount() {
			this(1, false);
		}

		public PerCellCount(int partPerCell, boolean cellCentered) {
			this.partPerCell = partPerCell;
			this.cellCentered = cellCentered;
		}

		@Override
		public int getNumDrops(PartCloud pc) {
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PerCellCount)) {
				return false;
			}
			PerCellCount c = (PerCellCount) o;
			return partPerCell == c.partPerCell &&
					cellCentered == c.cellCentered;
		}
	}

	public static class DropDensityCount implements IDropletCount {

		static final long serialVersionUID = 1L;

		public final UnitDouble d_density;

		/**
		 * Default constructor. 
		 */
		public DropDensityCount() {
			this(SIUS.newud(10, 55));
		}

		public DropDensityCount(UnitDouble density) {
			d_density = density;
		}

		@Override
		public int getNumDrops(PartCloud pc) {
			// The volume of the bounding box times the density, rounded to the nearest integer.
			// For example, a volume of 2.5 and a density of 4 give round(10.0) = 10, and a product
			// of 2.5 rounds to 3.
			double v = pc.getVolume().getValue(SIUS.unit(56));
			return (int) Math.round(v * d_density.getValue(SIUS.unit(55)));
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof DropDensityCount)) {
				return false;
			}
			DropDensityCount c = (DropDensityCount) o;
			return d_density.equals(c.d_density);
		}
	}

	//////////////////////////////
	//Modes of Insertion
	//Once
	//Periodic
	//////////////////////////////
	public static interface IInsertion extends Serializable {
	}

	public static class InsertOnce implements IInsertion {

		private static final long serialVersionUID = 1L;

		public final UnitDouble massPerVolume;

		/**
		 * Default constructor. Initializes the mass per volume
		 * to {@code 1.0}.
		 */
		public InsertOnce() {
			this(SIUS.newud(1, 4));
		}

		public InsertOnce(UnitDouble massPerVolume) {
			this.massPerVolume = massPerVolume;
		}

		@Override
		public boolean equals(Object o) {
			// The mass per volume is compared through theUtil.equal instead of calling equals on
			// the field directly.
			return o instanceof InsertOnce &&
					theUtil.equal(((InsertOnce) o).massPerVolume, massPerVolume);
		}
	}

	public static class InsertPeriodically implements IInsertion {

		private static final long serialVersionUID = 1L;

		public final UnitDouble dt;

		public final UnitDouble massPerTime;

		public InsertPeriodically() {
			// Defaults to an interval of 0.01 seconds.
			this(new UnitDouble(0.01, SI.SECOND), SIUS.newud(1, 76));
		}

		public InsertPeriodically(UnitDouble dt, UnitDouble massPerTime) {
			this.dt = dt;
			this.massPerTime = massPerTime;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof InsertPeriodically)) {
				return false;
			}
			InsertPeriodically ip = (InsertPeriodically) o;
			// dt is compared with its own equals, so a null dt throws here, while massPerTime goes
			// through theUtil.equal.
			return dt.equals(ip.dt) &&
					theUtil.equal(massPerTime, ip.massPerTime);
		}
	}

	//*************************************************
	public PartCloud() {
		this(Intl.intl("Particle Cloud"), null,
				new AABoxGeom(GeomConstants.PNT3D_ORIGIN, GeomConstants.PNT3D_ORIGIN, 0));
	}

	public PartCloud(String ID, Particle part, IGeom geom) {
		super(ID);
		// The constructor stores geom directly, without the Point or AABoxGeom check that setGeom
		// applies.
		d_geom = geom;
		d_particle = part;
		// Defaults are density-based droplet counting and a single insertion.
		d_initDropCount = new DropDensityCount();
		d_insertion = new InsertOnce();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PartCloud)) {
			return false;
		}
		PartCloud c = (PartCloud) o;
		// Compares the droplet count, particle, insertion and custom FDS properties; the ID and
		// the geometry play no part. Objects.equals handles a null particle on either side.
		return
				d_initDropCount.equals(c.getInitDrops()) &&
						Objects.equals(d_particle, c.getParticle()) &&
						d_insertion.equals(c.d_insertion) &&
						getCustomFDSProps().equals(c.getCustomFDSProps());
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		// A stream with a non-null d_density is converted into an InsertOnce that uses that
		// density as its mass per volume. The field is then cleared, so only d_insertion carries
		// the setting from here on.
		if (d_density != null) {
			d_insertion = new InsertOnce(d_density);
			d_density = null;
		}
	}

	@Override
	public void getCustomFDSTypes(Collection<String> names) {
		names.add("INIT");
	}

	//**************************************************************
	//Inherited
	//**************************************************************
	@Override
	public boolean isControllable() {
		return true;
	}

	public Particle getParticle() {
		return d_particle;
	}

	public void setParticle(Particle part) {
		d_particle = part;
		changedEvt();
	}

	public IDropletCount getInitDrops() {
		return d_initDropCount;
	}

	public void setInitDrops(IDropletCount d) {
		d_initDropCount = d;
		changedEvt();
	}

	public IInsertion getInsertion() {
		return d_insertion;
	}

	public void setInsertion(IInsertion i) {
		d_insertion = i;
		changedEvt();
	}

	@Override
	public void setColors(Color... colors) {
		// fixed
	}

	@Override
	public Color[] getColors() {
		// The color depends on the current geometry, because a point keeps full opacity while a
		// volume is made translucent.
		return getColors(getPartCloudGeom());
	}

	public Color[] getColors(IGeom partCloudGeom) {

		Color c = DEF_COLOR;
		if (d_particle != null) {
			// Starts from the particle's default color, then switches to the fixed color of a
			// ConstColoring when there is one; with no particle, DEF_COLOR is kept.
			c = d_particle.getDefaultColor();
			IColoring coloring = d_particle.getColoring();
			if (coloring != null && coloring instanceof ConstColoring) {
				c = ((ConstColoring) coloring).color;
			}
		}
		// For example, a red particle color becomes (255, 0, 0, 51) for a box cloud but stays
		// opaque for a Point.
		if (!(partCloudGeom instanceof Point)) {
			c = new Color(c.getRed(), c.getGreen(), c.getBlue(), VOLUME_ALPHA);	//modify alpha
		}
		return new Color[] { c };
	}

	@Override
	public IFDSObjProps getFragGenerator() {
		return null;
	}

	//**************************************************************
	//Deps
	//**************************************************************
	@Override
	public void takeDepSnapshot(DepList depList) {
		super.takeDepSnapshot(depList);
		// The particle, which may be null, is linked strongly.
		depList.add(DLink.STRONG, d_particle);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(
			T currObj, Set<T> replCands)
	{
		// Matched by identity with the current particle; any other object falls through to the
		// base rules.
		if (currObj == d_particle)
			Util.keepIfNullOr(replCands, Particle.class);
		else
			super.removeInvalidReplacements(currObj, replCands);
	}

	@Override
	public Task taskReplaceDep(IPyroObject currObj, IPyroObject replObj) {

		if (currObj instanceof Particle) {
			assert (replObj != null);
			// set delegates to setParticle, so every reference change made by the task fires
			// changedEvt.
			return new AReplaceRefTask<Particle>(currObj, replObj) {
				@Override
				protected void set(Particle newRef) {
					setParticle(newRef);
				}
			};
		}
		//base
		return super.taskReplaceDep(currObj, replObj);
	}

	@Override
	public Task taskUpdateDep(IPyroObject updatedObj, Collection<Object> updateTypes) {

		if (updatedObj instanceof Particle) {
			// A particle update can change the color that getColors derives, so this cloud is
			// reported as changed.
			return GeomUtil.taskChanged(this);
		}
		return super.taskUpdateDep(updatedObj, updateTypes);
	}

	//**************************************************************
	//Spatial
	//**************************************************************
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {

		IGeom partCloudGeom = getPartCloudGeom();
		Color c[] = getColors(partCloudGeom);
		IPrimProps primProps;

		if (partCloudGeom instanceof Point) {
			// A point is drawn as a vertex of size 10; a box is drawn as filled faces.
			primProps = new IPrimProps.Vertex(c[0], 10.0);
		} else {
			primProps = new IPrimProps.Face(c[0], null, 2);
		}
		return new DisplayGeom(GeomNodeUtil.newNode(partCloudGeom), primProps);
	}


	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getPartCloudGeom());
	}

	public IGeom getPartCloudGeom() {

		// A plain AABoxGeom is wrapped in a new BlockGeom on each call; points and BlockGeoms are
		// returned as stored.
		if (d_geom instanceof AABoxGeom && !(d_geom instanceof BlockGeom)) {
			AABoxGeom box = (AABoxGeom) d_geom;
			return new BlockGeom(box.min, box.max, (short) 0);
		} else {
			return d_geom;
		}
	}

	@Override
	public void setGeom(IGeomNode newGeom) {
		setGeom(newGeom.flatten().getLocalGeom());
	}

	public void setGeom(IGeom newGeom) {
		// The test uses the runtime class, so geometry that is neither a Point nor an AABoxGeom is
		// ignored, and no event fires.
		if (getGeomTypeFilter().test(newGeom.getClass())) {
			d_geom = newGeom;
			changedEvt();
		}
	}

	public java.util.function.Predicate<Class<? extends IGeom>> getGeomTypeFilter() {
		// A subclass also passes, so a BlockGeom is accepted as an AABoxGeom.
		return (c) -> Point.class.isAssignableFrom(c) ||
				AABoxGeom.class.isAssignableFrom(c);
	}

	/**
	 * Calculate the volume of this particle cloud.
	 * 
	 * @return UnitDouble representing the volume
	 */
	public UnitDouble getVolume() {
		// The volume is the width × depth × height of the stored geometry's bounding box. For
		// example, a box from (0,0,0) to (2,3,1) gives 6.
		AABox box = d_geom.getBoundingBox(new AABox());
		double dx = box.getWidth();
		double dy = box.getDepth();
		double dz = box.getHeight();
		return new UnitDouble(dx * dy * dz, SIUS.unit(56));
	}
}
