/*
 * Swing actions for the view tree and for section boxes. They create and duplicate views, set the
 * active view, add, create and reset section boxes, and restore or save camera viewpoints. Each
 * action's updateEnabled sets its enabled state, and often its label and tooltip, from the
 * mediator's selection model and the active view. Most actionPerformed methods build a task and
 * hand it to the mediator's task manager; ShowViewpoint instead calls the application directly.
 * Shared private static helpers compute padded section box bounds from display objects and
 * assemble the composite tasks that several actions reuse.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JOptionPane;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ChangeOrderTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetActiveViewTask;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.view.ViewMgr;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Events;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class ViewActions
{
	/**
	 * Builds a task that adds a new view to parent. The view is created and given the current
	 * camera state right away, outside the returned task; only the insertion, the optional
	 * selection and the optional activation happen when the task runs. A non-null section box is
	 * cloned rather than shared, and a null box leaves the view without one.
	 */
	private static Task taskNewView(EltaBex app, ViewList parent, SectionBox sectionBox, boolean select, boolean setActive)
	{
		PyroMod mediator = app.getMediator();

		// create a new view
		View view = new View(mediator.getNames(View.class).generateName());

		// update view from current camera
		EltaBex.getApp().getModelView().taskSaveViewState(mediator, Arrays.asList(view)).run();

		// set the section box
		if (sectionBox != null)
			view.set(View.PROP_SECTION_BOX, (SectionBox)sectionBox.clone());

		// undo/redo
		CompositeTask ctask = select ? new SelectTask(mediator, view) : new CompositeTask(mediator);
		ctask.addTask(new AddTask<>(parent, view));
		if (setActive)
			ctask.addTask(Actions.SET_ACTIVE_VIEW_ACTION.setActiveView(mediator, view));
		return ctask;
	}

	/**
	 * Bounds of what the clip manager reports as unclipped, padded by finalizeSectionBounds; these
	 * bounds do not depend on the selection.
	 */
	private static AABox getSectionBoxBounds(EltaBex app)
	{
		return finalizeSectionBounds(app.getModelView().getClipManager().getUnclippedBounds());
	}

	/**
	 * Same padded bounds, computed over the selection flattened to IPyroGeomSrc.
	 */
	private static AABox getSelectionSectionBoxBounds(EltaBex app)
	{
		return getSectionBoxBounds(app, app.getMediator().getSelectionModel().flatten(IPyroGeomSrc.class));
	}

	/**
	 * Collects the display objects of the given sources, keeps only the Object3D instances, and
	 * feeds them to a BoundsCalculator. The list is presized to mods.size(), although a source may
	 * map to any number of display objects.
	 */
	private static AABox getSectionBoxBounds(EltaBex app, Collection<? extends IPyroGeomSrc> mods)
	{
		List<Object3D> objs = new ArrayList<Object3D>(mods.size());
		objs.addAll(theUtil.filter(app.getModelView().getDisplayManager().getDisplayObjs(mods), Object3D.class));
		BoundsCalculator bc = new BoundsCalculator();
		bc.add(theUtil.toArray(objs, Object3D.class));
		return finalizeSectionBounds(bc.getBounds());
	}

	/**
	 * ensureValidSize(1, 1) is applied before the scale, so flat or degenerate bounds still give a
	 * box with some size; the result is then scaled by 1.1.
	 */
	private static AABox finalizeSectionBounds(AABox bounds)
	{
		return bounds.ensureValidSize(1, 1).scale(1.1);
	}

	/**
	 * Each view gets its own SectionBox object, but all of them wrap the same AABoxGeom built from
	 * the unclipped bounds. For example, three views get three boxes that share one geometry.
	 */
	private static Task taskAddSectionBox(EltaBex app, PyroMod mediator, List<View> views, boolean select)
	{
		AABox bounds = getSectionBoxBounds(app);
		AABoxGeom aabg = new AABoxGeom(bounds);
		List<SectionBox> sbs = new ArrayList<SectionBox>(views.size());
		for (int ii = 0; ii < views.size(); ++ii)
			sbs.add(new SectionBox(aabg));
		return taskAddSectionBox(app, mediator, views, sbs, select);
	}

	/**
	 * Sets every view's section box through one ViewPropTask. views and sectionBoxes must have the
	 * same length and matching order, because the view at index i receives the box at index i.
	 */
	private static Task taskAddSectionBox(EltaBex app, PyroMod mediator, List<View> views, List<SectionBox> sectionBoxes, boolean select)
	{
		// Maps a view to its box by index alone; the view argument is not used.
		BiFunction<View, Integer, SectionBox> summerhack = (v, i) -> { return sectionBoxes.get(i); };

		// undo/redo
		ViewPropTask vpt = ViewPropTask.set(views, View.PROP_SECTION_BOX, summerhack);
		// With select, the property task is nested inside a SelectTask, so the new boxes become
		// the selection in the same undo step.
		if (select)
		{
			SelectTask st = new SelectTask(mediator, sectionBoxes);
			st.addTask(vpt);
			return st;
		}
		return vpt;
	}

	/**
	 * Creates a view that copies the active view's section box and the current camera, then
	 * selects it and makes it active. The menu form adds the view to the root view list and
	 * carries the accelerator; the context-menu form adds it to the selected view list.
	 */
	public static class AddViewAction extends guiAction
	{
		private final boolean d_contextMenu;
		
		public AddViewAction(boolean contextMenu)
		{
			super(Intl.intl("New View"));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Adds a new view to the model."));
			d_contextMenu = contextMenu;
			if (!d_contextMenu)
				putValue(Action.ACCELERATOR_KEY, Accelerators.NEW_VIEW);
		}
		
		/**
		 * Only the context-menu form changes its enabled state, and only on a full refresh. It
		 * needs a non-empty ViewList selection for which isExclusive holds; the menu form keeps
		 * whatever state it has.
		 */
		public void updateEnabled(PyroMod mediator, Events allEvents, boolean all)
		{
			if (this.d_contextMenu)
			{
				if (all)
				{
					IFilteredCollection<ViewList> views = mediator.getSelectionModel().getSelected(ViewList.class);
					setEnabled(!views.isEmpty() && views.isExclusive());
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			PyroMod mediator = EltaBex.getApp().getMediator();

			ViewList parent;
			if (!this.d_contextMenu)
				parent = mediator.getViews();
			else
				parent = (ViewList)mediator.getSelectionModel().getSelected(ViewList.class).iterator().next();

			// The active view's section box may be null; taskNewView clones it into the new view
			// only when it is present.
			SectionBox cur = mediator.getViews().getActiveView().get(View.PROP_SECTION_BOX);
			Task task = taskNewView(EltaBex.getApp(), parent, cur, true, true);
			mediator.getTaskManager().exec(task, Intl.intl("New View"));
		}
	}

	/**
	 * Makes the selected view, or the parent view of a selected camera state, the active view. Its
	 * setActiveView is also used by taskNewView through Actions.SET_ACTIVE_VIEW_ACTION.
	 */
	static class SetActiveViewAction extends guiAction
	{
		public SetActiveViewAction()
		{
			super(Intl.intl("Set Active"));
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Sets as the active view"));
		}
		
		public void updateEnabled(PyroMod mediator, Events allEvents, boolean all)
		{
			// Re-evaluated on a full refresh or when the active view changes, since the result
			// depends on which view is active.
			if (all || allEvents.getEvents(ViewMgr.class).containsChange(ViewMgr.EVT_ACTIVE_VIEW))
				setEnabled(getEnabled(mediator));
		}
		
		/**
		 * Enabled only when exactly one item of one kind is selected and that item is not already
		 * active. This means a single View other than the active one, or a single CameraState
		 * whose parent is not the active view.
		 */
		private boolean getEnabled(PyroMod mediator)
		{
			IFilteredCollection<View> views = mediator.getSelectionModel().getSelected(View.class);
			if (views.isExclusive() && views.size() == 1 && views.iterator().next() != mediator.getViews().getActiveView())
				return true;
			IFilteredCollection<CameraState> cams = mediator.getSelectionModel().getSelected(CameraState.class);
			if (cams.isExclusive() && cams.size() == 1 && cams.iterator().next().getParent() != mediator.getViews().getActiveView())
				return true;

			return false;
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			PyroMod mediator = EltaBex.getApp().getMediator();

			Object view = null;
			Collection<View> views = mediator.getSelectionModel().getSelected(View.class);
			// Views take priority over camera states; if both kinds are selected, the first view
			// is used.
			if (!views.isEmpty())
			{
				view = views.iterator().next();
			}
			else
			{
				Collection<CameraState> cams = mediator.getSelectionModel().getSelected(CameraState.class);
				if (!cams.isEmpty())
					view = cams.iterator().next().getParent();
			}
			// Covers both an empty selection and a camera state whose parent is not a View; in
			// either case nothing runs.
			if (!(view instanceof View))
				return;

			Task task = setActiveView(mediator, (View)view);
			// task manager flag 16
			mediator.getTaskManager().exec(task, Intl.intl("Set Active View"), 16);
		}

		/**
		 * Wraps SetActiveViewTask in a CompositeTask without running it, so callers such as
		 * taskNewView can add it as a single sub-task.
		 */
		public Task setActiveView(PyroMod mediator, View view)
		{
			CompositeTask ctask = new CompositeTask(mediator);
			ctask.addTask(new SetActiveViewTask(mediator, view));
			return ctask;
		}
	}

	/**
	 * Swaps each section box's geometry with the matching entry of d_geom and keeps the replaced
	 * geometry in d_geom. Because of this, run and undo perform the same swap, and a second swap
	 * restores the first state. The two lists must have the same length and be aligned by index.
	 */
	private static class SetSectionBoxGeomTask extends AUndoableTask
	{
		private final List<SectionBox> d_boxes;
		/**
		 * Not final, because each swap replaces it with the geometry that was just removed.
		 */
		private List<IGeom> d_geom;
		
		public SetSectionBoxGeomTask(List<SectionBox> boxes, List<IGeom> geom)
		{
			d_boxes = boxes;
			d_geom = geom;
		}

		@Override
		public void run()
		{
			setGeom();
		}
		
		@Override
		public void undo()
		{
			setGeom();
		}
		
		/**
		 * Expects a non-empty box list whose first box has a PyroMod domain. Updates on that
		 * mediator are paused for the whole loop and resumed afterwards.
		 */
		private void setGeom()
		{
			((PyroMod)d_boxes.get(0).getDomain()).pauseUpdates();
			
			// Captures each box's geometry before overwriting it. For example, boxes with geometry
			// [a, b] and d_geom [x, y] end up holding [x, y], and d_geom becomes [a, b].
			List<IGeom> old = new ArrayList<IGeom>(d_boxes.size());
			for (int ii = 0; ii < d_boxes.size(); ++ii)
			{
				SectionBox sb = d_boxes.get(ii);
				old.add(sb.get());
				sb.set(d_geom.get(ii));
			}
			d_geom = old;
			
			((PyroMod)d_boxes.get(0).getDomain()).resumeUpdates();
		}
	}

	/**
	 * Inserts a clone of each selected view directly after its original in the same parent list,
	 * then selects the clones, all in one undo step.
	 */
	public static class DuplicateView extends guiAction
	{
		public DuplicateView()
		{
			// The label stays empty until a full refresh sets it through getEnabledText.
			super("");
		}

		public void updateEnabled(PyroMod mediator, Events allEvents, boolean all)
		{
			if (all)
			{
				Pair<String, String> result = getEnabledText(mediator);
				// The name and tooltip change only when the action is enabled, so a disabled
				// action keeps its last text.
				if (result != null)
				{
					setName(result.v1);
					putValue(SHORT_DESCRIPTION, result.v2);
				}
				setEnabled(result != null);
			}
		}

		private Pair<String, String> getEnabledText(PyroMod mediator)
		{
			// The wording is singular or plural depending on how many views the flattened
			// selection holds.
			Collection<View> views = mediator.getSelectionModel().flatten(View.class);
			if (!views.isEmpty())
			{
				if (views.size() == 1)
					return new Pair<String, String>(Intl.intl("Duplicate View"), Intl.intl("Duplicates the selected view."));
				else
					return new Pair<String, String>(Intl.intl("Duplicate Views"), Intl.intl("Duplicates the selected views."));
			}
			return null;
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			PyroMod mediator = EltaBex.getApp().getMediator();

			// The identity-based, insertion-ordered sets hold each selected view once, in
			// selection order, and each parent list once, in order of first appearance.
			Set<View> views = new LinkedIdentityHashSet<View>(mediator.getSelectionModel().flatten(View.class));
			Set<ViewList> parents = new LinkedIdentityHashSet<ViewList>();
			for (View view : views)
				parents.add((ViewList)view.getParent());

			List<View> newViews = new ArrayList<View>(views.size());
			CompositeTask task = new CompositeTask(mediator);
			
			// create new views & add them locally in groups per parent
			for (ViewList parent : parents)
			{
				List<View> newParentViews = new ArrayList<View>();
				
				// Rebuilds the parent's member order with each clone placed right after its
				// original. For example, members [A, B, C] with B selected become [A, B, B', C].
				List<IPyroObject> newOrder = new ArrayList<IPyroObject>(parent.getChildren().size());
				for (IPyroObject obj : parent.getMembers())
				{
					if (views.contains(obj))
					{
						if (obj instanceof View)
						{
							View newView = ((View)obj).clone();
							newParentViews.add(newView);
							newOrder.add(obj);
							newOrder.add(newView);
							newViews.add(newView);
						}
					}
					else
					{
						newOrder.add(obj);
					}
				}

				// The clones are added first, with automatic renaming, and the order task then
				// places them. Its lambda ignores the current order and returns the newOrder built
				// above.
				task.addTask(new AddAutoRenameTask<>(parent, newParentViews));
				task.addTask(new ChangeOrderTask(parent, (ol) -> newOrder));
			}

			// select new views
			task.addTask(new SelectTask(mediator, newViews));

			// execute
			mediator.getTaskManager().exec(task, Intl.intl("Duplicate View"));
		}
	}
	
	/**
	 * Puts a section box around the selected geometry sources. If the active view has no box, it
	 * gets one. Otherwise a dialog asks whether to modify that box or create a new view with it,
	 * and the last answer becomes the next default.
	 */
	public static class CreationSection extends guiAction
	{
		/**
		 * Last dialog answer, used as the dialog's default on the next run; while it is null, the
		 * modify option is the default.
		 */
		private Object d_prevSel = null;
		
		public CreationSection()
		{
			super("");
		}

		public void updateEnabled(PyroMod mediator, Events allEvents, boolean all)
		{
			// Also refreshed when section boxes change, because the label's ellipsis depends on
			// whether the active view has a box.
			if (all || allEvents.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)
				|| allEvents.getEvents(SectionBox.class).hasAddedObjs()
				|| allEvents.getEvents(SectionBox.class).hasRemovedObjs())
			{
				Pair<String, String> result = getEnabledText(mediator);
				if (result != null)
				{
					setName(result.v1);
					putValue(SHORT_DESCRIPTION, result.v2);
				}
				setEnabled(result != null);
			}
		}

		private Pair<String, String> getEnabledText(PyroMod mediator)
		{
			Collection<IPyroGeomSrc> mods = mediator.getSelectionModel().flatten(IPyroGeomSrc.class);
			if (!mods.isEmpty())
			{
				String name, desc;
				// The ellipsis marks that a dialog follows, since the active view already has a
				// section box.
				name = mediator.getViews().getActiveView().get(View.PROP_SECTION_BOX) == null ? Intl.intl("Create Section") : Intl.intl("Create Section...");
				desc = Intl.intl("Creates a section box surrounding the selected objects.");
				return new Pair<String, String>(name, desc);
			}
			return null;
		}
		
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			EltaBex app = EltaBex.getApp();
			PyroMod mediator = app.getMediator();
			
			// Mode 0 adds a box to the active view, mode 1 creates a new view holding the box, and
			// mode 2 replaces the existing box's geometry.
			int mode = 0;
			
			View activeView = mediator.getViews().getActiveView();
			if (activeView.get(View.PROP_SECTION_BOX) != null)
			{
				String b0 = Intl.intl("The active view already has a section box. How would\nyou like to proceed?");
				String b2 = Intl.intl("Create a new view with the section box.");
				String b1 = Intl.intl("Modify the section box in the active view.");
				Object defaultSel = d_prevSel != null ? d_prevSel : b1;
				Object result = JOptionPane.showInputDialog(app.getActiveFrame(), b0, Intl.intl("Section Box Exists"), JOptionPane.QUESTION_MESSAGE, null, new Object[]{b1, b2}, defaultSel);
				// A cancelled or closed dialog returns null, and the action ends without changes.
				if (result == null)
					return;
				d_prevSel = result;
				// The answer is matched by equality against the option strings; anything other
				// than the new-view option means modify.
				if (b2.equals(result))
					mode = 1;
				else
					mode = 2;
			}

			// Here the bounds come from the selected sources, unlike adding or resetting a box,
			// which use all unclipped objects.
			AABox bounds = getSectionBoxBounds(app, mediator.getSelectionModel().flatten(IPyroGeomSrc.class));
			AABoxGeom aabg = new AABoxGeom(bounds);
			
			Task task;
			
			switch (mode)
			{
			case 0:
				task = taskAddSectionBox(app, mediator, Arrays.asList(activeView), Arrays.asList(new SectionBox(aabg)), false);
				break;
			case 1:
				// The new view is added to the active view's parent list and made active but not
				// selected; taskNewView clones the box it is given.
				task = taskNewView(app, (ViewList)mediator.getViews().getActiveView().getParent(), new SectionBox(aabg), false, true);
				break;
			default:
				// Keeps the existing box object and swaps only its geometry, so undo swaps the old
				// geometry back.
				task = new SetSectionBoxGeomTask(Arrays.asList(activeView.get(View.PROP_SECTION_BOX)), Arrays.asList(aabg));
				break;
			}
			
			mediator.getTaskManager().exec(task, Intl.intl("Create Section"));
		}
	}
	
	/**
	 * Resets section box geometry to the padded bounds of all unclipped objects. The context-menu
	 * form resets the selected boxes; the menu form resets the active view's box.
	 */
	public static class ResetSectionBox extends guiAction
	{
		private final boolean d_context;
		
		public ResetSectionBox(boolean context)
		{
			super(Intl.intl("Reset Section Box"));
			d_context = context;
			if (!d_context)
				putValue(Action.ACCELERATOR_KEY, Accelerators.RESET_SECTION_BOX);
		}

		public void updateEnabled(PyroMod mediator, Events allEvents, boolean all)
		{
			if (all || allEvents.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)
					|| allEvents.getEvents(SectionBox.class).hasAddedObjs()
					|| allEvents.getEvents(SectionBox.class).hasRemovedObjs())
			{
				// The tooltip is written even when it is null, so it is cleared while the action
				// is disabled.
				String desc = getEnabledText(mediator);
				putValue(SHORT_DESCRIPTION, desc);
				setEnabled(desc != null);
			}
		}

		private String getEnabledText(PyroMod mediator)
		{
			if (d_context)
			{
				Collection<SectionBox> sbs = mediator.getSelectionModel().flatten(SectionBox.class);
				if (!sbs.isEmpty())
					return Intl.intl("Resets the selected section box(es) to the visible objects.");
			}
			else
			{
				SectionBox s = mediator.getViews().getActiveView().get(View.PROP_SECTION_BOX);
				if (s != null)
					return Intl.intl("Reset the active view's section box to the visible objects.");
			}
			return null;
		}
		
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			EltaBex app = EltaBex.getApp();
			PyroMod mediator = app.getMediator();

			List<SectionBox> sectionBoxes;
			if (d_context)
				sectionBoxes = new ArrayList<SectionBox>(mediator.getSelectionModel().flatten(SectionBox.class));
			else
				sectionBoxes = Arrays.asList(mediator.getViews().getActiveView().get(View.PROP_SECTION_BOX));
			run(app, mediator, sectionBoxes);
		}
		
		/**
		 * Every box receives the same AABoxGeom instance; the swap task keeps each box's old
		 * geometry for undo.
		 */
		private void run(EltaBex app, PyroMod mediator, List<SectionBox> sectionBoxes)
		{
			AABox bounds = getSectionBoxBounds(app);
			AABoxGeom aabg = new AABoxGeom(bounds);
			List<IGeom> geoms = new ArrayList<IGeom>(sectionBoxes.size());
			for (int ii = 0; ii < sectionBoxes.size(); ++ii)
				geoms.add(aabg);
			SetSectionBoxGeomTask task = new SetSectionBoxGeomTask(sectionBoxes, geoms);
			mediator.getTaskManager().exec(task, Intl.intl("Reset Section Box"));
		}
	}
	
	/**
	 * Adds section boxes sized to the unclipped scene bounds to views that have none, and selects
	 * the new boxes. The context form targets the selected views; the menu form targets the active
	 * view.
	 */
	public static class AddSectionBox extends guiAction
	{
		private final boolean d_context;
		
		public AddSectionBox(boolean contextMenu)
		{
			super(Intl.intl("Add Section Box"));
			d_context = contextMenu;
			if (!d_context)
				putValue(Action.ACCELERATOR_KEY, Accelerators.NEW_SECTION_BOX);
		}

		/**
		 * Passes only views without a section box, so views that already have one are skipped
		 * rather than overwritten.
		 */
		private static Predicate<View> getViewFilter()
		{
			return v -> (v.get(View.PROP_SECTION_BOX) == null);
		}
		
		public void updateEnabled(PyroMod mediator, Events allEvents, boolean all)
		{
			if (all || allEvents.getEvents(View.class).containsChange(View.PROP_SECTION_BOX))
			{
				String desc = getEnabledText(mediator);
				if (desc != null)
					putValue(SHORT_DESCRIPTION, desc);
				setEnabled(desc != null);
			}
		}

		private String getEnabledText(PyroMod mediator)
		{
			if (d_context)
			{
				// The selection must be exclusive for objects, views and view lists; flatten then
				// gathers the views that pass the filter.
				if (mediator.getSelectionModel().getSelected(IPyroObject.class, View.class, ViewList.class).isExclusive())
				{
					Collection<View> views = mediator.getSelectionModel().flatten(View.class, getViewFilter());
					if (!views.isEmpty())
					{
						if (views.size() == 1)
							return Intl.intl("Add a section box to the selected view.");
						else
							return Intl.intl("Add a section box to the selected views.");
					}
				}
			}
			else
			{
				if (getViewFilter().test(mediator.getViews().getActiveView()))
					return Intl.intl("Add a section box to the active view.");
			}
			return null;
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			EltaBex app = EltaBex.getApp();
			PyroMod mediator = app.getMediator();
			
			List<View> views;
			if (d_context)
				views = new ArrayList<View>(mediator.getSelectionModel().flatten(View.class, getViewFilter()));
			else
				views = Arrays.asList(mediator.getViews().getActiveView());
			
			run(app, mediator, views);
		}

		private void run(EltaBex app, PyroMod mediator, List<View> views)
		{
			Task task = taskAddSectionBox(app, mediator, views, true);
			int flags = 0;
			// extra task manager flag when only the active view gets a section box
			if (views.size() == 1 && views.contains(mediator.getViews().getActiveView()))
				flags |= 0x20;
			mediator.getTaskManager().exec(task, Intl.intl("Add Section Box"), flags);
		}
	}

	/**
	 * Moves the scene camera to a stored viewpoint without creating a task. The source is the
	 * selected view, the parent view of a selected camera state, or the active view.
	 */
	public static class ShowViewpoint extends guiAction
	{
		private final boolean d_context;
		
		public ShowViewpoint(boolean contextMenu)
		{
			super(contextMenu ? Intl.intl("Reset to Selected Viewpoint") : Intl.intl("Reset to Viewpoint"));
			d_context = contextMenu;
			putValue(SHORT_DESCRIPTION, d_context ?
				Intl.intl("Resets the scene camera to the selected viewpoint.") : Intl.intl("Resets the scene camera to the viewpoint of the active view."));
			if (!d_context)
				putValue(Action.ACCELERATOR_KEY, Accelerators.SHOW_VIEWPOINT);
		}

		public void updateEnabled(PyroMod mediator, Events allEvents, boolean all)
		{
			// Re-evaluated on every call, not only on full refreshes.
			setEnabled(getEnabled(mediator));
		}

		private boolean getEnabled(PyroMod mediator)
		{
			if (d_context)
			{
				IFilteredCollection<View> views = mediator.getSelectionModel().getSelected(View.class);
				// A selected view counts only if it has a stored camera. A selected camera state
				// counts whatever its parent is; actionPerformed checks the parent later.
				if (views.size() == 1 && views.isExclusive() && views.iterator().next().get(View.PROP_CAMERA) != null)
					return true;
				IFilteredCollection<CameraState> cams = mediator.getSelectionModel().getSelected(CameraState.class);
				if (cams.size() == 1 && cams.isExclusive())
					return true;
			}
			else
			{
				CameraState cs = mediator.getViews().getActiveView().get(View.PROP_CAMERA);
				if (cs != null)
					return true;
			}
			return false;
		}
		
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			EltaBex app = EltaBex.getApp();
			PyroMod mediator = app.getMediator();
			
			View view;
			if (d_context)
			{
				IFilteredCollection<View> tViews = mediator.getSelectionModel().getSelected(View.class);
				// A selected view takes priority. Otherwise the first selected camera state is
				// used, and it must have a View parent or nothing happens.
				if (!tViews.isEmpty())
				{
					view = tViews.iterator().next();
				}
				else
				{
					CameraState cs = mediator.getSelectionModel().getSelected(CameraState.class).iterator().next();
					if (!(cs.getParent() instanceof View))
						return;
					view = (View)cs.getParent();
				}
			}
			else
			{
				view = mediator.getViews().getActiveView();
			}
			
			run(app, view);
		}

		private void run(EltaBex app, View view)
		{
			// Hands the view's stored camera and navigation tool to the application.
			app.setView(view.get(View.PROP_CAMERA), view.get(View.PROP_NAV_TOOL));
		}
	}

	/**
	 * Stores the scene's current camera into views through the model view's save task, executed as
	 * one step named Save Viewpoint.
	 */
	public static class SaveViewpoint extends guiAction
	{
		private final boolean d_context;

		public SaveViewpoint(boolean contextMenu)
		{
			super(Intl.intl("Save Viewpoint"));
			d_context = contextMenu;
			if (!d_context)
			{
				putValue(SHORT_DESCRIPTION, Intl.intl("Saves the current viewpoint to the active view."));
				putValue(Action.ACCELERATOR_KEY, Accelerators.SAVE_VIEWPOINT);
			}
		}
		
		public void updateEnabled(PyroMod mediator, Events allEvents, boolean all)
		{
			// Only the context form is updated, and only on a full refresh; the menu form keeps
			// its current state.
			if (d_context && all)
			{
				Pair<String, String> result = getEnabledText(mediator);
				setEnabled(result != null);
				if (result != null)
				{
					setName(result.v1);
					putValue(SHORT_DESCRIPTION, result.v2);
				}
			}
		}

		private Pair<String, String> getEnabledText(PyroMod mediator)
		{
			EltaBexSelectionModel smodel = mediator.getSelectionModel();
			IFilteredCollection<View> views = smodel.getSelected(View.class);
			// A single exclusively selected view, or any number of selected camera states, enables
			// the action.
			if (views.isExclusive() && views.size() == 1)
				return new Pair<String, String>(Intl.intl("Save Viewpoint"), Intl.intl("Saves the current viewpoint to the selected view."));
			IFilteredCollection<CameraState> cams = smodel.getSelected(CameraState.class);
			if (!cams.isEmpty())
				return new Pair<String, String>(Intl.intl("Save Viewpoint"), Intl.intl("Saves the current viewpoint to the selected viewpoint(s)."));
			return null;
		}
		
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			PyroMod mediator = EltaBex.getApp().getMediator();
			
			List<View> views;
			if (d_context)
			{
				// The insertion-ordered set merges directly selected views with the parents of
				// selected camera states, so a view selected both ways is saved once.
				Set<View> tviews = new LinkedHashSet<View>(mediator.getSelectionModel().flatten(View.class));
				for (CameraState c : mediator.getSelectionModel().flatten(CameraState.class))
					tviews.add((View)c.getParent());
				views = new ArrayList<View>(tviews);
			}
			else
			{
				views = Arrays.asList(mediator.getViews().getActiveView());
			}
			
			run(mediator, views);
		}

		/**
		 * Unlike the call in taskNewView, this save task goes through the task manager instead of
		 * being run directly.
		 */
		private void run(PyroMod mediator, List<View> views)
		{
			Task task = EltaBex.getApp().getModelView().taskSaveViewState(mediator, views);
			mediator.getTaskManager().exec(task, Intl.intl("Save Viewpoint"));
		}
	}
}
