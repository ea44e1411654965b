package eltabex.domain.geom;

import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.util.theUtil;

/**
 * A group of model objects (and groups); the model's root group holds all geometry. A group is a
 * model object itself: its geometry is that of its members, its visibility theirs.
 */
public class ModelComposite extends Composite<IModelObj> implements IModelObj {
	/**
	 * Members are typed as IModelObj, so groups nest inside groups.
	 */
	static final long serialVersionUID = 1L;

	private String d_desc = "";

	public ModelComposite() {
		this(Intl.intl("Group"));
	}

	public ModelComposite(String name) {
		super(name, IModelObj.class);
	}

	@Override
	public String getDesc() {
		return d_desc;
	}

	@Override
	public void setDesc(String desc) {
		// An equal description raises no change event.
		if (theUtil.equal(d_desc, desc))
			return;
		d_desc = desc;
		changedEvt();
	}

	/**
	 * Members without geometry are skipped, so getGeom may have fewer children than the group has
	 * members.
	 */
	private List<IPyroGeomSrc> geomMembers() {
		List<IPyroGeomSrc> rv = new ArrayList<>();
		for (IPyroObject m : getMembers())
			if (m instanceof IPyroGeomSrc)
				rv.add((IPyroGeomSrc) m);
		return rv;
	}

	/** A node whose children are the members' geometry, in member order. */
	@Override
	public IGeomNode getGeom() {
		List<IGeomNode> nodes = new ArrayList<>();
		for (IPyroGeomSrc m : geomMembers())
			nodes.add(m.getGeom());
		return GeomNodeUtil.newNode(nodes);
	}

	/**
	 * Nothing of its own to set: callers that change geometry go through Hierarchy.flatten, which
	 * gives the group and then each member, so the members get their own geometry.
	 */
	@Override
	public void setGeom(IGeomNode geom) {
	}

	/** Nothing of its own: the members draw themselves. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}

	/** Nothing of its own to pick either: the members are picked. */
	@Override
	public DisplayGeom getPickGeom() {
		return DisplayGeom.EMPTY;
	}

	/** True if any member shows (an empty group counts as shown). */
	@Override
	public boolean isVisible() {
		// any records whether a member was seen; the loop stops at the first visible member.
		boolean any = false;
		for (IModelObj m : getMembers(IModelObj.class)) {
			if (m.isVisible())
				return true;
			any = true;
		}
		return !any;
	}

	/** Shows or hides every member. */
	@Override
	public void setVisible(boolean visible) {
		// pauseUpdates and resumeUpdates bracket the loop and must stay paired.
		pauseUpdates();
		for (IModelObj m : getMembers(IModelObj.class))
			m.setVisible(visible);
		resumeUpdates();
	}
}
