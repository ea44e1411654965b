package eltabex.mv.tools.popupmenu;

import java.util.ArrayList;
import java.util.List;

import eltabex.gui.MenuBuilder;
import eltabex.mv.tools.IPyroTool;
import eltabex.mv.tools.constraint.IConstraintGen;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.util.Pair;

/**
 * Offers a choice of snap constraints (each with its menu text) in the context menu and cycles
 * through them when the tool is toggled.
 */
public class SnapConstraintMenuBuilder implements IPopupMenuBuilder {
	private final List<Pair<Object, IConstraintGen>> d_constraints;

	public SnapConstraintMenuBuilder(List<Pair<Object, IConstraintGen>> constraints) {
		// A copy, so later changes to the caller's list change neither menu nor cycling.
		d_constraints = new ArrayList<>(constraints);
	}

	@Override
	public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
		List<BooleanAction> actions = new ArrayList<>(d_constraints.size());
		for (Pair<Object, IConstraintGen> c : d_constraints)
			actions.add(new ConstraintAction(tool, c));
		menuBuilder.addSeparator();
		// One radio group; the entry of the tool's current generator starts selected.
		menuBuilder.addMutuallyExclusive(actions);
		menuBuilder.addSeparator();
	}

	/**
	 * Sets the constraint after the tool's current one in the list (the first one when the current
	 * is not listed).
	 */
	public void toggleCurrentConstraint(IPyroTool tool) {
		int i = indexOf(tool.getConstraintGen());
		// With three entries, index 2 wraps to 0 and an unlisted generator (-1) goes to 0; an
		// empty list throws ArithmeticException.
		tool.setConstraintGen(d_constraints.get((i + 1) % d_constraints.size()).v2);
	}

	private int indexOf(IConstraintGen gen) {
		for (int i = 0; i < d_constraints.size(); ++i)
			if (d_constraints.get(i).v2 == gen)
				return i;
		return -1;
	}

	private static class ConstraintAction extends BooleanAction {
		private final IPyroTool d_tool;
		private final IConstraintGen d_gen;

		public ConstraintAction(IPyroTool tool, Pair<Object, IConstraintGen> constraint) {
			// String.valueOf takes any label object; a null label shows as "null".
			super(String.valueOf(constraint.v1), tool.getConstraintGen() == constraint.v2);
			d_tool = tool;
			d_gen = constraint.v2;
		}

		@Override
		protected void stateChanged() {
			// Deselection does nothing; the newly selected entry sets the generator.
			if (isSelected())
				d_tool.setConstraintGen(d_gen);
		}
	}
}
