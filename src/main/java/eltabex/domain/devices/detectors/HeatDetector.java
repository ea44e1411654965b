package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A point detector subclass which responds to the link temperature at it's
 * location.
 */
public class HeatDetector extends APointDetector
                          implements IDirectDependent, Serializable {
	static final long serialVersionUID = 1;
	
	/** The thermal linking model of this heat detector. */
	private HeatLinkModel d_link;
	
	private static final IPrimProps s_primProps = 
		new IPrimProps.Vertex(Color.RED, 10);
	
	public HeatDetector(String name, HeatLinkModel link, FreePointLoc loc) {
		super(name, loc);
		d_link = link;
	}

	public boolean equals(Object o) {
		// This has no identity shortcut, and it throws when d_link is null.
		return o instanceof HeatDetector && super.equals(o) &&
		       d_link.equals(((HeatDetector) o).d_link);
	}

	protected IQuantity getQuantity() {
		return Quantity.LINK_TEMPERATURE.create();
	}
	
	//___PUBLIC_METHODS:Fields______________________________________________________________________
	
	/** This devices thermal linking model. */
	public HeatLinkModel getModel() {
		return d_link;
	}

	/** Set this devices thermal linking model. */
	public void setModel(HeatLinkModel link) {
		// Only assertions check for null here. A null would later break equals and
		// takeDepSnapshot.
		assert link != null;
		d_link = link;
		changedEvt();
	}
		
	//___PUBLIC_METHODS:IDependent__________________________________________________________________
	
	/** Pull this objects strong dependencies. */
	public void takeDepSnapshot(DepList depList) {
		assert d_link != null : "A Heat Detector must have a link";
		// The link model is recorded as a strong dependency of this detector.
		depList.add(DLink.STRONG, d_link);
	}
	
	/** Remove objects which can't be replaced with targObjs. */
	public <T extends IPyroObject> void removeInvalidReplacements(
						T targObj, Set<T> replacements) {
		// Replacements are limited to null or HeatLinkModel instances.
		Util.keepIfNullOr(replacements, HeatLinkModel.class);
	}
	
	/** Return task that replace deps of type oldObj with newObj. */
	public Task taskReplaceDep(final IPyroObject oldObj,
	                           final IPyroObject newObj) {
		// The comparison is by reference, so an equal but distinct model does not match.
		if (oldObj == getModel()) {
			assert newObj != null;
			return new AReplaceRefTask<HeatLinkModel>(oldObj, newObj) {
				public void set(HeatLinkModel link) {
					setModel(link);
				} };
		}
		
		// A null result means this detector does not depend on oldObj.
		return null;
	}
	
	/** Return task that updates target with the new values of deps. */
	public Task taskUpdateDep(IPyroObject targObj, Collection<Object> newDeps) {
		return EmptyTask.INSTANCE;
	}
	
	//___PROTECTED_METHODS:APointSrcDevc____________________________________________________________
	
	protected IPrimProps getPrimProps() {
		return s_primProps;
	}
	
	//_______________________________________________________________________________________________
}
