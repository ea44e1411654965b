/*
 * Adds a force-write flag to a domain object; the flag is set at construction, compared by equals
 * and isEquiv, and announced to the domain's events when set.
 */
package eltabex.domain;

import eltabex.PyroMod;

public abstract class AWriteablePyroObject extends APyroObject {

	static final long serialVersionUID = 1L;
	
	private boolean d_forceWrite;

	
	// ***************
	// * CONSTRUCTOR *
	// ***************
	
	protected AWriteablePyroObject(boolean forceWrite) {
		this.d_forceWrite = forceWrite;
	}
	
	
	// ************
	// * METHODS  *
	// ************
	

	@Override
	public boolean equals(Object o) {
		// Any two instances whose flags match are equal, whatever their subclass or other state.
		return (o instanceof AWriteablePyroObject) &&
				this.d_forceWrite == ((AWriteablePyroObject) o).isForceWrite();
	}
	
	@Override
	public boolean isEquiv(Object o) {
		return (o instanceof AWriteablePyroObject) &&
				this.d_forceWrite == ((AWriteablePyroObject) o).isForceWrite();
	}
	
	public boolean isForceWrite() {
		return this.d_forceWrite;
	}
	
	/** See {@link PyroMod#EVT_FORCEWRITE_CHANGED} */
	public void setForceWrite(boolean force) {
		// Fires the event even when the new value equals the old one.
		this.d_forceWrite = force;
		if (this.getDomain() != null)
			this.getDomain().getEvents().changed(this, PyroMod.EVT_FORCEWRITE_CHANGED);
	}
}
