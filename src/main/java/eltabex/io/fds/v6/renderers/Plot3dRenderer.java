package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.output.Plot3d;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

import thunderheadeng.units.UnitDouble;

/**
 * This class is responsible for rendering the {@link Plot3d} object of the
 * simulation into the DUMP record.
 * <p>
 * Note that every {@link FDSArray} synchronized element in the render record
 * must also match the rest. Implying that if any field FDSArray of an index
 * has a new value that needs to be set, then another field of that index must
 * also be assigned a value.
 */
public class Plot3dRenderer extends AFDS6Renderer {
	// ------------------------------------[ Instance Methods ]
	private final QuantityMap d_measurementsMap;

	public Plot3dRenderer (QuantityMap measurementsMap) {
		d_measurementsMap = measurementsMap;
	}

	// [ IFDSRecordRenderer implementation ]
	@Override
	public void getPyroTypes (Set<Class<? extends IPyroObject>> classes) {
		classes.add(SimParams.class);
		classes.add(Plot3d.class);
	}

	@Override
	public void fillSingletonRecords (SingletonRecords singletons,
		Collection<? extends IPyroObject> pyroObjects) {
		boolean renderDT = false;
		IPyroObject plot3d = null;
		for (IPyroObject pyroObj : pyroObjects) {
			if (pyroObj instanceof SimParams) {
				renderDT = ((SimParams)pyroObj).getFileOutput().getDtPlot3dFile() != null;
			}
			if (pyroObj instanceof Plot3d) {
				plot3d = pyroObj;
			}
		}
		// DUMP entries are only written when a PL3D output interval is set and a Plot3d object
		// exists.
		if (!renderDT || plot3d == null) {
			return;
		}
		fillSingletonRecords(singletons, plot3d);
	}

