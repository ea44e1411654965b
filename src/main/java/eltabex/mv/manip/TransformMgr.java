package eltabex.mv.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.gui.actions.Actions;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.IPyroDisplayMgr;
import eltabex.mv.displays.RenderTarget;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.IdentityHashSet;

/**
 * Manager of transformations applied from the UI. Shows a live
 * preview of the transform, and executes the appropriate task
 * when the transformation is applied to model objects. Also
 * determines which DOFs will be affected by the transformation.
 *
 */
public class TransformMgr
{
	//--------------------------------------------------------------
	// Private Data
	//--------------------------------------------------------------

	/**
	 * Domain
	 */
	private final PyroMod d_domain;
	
	/**
	 * Display manager for displaying objects in the model display
	 * manager (scene).
	 */
	private final DisplayManager d_dispMgr;

	/**
	 * Display manager for displaying objects in the current temporary
	 * transformation.
	 */
	private final DisplayManager d_xformDispMgr;
	
	/**
	 * Current transformation topmost objects (roots)
	 */
	private Collection<IPyroObject> d_xformObjs;
	
	/**
	 * Current transformation geometry objects (collected via a 
	 * hierarchical traversal of the topmost objects)
	 */
	private Set<IPyroGeomSrc> d_objSet;
	
	/**
	 * Current xform
	 */
	private ITransform d_xform;
	
	/**
	 * Copy-mode flag for the current xform
	 */
	private boolean d_copyMode;
	
	/**
	 * DOF
	 */
	private IDOF d_dof;


	//--------------------------------------------------------------
	// Builtin Constructors
	//--------------------------------------------------------------
	
	/**
	 * Standard constructor.
	 * 
	 * @param domain Domain
	 * @param dispMgr Regular display manager
	 * @param xformDispMgr Display manager for the transform overlay
	 */
	public TransformMgr(final PyroMod domain,
		final DisplayManager dispMgr, final DisplayManager xformDispMgr)
	{
		d_domain = domain;
		
		d_dispMgr = dispMgr;
		d_xformDispMgr = xformDispMgr;
		
		// Empty collections, not null, mark "not transforming"; isTransforming relies on isEmpty.
		d_xformObjs = Collections.EMPTY_LIST;
		d_objSet = Collections.EMPTY_SET;
		d_xform = null;
		d_copyMode = false;
	}


	//--------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------
	
	/**
	 * Returns the domain associated with this manager.
	 * 
	 * @return Domain
	 */
	public PyroMod getDomain()
	{
		return d_domain;
	}


	/**
	 * Returns the collection of transform objects.
	 * 
	 * @return Transform objects
	 */
	public Collection<IPyroObject> getXformObjects()
	{
		return d_xformObjs;
	}


	/**
	 * Returns true if a transformation operation can be applied to the
	 * current selection. Note that if no selection exists, false is
	 * returned.
	 * 
	 * @return True if a transformation can be applied to the selected
	 * object(s)
	 */
	public boolean canTransform()
	{
		Collection selSet = d_domain.getSelectionModel().flatten(IPyroGeomSrc.class);
		
		if (selSet.isEmpty())
			return false;
		
		return true;
	}


	/**
	 * Returns true if a transformation operation is in progress. Note
	 * that the transformation may be valid or invalid, but simply
	 * being "in progress" implies that the original geometry of the
	 * objects being transformed has been hidden from view (and
	 * therefore, it cannot be manipulated in the scene).
	 * 
	 * @return True if transforming
	 */
	public boolean isTransforming()
	{
		return !d_xformObjs.isEmpty();
	}


	/**
	 * Returns true if the given object is currently part of a
	 * transform and has yet to be replaced by a transformed object.
	 * 
	 * @param o Object that might be part of the transform
	 * @return True if the object is pending replacement
	 */
	public boolean isTransforming(final Object o)
	{
		// In copy mode the originals stay in the model, so no object counts as pending
		// replacement.
		return isTransforming() && !getCopyMode() && d_objSet.contains(o);
	}
	
	
	/**
	 * Returns true if the currently defined transform is valid (i.e.,
	 * set and not the identity).  Note that if transforming is not
	 * in progress, this method returns false.
	 * 
	 * @return True if transform is valid
	 */
	public boolean isTransformValid()
	{
		return isTransforming() &&
			d_xform != null && !d_xform.isIdentity();
	}
	
	
	/**
	 * Returns the DOF if transforming.  Note that this may trigger a
	 * call to {@link #begin}.
	 * 
	 * @return DOF
	 */
	public IDOF getDOF()
	{
		// The DOF is computed lazily once per transform and cleared in end(); asking for it starts
		// a transform if none is running.
		if (d_dof == null)
		{
			begin();
			d_dof = GeomUtil.getDOF(Hierarchy.flatten(
				getXformObjects(), IPyroGeomSrc.class));
		}
		
		return d_dof;
	}


	/**
	 * Turns copy rather than move mode on/off.  The visibility of the
	 * originals only changes when the transform manager is
	 * transforming.  Copy mode is reset to false when a transform ends.
	 * 
	 * @param v True for copy-mode
	 */
	public void setCopyMode(final boolean v)
	{
		// Repeated calls with the same value do nothing, avoiding redundant scene add and remove.
		if (d_copyMode == v)
			return;
		
		d_copyMode = v;
		
		if (isTransforming())
			setOriginalsVisible(d_copyMode);
	}


