package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

import thunderheadeng.util.AUndoableTask;

/**
 * Undo record of a free device's location: made before a move, it takes the new location when run
 * and puts the old one back on undo.
 *
 * @deprecated geometry edits go through the device's geometry node instead
 */
@Deprecated
public class FreeLocSaveTask extends AUndoableTask
{
  private final IFreePointDevice d_dev;
  private final FreePointLoc d_old;
  private FreePointLoc d_new;

  public FreeLocSaveTask(IFreePointDevice dev)
  {
    d_dev = dev;
    // Captured at construction, so the task must be made before the device moves.
    d_old = dev.getLocation();
  }

  @Override
  public void run()
  {
    // The first run records the location the move produced. Later runs (redo) put that location
    // back.
    if (d_new == null)
      d_new = d_dev.getLocation();
    else
      d_dev.setLocation(d_new);
  }

  @Override
  public void undo()
  {
    d_dev.setLocation(d_old);
  }
}
