package eltabex.domain.view;

import java.util.Objects;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;

public class ViewProp<T> extends APyroObject {
	static final long serialVersionUID = 1;
	
	private T d_val;
	
	public ViewProp(T val) {
		d_val = val;
	}
	
	// === property access
	
	public T get() {
		return d_val;
	}
	
	/**
	 * Equal values fire no event.
	 */
	public void set(T val) {
		if (Objects.equals(d_val, val))
			return;
		d_val = val;
		changedEvt();
	}

	// === overwritten APyroObject methods
	
	/**
	 * Also fires a change event on the parent, unless the change only
	 * concerns {@link PyroMod#EVT_SEL}.
	 */
	@Override
	public boolean changedEvt(Object... subevts) {
		// A change to the value counts as a change to the parent, except for selection-only
		// changes, which do not spread upward.
		this.pauseUpdates();
		IPyroObject parent = getParent();
		if (null!=parent && !changesExclusiveTo(subevts, PyroMod.EVT_SEL))
			parent.changedEvt();
		boolean res = super.changedEvt(subevts);
		this.resumeUpdates();
		return res;
	}
	
	@Override
	public boolean isEquiv(Object o) {
		return this==o;
	}

}
