/*
 * Describes an inflow surface by its air flow and a temperature regulation. Only the air flow
 * takes part in equality and hashing. After deserialization d_temperature is never null.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import thunderheadeng.util.theUtil;

public class InFlowSurfDesc implements ISurfDesc {
	static final long serialVersionUID = 1L;
	
	public final AirFlow d_airFlow;
	/**
	 * Left non-final so readObject can supply a default when the stream carried none.
	 */
	public TempRegulation d_temperature;
	
	public InFlowSurfDesc() {
		this(new AirFlow(), TempRegulation.newDefault());
	}
	
	public InFlowSurfDesc(AirFlow _d_airFlow, TempRegulation tr) {
		d_airFlow = _d_airFlow;
		d_temperature = tr;
	}
	
	@Override public int hashCode() {
		return 31*7+theUtil.hashCode(d_airFlow);
	}
	
	@Override public boolean equals(final Object o) {
		return (o instanceof InFlowSurfDesc &&
				d_airFlow.equals(((InFlowSurfDesc)o).d_airFlow));
	}
	
	private void readObject(final ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// The field can come back null from streams written before it existed, so a default
		// regulation is put in its place.
		if (d_temperature == null) {
			d_temperature = TempRegulation.newDefault();
		}
	}
}
