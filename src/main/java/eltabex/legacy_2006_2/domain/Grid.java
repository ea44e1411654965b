package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.events.GridDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;
import thunderheadeng.util.ValueRange;

/**
 * Represents an FDS Grid object.   Each Grid object is composed of 3 arrays of x, y, and z
 * cell divisions and a String name.
 * <P>
 * Also manages references to attached Vent objects and generates the GRID input records
 * required in the FDS input file
 * <P>
 * Automatically generates an event whenever a data field is modified.
 */
public class Grid extends ADomainObject<PyroMod> implements Serializable, IFDSRenderable, IPyroObject	{
	
	static final long serialVersionUID = 1L;
	//RECORDS THE MINIMUM COORDINATE OF THIS GRIDS BOUNDING BOX (GRIDS CANT DO STRANGE SHAPES!)
	private UnitPoint3D d_minPoint;	
	
	//RECORDS THE MAXIMUM COORDINATE OF THIS GRIDS BOUNDING BOX
	private UnitPoint3D d_maxPoint;
	
	//X AXIS DIVISIONS
	private UnitDouble[] d_x;
	
	//Y AXIS DIVISIONS
	private UnitDouble[] d_y;
	
	//Z AXIS DIVISIONS
	private UnitDouble[] d_z;
	
	//STORES THE NAME OF THIS CURRENT GRID
	private String d_name = null;

	//Stores a list of vents which are attached to this particular grid
	private Vector<Vent> d_attachedVents;
	
	//The minimum horizontal spacing
	private UnitDouble d_minxyDim;
	
	/**
	 * Creates a Grid object as an UnmeshBox
	 * @param name - Unique label of this Grid.
	 */
	public Grid(String name) {
		// Default box is 10 x 10 x 3 m split 20 x 20 x 6, so every cell starts as a 0.5 m cube.
		UnitPoint3D points[] = {new UnitPoint3D(0,0,0, SI.METER), new UnitPoint3D(10,10,3, SI.METER)};
		UnitPoint3D minPoint = points[0];
		UnitPoint3D maxPoint = points[points.length - 1];
		init(minPoint, maxPoint, makeUniformDivisions(20, minPoint.xu(), maxPoint.xu()), makeUniformDivisions(20, minPoint.yu(), maxPoint.yu()), makeUniformDivisions(6, minPoint.zu(), maxPoint.zu()), name);
	}
	
	/**
	 * Creates a mesh as an UnMeshBox given a minPoint, maxPoint and number in each direction
	 * @param minPoint The minimum location of the UnMeshBox
	 * @param maxPoint The maximum location of the UnMeshBox
	 * @param nx number of cells in the x direction
	 * @param ny number of cells in the y direction
	 * @param nz number of cells in the z direction
	 * @param name The name of the mesh in the PyroMod
	 */
	public Grid(UnitPoint3D minPoint, UnitPoint3D maxPoint, int nx, int ny, int nz, String name) {
		// Each axis gets N equal spacings of (max - min) / N, e.g. 0 to 10 m with nx = 20 gives
		// twenty 0.5 m divisions.
		init(minPoint, maxPoint, makeUniformDivisions(nx, minPoint.xu(), maxPoint.xu()), makeUniformDivisions(ny, minPoint.yu(), maxPoint.yu()), makeUniformDivisions(nz, minPoint.zu(), maxPoint.zu()), name);
	}
	
	/**
	 * Constructs a Grid using the specified required arguments.
	 * @param minPoint Used to set the minimum coordinate of the grid.
	 * @param maxPoint Used to set the maximum coordinate of the grid.
	 * @param xDivisions Used to set all of the x cell divisions.
	 * @param yDivisions Used to set all of the y cell divisions.
	 * @param zDivisions Used to set all of the z cell divisions.
	 * @param name Used to set the name of the grid.
	 */
	public Grid(UnitPoint3D minPoint, UnitPoint3D maxPoint, UnitDouble[] xDivisions,
		UnitDouble[] yDivisions, UnitDouble[] zDivisions, String name)	{
		init(minPoint, maxPoint, xDivisions, yDivisions, zDivisions, name);
	}
	
