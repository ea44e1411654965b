package eltabex.legacy_2012_1.domain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.domain.CustomFDSProps;

/**
 * The simulation parameters of a 2012.1 model: the parameters of its one-of-a-kind FDS records
 * (HEAD, TIME, MISC, DUMP, RADI) by record type, and the ramps they name.
 */
public class SimParams extends APyroObject
{
	static final long serialVersionUID = 1L;

	private final Map<String, CustomFDSProps> d_records = new LinkedHashMap<>();
	private final Map<String, Map<String, Ramp>> d_ramps = new LinkedHashMap<>();

	/** Sets the parameters of one record type (replacing those it had). */
	public void setRecord(String type, CustomFDSProps params)
	{
		d_records.put(type, params);
		changedEvt();
	}

	public Map<String, CustomFDSProps> getRecords()
	{
		return Collections.unmodifiableMap(d_records);
	}

	public void addRamp(String type, String param, Ramp ramp)
	{
		d_ramps.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(param, ramp);
	}

	/** @return the ramps of one record type by the parameter that names them */
	public Map<String, Ramp> getRamps(String type)
	{
		return Collections.unmodifiableMap(d_ramps.getOrDefault(type, Collections.emptyMap()));
	}
}
