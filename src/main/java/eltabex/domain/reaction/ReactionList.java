/*
 * Groups reactions and nested reaction lists, and tracks the active one through each reaction's
 * own flag rather than a field of the list. getActiveReaction scans the flattened members;
 * setActiveReaction and the undoable taskSetActiveReaction both clear the current active reaction
 * before setting the new one. add accepts only reactions and reaction lists and clears the active
 * flag of each reaction it adds.
 */
package eltabex.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

public class ReactionList extends Composite<Reaction> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ReactionList() {
		this(Intl.intl("Reactions"));
		d_trackChanges = false;
		d_changes = null;
	}

	/**
	 * Creates a ReactionList that allows Reactions and other ReactionLists to
	 * be added to it.
	 * 
	 */
	public ReactionList(String name) {
		super(name, Reaction.class);
	}

	/**
	 * @return the reaction which is active (null if none)
	 */
	public Reaction getActiveReaction() {
		// Returns the first active reaction in flatten() order; if several are flagged, only the
		// first is reported.
		for (Reaction reaction : flatten()) {
			if (reaction.isActive())
				return reaction;
		}
		return null;
	}

	public Task taskSetActiveReaction(final Reaction reac) {
		// The current active reaction is captured when the task is built, not when it runs, and
		// undo restores that captured one.
		final Reaction active = getActiveReaction();
		return new AUndoableTask() {
			public void undo() {
				// Updates are paused around both flag changes, and undo reverses them in the
				// opposite order from run.
				ReactionList.this.pauseUpdates();
				if (reac != null)
					reac.setActive(false);
				if (active != null)
					active.setActive(true);
				ReactionList.this.resumeUpdates();
			}

			public void run() {
				ReactionList.this.pauseUpdates();
				if (active != null)
					active.setActive(false);
				if (reac != null)
					reac.setActive(true);
				ReactionList.this.resumeUpdates();
			}
		};
	}

	public void setActiveReaction(Reaction reaction) {
		// Applies the change at once without an undo task and without pausing updates.
		Reaction active = getActiveReaction();
		if (active != null)
			active.setActive(false);
		if (reaction != null)
			reaction.setActive(true);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getSimpleName());
		sb.append(Arrays.toString(this.getMembers().toArray()));
		return sb.toString();
	}

	/**
	 * Adds a Reaction, or another ReactionList.
	 */
	@Override
	public boolean add(IPyroObject obj) {
		// A reaction added while active is switched off, so adding it cannot leave two active
		// reactions.
		if (obj instanceof Reaction || obj instanceof ReactionList) {
			if (super.add(obj)) {
				if (obj instanceof Reaction)
					((Reaction) obj).setActive(false);
				return true;
			}
			return false;
		} else {
			// A null argument fails both instanceof tests and throws NullPointerException from
			// getClass here.
			throw new IllegalArgumentException(obj.getClass().getName());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
	}

	@Deprecated
	private boolean d_trackChanges;

	/** List of changes that have been made */
	@Deprecated
	private List<Reaction> d_changes;

	@Deprecated
	private transient List<Reaction> d_reactionsBeforePaste;
	@Deprecated
	private transient Reaction d_activeReacBeforePaste;
}
