/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the manipulator manager. */
package thunderheadeng.scene3d.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.IDisplayMgr;

/**
 * Edits one object by dragging the handles its geometry offers: the source gives the handles, a
 * drag begins on one, modifies it as the mouse moves and ends with the edited geometry, which the
 * listeners may commit.
 */
public class ManipMgr
{
	private final List<IManipListener> d_listeners = new ArrayList<>();
	private IMutableGeomSrc d_src;
	private Collection<? extends IHandle> d_handles = Collections.emptyList();
	private IHandle d_selected;
	private boolean d_manipulating;

	/** @param displays the displays of the model; no preview is drawn here */
	public ManipMgr(IDisplayMgr<?> displays)
	{
	}

	/** @return whether the geometry of src offers handles */
	public static boolean canManipulate(IMutableGeomSrc src)
	{
		return src.getGeom() != null && src.getGeom().flatten().getLocalGeom() instanceof IManipulatable;
	}

	public void addListener(IManipListener l)
	{
		d_listeners.add(l);
	}

	private void fire(ManipEvent.Type type, IHandle oldHandle, boolean committed, IGeomNode node)
	{
		ManipEvent ev = new ManipEvent(type, oldHandle, committed, node);
		for (IManipListener l : new ArrayList<>(d_listeners))
			l.manipChanged(ev);
	}

	/** Edits src from now on (nothing when null). */
	public void setSource(IMutableGeomSrc src)
	{
		if (d_manipulating)
			end(false);
		d_src = src;
		updateSource(src);
	}

	/** Takes the handles of the source again, after it changed. */
	public void updateSource(IMutableGeomSrc src)
	{
		if (src != d_src || d_manipulating)
			return;
		d_selected = null;
		d_handles = src != null && canManipulate(src)
			? ((IManipulatable)src.getGeom().flatten().getLocalGeom()).generateManipHandles()
			: Collections.<IHandle>emptyList();
		fire(ManipEvent.Type.HANDLES_MODIFIED, null, false, null);
	}

	public IMutableGeomSrc getCurrentManipObj()
	{
		return d_src;
	}

	public Collection<? extends IHandle> getCurrentHandles()
	{
		return d_handles;
	}

	public IHandle getSelectedHandle()
	{
		return d_selected;
	}

	public void setSelectedHandle(IHandle handle)
	{
		if (handle == d_selected)
			return;
		IHandle old = d_selected;
		d_selected = handle;
		fire(ManipEvent.Type.ACTIVE_HANDLE_CHANGED, old, false, null);
	}

	public boolean isManipulating()
	{
		return d_manipulating;
	}

	/** @return whether obj is the object being dragged */
	public boolean isManipulating(Object obj)
	{
		return d_manipulating && obj == d_src;
	}

	/** Begins dragging a handle from a point. */
	public void begin(IHandle handle, Point3d start)
	{
		d_selected = handle;
		handle.begin(start, handle.getConstraint(start));
		d_manipulating = true;
		fire(ManipEvent.Type.MANIP_STARTED, null, false, null);
	}

	/** Drags the handle to p; a point that gives no valid geometry is passed over. */
	public void modify(Point3d p)
	{
		if (!d_manipulating)
			return;
		try
		{
			d_selected.modify(p);
		}
		catch (Exception e)
		{
			// the last valid geometry stands
		}
	}

	/** Ends the drag; when committed, the listeners get the edited geometry. */
	public void end(boolean commit)
	{
		if (!d_manipulating)
			return;
		Object result = d_selected.end();
		d_manipulating = false;
		IGeomNode node = null;
		if (result instanceof IGeomNode)
			node = (IGeomNode)result;
		else if (result instanceof IGeom)
			node = d_src.getGeom().flatten().applyLocalGeom((IGeom)result);
		fire(ManipEvent.Type.MANIP_ENDED, null, commit && node != null, node);
	}
}
