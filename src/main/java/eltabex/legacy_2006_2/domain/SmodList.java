package eltabex.legacy_2006_2.domain;

/** The smoke detectors of a 2006.2 model (FDS 4 SMOD records). */
public class SmodList extends ARecordList<SmodRecord>
{
	private static final long serialVersionUID = 1L;

	public SmodList()
	{
		super(SmodRecord.class);
	}

	@Override
	protected String keyOf(SmodRecord r)
	{
		// Keyed by object identity, as smoke detectors have no name.
		return "#" + System.identityHashCode(r);
	}
}
