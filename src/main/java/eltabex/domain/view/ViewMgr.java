/*
 * Root view container that tracks one active view. setActiveView fires EVT_ACTIVE_VIEW on the old
 * view, the new view and the manager inside one paused update batch. addDefaults creates a view
 * named Default, adds it and activates it.
 */
package eltabex.domain.view;

import eltabex.Intl;

public class ViewMgr extends ViewList {
	static final long serialVersionUID = 1;
	
	public static final Object
		EVT_ACTIVE_VIEW = new Object();

	private View d_activeView;
	
	public ViewMgr() {
		super(Intl.intl("Views"));
	}
	
	@Override
	public ViewList newGroup(String name) {
		// Subgroups are plain ViewLists without an active view.
		return new ViewList(name);
	}

	/** Add a default View and set it as the active view */
	public void addDefaults() {
		pauseUpdates();
		View newView = new View(Intl.intl("Default"));
		add(newView);
		setActiveView(newView);
		resumeUpdates();
	}
	
	// === property access
	
	public void setActiveView(View view) {
		// Re-selecting the current view fires no events.
		if (view == d_activeView) return;
		View oldView = d_activeView;
		d_activeView = view;
		pauseUpdates();
		if (oldView != null) {
			oldView.changedEvt(EVT_ACTIVE_VIEW);
		}
		if (d_activeView != null) {
			d_activeView.changedEvt(EVT_ACTIVE_VIEW);
		}
		changedEvt(EVT_ACTIVE_VIEW);
		resumeUpdates();
	}
	public View getActiveView() {
		return d_activeView;
	}

}
