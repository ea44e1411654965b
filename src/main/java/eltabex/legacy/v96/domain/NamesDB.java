package eltabex.legacy.v96.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Map;

import eltabex.PyroNamesDB;

/**
 * The table of name generators by object type of files before version 97
 * ({@code eltabex.domain.NamesDB}); read back as a {@link PyroNamesDB} with the same entries.
 */
public class NamesDB implements Serializable
{
	static final long serialVersionUID = 1L;

	private Map<Class<?>, Object> d_gens;

	private NamesDB()
	{
	}

	private Object readResolve() throws ObjectStreamException
	{
		PyroNamesDB db = new PyroNamesDB();
		// A file without a table yields an empty one.
		if (d_gens != null) {
			for (Map.Entry<Class<?>, Object> e : d_gens.entrySet()) {
				// Legacy generators have already been read back as the toolkit's type; any other
				// value is dropped.
				if (e.getValue() instanceof thunderheadeng.util.NameGenerator)
					db.registerType(e.getKey(), (thunderheadeng.util.NameGenerator) e.getValue());
			}
		}
		return db;
	}
}