	/**
	 * Returns whether or not operations are currently in 'copy mode'.
	 * 
	 * @return True if copy mode
	 */
	public boolean getCopyMode()
	{
		return d_copyMode;
	}
	

	/**
	 * Starts/prepares for a transform operation.  Does nothing if
	 * transforming is already in progress.
	 */
	public void begin()
	{
		if (isTransforming())
			return;
		
		EltaBex app = EltaBex.getApp();
		Collection<IPyroObject> xformObjs = Actions.getTransformObjs(
			app, app.getMediator(),
			new ArrayList<IPyroObject>(d_domain.getSelectionModel()
			.getSelected(IPyroObject.class)));
		
		// Hide handles while transforming.
		d_dispMgr.d_dispFilter.filterAllOfType(IHandle.class);
		
		d_xformObjs = xformObjs;
		
		Collection<IPyroGeomSrc> rawGeomObjs = Hierarchy.flatten(
			d_xformObjs, IPyroGeomSrc.class);
		
		// An identity set is used so membership tests use object identity, not equals.
		d_objSet = new IdentityHashSet<IPyroGeomSrc>(rawGeomObjs);
		d_xformDispMgr.add(rawGeomObjs);
		// In move mode the originals are hidden so only the preview shows; in copy mode they stay
		// visible.
		setOriginalsVisible(d_copyMode);
	}
	
	/**
	 * Modifies the current transform and updates visual feedback to
	 * display the resulting transform.
	 */
	public void modify(ITransform xform)
	{
		try
		{
			// This inversion is a check that the matrix is invertible; a singular transform is
			// rejected and the previous transform and preview stay in place.
			xform.invert();
		}
		catch (Throwable t)
		{
			System.err.println("Cannot invert matrix.  Skipping transform.");
			return;
		}		
		
		d_xform = xform;
		final Matrix4d m = d_xform.toMatrix(false);
		applyToScenes((scene) -> scene.setTransform(m));
		
		// Identity transforms update the preview but do not start a transform, so a no-op drag
		// does not hide the originals.
		if (!d_xform.isIdentity())
		{
			if (!isTransforming())
				begin();
		}
	}


	/**
	 * Ends a transform operation.  If the commit flag is true, then
	 * the current transform/xform objs are included in a task that is
	 * executed on the domain's task manager.
	 * 
	 * @param commit True if changes should be committed as a global
	 * geometry edit task
	 */
	public void end(boolean commit)
	{
		TransformTask task = null;
		
		// Only a set, non-identity transform is committed; otherwise end() just restores the
		// scene.
		if (commit && d_xform != null && !d_xform.isIdentity())
		{
			final ITransform xform = d_xform;
			// 1 = copy, 0 = move
			final int mode = d_copyMode ? 1 : 0;
			
			task = new TransformTask(d_domain, d_xformObjs, mode)
			{
				@Override
				public ITransform getXFormForIteration(int iteration)
				{
					return xform;
				}
			};			
		}
		
		// All cleanup happens before the task runs, so the task executes against the normal scene
		// state with originals visible and handles unfiltered.
		for (IPyroDisplayMgr displayMgr : d_xformDispMgr.getDispManagers())
			displayMgr.removeAll();
		
		applyToScenes((scene) -> scene.setTransform(null));
		setOriginalsVisible(true);
		
		d_xform = null;
		d_xformObjs = Collections.EMPTY_LIST;
		d_objSet = Collections.EMPTY_SET;
		d_copyMode = false;
		d_dof = null;
		d_dispMgr.d_dispFilter.removeFilter(IHandle.class);

		if (task != null)
		{
			d_domain.getTaskManager().exec(task,
				Intl.intl("Transform Objects"), 1);
		}
	}
	
	
	//--------------------------------------------------------------
	// Private Methods
	//--------------------------------------------------------------
	
	/**
	 * Applies the given action to every scene of the transform
	 * overlay display managers.
	 * 
	 * @param action Action to apply
	 */
	private void applyToScenes(Consumer<ModelScene> action)
	{
		for (IPyroDisplayMgr<?> displayMgr : d_xformDispMgr.getDispManagers())
		{
			for (RenderTarget target : RenderTarget.values())
			{
				Optional<ModelScene> scene = displayMgr.getScenes().apply(target);
				scene.ifPresent(action);
			}
		}
	}
	
	/**
	 * Hides/shows original geometry for the current topmost objects
	 * being transformed.
	 * 
	 * @param visible True if geometry should be visible
	 */
	private void setOriginalsVisible(final boolean visible)
	{	
		// The flatten is repeated from d_xformObjs rather than reusing d_objSet, so after end()
		// clears the list this affects nothing.
		Collection<IPyroGeomSrc> rawGeomObjs = Hierarchy.flatten(
			d_xformObjs, IPyroGeomSrc.class);
		
		if (!visible)
			d_dispMgr.removeFromScene(rawGeomObjs);
		else
			d_dispMgr.addToScene(rawGeomObjs);
	}
}
