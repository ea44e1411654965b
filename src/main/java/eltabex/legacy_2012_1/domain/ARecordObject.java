package eltabex.legacy_2012_1.domain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.domain.CustomFDSProps;

/**
 * Base of the named records of a 2012.1 model that keep, besides their own fields, the FDS
 * parameters they do not model (as written) and the ramps those parameters name.
 */
public abstract class ARecordObject extends NamedPyroObject
{
	static final long serialVersionUID = 1L;

	private CustomFDSProps d_params = CustomFDSProps.EMPTY;
	/**
	 * Starts as the shared immutable empty map, the same value setRamps stores for an empty
	 * argument.
	 */
	private Map<String, Ramp> d_ramps = Collections.emptyMap();

	protected ARecordObject(String name)
	{
		super(name);
	}

	public CustomFDSProps getParams()
	{
		return d_params;
	}

	public void setParams(CustomFDSProps params)
	{
		d_params = params;
	}

	/** @return the ramps by the parameter that names them (e.g. RAMP_Q) */
	public Map<String, Ramp> getRamps()
	{
		return d_ramps;
	}

	public void setRamps(Map<String, Ramp> ramps)
	{
		// An empty map becomes the shared immutable empty map. Any other map is copied in its
		// order, so later changes to the caller's map do not reach this record.
		d_ramps = ramps.isEmpty() ? Collections.emptyMap() : new LinkedHashMap<>(ramps);
	}
}
