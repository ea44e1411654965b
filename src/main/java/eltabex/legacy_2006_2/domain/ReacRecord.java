package eltabex.legacy_2006_2.domain;

/** A reaction of a 2006.2 model (FDS 4 REAC record), known by its ID. */
public class ReacRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getFDSType()
	{
		return "REAC";
	}

	public String getID()
	{
		Object id = getValue("ID");
		// A missing or non-string ID reads as the empty string, never null.
		return id instanceof String ? (String) id : "";
	}
}
