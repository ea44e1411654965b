/*
 * Makes a given view the active one as an undoable step; run remembers whichever view was active
 * just before, and undo makes that view active again.
 */
package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.view.View;

import thunderheadeng.util.AUndoableTask;

public class SetActiveViewTask extends AUndoableTask {
    private final PyroMod d_domain;
    private View d_oldView;
    private View d_newView;

    public SetActiveViewTask(final PyroMod domain, final View view) {
        d_domain = domain;
        d_newView = view;
    }

    @Override
    public void run() {
        // The previous view is read on every run, so a redo after undo records the view active at
        // that moment.
        d_oldView = d_domain.getViews().getActiveView();
        d_domain.getViews().setActiveView(d_newView);
    }

    @Override
    public void undo() {
        d_domain.getViews().setActiveView(d_oldView);
    }
}