	@Override
	public void fillSingletonRecords (SingletonRecords singletons, IPyroObject pyroObj) {
		Plot3d plot3d = (Plot3d)pyroObj;
		FDSRecord rec = singletons.dumpRec;
		Set<IQuantity> measurements = plot3d.getQuantities();
		// without quantities, only push the PL3D output past the end of the simulation.
		if (measurements.isEmpty()) {
			UnitDouble dt;
			if (plot3d.getDomain() != null) {
				SimParams sp = ((PyroMod)plot3d.getDomain()).getSimParams();
				// Stop time plus 1000 s puts the first PL3D output after the simulation ends, so
				// no file is written.
				dt = sp.getTime().getStopTime().add(new UnitDouble(1e3, SI.SECOND));
			}
			else {
				// default to 1e5
				dt = new UnitDouble(1e5, SI.SECOND);
			}
			rec.setValue("DT_PL3D", dt);
			return;
		}

		ArrayList<String> plotQuantities = new ArrayList<>(5);
		ArrayList<String> plotSpecIDs = new ArrayList<>(5);
		ArrayList<String> plotPartIDs = new ArrayList<>(5);
		ArrayList<Integer> plotVeloIndices = new ArrayList<>(5);

		// collect the FDS quantity name together with the species, particle and
		// velocity index belonging to each quantity.
		for (IQuantity quantity : measurements) {
			plotQuantities.add(d_measurementsMap.getFDSName(quantity.get()));
			String specName = null;
			String partName = null;
			if (quantity instanceof ObjectQuantity) {
				ObjectQuantity oq = (ObjectQuantity)quantity;
				if (oq.objects[0] instanceof ExSpec) {
					specName = ((ExSpec)oq.objects[0]).getName();
				}
				else if (oq.objects[0] instanceof Particle) {
					partName = ((Particle)oq.objects[0]).getName();
				}
			}
			plotSpecIDs.add(specName);
			plotPartIDs.add(partName);
			Integer veloIndex = null;
			if (quantity.get().equals(Quantity.VELOCITY)) {
				veloIndex = renderVelocitySign(plot3d.getVelocitySign());
			}
			plotVeloIndices.add(veloIndex);
		}

		int defaultPlotCount = 0;
		for (String plotQuantity : plotQuantities) {
			if (FDS6Const.DEF_PLOT3D_QUANTITIES.contains(plotQuantity)) {
				defaultPlotCount++;
			}
		}
		// If every plot quantity is a default quantity for plot3d, then we don't 
		// have to render the plot3d record.
		if (defaultPlotCount == FDS6Const.DEF_PLOT3D_QUANTITIES.size()) {
			return;
		}
		// --- step 1:
		// the u, v and w velocity components take their fixed indices first.
		// Track the vacant index slots and remove them as indices are assigned.
		ArrayList<Integer> vacantPlot3dIndices;
		// Vacant slots are taken from the end of the list, so remaining quantities fill 0, 4, 1,
		// 2, 3 with two quantities and 0, 1, 2, 3, 4 otherwise.
		if (plotQuantities.size() == 2) {
			vacantPlot3dIndices = new ArrayList<>(Arrays.asList(3, 2, 1, 4, 0));
		}
		else {
			vacantPlot3dIndices = new ArrayList<>(Arrays.asList(4, 3, 2, 1, 0));
		}
		// Five slots, one for each PLOT3D output entry; unset entries stay null.
		FDSArray<String> plot3dQuantity = new FDSArray<>(null, null, null, null, null);
		FDSArray<String> plot3dSpecID = new FDSArray<>(null, null, null, null, null);
		FDSArray<String> plot3dPartID = new FDSArray<>(null, null, null, null, null);
		FDSArray<Integer> plot3dVeloIndex = new FDSArray<>(null, null, null, null, null);

		fillArray(plot3dQuantity, vacantPlot3dIndices, Quantity.U_VELOCITY, 1,
			plotQuantities, plotSpecIDs, plotPartIDs, plotVeloIndices);
		fillArray(plot3dQuantity, vacantPlot3dIndices, Quantity.V_VELOCITY, 2,
			plotQuantities, plotSpecIDs, plotPartIDs, plotVeloIndices);
		fillArray(plot3dQuantity, vacantPlot3dIndices, Quantity.W_VELOCITY, 3,
			plotQuantities, plotSpecIDs, plotPartIDs, plotVeloIndices);

		// --- step 2:
		// assign the remaining slots (if any) to the remaining quantities.
		for (int i2 = 0; i2 < plotQuantities.size() && !vacantPlot3dIndices.isEmpty(); i2++) {
			int vacantIndex = vacantPlot3dIndices.remove(vacantPlot3dIndices.size() - 1);
			plot3dQuantity.set(vacantIndex, new String[]{plotQuantities.get(i2)});
			plot3dSpecID.set(vacantIndex, new String[]{plotSpecIDs.get(i2)});
			plot3dPartID.set(vacantIndex, new String[]{plotPartIDs.get(i2)});
			plot3dVeloIndex.set(vacantIndex, new Integer[]{plotVeloIndices.get(i2)});
		}
		rec.setValue("PLOT3D_QUANTITY", plot3dQuantity);
		rec.setValue("PLOT3D_SPEC_ID", plot3dSpecID);
		rec.setValue("PLOT3D_PART_ID", plot3dPartID);
		// Rendered even when every entry is null, because the arrays must stay index-aligned with
		// the other PLOT3D fields.
		rec.setValue("PLOT3D_VELO_INDEX", plot3dVeloIndex, false);
	}

	private void fillArray (FDSArray<String> plotQuantity, ArrayList<Integer> vacantArrayIndices,
		Quantity quantity, int quantityIndex, ArrayList<String> plotQuantities, 
		ArrayList<?>... ancillaryRenderQuantities) {
		String plotQuantityName = d_measurementsMap.getFDSName(quantity);
		int index = plotQuantities.indexOf(plotQuantityName);
		if (index < 0) {
			// nothing to do here, the Quantity object is not active.
			return;
		}
		// remove the quantity from the list as well as the corresponding indices
		// on the auxiliary lists (to ensure indices match).
		plotQuantities.remove(index);
		for (ArrayList<?> ancillaryArray : ancillaryRenderQuantities) {
			ancillaryArray.remove(index);
		}
		// Only the quantity name is set at the fixed slot; its spec, particle and velocity entries
		// stay null there.
		plotQuantity.set(quantityIndex, new String[]{plotQuantityName});
		// Boxing is needed here: remove(int) would remove by position instead of by value.
		vacantArrayIndices.remove(new Integer(quantityIndex));
	}
}