	/**
	 * Arrays are stored by reference, not copied, so a caller that edits them afterwards changes
	 * this grid. The x array must be non-empty, since its first entry supplies the unit of the
	 * minimum spacing.
	 */
	private void init(UnitPoint3D minPoint, UnitPoint3D maxPoint, UnitDouble[] xDivisions, UnitDouble[] yDivisions, UnitDouble[] zDivisions, String name) {
		d_minPoint = minPoint;
		d_maxPoint = maxPoint;
		d_x = xDivisions;
		d_y = yDivisions;
		d_z = zDivisions;
		d_attachedVents = new Vector<Vent>();
		d_name = name;
		// Derived value; it has to be recomputed whenever d_x or d_y is replaced, as imprint does.
		d_minxyDim = new UnitDouble(Math.min(getMinSpace(d_x), getMinSpace(d_y)), d_x[0].getUnit());
	}
	
	/**
	 * Streams that carry no d_minxyDim leave it null after defaultReadObject, so it is rebuilt
	 * from the divisions here.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (d_minxyDim == null) {
			d_minxyDim = new UnitDouble(Math.min(getMinSpace(d_x), getMinSpace(d_y)), d_x[0].getUnit());
		}
	}
	
	/**
	 * Returns Double.MAX_VALUE for an empty array. Each value is read in its own unit, so arrays
	 * that mix units compare raw numbers.
	 */
	private double getMinSpace(UnitDouble divisions[]) {
		double min = Double.MAX_VALUE;
		for (int i = 0; i < divisions.length; i++) {
			min = Math.min(min, divisions[i].getValue(divisions[i].getUnit()));
		}
		return min;
	}


	@Override
	public Object clone() {
		// The field copy from super.clone is then replaced by imprint, which gives the clone its
		// own points and division arrays.
		Grid out = (Grid)super.clone();
		out.imprint(this);
		return out;
	}

	public Task taskImprint(Grid grid) {
		return new ImprintGridTask(this, grid);
	}
	/**
	 * Copies another grid into this one with updates paused, then fires a single event (type 5) at
	 * the end. The points and divisions are deep-copied, while the vents are shared by reference.
	 */
	public void imprint(Grid grid) {
		assert this != grid;
		pauseUpdates(false);
		d_name = grid.d_name; //names are immutable, do not clone
		d_minPoint = (UnitPoint3D)grid.d_minPoint.clone();
		d_maxPoint = (UnitPoint3D)grid.d_maxPoint.clone();
		
		d_x = new UnitDouble[grid.d_x.length];
		for (int i=0; i < grid.d_x.length; i++)
			d_x[i] = (UnitDouble)grid.d_x[i].clone();
			
		d_y = new UnitDouble[grid.d_y.length];
		for (int i=0; i < grid.d_y.length; i++)
			d_y[i] = (UnitDouble)grid.d_y[i].clone();
		
		d_z = new UnitDouble[grid.d_z.length];
		for (int i=0; i < grid.d_z.length; i++)
			d_z[i] = (UnitDouble)grid.d_z[i].clone();
		
		if (grid.d_attachedVents != null) {
			d_attachedVents = new Vector<Vent>(grid.d_attachedVents.size());
			for (Vent vent : grid.d_attachedVents) {
				d_attachedVents.add(vent);  //do not attempt to deep copy the vent
			}
		} else
			d_attachedVents = null;
		// Must follow the copying of d_x and d_y, because it reads the new arrays.
		d_minxyDim = new UnitDouble(Math.min(getMinSpace(d_x), getMinSpace(d_y)), d_x[0].getUnit());
		System.out.println("updating grid " + getDomains().size());
		resumeUpdates(new GridDomainEvent(this, 5));
	}
	
	public UnitDouble getMinXYDim() {
		return d_minxyDim;
	}
	
	/**
	 * Compares the Grid to another object for logical equality.
	 * A PyroMod does not count as a match.
	 */
	@Override
	public boolean equals(Object obj)	{
		// Equality checks the divisions element by element, the name case-insensitively, the
		// bounds and the vent list. Both grids must have a non-null name.
		if (!(obj instanceof Grid))
			return false;
		
		Grid other = (Grid)obj;
		
		if (!(d_x.length == other.d_x.length && d_y.length == other.d_y.length && d_z.length == other.d_z.length))
			return false;
		
		for (int iLoop=0; iLoop < d_x.length; iLoop++)
			if (! d_x[iLoop].equals(other.d_x[iLoop]))
				return false;
		for (int iLoop=0; iLoop < d_y.length; iLoop++)
			if (! d_y[iLoop].equals(other.d_y[iLoop]))
				return false;
		for (int iLoop=0; iLoop < d_z.length; iLoop++)
			if (! d_z[iLoop].equals(other.d_z[iLoop]))
				return false;
		
		//names are compared ignoring case
		return d_name.equalsIgnoreCase(other.d_name) 
			&& (d_minPoint==null ? other.d_minPoint==null : d_minPoint.equals(other.d_minPoint))
			&& (d_maxPoint==null ? other.d_maxPoint==null : d_maxPoint.equals(other.d_maxPoint))
			&& (d_attachedVents==null ? other.d_attachedVents==null : d_attachedVents.equals(other.d_attachedVents))
		;
	}
	
