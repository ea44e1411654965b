package eltabex.legacy_2006_2.io;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.Material;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * The state of one FDS 4 read into a 2006.2 model: the record types to read, the model filled,
 * the models it may refer to, the warnings, and how errors are handled (debug level 0 stops at
 * the first error; others drop the record).
 */
public class FDSParsingInfo
{
	private final Set<String> d_types;
	private final PyroMod d_container;
	private final Collection<PyroMod> d_dependencies;
	private final int d_debugLevel;
	private final boolean d_onlyTrulyUnprocessable;
	/**
	 * Filled as objects are added; the getter returns this same set.
	 */
	private final Set<Class> d_affected = new HashSet<>();
	/**
	 * Warnings are listed under Record and Action columns.
	 */
	private final WarningReport<Warning> d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
		new String[] { Intl.intl("Record"), Intl.intl("Action") }, 0);
	/**
	 * Null outside fileParsingStarted and fileParsingFinished.
	 */
	private String d_file;

	public FDSParsingInfo(Set<String> types, PyroMod container, Collection<PyroMod> dependencies)
	{
		// Debug level 1: bad records are reported and dropped rather than stopping the read.
		this(types, container, dependencies, 1, false);
	}

	/**
	 * @param onlyTrulyUnprocessable whether a left-over record of a known type that was not asked
	 *                               for is dropped instead of kept as text
	 */
	public FDSParsingInfo(Set<String> types, PyroMod container, Collection<PyroMod> dependencies, int debugLevel,
		boolean onlyTrulyUnprocessable)
	{
		d_types = types;
		d_container = container;
		d_dependencies = dependencies;
		d_debugLevel = debugLevel;
		d_onlyTrulyUnprocessable = onlyTrulyUnprocessable;
	}

	public Set<String> getParsingTypes()
	{
		return d_types;
	}

	public PyroMod getContainer()
	{
		return d_container;
	}

	/** @return the models records may refer to besides the one filled */
	public Collection<PyroMod> getDependencies()
	{
		return d_dependencies;
	}

	public int getDebugLevel()
	{
		return d_debugLevel;
	}

	public boolean markRecsAsUnprocessedOnlyIfTrulyUnprocessable()
	{
		return d_onlyTrulyUnprocessable;
	}

	public WarningReport<Warning> getWarningReport()
	{
		return d_warnings;
	}

	public void addWarning(Warning warning)
	{
		d_warnings.addWarning(warning);
	}

	public void fileParsingStarted(String file)
	{
		d_file = file;
	}

	public void fileParsingFinished()
	{
		d_file = null;
	}

	/** @return the file being read, null for text not read from a file */
	public String getCurrentParsingFile()
	{
		return d_file;
	}

	/** @return the material of faces that name none (FDS 4's INERT) */
	/**
	 * @return the material of objects that name none: MISC SURF_DEFAULT once MISC is read (the
	 *         geometry records are read after it), else INERT
	 */
	public Material getDefaultMaterial()
	{
		// Falls back to INERT when SURF_DEFAULT is absent, not a string, or names no predefined or
		// model material.
		Object id = d_container.ser.d_miscExtras.get(FDSInputRecord.SURF_DEFAULT);
		Material m = null;
		// Predefined names are checked first, so a model material with such a name is not used.
		if (id instanceof String)
			m = Material.isPredefinedMaterial((String) id) ? Material.getPredefinedMaterial((String) id)
				: d_container.getMaterials().get((String) id);
		return m != null ? m : Material.getPredefinedMaterial("INERT");
	}

	public void flagPyroTypeAffected(Class type)
	{
		d_affected.add(type);
	}

	/** @return the kinds of objects the read added to the model */
	public Set<Class> getPyroObjectTypesAffected()
	{
		return d_affected;
	}
}
