package eltabex.legacy_2006_2.domain;

/** The reactions of a 2006.2 model (FDS 4 REAC records), by ID. */
public class ReactionList extends ARecordList<ReacRecord>
{
	private static final long serialVersionUID = 1L;

	public ReactionList()
	{
		super(ReacRecord.class);
	}

	@Override
	protected String keyOf(ReacRecord r)
	{
		// Keyed by ID, so reactions without an ID all share the empty key.
		return r.getID();
	}

	/** @return the list of a file before version 12 */
	public static ReactionList fromLegacy(eltabex.legacy_2006_2.legacy.ReactionList legacy)
	{
		ReactionList out = new ReactionList();
		for (Object r : legacy.values())
			out.add((ReacRecord) r);
		return out;
	}
}
