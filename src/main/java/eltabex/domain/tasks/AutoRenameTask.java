package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.NameGenerator;

/**
 * Undoable rename of an object to a name not yet used by its kind in the model (e.g. before it is
 * pasted next to a namesake).
 */
public class AutoRenameTask<T extends INamed> extends AUndoableTask {
	private final IPyroObject d_domainSrc;
	private final T d_obj;
	private String d_oldName;

	/** @param domainSrc the model, or an object of it, whose names must be avoided */
	public AutoRenameTask(IPyroObject domainSrc, T obj) {
		d_domainSrc = domainSrc;
		d_obj = obj;
	}

	@Override
	public void run() {
		// Read at run time, so undo restores the name it had just before, not at construction.
		d_oldName = d_obj.getName();
		d_obj.setName(uniqueName(d_domainSrc.getDomain(), d_obj));
	}

	@Override
	public void undo() {
		d_obj.setName(d_oldName);
	}

	/** A name for obj that its kind's name generator has not registered yet (its own if free). */
	static String uniqueName(PyroMod mod, INamed obj) {
		// With no model there is nothing to avoid, so the name is kept.
		if (mod == null)
			return obj.getName();
		NameGenerator names = mod.getNames(obj);
		return names.isRegistered(obj.getName()) ? names.generateValidName(obj.getName()) : obj.getName();
	}
}
