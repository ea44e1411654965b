package eltabex.legacy_2006_2.domain;

/** The isosurface outputs of a 2006.2 model (FDS 4 ISOF records). */
public class IsofList extends ARecordList<IsofRecord>
{
	private static final long serialVersionUID = 1L;

	public IsofList()
	{
		super(IsofRecord.class);
	}

	@Override
	protected String keyOf(IsofRecord r)
	{
		// Keyed by object identity, as isosurface outputs have no name.
		return "#" + System.identityHashCode(r);
	}
}
