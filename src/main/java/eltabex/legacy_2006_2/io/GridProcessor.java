/*
 * Collects GRID, PDIM and TRNX/TRNY/TRNZ records in process as they arrive, and builds grids only
 * in done, once every record has been seen. The i-th GRID pairs with the i-th PDIM, and the TRN
 * points stored under mesh number i+1 stretch that pair's cells. divisions turns each axis into
 * cell widths by sending uniform cell edges through the piecewise linear curve that map evaluates.
 */
package eltabex.legacy_2006_2.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;

import thunderheadeng.units.UnitDouble;

/**
 * Reads the meshes of an FDS 4 file: each GRID record (cell counts) with the PDIM record of the
 * same position (bounds), and the TRNX, TRNY and TRNZ records (by MESH_NUMBER) that stretch its
 * cells. The grids are named by the record comment; without one they have no name.
 */
class GridProcessor extends AFDSRecordProcessor
{
	/**
	 * Kept in file order, because done pairs the two lists by index.
	 */
	private final List<FDSInputRecord> d_grids = new ArrayList<>();
	private final List<FDSInputRecord> d_pdims = new ArrayList<>();
	/** The (CC, PC) points of each mesh number (1 based) and axis. */
	private final Map<Integer, List<double[]>[]> d_trns = new TreeMap<>();

	GridProcessor(FDSParsingInfo info)
	{
		super(info);
	}

	@Override
	public String getFDSTypeParsed()
	{
		return FDSInputRecord.GRID;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean process(FDSInputRecord record) throws FDSRecordFormatException
	{
		String type = record.getType();
		if (FDSInputRecord.GRID.equals(type))
			d_grids.add(record);
		else if (FDSInputRecord.PDIM.equals(type))
			d_pdims.add(record);
		else if (type != null && type.startsWith("TRN") && type.length() == 4) {
			// TRNX gives axis 0, TRNY 1 and TRNZ 2; another fourth letter returns false, as does
			// any type that is not GRID, PDIM or a four-letter TRN.
			int axis = "XYZ".indexOf(type.charAt(3));
			if (axis < 0)
				return false;
			// Without MESH_NUMBER the point goes to mesh 1, the first GRID/PDIM pair.
			int mesh = record.extractInt(FDSInputRecord.MESH_NUMBER, 1, null);
			try {
				double cc = record.extractDouble(FDSInputRecord.CC, 0, null, false);
				double pc = record.extractDouble(FDSInputRecord.PC, 0, null, false);
				// Each mesh gets three lists, one per axis, on its first point; points are
				// appended in file order and sorted only in divisions.
				d_trns.computeIfAbsent(mesh, k -> new List[] { new ArrayList<>(), new ArrayList<>(), new ArrayList<>() })[axis]
					.add(new double[] { cc, pc });
			} catch (FDSRecordFormatException e) {
				// A bad CC or PC is passed to failed, and its return becomes the result of
				// process.
				return failed(record, e);
			}
		} else
			return false;
		return true;
	}

	@Override
	public void done() throws FDSRecordFormatException
	{
		// A count mismatch throws at debug level 0; otherwise a warning is added and only the
		// first min(GRID count, PDIM count) pairs are read.
		if (d_grids.size() != d_pdims.size()) {
			FDSRecordFormatException e = new FDSRecordFormatException(String.format(
				"The file has %d GRID and %d PDIM records; each GRID needs one PDIM.", d_grids.size(), d_pdims.size()));
			if (getParsingInfo().getDebugLevel() == 0)
				throw e;
			getParsingInfo().addWarning(new thunderheadeng.util.Warning(e.getMessage(), "Reading the pairs there are."));
		}
		Unit m = FdsSISystem.getInstance().getLengthUnit();
		for (int i = 0; i < Math.min(d_grids.size(), d_pdims.size()); i++) {
			FDSInputRecord g = d_grids.get(i), p = d_pdims.get(i);
			// IBAR, JBAR and KBAR default to 10 and are checked against a minimum of 1.
			IntValueRange atLeastOne = IntValueRange.createCheckedMin(1, false);
			int[] n = { g.extractInt(FDSInputRecord.IBAR, 10, atLeastOne), g.extractInt(FDSInputRecord.JBAR, 10, atLeastOne),
				g.extractInt(FDSInputRecord.KBAR, 10, atLeastOne) };
			double[] lo = { p.extractDouble(FDSInputRecord.XBAR0, 0, null), p.extractDouble(FDSInputRecord.YBAR0, 0, null),
				p.extractDouble(FDSInputRecord.ZBAR0, 0, null) };
			// Bounds default to 0 for the low corner and 1 for the high corner.
			double[] hi = { p.extractDouble(FDSInputRecord.XBAR, 1, null), p.extractDouble(FDSInputRecord.YBAR, 1, null),
				p.extractDouble(FDSInputRecord.ZBAR, 1, null) };
			// Mesh numbers start at 1 while pair indices start at 0.
			List<double[]>[] trn = d_trns.get(i + 1);
			UnitDouble[][] divs = new UnitDouble[3][];
			for (int a = 0; a < 3; a++) {
				divs[a] = divisions(n[a], lo[a], hi[a], trn != null ? trn[a] : List.of(), m);
			}
			// An empty comment counts as no comment and gives a null name.
			String name = g.getComment() != null && !g.getComment().isEmpty() ? g.getComment() : null;
			Grid grid = new Grid(new UnitPoint3D(lo[0], lo[1], lo[2], m), new UnitPoint3D(hi[0], hi[1], hi[2], m), divs[0], divs[1],
				divs[2], name);
			// taskAdd returns a task, and run performs the add straight away.
			getContainer().getGridManager().taskAdd(grid).run();
			flagPyroTypeAffected(Grid.class);
		}
	}

	/**
	 * @return the cell widths of {@code n} cells between {@code lo} and {@code hi}: uniform, or
	 *         stretched by the piecewise linear map through the (CC, PC) points
	 */
	private static UnitDouble[] divisions(int n, double lo, double hi, List<double[]> trn, Unit unit)
	{
		// The end points (lo, lo) and (hi, hi) anchor the curve, so an axis with no TRN points
		// gets uniform widths.
		List<double[]> pts = new ArrayList<>();
		pts.add(new double[] { lo, lo });
		pts.addAll(trn);
		pts.add(new double[] { hi, hi });
		pts.sort((a, b) -> Double.compare(a[0], b[0]));
		UnitDouble[] out = new UnitDouble[n];
		// Starts at lo so that the first width is measured from the lower bound.
		double prev = lo;
		for (int i = 1; i <= n; i++) {
			// Example: n = 4 on 0..2 with the point (1, 1.5) gives edges 0.5, 1, 1.5, 2, which map
			// to 0.75, 1.5, 1.75, 2, so the widths are 0.75, 0.75, 0.25, 0.25.
			double c = lo + (hi - lo) * i / n;
			double p = map(c, pts);
			out[i - 1] = new UnitDouble(p - prev, unit);
			prev = p;
		}
		return out;
	}

	private static double map(double c, List<double[]> pts)
	{
		// Uses the first segment whose upper CC is at least c; when two points share a CC, the
		// later PC is returned, which avoids dividing by zero.
		for (int k = 1; k < pts.size(); k++) {
			double[] a = pts.get(k - 1), b = pts.get(k);
			if (c <= b[0])
				return b[0] == a[0] ? b[1] : a[1] + (b[1] - a[1]) * (c - a[0]) / (b[0] - a[0]);
		}
		// A c beyond the last CC takes the last PC.
		return pts.get(pts.size() - 1)[1];
	}
}
