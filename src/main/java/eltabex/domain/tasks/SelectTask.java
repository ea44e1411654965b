/*
 * Selection is set after the sub-tasks run and restored before they are undone, so each step sees
 * the state it left.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;

import thunderheadeng.util.CompositeTask;

/**
 * Runs its sub-tasks, then makes the given objects the selection; undo restores the former
 * selection.
 */
public class SelectTask extends CompositeTask<PyroMod> {
	private final PyroMod d_mod;
	private final List<Object> d_select;
	private List<Object> d_previous;

	public SelectTask(PyroMod mod, Object... select) {
		this(mod, Arrays.asList(select));
	}

	public SelectTask(PyroMod mod, Collection<?> select) {
		super(mod);
		d_mod = mod;
		// Copied, so later edits to the caller's collection do not change what run selects.
		d_select = new ArrayList<>(select);
	}

	@Override
	public void run() {
		super.run();
		// Saved on each run, so undo returns to the selection the sub-tasks produced.
		d_previous = new ArrayList<>(d_mod.getSelectionModel().getSelection());
		d_mod.getSelectionModel().setSelection(d_select);
	}

	@Override
	public void undo() {
		d_mod.getSelectionModel().setSelection(d_previous);
		super.undo();
	}
}
