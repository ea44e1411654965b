package eltabex.mv.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.displays.HandleDispMgr;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.manip.IManipListener;
import thunderheadeng.scene3d.manip.ManipEvent;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * Manipulation hook for a model view.  Implements {@link IManipListener}
 * as well as {@link thunderheadeng.util.IEventObserver}.
 * 
 *
 */

public class ManipHook
	implements IManipListener, IEventObserver
{
	//--------------------------------------------------------------
	// Private Data
	//--------------------------------------------------------------
	
	/**
	 * Domain
	 */
	private final PyroMod d_domain;
	
	/**
	 * Model view
	 */
	private final ModelView d_mv;
	
	/**
	 * Manipulation manager
	 */
	private final ManipMgr d_manipMgr;
	
	/**
	 * Display manager for handles.
	 */
	private final HandleDispMgr d_dispMgr;
	
	/**
	 * Geometry source object wrapping active handles (collected for
	 * picking)
	 */
	private HandleSearcher d_handleSearcher;
	
	
	//--------------------------------------------------------------
	// Public Constructors
	//--------------------------------------------------------------

	/**
	 * Standard constructor.
	 * 
	 * @param domain Domain
	 * @param mv Model view
	 * @param manipMgr Manipulation manager
	 * @param scene Scene for adding handles
	 * @param filter Filter for handle display filtering
	 */
	public ManipHook(
		final PyroMod domain, final ModelView mv,
		final ManipMgr manipMgr, final ModelScene scene, DisplayFilter filter)
	{
		d_domain = domain;
		d_mv = mv;
		d_manipMgr = manipMgr;
		
		d_dispMgr = new HandleDispMgr(domain, scene, filter);
		d_handleSearcher = null;
		
		d_domain.getEvents().addObserver(this);
		d_manipMgr.addListener(this);
	}


	//--------------------------------------------------------------
	// IEventObserver Implementation
	//--------------------------------------------------------------

	/**
	 * Refreshes the set of objects upon which manipulation is
	 * attempted if either a) the model changed; or b) geometry
	 * objects were added or removed; or c) the object selection
	 * changed.  Also handles the case where the current manipulation
	 * target (if any) changed in the model.
	 */
	public void update(Events events)
	{
		IEventRecord ev = events.getEvents(PyroMod.class);
		IEventRecord ev2 = events.getEvents(IPyroGeomSrc.class);

		// The manipulation source is rebuilt only on model change, added or removed geometry, or a
		// selection change; other events leave the current source alone.
		if (
			ev.containsChange(PyroMod.EVT_MODEL_CHANGED) ||
			ev2.hasAddedObjs() ||
			ev2.hasRemovedObjs() ||
			ev2.containsChange(PyroMod.EVT_SEL)
		)
		{
			IMutableGeomSrc src = null;
			Collection S = d_domain.getSelectionModel().getSelected(
				IMutableGeomSrc.class);

			// Manipulation needs exactly one selected mutable object; an empty or multiple
			// selection clears the source by passing null.
			if (S.size() == 1)
			{
				IMutableGeomSrc candidate =
					(IMutableGeomSrc)(S.iterator().next());

				if (ManipMgr.canManipulate(candidate))
					src = candidate;
			}

			// Called even when src is null, which detaches any previous source.
			d_manipMgr.setSource(src);			
		}
		
		// Runs on every event batch, separately from the block above, so edits made to the current
		// target elsewhere (such as undo) refresh its handles.
		if (d_manipMgr.getCurrentManipObj() != null)
		{	
			IMutableGeomSrc obj = d_manipMgr.getCurrentManipObj();
			// Events are looked up by the object's concrete class, since records are keyed by
			// class.
			IEventRecord ev3 = events.getEvents(obj.getClass());
			
			if (ev3.isChanged(obj))
				d_manipMgr.updateSource(obj);
		}
	}
	
	
	//--------------------------------------------------------------
	// IManipListener Implementation
	//--------------------------------------------------------------

	/**
	 * Taps handle manipulator events to add or remove handles for
	 * display, and to add or remove handle pickers.
	 */
	@Override
	public void manipChanged(final ManipEvent event)
	{
		ManipEvent.Type type = event.getType();
		
        switch (type)
        {
        case MANIP_STARTED:
        	begin();
        	break;
            
        case HANDLES_MODIFIED:
        	updateHandles();
        	break;
            
        case ACTIVE_HANDLE_CHANGED:
        	updateActiveHandle(event.getOldHandle());
        	break;
            
        // end() runs before the commit, and the commit only happens when the event reports it as
        // committed; a cancelled manipulation leaves the model unchanged.
        case MANIP_ENDED:
        	end();
	        if (event.isCommitted())
	        	commit(d_manipMgr.getCurrentManipObj(), event.getNewNode());
			break;
        }
	}
	

	//--------------------------------------------------------------
	// Protected Methods
	//--------------------------------------------------------------
	
	/**
	 * Updates the set of collected handles that are available for
	 * interaction (display and picking).
	 */
	protected void updateHandles()
	{
		// The old searcher must be removed from both the display manager and the geometry locator
		// before replacing it, or stale handles would stay visible and pickable.
		if (d_handleSearcher != null)
		{
			d_dispMgr.removeDisplays(d_handleSearcher.d_handles);
			d_domain.getGeomLocator().remove(d_handleSearcher);
			d_handleSearcher = null;
		}
		
		Collection handles = d_manipMgr.getCurrentHandles();
		
		// With no handles, no searcher is registered and d_handleSearcher stays null.
		if (!handles.isEmpty())
		{
			d_handleSearcher = new HandleSearcher(handles);
			d_domain.getGeomLocator().add(d_handleSearcher);
			d_dispMgr.addDisplays(handles);
			// Passing null marks only the newly selected handle; the old handles were already
			// removed.
			updateActiveHandle(null);
		}
	}
	
	/**
	 * Updates the selected handle.
	 * 
	 * @param oldHandle Previous handle (if any)
	 */
	protected void updateActiveHandle(IHandle oldHandle)
	{
		IHandle newHandle = d_manipMgr.getSelectedHandle();
		
		if (oldHandle != null)
			d_dispMgr.updateSelected(oldHandle, false);
		
		if (newHandle != null)
			d_dispMgr.updateSelected(newHandle, true);
	}
	
	/**
	 * Handler for manipulator beginning.
	 */
	protected void begin()
    {
    }
    
    /**
     * Handler for manipulator ending.
     */
    protected void end()
    {
    }
    
    /**
     * Commits changes to the model state by executing a geometry
     * replacement task.
     * 
     * @param src Object whose geometry should be replaced
     * @param geom New geometry
     */
    protected void commit(final IMutableGeomSrc src, final IGeomNode geom)
    {
    	// The geometry is finalized before being stored so the task records the cleaned node
    	// rather than the raw manipulator output.
    	IGeomNode clean = Geometry.finalize(geom, true);
    	// The task captures the current geometry as the old value, so undo can restore it through
    	// set().
    	AReplaceRefTask task = new AReplaceRefTask<IGeomNode>(src.getGeom(),
    		clean)
		{
			@Override
			protected void set(IGeomNode newGeom)
			{
				src.setGeom(newGeom);
			}
		};
		
    	d_domain.getTaskManager().exec(task,
    		Intl.intl("Edit Object"), 1);
    }


	//--------------------------------------------------------------
	// Protected Static Classes
	//--------------------------------------------------------------

	/**
	 * Searcher for active handles.  Makes the handles available to
	 * picking through {@link IPickable}.
	 * 
	 *
	 */
	protected static class HandleSearcher
		implements IDisplayableGeomSrc, IPickable
	{
		//------------------------------------------------------
		// Private Data
		//------------------------------------------------------
		
		/**
		 * Handles
		 */
		private final List<IHandle> d_handles;
		
		/**
		 * Bounding box
		 */
		private final AABox d_bounds;
		
		
		//------------------------------------------------------
		// Public Constructors
		//------------------------------------------------------
		
		/**
		 * Constructor.
		 * 
		 * @param handles Collection of handles
		 */
		public HandleSearcher(final Collection<? extends IHandle> handles)
		{
			// The handles are copied so later changes to the manager's collection do not affect
			// picking.
			d_handles = new ArrayList<IHandle>(handles);
			d_bounds = new AABox();
			
			// Each handle's box is accumulated into one AABox, which bounds all handles for
			// locator queries.
			for (IHandle handle : d_handles)
				handle.getGeom().getBoundingBox(d_bounds);
		}


		//------------------------------------------------------
		// IDisplayableGeomSrc Implementation
		//------------------------------------------------------
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public AABox getBounds()
		{
			return d_bounds;
		}
		
		/**
		 * Returns empty display geometry.
		 */
		@Override
		public DisplayGeom getDisplayGeom(final IDisplayProps props)
		{
			// Handles are drawn by the handle display manager; this source exists only for
			// picking, so it shows nothing.
			return DisplayGeom.EMPTY;
		}
		
		/**
		 * Returns true, shape is always visible.
		 */
		@Override
		public boolean isVisible()
		{
			return true;
		}
		
		/**
		 * Stub.
		 */
		@Override
		public void setVisible(final boolean v)
		{
		}
		
		
		//------------------------------------------------------
		// IPickable Implementation
		//------------------------------------------------------

		/**
		 * Converts handle geometry to a DisplayGeom.
		 * 
		 * @param handle Handle
		 * @return DisplayGeom
		 */
		private DisplayGeom getPickGeom(final IHandle handle)
		{
			return new DisplayGeom(handle.getGeom(), DEF_PROPS);			
		}
		
		/**
		 * Implements point picking relative to the collected handles.
		 */
		@Override
		public void pickPoints(IIsectCollector collector,
			final IIsectFilter filter, final Point3d rayPt,
			final Point3d rayPt2, Vector3d rayDir,
			final ITest<AABox> domFilter)
		{
			// Every picking entry point returns early when the filter rejects handles, so handles
			// are never collected by pick operations that exclude them.
			if (!filter.acceptPickObjType(IHandle.class))
				return;

			for (final IHandle handle : d_handles)
			{
				IPickable.pickPoints(handle,
					() -> getPickGeom(handle), collector,
					filter, rayPt, rayPt2, rayDir, domFilter);
			}
		}

		/**
		 * Implements convex hull picking relative to the collected
		 * handles.
		 */
		@Override
		public void pickBox(IBoxCollector collector,
			final IIsectFilter filter, final ConvexHull hull)
		{
			if (!filter.acceptPickObjType(IHandle.class))
				return;
			
			for (final IHandle handle : d_handles)
			{
				IPickable.pickBox(handle,
					() -> getPickGeom(handle), collector,
					filter, hull);
			}		
		}

		/**
		 * Returns all handle objects that are accepted by the given
		 * pick object filter to a consuming function.
		 */
		public void getAll(Consumer<Object> consumer, IIsectFilter filter)
		{
			if (!filter.acceptPickObjType(IHandle.class))
				return;
			
			for (IHandle handle : d_handles)
				IPickable.getAll(handle, consumer, filter);
		}
	}
}
