/*
 * Renames every named object to a name free in the model, then adds the objects; undo removes them
 * and restores the old names.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * Adds objects to a parent, first renaming those whose names are taken in the model.
 */
public class AddAutoRenameTask<V extends IPyroObject> extends AddTask<V> {
	private final List<String> d_oldNames = new ArrayList<>();

	@SafeVarargs
	public AddAutoRenameTask(IPyroObject parent, V... objects) {
		super(parent, objects);
	}

	public AddAutoRenameTask(IPyroObject parent, Collection<? extends V> coll) {
		super(parent, coll);
	}

	@Override
	public void run() {
		// Cleared so a rerun keeps one saved name per object.
		d_oldNames.clear();
		for (V obj : getObjects()) {
			if (obj instanceof INamed) {
				INamed named = (INamed) obj;
				d_oldNames.add(named.getName());
				named.setName(AutoRenameTask.uniqueName(getDomain(), named));
			}
		}
		super.run();
	}

	@Override
	public void undo() {
		super.undo();
		// Names come back by position, the i-th named object taking the i-th saved name, which
		// relies on getObjects keeping run's order.
		int i = 0;
		for (V obj : getObjects())
			if (obj instanceof INamed)
				((INamed) obj).setName(d_oldNames.get(i++));
	}
}
