/*
 * Holds a named ramp as an ordered collection of ramp records and writes it out as FDS RAMP input.
 * Renaming pushes the name into each record, and getInputRecords lets each record add its own
 * lines.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import eltabex.legacy_2006_2.io.FDSInputRecord;

public class Ramp implements IFDSRenderable, Cloneable, Serializable {

	static final long serialVersionUID = 1L;
	private String d_name;
	private Collection<RampRecord> d_rampRecords;
	public Ramp (String name, Collection<RampRecord> records) {
		d_name = name;
		// The records are copied into a Vector this ramp owns, so later changes to the caller's
		// collection do not reach it.
		d_rampRecords = new Vector<RampRecord>(records.size());
		d_rampRecords.addAll(records);
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		Ramp out = (Ramp)super.clone();
		// super.clone leaves the copy sharing this Vector, so a new Vector of cloned records
		// replaces it.
		Vector<RampRecord> recs = new Vector<RampRecord>(d_rampRecords.size());
		for (RampRecord rec  : d_rampRecords) {
			recs.add((RampRecord)rec.clone());
		}
		out.d_rampRecords = recs;
		return out;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Ramp == false) {
			return false;
		}
		Ramp other = (Ramp)obj;
		if (!d_name.equals(other.getName())) 
			return false;
		// Both sides hold Vectors, so records must match in the same order.
		if (!d_rampRecords.equals(other.d_rampRecords)) {
			return false;
		}
		return true;
	}
	
	public String getName() {
		return d_name;
	}
	public void setName(String name) {
		d_name = name;
		for (RampRecord rec : d_rampRecords) {
			rec.setName(d_name);
		}
	}
	
	public Collection<RampRecord> getRecords() {
		return d_rampRecords;
	}

	@Override
	public String getFDSType() {
		return "RAMP";
	}

	
	@Override
	public void getInputRecords(Collection<FDSInputRecord> inputRecords) {
		// Records add their lines in stored order.
		for (RampRecord rec : getRecords()) {
			rec.getInputRecords(inputRecords);
		}
	}
	
}
