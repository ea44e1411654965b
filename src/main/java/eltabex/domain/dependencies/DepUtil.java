package eltabex.domain.dependencies;

import java.util.Set;

import eltabex.domain.IPyroObject;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;

/**
 * Helpers over dependency snapshots.
 */
public final class DepUtil {

	private DepUtil() {
	}

	/**
	 * The task that makes source refer to replacement instead of old; when source does not accept
	 * replacement there, the reference is dropped (replaced by null).
	 */
	public static Task getReplacementTask(DepSnapshot snap, Object source, IPyroObject old, IPyroObject replacement) {
		// An object that does not report its own references gets no task.
		if (!(source instanceof IDirectDependent))
			return EmptyTask.INSTANCE;
		IDirectDependent dep = (IDirectDependent) source;
		if (replacement != null) {
			// An identity set, so the check is on this very replacement, not on an equal object.
			Set<IPyroObject> valid = new LinkedIdentityHashSet<>();
			valid.add(replacement);
			dep.removeInvalidReplacements(old, valid);
			// Rejected: the reference is dropped instead.
			if (!valid.contains(replacement))
				replacement = null;
		}
		return dep.taskReplaceDep(old, replacement);
	}
}
