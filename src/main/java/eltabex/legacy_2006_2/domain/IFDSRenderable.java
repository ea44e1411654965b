package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.io.FDSInputRecord;

/** An object of a 2006.2 model written to FDS 4 input as records of one type. */
public interface IFDSRenderable
{
	/**
	 * The record type the object writes, such as OBST or SURF.
	 */
	String getFDSType();

	/** Adds the records of the object. */
	void getInputRecords(Collection<FDSInputRecord> records);
}