	/**
	 * Spacing is computed in meters whatever unit the endpoints use. N = 0 yields an empty array
	 * and a division by zero.
	 */
	public static UnitDouble[] makeUniformDivisions(int N, UnitDouble startPoint, UnitDouble endPoint) {
		UnitDouble[] divisions = new UnitDouble[N];
		BaseUnit unit = SI.METER;
		double spacing = (endPoint.getValue(unit) - startPoint.getValue(unit))  / N;
		// Every slot holds the same UnitDouble instance, so changing one entry in place changes
		// them all.
		Arrays.fill(divisions, new UnitDouble(spacing, unit));
		return divisions;
	}
	
		/**
		 * Used to set the name of the Grid object.
		 * @param name - The name to which this grids name should be set to.
		 */
		private void setName(String name) {
			d_name = name;
			fireDomainEvent(new GridDomainEvent(this, 5));
		}
		public Task taskSetName(String name) {
			// The name change goes through a Task so that it can be undone.
			return new ASetNameTask(name) {
				@Override
				public void setName(String newName) {
					Grid.this.setName(newName);
				}
				@Override
				protected String getName() {
					return Grid.this.getName();
				}
			};
		}
		
	/**
	 * Used to get the unique ID associated with this grid.
	 * @return Unique label of this Grid.
	 */
	public String getName()	{
		return d_name;
	}
	
	/**
	 * Return the minimum point of this grids mesh box.
	 * @return The minimum point of the domain.
	 */
	public UnitPoint3D getMinPoint()	{
		return d_minPoint;
	}
	
	/**
	 * Return the maximum point of this grids mesh box.
	 * @return The maximum point of the domain.
	 */
	public UnitPoint3D getMaxPoint()	{
		return d_maxPoint;
	}
	
	/**
	 * Return an array containing all of the cell divisions
	 * along the x axis.
	 */
	public UnitDouble[] getXDivisions() {
		return d_x;
	}
	
	/**
	 * Return an array containing all of the cell divisions
	 * along the y axis.
	 */
	public UnitDouble[] getYDivisions() {
		return d_y;
	}
	
	/**
	 * Return an array containing all of the cell divisions
	 * along the z axis.
	 */
	public UnitDouble[] getZDivisions() {
		return d_z;
	}
	
	/**
	 * Turns N spacings into N+1 line positions as running sums from minPoint, e.g. min 0 with
	 * [0.5, 0.5] gives [0, 0.5, 1.0]. maxPoint is not read, so the last line lands on max only if
	 * the spacings add up to the box size.
	 */
	private UnitDouble[] convertDivisionsToPositions(UnitDouble minPoint, UnitDouble maxPoint, UnitDouble[] division) {
		UnitDouble out[] = new UnitDouble[division.length + 1]; 
		out[0] = minPoint;
		for (int i = 1; i < out.length; i++) {
			// Each position is a clone so that add does not change the previous entry, which for
			// out[0] is the grid's own min coordinate.
			out[i] = (UnitDouble)out[i - 1].clone();
			out[i] = out[i].add(division[i - 1]);
		}
		return out;
	}
	/**
	 * Return an array containing all of the locations of the lines
	 * along the x axis including the edges of the mesh box
	 */
	public UnitDouble[] getXLinePositions() {
		//the first position is the minimum edge of the mesh box
		return convertDivisionsToPositions(d_minPoint.xu(), d_maxPoint.xu(), d_x);


	}
	
	/**
	 * Return an array containing all of the locations of the lines
	 * along the y axis including the edges of the mesh box
	 */
	public UnitDouble[] getYLinePositions() {
		return convertDivisionsToPositions(d_minPoint.yu(), d_maxPoint.yu(), d_y);
	}
	
