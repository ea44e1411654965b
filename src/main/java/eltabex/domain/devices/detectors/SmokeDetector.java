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
 * A point detector subclass which responds to the smoke density at it's
 * location.
 */
public class SmokeDetector extends APointDetector
		                   implements IDirectDependent, Serializable {
	static final long serialVersionUID = 1;
	
	/** This smoke detectors model. */
	private SmokeLinkModel d_model;
	
	private static final IPrimProps s_primProps = 
		new IPrimProps.Vertex(Color.GREEN, 10);
	
	public SmokeDetector(String name, SmokeLinkModel model) {
		// This constructor places the detector at a default FreePointLoc.
		this(name, model, new FreePointLoc());
	}
	
	public SmokeDetector(String name, SmokeLinkModel model, FreePointLoc loc) {
		super(name, loc);
		d_model = model;
	}

	public boolean equals(Object o) {
		return o instanceof SmokeDetector && super.equals(o) &&
		       d_model.equals(((SmokeDetector) o).d_model);
	}

	protected IQuantity getQuantity() {
		return Quantity.CHAMBER_OBSCURATION.create();
	}
	
	//___PUBLIC_METHODS:Fields______________________________________________________________________
	
	/** This smoke detectors model. */
	public SmokeLinkModel getModel() {
		return d_model;
	}
	
	/** Set this smoke detectors model. */
	public void setModel(SmokeLinkModel model) {
		// This asserts on the current field, not on the argument, so a null model can pass and
		// later break equals.
		assert d_model != null;
		d_model = model;
		changedEvt();
	}
	
	//___PUBLIC_METHODS:IDependent__________________________________________________________________
	
	/** Pull this objects strong dependencies. */
	public void takeDepSnapshot(DepList depList) {
		assert d_model != null : "A SmokeDetector must have a model";
		// The smoke model is recorded as a strong dependency; a null is caught only when
		// assertions are on.
		depList.add(DLink.STRONG, d_model);
	}
	
	/** Remove objects which can't be replaced with targObjs. */
	public <T extends IPyroObject> void removeInvalidReplacements(
				T targObj, Set<T> replacements) {
		Util.keepIfNullOr(replacements, SmokeLinkModel.class);
	}
	
	/** Return task that replace deps of type oldObj with newObj. */
	public Task taskReplaceDep(final IPyroObject oldObj,
	                           final IPyroObject newObj) {
		// The comparison is by reference against the current model.
		if (oldObj == d_model) {
			assert newObj != null;
			return new AReplaceRefTask<SmokeLinkModel>(oldObj, newObj) {
				public void set(SmokeLinkModel model) {
					setModel(model);
				} };
		}
		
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
