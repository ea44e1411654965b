package eltabex.legacy_2006_2.domain;

/** The thermocouples and point measurements of a 2006.2 model (FDS 4 THCP records). */
public class ThcpList extends ARecordList<ThcpRecord>
{
	private static final long serialVersionUID = 1L;

	public ThcpList()
	{
		super(ThcpRecord.class);
	}

	/**
	 * Keys come from identity, not content, so records with equal fields are kept apart.
	 */
	@Override
	protected String keyOf(ThcpRecord r)
	{
		return "#" + System.identityHashCode(r);
	}
}