	/**
	 * Return an array containing all of the locations of the lines
	 * along the z axis including the edges of the mesh box
	 */
	public UnitDouble[] getZLinePositions() {
		return convertDivisionsToPositions(d_minPoint.zu(), d_maxPoint.zu(), d_z);
	}
	
	/**
	 * Used to obtain the FDS name that should be used for this object in the CHID
	 * file.
	 * @return The GRID header for the CHID.
	 */
	@Override
	public String getFDSType()	{
		return "GRID";
	}
	
	/**
	 * Used to obtain a List containing the FDSInputRecord's that this object generates
	 * for the CHID file.
	 * @param inputRecords - A collection to which all records generated from this object should be added.
	 */
	@Override
	public void getInputRecords(Collection<FDSInputRecord> inputRecords)	{
		
		// Spacings are converted to the FDS length unit. An axis counts as uniform only when every
		// spacing is exactly equal (==) to the first one.
		double xCoords[] = new double[d_x.length];
		double yCoords[] = new double[d_y.length];
		double zCoords[] = new double[d_z.length];
		boolean uniformX = true;
		boolean uniformY = true;
		boolean uniformZ = true;
		Unit meter = FdsSISystem.getInstance().getLengthUnit();
		for (int i = 0; i < xCoords.length; i++) {
			xCoords[i] = d_x[i].getValue(meter);
			uniformX = uniformX && (xCoords[i] == xCoords[0]);
		}
		
		for (int i = 0; i < yCoords.length; i++) {
			yCoords[i] = d_y[i].getValue(meter);
			uniformY = uniformY && (yCoords[i] == yCoords[0]);
		}
		
		for (int i = 0; i < zCoords.length; i++) {
			zCoords[i] = d_z[i].getValue(meter);
			uniformZ = uniformZ && (zCoords[i] == zCoords[0]);
		}
		
		//Create a new FDSInputRecord for the GRID portion of this mesh
		FDSInputRecord fdsGrid = new FDSInputRecord ();
		fdsGrid.setComment(d_name);
		fdsGrid.setType("GRID");
		// The cell count on each axis is the number of divisions.
		fdsGrid.setValue("IBAR", new Integer(d_x.length));
		fdsGrid.setValue("JBAR", new Integer(d_y.length));
		fdsGrid.setValue("KBAR", new Integer(d_z.length));
		inputRecords.add(fdsGrid);
		
		//Create a new FDSInputRecord for the PDIM portion of this mesh
		FDSInputRecord fdsPdim = new FDSInputRecord();
		
		//The mesh XBAR, YBAR, ZBAR coordinate bounds
		fdsPdim.setComment(d_name);
		fdsPdim.setType("PDIM");
		fdsPdim.setValue("XBAR0", new Double(this.getMinPoint().x(meter)));
		fdsPdim.setValue("YBAR0", new Double(this.getMinPoint().y(meter)));
		fdsPdim.setValue("ZBAR0", new Double(this.getMinPoint().z(meter)));
		fdsPdim.setValue("XBAR", new Double(this.getMaxPoint().x(meter)));
		fdsPdim.setValue("YBAR", new Double(this.getMaxPoint().y(meter)));
		fdsPdim.setValue("ZBAR", new Double(this.getMaxPoint().z(meter)));
		inputRecords.add(fdsPdim);
		
		// Transformation records are written only for non-uniform axes, since uniform spacing
		// follows from the bounds and the cell counts alone.
		if (!uniformX) {
			double rangeX = this.getMaxPoint().x(meter) - this.getMinPoint().x(meter);
			addTRNRecords(inputRecords, this.getMinPoint().x(meter), xCoords, rangeX, "TRNX");
		}
		
		if (!uniformY) {
			double rangeY = this.getMaxPoint().y(meter) - this.getMinPoint().y(meter);
			addTRNRecords(inputRecords, this.getMinPoint().y(meter), yCoords, rangeY, "TRNY");
		}
		
		if (!uniformZ) {
			double rangeZ = this.getMaxPoint().z(meter) - this.getMinPoint().z(meter);
			addTRNRecords(inputRecords, this.getMinPoint().z(meter), zCoords, rangeZ, "TRNZ");
		}
		
	}

