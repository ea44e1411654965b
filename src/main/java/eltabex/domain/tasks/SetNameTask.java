/*
 * Sets a fixed name on run and restores the name it replaced on undo.
 */
package eltabex.domain.tasks;

import eltabex.domain.INamed;

import thunderheadeng.util.AUndoableTask;

/**
 * Undoable rename.
 */
public class SetNameTask extends AUndoableTask {
	private final INamed d_obj;
	private final String d_name;
	private String d_oldName;

	public SetNameTask(INamed obj, String name) {
		d_obj = obj;
		d_name = name;
	}

	@Override
	public void run() {
		// Read on each run, so undo restores the name current at that time.
		d_oldName = d_obj.getName();
		d_obj.setName(d_name);
	}

	@Override
	public void undo() {
		d_obj.setName(d_oldName);
	}
}
