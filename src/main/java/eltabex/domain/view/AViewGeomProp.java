package eltabex.domain.view;

import java.io.Serializable;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;

/**
 * Base class for ViewProps that have a geometric component (IPyroGeomSrc interface)
 *
 * @param <T> The type of value stored by this class
 */
public abstract class AViewGeomProp<T> extends ViewProp<T> implements IPyroGeomSrc, Serializable {
	/**
	 * Base for view properties that also act as geometry sources and can be shown or hidden.
	 */
	static final long serialVersionUID = 1;

	private boolean d_visible = true;
	
	public AViewGeomProp(T val) {
		super(val);
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		// No event fires when visibility does not change.
		if (d_visible==visible) return;
		d_visible = visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

}