	/**
	 * Walks the divisions in runs of equal size. At each change, PC is the physical coordinate
	 * reached by the run and CC is where the same number of uniform cells (range / N each) would
	 * end. Example: min 0, range 3, divisions [1,1,0.5,0.5,0.5,0.5] gives one record, CC = 1, PC =
	 * 2. The final run is never written.
	 */
	private void addTRNRecords(Collection c, double minPoint, double[] divisions, double spacing, String trn_type) {
		//one record is written each time the division size changes
		if (divisions.length <= 0)
			return;
		// Needs at least one PyroMod domain. The FDS mesh number is the 1-based position of this
		// grid in that model's grid manager.
		int meshNumber = (((PyroMod)getDomains().iterator().next())).getGridManager().indexOf(this) + 1;
		double N = divisions.length;
		double num = 1;
		double currentNew = divisions[0];
		double currentOld = minPoint;
		double currentCC = currentOld + currentNew;
		for (int i = 1; i < N; i++) {
			if (divisions[i] == currentNew) {
				num++;
			} else {
				double newCC = currentOld + (spacing * num / N);
				FDSInputRecord trn = new FDSInputRecord();
				trn.setComment(d_name);
				trn.setType(trn_type);
				trn.setValue("CC", new Double(newCC));
				trn.setValue("PC", new Double(currentCC));
				trn.setValue("MESH_NUMBER", new Integer(meshNumber));
				c.add(trn);
				
				num = 1;
				currentNew = divisions[i];
				currentOld = newCC;
			}
			currentCC += divisions[i];
		}
	}
	
	/**
	 * Method used to find a specific attached vent when supplied
	 * with an instantiated object containing the same values.
	 * 
	 * @param targetVent a Vent object that needs to be added or deleted.
	 * @return the index of the targetVent, -1 if targetVent is not in list.
	 */
	public int ventIndex(Vent targetVent)	{
		// Matches by equals, not identity, and returns the first match.
		int index = -1;
		for (int loop = 0; loop < d_attachedVents.size(); loop ++)	{
			if (targetVent.equals(d_attachedVents.get(loop)))	{
				index = loop;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Attaches a Vent to the Grid.
	 * 
	 * @param targetVent The Vent to be appended to the grids list of attached vents.
	 * @return True, if the vent doesn't already exist and can be appended.  False, if
	 * the vent already exists in the list.
	 */
	public boolean attachVent(Vent targetVent)	{
		// Duplicates, judged by equals, are refused so that each vent appears once.
		if (ventIndex(targetVent) >= 0)
			return false;
		else	{
			d_attachedVents.add(targetVent);
			return true;
		}
	}
	
	/**
	 * Detaches a Vent from the Grid.
	 * 
	 * @param targetVent The Vent to be removed from the grids list of attached vents.
	 * @return True, if the vent exists and can be removed.  False, if
	 * the vent did not exist in the list.
	 */
	public boolean detachVent(Vent	targetVent)	{
		int index = ventIndex(targetVent);
		if (index < 0)
			return false;
		else	{
			d_attachedVents.remove(index);
			return true;
		}
	}
	
	public static ValueRange getValueRange(String attribute) {
		return d_ranges.get(attribute);
	}
	
	/**
	 * Holds the allowed ranges for the cell counts: each must be at least 1.
	 */
	private static final Hashtable<String, ValueRange> d_ranges = new Hashtable<String, ValueRange>(2);
	
	
	static {
		d_ranges.put("IBAR", IntValueRange.createCheckedMin(1, false));
		d_ranges.put("JBAR", IntValueRange.createCheckedMin(1, false));
		d_ranges.put("KBAR", IntValueRange.createCheckedMin(1, false));
	}
	
	@Override
	public String getTypeDescription() {
		return "Grid";
	}
	
	public String getUniqueID() {
		return getName();
	}
	
	public Object getUniqueTypeKey() {
		return "Grid";
	}
	
	private static class ImprintGridTask implements Task {
		private final Grid d_target;
		private final Grid d_holder;
		private final Grid d_newData;
		
		public ImprintGridTask(Grid target, Grid newData) {
			d_target=target;
			d_newData = newData;
			// Takes a snapshot of the target's current state before the task runs, so that undo
			// can restore it.
			d_holder = new Grid(target.getName());
			d_holder.imprint(target);
		}
		
		@Override
		public boolean canUndo() {
			return true;
		}

		@Override
		public void undo() {
			d_target.imprint(d_holder);
		}

		@Override
		public int getEst() {
			return 0;
		}

		@Override
		public void run() {
			d_target.imprint(d_newData);
		}
	}
	
}
