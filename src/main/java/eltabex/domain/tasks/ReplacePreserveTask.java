/*
 * Swaps each original object for its replacement inside the original's parent while keeping the
 * original's position, as an undoable task. The first run records each original's index among its
 * parent's members. Every run and undo then groups the records by parent, removes and adds through
 * the parent's tree entry point, and reorders the members so each replacement sits at the recorded
 * index. Each record is then swapped, so undo calls the same routine and exchanges the objects
 * back.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

public class ReplacePreserveTask extends AUndoableTask {
	/**
	 * Pairs one original with its replacement; index stays -1 until the first run fills it in, and
	 * run uses that value to tell whether indexes were already computed.
	 */
	private static class ReplaceRecord {
		public IPyroObject original;
		public IPyroObject replacement;
		public int index;

		public ReplaceRecord(IPyroObject original, IPyroObject replacement) {
			this.original = original;
			this.replacement = replacement;
			index = -1;
		}

		/**
		 * Exchanging the two roles lets the same runReplacements code perform both the replacement
		 * and its reversal.
		 */
		public void swap() {
			var orig = original;
			original = replacement;
			replacement = orig;
		}
	}

	private final ReplaceRecord[] d_replacements;

	/**
	 * Elements are paired by position; a replacements list shorter than originals makes get throw
	 * IndexOutOfBoundsException, and extra replacements are ignored.
	 */
	public ReplacePreserveTask(List<? extends IPyroObject> originals, List<? extends IPyroObject> replacements) {
		d_replacements = new ReplaceRecord[originals.size()];
		for (int i = 0; i < originals.size(); i++) {
			d_replacements[i] = new ReplaceRecord(originals.get(i), replacements.get(i));
		}
	}

	@Override
	public void run() {
		// Indexes are computed once only, on the first run, and only the first record is checked
		// as the marker.
		if (d_replacements.length > 0 && d_replacements[0].index == -1) {
			var origToRecord = new IdentityHashMap<IPyroObject, ReplaceRecord>();
			var allParents = new LinkedIdentityHashSet<IPyroObject>();
			for (var record : d_replacements) {
				origToRecord.put(record.original, record);
				allParents.add(record.original.getParent());
			}

			// The counter advances for every member, so a record's index is the original's
			// position in getMembers(); e.g. members [a, b, c] with b replaced gives b's record
			// index 1.
			for (var parent : allParents) {
				int indexCounter = 0;
				for (var child : parent.getMembers()) {
					var record = origToRecord.get(child);
					if (record != null) {
						record.index = indexCounter;
					}

					indexCounter += 1;
				}
			}
		}

		runReplacements();
	}

	@Override
	public void undo() {
		runReplacements();
	}

	private void runReplacements() {
		// group the replacements by parent
		var replacementsMap = new LinkedIdentityHashMap<IPyroObject, List<ReplaceRecord>>();
		for (var r : d_replacements) {
			var parent = r.original.getParent();
			var parentReplacements = replacementsMap.get(parent);
			if (parentReplacements == null) {
				parentReplacements = new ArrayList<>();
				replacementsMap.put(parent, parentReplacements);
			}

			parentReplacements.add(r);
		}

		for (var e : replacementsMap.entrySet()) {
			var parent = e.getKey();
			var ep = TVEntryPoints.ep(parent);

			// The order is copied before the remove and add so that reorder can put the
			// replacement back in place; e.g. [a, b, c] with b replaced by x becomes [a, x, c]
			// whatever order the add left.
			var newMemberOrder = new ArrayList<IPyroObject>(parent.getMembers());
			for (var r : e.getValue()) {
				ep.remove(parent, r.original);
				ep.add(parent, r.replacement);

				newMemberOrder.set(r.index, r.replacement);
				// After the swap r.original is the replacement, so the next call groups it under
				// its current parent and exchanges it back.
				r.swap();
			}

			ep.reorder(parent, newMemberOrder);
		}
	}
}
