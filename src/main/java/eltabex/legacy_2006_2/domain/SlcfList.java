package eltabex.legacy_2006_2.domain;

/** The slice outputs of a 2006.2 model (FDS 4 SLCF records). */
public class SlcfList extends ARecordList<SlcfRecord>
{
	private static final long serialVersionUID = 1L;

	public SlcfList()
	{
		super(SlcfRecord.class);
	}

	@Override
	protected String keyOf(SlcfRecord r)
	{
		// Keyed by object identity, as slice outputs have no name.
		return "#" + System.identityHashCode(r);
	}
}
