package eltabex.legacy_2006_2.domain;

/** The particle classes of a 2006.2 model (FDS 4 PART records), by ID. */
public class PartList extends ARecordList<PartRecord>
{
	private static final long serialVersionUID = 1L;

	public PartList()
	{
		super(PartRecord.class);
	}

	@Override
	protected String keyOf(PartRecord r)
	{
		// Keyed by the ID field, so particle classes with the same ID clash.
		return r.getID();
	}
}
