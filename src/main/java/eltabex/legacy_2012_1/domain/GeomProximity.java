package eltabex.legacy_2012_1.domain;

import java.util.IdentityHashMap;
import java.util.Map;

import eltabex.legacy_2012_1.PyroMod;

import thunderheadeng.geometry.AABox;

/**
 * The bounds of the geometric objects of a 2012.1 model, kept for searches by location while
 * searches are enabled.
 */
public class GeomProximity
{
	private final PyroMod d_model;
	private final Map<IPyroGeomSrc, AABox> d_bounds = new IdentityHashMap<>();
	/**
	 * Disabling drops every stored bound. Objects added while disabled are not remembered after
	 * re-enabling.
	 */
	private boolean d_enabled = true;

	public GeomProximity(PyroMod model)
	{
		d_model = model;
	}

	public void setEnabled(boolean enabled)
	{
		d_enabled = enabled;
		if (!enabled)
			d_bounds.clear();
	}

	public void add(IPyroGeomSrc src)
	{
		if (d_enabled)
			d_bounds.put(src, null);
	}

	/** Measures the objects anew and drops those that left the model. */
	public void update()
	{
		if (!d_enabled)
			return;
		// Identity compare: a source stays only while its domain is this very model object.
		d_bounds.keySet().removeIf(src -> src.getDomain() != d_model);
		for (Map.Entry<IPyroGeomSrc, AABox> e : d_bounds.entrySet())
			e.setValue(e.getKey().getBounds());
	}
}
