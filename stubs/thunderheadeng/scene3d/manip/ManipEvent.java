/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a manipulation event. */
package thunderheadeng.scene3d.manip;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * What happened to a manipulation: it started, its handles changed, another handle was chosen, or
 * it ended (committed or not, with the edited geometry).
 */
public class ManipEvent
{
	/** The kind of change. */
	public enum Type { MANIP_STARTED, HANDLES_MODIFIED, ACTIVE_HANDLE_CHANGED, MANIP_ENDED }

	private final Type d_type;
	private final IHandle d_oldHandle;
	private final boolean d_committed;
	private final IGeomNode d_newNode;

	ManipEvent(Type type, IHandle oldHandle, boolean committed, IGeomNode newNode)
	{
		d_type = type;
		d_oldHandle = oldHandle;
		d_committed = committed;
		d_newNode = newNode;
	}

	public Type getType()
	{
		return d_type;
	}

	/** @return the handle chosen before, for ACTIVE_HANDLE_CHANGED */
	public IHandle getOldHandle()
	{
		return d_oldHandle;
	}

	public boolean isCommitted()
	{
		return d_committed;
	}

	/** @return the edited geometry, for a committed MANIP_ENDED */
	public IGeomNode getNewNode()
	{
		return d_newNode;
	}
}
