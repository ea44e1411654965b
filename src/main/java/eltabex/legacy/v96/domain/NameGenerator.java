package eltabex.legacy.v96.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The name generator of files before version 97 ({@code eltabex.domain.NameGenerator}); read back
 * as the toolkit's {@link thunderheadeng.util.NameGenerator} with the same base name.
 */
public class NameGenerator implements Serializable
{
	static final long serialVersionUID = 1L;

	private String d_base;
	private int d_digits;
	private boolean d_allowDuplicates;

	private NameGenerator()
	{
	}

	private Object readResolve() throws ObjectStreamException
	{
		// A file without a base name still yields a generator.
		String base = d_base != null ? d_base : "";
		// A digit count of 0 or less uses the base-only constructor, and the duplicates flag is
		// not passed on.
		return d_digits > 0 ? new thunderheadeng.util.NameGenerator(base, d_digits, d_allowDuplicates)
			: new thunderheadeng.util.NameGenerator(base);
	}
}
