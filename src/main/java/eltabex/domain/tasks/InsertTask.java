package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

/**
 * Adds objects to a model composite at a specified location.
 *
 */
public class InsertTask<T extends IPyroObject> extends AddTask<T> {

	private final int d_ix;

	/**
	 * Inserts {@code objs} into {@code destination} at zero-relative location {@code ix}
	 * (insert before index ix).  If {@code ix} equals the size of {@code destination}, appends.
	 */
	public InsertTask(final IPyroObject destination, final int ix, @SuppressWarnings("unchecked") final T... objs) {
		this(destination, ix, Arrays.asList(objs));
	}

	/**
	 * Inserts {@code objs} into {@code destination} at zero-relative location {@code ix}
	 * (insert before index ix).  If {@code ix} equals the size of {@code destination}, appends.
	 */
	public InsertTask(final IPyroObject destination, final int ix, final Collection<T> objs) {
		super(destination, objs);
		d_ix = ix;
	}

	@Override
	public void run() {
		// The expected order is built from the members before the add, so ix counts the existing
		// members only and the new objects go in before index ix.
		final List<IPyroObject> expectedMembers = new ArrayList<IPyroObject>(getParent().getMembers());
		expectedMembers.addAll(d_ix, getObjects());

		pauseUpdates();

		// Adds at the default place first, then reorders to match the expected list, so the new
		// objects end up at ix.
		final TVEntryPoint e = TVEntryPoints.ep(getParent());
		e.addAll(getParent(), getObjects());
		e.reorder(getParent(), expectedMembers);

		resumeUpdates();
	}
}
