package eltabex.legacy_2006_2.domain;

/** The materials (FDS 4 SURF records) of a 2006.2 model, by name. */
public class MaterialList extends ARecordList<Material>
{
	private static final long serialVersionUID = 1L;

	public MaterialList()
	{
		super(Material.class);
	}

	@Override
	protected String keyOf(Material m)
	{
		// Keyed by name, so two materials with the same name clash.
		return m.getName();
	}

	/** @return the list of a file before version 12 */
	public static MaterialList fromLegacy(eltabex.legacy_2006_2.legacy.MaterialList legacy)
	{
		MaterialList out = new MaterialList();
		for (Object m : legacy.values())
			out.add((Material) m);
		return out;
	}
}
