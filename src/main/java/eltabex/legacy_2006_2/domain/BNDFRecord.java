package eltabex.legacy_2006_2.domain;

/** A boundary output of a 2006.2 model (FDS 4 BNDF record), known by its quantity. */
public class BNDFRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	public BNDFRecord(String quantity)
	{
		setValue("QUANTITY", quantity);
	}

	@Override
	public String getFDSType()
	{
		return "BNDF";
	}

	public String getQuantity()
	{
		return (String) getValue("QUANTITY");
	}

	/** Detaches the record from its models, as it leaves its list. */
	public void destroy()
	{
		// The domains are copied to an array first, since removeDomain changes the set being
		// iterated.
		for (eltabex.legacy_2006_2.PyroMod d : getDomains().toArray(new eltabex.legacy_2006_2.PyroMod[0]))
			removeDomain(d);
	}
}
