/*
 * Base for named FDS objects that keep a visibility bit in an int flag word, a description,
 * optional colors, custom FDS properties, evacuation settings and a logic input pin. Equality is
 * by identity. The only dependency reported is the evacuation mesh, which can be replaced through
 * an undoable task; other updates return EmptyTask. readObject clears the obsolete selection bit
 * and fills in defaults for null fields.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.LWArray;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Instances of this abstract class are {@link FDSObject}s with common
 * properties shared by most FDS objects.
 *
 *
 */
public abstract class AFDSObject extends NamedPyroObject implements FDSObject,
IDirectDependent {

	static final long serialVersionUID = 1L;

	/**
	 * Objects are only equal to themselves.
	 */
	public boolean equals(Object obj) {
		// Two objects with identical properties are still unequal.
		return obj == this;
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// Clears the obsolete selection bit so no object is selected after reading; null custom
		// props and description get the same defaults a new object has.
		d_flags &= ~FLAG_SEL;
		if(d_customFDSProps == null)
			d_customFDSProps = CustomFDSProps.EMPTY;
		if(d_description == null)
			d_description = "";
	}

	public Object clone() {
		AFDSObject ret = (AFDSObject)super.clone();
		// Gives the copy its own input pin, owned by the copy.
		ret.d_inPin = (OneLogicInPin)d_inPin.clone(ret);
		return ret;
	}

	public CustomFDSProps getCustomFDSProps(String nsPathSuffix) {
		// nsPathSuffix is ignored: one props object serves every suffix.
		return d_customFDSProps;
	}

	public void setCustomFDSProps(String nsPathSuffix, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}

	/**
	 * Extending classes should override this to indicate whether they should 
	 * be registered as proximity-sensitive when added to the graph
	 */
	@Override
	protected boolean registerProximity() {
		return true;
	}

	/**
	 * Bit 31 is the sign bit, so a visible object's flag word is negative; DEF_FLAGS sets only
	 * this bit.
	 */
	protected static final int FLAG_VIS = 1 << 31;
	/**
	 * Obsolete "selected" flag; cleared when an object is read.
	 */
	@Deprecated
	protected static final int FLAG_SEL = 1 << 30;

	protected static final int DEF_FLAGS = FLAG_VIS;

	/**
	 * Empty by default.
	 */
	@SkipDep
	private Object d_colors = null;
	private OneLogicInPin d_inPin = new OneLogicInPin(this);
	private EvacProps d_evac = EvacProps.DEFAULT;
	private int d_flags = DEF_FLAGS;
	private String d_description;
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	public AFDSObject(String name) {
		super(name);
		d_description = "";
	}

	protected boolean testFlags(int test) {
		// True only when every bit of test is set; a test of 0 is always true.
		return (d_flags & test) == test;
	}

	protected void setFlags(int flag, boolean on, Object... evtArgs) {
		int old = d_flags;
		if(on)
			d_flags |= flag;
		else
			d_flags &= ~flag;
		// Fires only on a real change, so setVisible(true) on a visible object sends no event.
		if(d_flags != old) {
			changedEvt(evtArgs);
		}
	}

	protected int getSetFlags() {
		return d_flags;
	}

	public void setEvac(EvacProps data) {
		// data must not be null, since equals is called on it; an equal value fires no event.
		if(data.equals(d_evac))
			return;
		d_evac = data;
		changedEvt();
	}

	public EvacProps getEvac() {
		return d_evac;
	}

	public String getDesc() {
		return d_description;
	}

	public void setDesc(String desc) {
		d_description = desc;
		changedEvt();
	}

	public void setColors(Color... colors) {
		d_colors = LWArray.newArray(colors);
		changedEvt();
	}

	public Color[] getColors() {
		Color[] ret = LWArray.toArray(d_colors, Color.class);
		// With no colors set, callers get a single null entry meaning the default color, never an
		// empty array.
		if(ret.length == 0) { // default color
			return new Color[] {null};
		}
		return ret;
	}

	public void setVisible(boolean b) {
		setFlags(FLAG_VIS, b, PyroMod.EVT_VISIBILITY_CHANGED);
	}

	public boolean isVisible() {
		return testFlags(FLAG_VIS);
	}

	public IInPin getInputPin() {
		return d_inPin;
	}

	public void takeDepSnapshot(DepList deps) {
		deps.add(DLink.WEAK, d_evac.mesh);
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T orig, Set<T> srcs) {
		if(orig instanceof Grid)
			Util.keepIfNullOr(srcs, Grid.class);
	}

	public Task taskReplaceDep(IPyroObject orig, IPyroObject src) {
		// Only the current mesh, matched by identity, is replaceable; the task rebuilds EvacProps
		// with the same evacuation setting and the new grid.
		if(orig != d_evac.mesh)
			return EmptyTask.INSTANCE;
		return new AReplaceRefTask<Grid>(orig, src) {
			
			@Override
			protected void set(Grid ref) {
				setEvac(EvacProps.get(d_evac.evacuation, ref));
			}
		};
	}

	public Task taskUpdateDep(IPyroObject src, Collection<Object> updateTokens) {
		return EmptyTask.INSTANCE;
	}

}
