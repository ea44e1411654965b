/*
 * Reorders a parent's members by handing Util::sort to ChangeOrderTask as the ordering function.
 */
package eltabex.domain.tasks;

import eltabex.domain.IPyroObject;
import eltabex.util.Util;

public class SortByNameTask extends ChangeOrderTask {
	public SortByNameTask(final IPyroObject parent) {
		super(parent, Util::sort);
	}
}
