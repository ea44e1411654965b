/*
 * Base behaviour for domain objects: a parent link that is never serialized, an enabled flag, and
 * attaching to or detaching from a PyroMod domain. setDomain(domain, parent) detaches from the old
 * domain by clearing members' domains, removing geometry-index and name registrations and clearing
 * the parent. It then attaches to the new one, re-registering and recursing into members, with
 * each phase wrapped in pauseUpdates/resumeUpdates. changedEvt forwards changes to a Composite
 * parent and refreshes geometry indexes, skipping selection or display-only events.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.dependencies.SkipDep;
import eltabex.geom.IGeomSource;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.theUtil;

public abstract class APyroObject extends ADomainObject<PyroMod> implements IPyroObject {
	
	// ***********
	// * FIELDS  *
	// ***********
	
	static final long serialVersionUID = 1L;
	

	/**
	 * Transient, so a deserialized object starts with no parent until setDomain assigns one.
	 */
	@SkipDep
	private transient IPyroObject d_parent = null;
	private boolean d_enabled = true;
	
	
	@Override
	public Object clone() {
		APyroObject rv = (APyroObject) super.clone();
		// The copy starts detached from the original's parent.
		rv.d_parent = null;
		return rv;
	}
	
	
	// *************
	// * METHODS   *
	// *************
	
	
	protected void removeFromDomain(PyroMod domain) {
		// by default, unset domain of members
		for (IPyroObject member : getMembers())
			member.setDomain(null, null);
		
		// unregister from locator/name tracker
		if (this instanceof IGeomSource) {
			domain.getGeomLocator().remove((IGeomSource) this);
			
			// registerProximity must answer the same here as when the object was added, or the
			// proximity index keeps a stale entry.
			if (this.registerProximity())
				domain.getGeomProx().remove((IGeomSource) this);
		}
		
		if (this instanceof INamed)
			domain.getNames(this).unregisterName(((INamed) this).getName());
		
		this.removedEvt(this);
		// The parent is cleared only after the removed event has fired.
		this.d_parent = null;
	}
	
	/**
	 * Method called by {@link #setDomain(PyroMod, IPyroObject)} when an object is set to a new
	 * domain. Responsibilities include registration with the geometry locator, setting the parent
	 * object, and so on.
	 * @param domain
	 * @param parent
	 */
	protected void addToDomain(PyroMod domain, IPyroObject parent) {
		// Set before the added event and before members are attached, so getParent() already
		// returns it while the rest runs.
		this.d_parent = parent;
		this.addedEvt(this);
		
		// register name
		if (this instanceof INamed)
			domain.getNames(this).registerName(((INamed) this).getName());
		
		if (this instanceof IGeomSource) {
			domain.getGeomLocator().add((IGeomSource) this);
			
			if (this.registerProximity())
				domain.getGeomProx().add((IGeomSource) this);
		}
		
		// set domain of children to new domain
		for (IPyroObject child : this.getMembers())
			child.setDomain(domain, this);
	}
	
	@Deprecated
	@Override
	public void setDomain(PyroMod domain) {
		super.setDomain(domain);
	}
	
	@Override
	public void setDomain(PyroMod domain, IPyroObject parent) {
		// Compared by identity; an object already in this domain is left alone even if a different
		// parent is passed, e.g. setDomain(d, groupB) under groupA keeps groupA.
		if (this.getDomain() == domain)
			return;
		
		if (this.getDomain() != null) {
			this.pauseUpdates();
			this.removeFromDomain(this.getDomain());
			this.resumeUpdates();
		}
		
		// Switched between the two phases, so addToDomain's getDomain() returns the new domain.
		super.setDomain(domain);
		
		// setup new domain
		if (domain != null) {
			this.pauseUpdates();
			this.addToDomain(this.getDomain(), parent);
			this.resumeUpdates();
		}
	}
	
	@Override
	public IPyroObject getParent() {
		return this.d_parent;
	}
	
	/** See {@link PyroMod#EVT_ENABLED_CHANGED} */
	@Override
	public void setEnabled(boolean enable) {
		// No event is fired when the value does not change.
		if (this.d_enabled == enable)
			return;
		
		this.d_enabled = enable;
		if (this.getDomain() != null)
			this.getDomain().getEvents().changed(this, PyroMod.EVT_ENABLED_CHANGED);
	}
	
	@Override
	public boolean isEnabled() {
		return this.d_enabled;
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Set before defaultReadObject so a stream with no stored value leaves the object enabled;
		// a stored value overwrites it.
		this.d_enabled = true;
		stream.defaultReadObject();
	}
	
	/**
	 * Subclasses return true to also be tracked in the proximity index.
	 */
	protected boolean registerProximity() {
		return false;
	}
	
	
	// ******************
	// * EVENT HANDLING *
	// ******************
	
	
	@Override
	public boolean changedEvt(Object...evt) {
		this.pauseUpdates();
		
		// inform parent group
		IPyroObject parent = this.getParent();
		// Selection-only changes are not passed up to the parent group.
		if (parent instanceof Composite && !changesExclusiveTo(evt, PyroMod.EVT_SEL))
			((Composite) parent).changedEvt();
		
		// inform geom update code
		if (this.getDomain() != null && this instanceof IGeomSource && this.getDomain().isListening() && !changesExclusiveTo(evt, PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_APPEARANCE, PyroMod.EVT_PARENT_CHANGED)) {
			this.getDomain().getGeomLocator().update((IGeomSource) this);
			if (this.registerProximity())
				this.getDomain().getGeomProx().update((IGeomSource) this);
		}
		
		boolean changed = super.changedEvt(evt);
		this.resumeUpdates();
		return changed;
	}
	
	/**
	 * True only if evt is non-empty and every entry is identical (==) to one of types: {EVT_SEL}
	 * against EVT_SEL gives true, {EVT_SEL, other} gives false. An empty evt counts as a general
	 * change.
	 */
	protected static boolean changesExclusiveTo(Object[] evt, Object...types) {
		if (evt.length == 0)
			return false;
		
		searchL:
		for (Object obj : evt) {
			for (Object match : types) {
				if (obj == match)
					continue searchL;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public Collection<? extends IPyroObject> getMembers() {
		// Leaf objects have no members unless a subclass overrides this.
		return Collections.emptyList();
	}
	
	public <T> Collection<T> getMembers(Class<T> type) {
		return theUtil.filter(this.getMembers(), type);
	}
	
	public <T> Collection<T> getMembers(Class<T> type, Predicate<? super T> pred) {
		return theUtil.filter(this.getMembers(), type, pred);
	}
	
	public <T> Collection<T> flatten(Class<T> type) {
		return Hierarchy.flatten(this.getMembers(), type);
	}
	
	public <T> Collection<T> flatten(Class<T> type, Predicate<? super T> pred) {
		return Hierarchy.flatten(this.getMembers(), type, pred);
	}
}
