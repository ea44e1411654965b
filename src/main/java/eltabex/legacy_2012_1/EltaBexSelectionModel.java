package eltabex.legacy_2012_1;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The selected objects of a 2012.1 model.
 */
public class EltaBexSelectionModel
{
	private final PyroMod d_model;
	private final Set<Object> d_selected = new LinkedHashSet<>();

	public EltaBexSelectionModel(PyroMod model)
	{
		d_model = model;
	}

	public void clearSelection()
	{
		// Notifies only when something was selected.
		if (!d_selected.isEmpty()) {
			d_selected.clear();
			d_model.getEvents().changed(this);
		}
	}

	/** Drops the given objects from the selection. */
	public void deselectAll(Collection<?> objs)
	{
		// Notifies only if at least one object was removed.
		if (d_selected.removeAll(objs))
			d_model.getEvents().changed(this);
	}
}
