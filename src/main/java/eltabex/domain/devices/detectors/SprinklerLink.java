/*
 * A point detector that reports sprinkler link temperature and holds a SprinklerLinkModel, which
 * it declares as a strong dependency. The dependency hooks let that model be swapped.
 * removeInvalidReplacements filters candidates by SprinklerLinkModel.class, and taskReplaceDep
 * builds a task that routes the new model through setModel, which fires changedEvt.
 */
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
 * Sprinkler Link device.
 */
public class SprinklerLink extends APointDetector
                           implements IDirectDependent, Serializable {
	static final long serialVersionUID = 1;
	
	/** The properties of this sprinkler link. */
	private SprinklerLinkModel d_linkDesc;
	
	private static final IPrimProps s_primProps =
		new IPrimProps.Vertex(Color.GREEN, 10);
    
	public SprinklerLink(String name, SprinklerLinkModel linkDesc,
	                     FreePointLoc loc) {
		super(name, loc);
		d_linkDesc = linkDesc;
	}

	public boolean equals(Object o) {
		// Superclass equality covers trip flags and the freeze pin. The model is then compared by
		// its own equals.
		return o instanceof SprinklerLink && super.equals(o) &&
		       d_linkDesc.equals(((SprinklerLink) o).d_linkDesc);
	}

	/**
	 * This runs from the superclass constructor through createQuantPin, before d_linkDesc is
	 * assigned, so it must not read instance fields.
	 */
	protected IQuantity getQuantity() {
		return Quantity.SPRINKLER_LINK_TEMPERATURE.create();
	}
	
	//___PUBLIC_METHODS:Fields______________________________________________________________________
	
	public SprinklerLinkModel getModel() {
		return d_linkDesc;
	}
	
	public void setModel(SprinklerLinkModel linkDesc) {
		// No null or equality check is made, so setting the same model again still fires
		// changedEvt.
		d_linkDesc = linkDesc;
		changedEvt();
	}
	
	//___PUBLIC_METHODS:IDependent__________________________________________________________________
	
	/** Pull this objects strong dependencies. */
	public void takeDepSnapshot(DepList depList) {
		// The snapshot requires a model; one set to null through setModel trips this assertion.
		assert d_linkDesc != null : "A sprinkler link must have a link description";
		depList.add(DLink.STRONG, d_linkDesc);
	}
	
	/** Remove objects which can't be replaced with targObjs. */
	public <T extends IPyroObject> 
	void removeInvalidReplacements(T targObj, Set<T> replacements) {
		Util.keepIfNullOr(replacements, SprinklerLinkModel.class);
	}
	
	/** Return task that replace deps of type oldObj with newObj. */
	public Task taskReplaceDep(final IPyroObject oldObj,
	                           final IPyroObject newObj) {
		// The match is by identity, so only the exact current model instance gets a task; any
		// other object falls through to null.
		if (oldObj == getModel()) {
			assert newObj != null;
			return new AReplaceRefTask<SprinklerLinkModel>(oldObj, newObj) {
				public void set(SprinklerLinkModel linkDesc) {
					setModel(linkDesc);
				} };
		}
		
		return null;
	}
	
	/** Return task that updates target with the new values of deps. */
	public Task taskUpdateDep(IPyroObject targObj, Collection<Object> newDeps) {
		// The detector copies no values from its model, so there is nothing to update.
		return EmptyTask.INSTANCE;
	}
	
	//___PROTECTED_FUNCTIONS:APointSrcDevc__________________________________________________________
	
	protected IPrimProps getPrimProps() {
		return s_primProps;
	}
	
	//_______________________________________________________________________________________________
}
