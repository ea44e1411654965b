package eltabex.legacy_2006_2.domain;

/** A particle class of a 2006.2 model (FDS 4 PART record), known by its ID. */
public class PartRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getFDSType()
	{
		return "PART";
	}

	/** @return the ID other records name the particle class by */
	public String getID()
	{
		// Throws ClassCastException if ID holds a value that is not a string.
		return (String) getValue("ID");
	}
}
