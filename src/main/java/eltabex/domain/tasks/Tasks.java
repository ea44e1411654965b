/*
 * Builds replace and delete tasks. Replacement either keeps positions through ReplacePreserveTask
 * or deletes every original and then adds each replacement to its original's parent. Deletion
 * splits the objects by whether their parent's tree entry point preserves the index on delete,
 * then returns DeletePreserveTask, DeleteTask, a composite of both, or the shared empty task.
 */
package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Useful functions for creating Tasks.
 *
 */
public class Tasks {
	public static Task replace(final List<? extends IPyroObject> originals, final List<? extends IPyroObject> replacements, final boolean preserveIndexes) {
		// Empty input returns EmptyTask at once, which also keeps originals.get(0) below from
		// failing.
		if (originals.isEmpty()) {
			return EmptyTask.INSTANCE;
		}

		assert originals.size() == replacements.size();

		if (preserveIndexes) {
			return new ReplacePreserveTask(originals, replacements);
		} else {
			// The delete is added first, so replacements are added only after all originals are
			// gone; each parent is read here, while the original is still attached.
			final var r = new CompositeTask(originals.get(0).getDomain());
			r.addTask(Tasks.delete(originals));
			for (int i = 0; i < originals.size(); i += 1) {
				final var original = originals.get(i);
				final var parent = original.getParent();

				final var replacement = replacements.get(i);
				r.addTask(new AddTask<>(parent, replacement));
			}
			return r;
		}
	}

	public static Task replace(final IPyroObject original, final IPyroObject replacement, final boolean preserveIndexes) {
		return replace(Arrays.asList(original), Arrays.asList(replacement), preserveIndexes);
	}

	/**
	 * Returns a task that deletes the specified objects
	 */
	public static Task delete(final IPyroObject... objects) {
		return delete(Arrays.asList(objects));
	}

	/**
	 * Keeps children whose entry point answer equals d_preserve, so the true and false filters
	 * split the input into two disjoint groups.
	 */
	private static class PreserveIxFilter<T extends IPyroObject> implements Predicate<T> {
		private final boolean d_preserve;

		public PreserveIxFilter(final boolean preserve) {
			d_preserve = preserve;
		}

		@Override
		public boolean test(final T child) {
			final var parent = child.getParent();
			assert parent != null;
			return d_preserve == TVEntryPoints.ep(parent).preserveIndexOnDelete((PyroMod) child.getDomain(), parent, child);
		}
	}

	/**
	 * Returns a task that deletes the specified objects
	 */
	@SuppressWarnings("unchecked")
	public static Task delete(final Collection<? extends IPyroObject> objects) {
		assert !objects.contains(null) : "Attempting to delete null object. See case 28897.";

		// avoid nulls
		final var toDeleteObjects = theUtil.filter(objects, o -> o != null);

		// Each object is tested by both filters, and each test requires the object to have a
		// parent.
		final var toPreserveIx = theUtil.filter(toDeleteObjects, new PreserveIxFilter<IPyroObject>(true));
		final var toNotPreserveIx = theUtil.filter(toDeleteObjects, new PreserveIxFilter<IPyroObject>(false));

		final boolean hasPreserve = !toPreserveIx.isEmpty();
		final boolean hasDelete = !toNotPreserveIx.isEmpty();

		// Mixed input needs both task kinds, wrapped in one composite on the first object's
		// domain.
		if (hasPreserve && hasDelete) {
			// compound delete task
			final var domain = toDeleteObjects.iterator().next().getDomain();
			final var deleteTask = new CompositeTask(domain);
			deleteTask.addTask(new DeletePreserveTask(toPreserveIx));
			deleteTask.addTask(new DeleteTask(toNotPreserveIx));
			return deleteTask;
		} else if (hasPreserve) {
			return new DeletePreserveTask(toDeleteObjects);
		} else if (hasDelete) {
			return new DeleteTask(toDeleteObjects);
		} else {
			// Reached only when the collection has no objects.
			return EmptyTask.INSTANCE;
		}
	}
}
