package eltabex.gui.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.gui.ManageFloorsDlg;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Pair;

/**
 * Writes the floors of an accepted {@link ManageFloorsDlg} into the model, undoably: the floors
 * and their values before and after are kept, so undo and redo put either set back.
 */
public class ManageFloorsTask extends AUndoableTask
{
	private final ManageFloorsDlg d_dlg;
	/**
	 * Taken when the task is built and used for every run and undo.
	 */
	private final PyroMod d_mod = EltaBex.getApp().getMediator();
	/** each floor of the model with a copy of its values */
	private List<Pair<Floor, Floor>> d_before, d_after;

	public ManageFloorsTask(ManageFloorsDlg dlg)
	{
		d_dlg = dlg;
	}

	/**
	 * The copies are detached floors, so later edits to the live floors leave the snapshot
	 * unchanged.
	 */
	private List<Pair<Floor, Floor>> snapshot()
	{
		List<Pair<Floor, Floor>> rv = new ArrayList<>();
		for (Floor f : d_mod.getFloorManager().flatten())
			rv.add(new Pair<>(f, new Floor(f.getName(), f.getElevation(), f.getSlabThickness(), f.getWallHeight(),
				f.getBgImage(), f.getClipColor())));
		return rv;
	}

	private void restore(List<Pair<Floor, Floor>> state)
	{
		// Updates are paused so the removal and re-adding are seen as one change.
		d_mod.pauseUpdates();
		FloorManager mgr = d_mod.getFloorManager();
		// Floors absent from the state are dropped; the same Floor objects from the state are put
		// back in snapshot order.
		mgr.removeAll(new ArrayList<>(mgr.flatten()));
		List<Floor> floors = new ArrayList<>();
		for (Pair<Floor, Floor> p : state)
		{
			Floor f = p.v1, v = p.v2;
			f.setName(v.getName());
			f.setElevation(v.getElevation());
			f.setSlabThickness(v.getSlabThickness());
			f.setWallHeight(v.getWallHeight());
			f.setBgImage(v.getBgImage());
			f.setClipColor(v.getClipColor());
			floors.add(f);
		}
		mgr.addAll(floors);
		d_mod.resumeUpdates();
	}

	@Override
	public void run()
	{
		// On redo the saved result is restored without reopening the dialog.
		if (d_after != null)
		{
			restore(d_after);
			return;
		}
		// The snapshot must come before saveValues, or undo would restore the new values.
		d_before = snapshot();
		d_dlg.saveValues();
		d_dlg.dispose();
		d_after = snapshot();
	}

	@Override
	public void undo()
	{
		restore(d_before);
	}
}
