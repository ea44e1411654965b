package eltabex.legacy_2006_2.io;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Makes the reader of each FDS 4 record type and tells which types must be read before it (the
 * ones its records refer to).
 */
public final class FDSRecordProcessorFactory
{
	/**
	 * A type's entry lists what its records refer to. MISC needs SURF, and OBST and VENT need
	 * MISC, so SURF_DEFAULT can be found when geometry is read. Types not listed depend on
	 * nothing.
	 */
	private static final Map<String, Set<String>> DEPENDS = Map.of("SURF", Set.of("PART"), "SPRK", Set.of("PART"), "OBST",
		Set.of("SURF", "GRID", "MISC"), "HOLE", Set.of("GRID"), "VENT", Set.of("SURF", "GRID", "MISC"), "ISOF", Set.of(), "MISC",
		Set.of("SURF", "REAC"));

	private FDSRecordProcessorFactory()
	{
	}

	/**
	 * @return the reader of the type, null for a type read by another type's reader (PDIM and TRN
	 *         with GRID, RAMP with SURF) or not read at all
	 */
	public static FDSRecordProcessor getProcessor(String type, FDSParsingInfo info)
	{
		switch (type) {
		case "GRID":
			return new GridProcessor(info);
		case "SURF":
			return new SurfProcessor(info);
		case "ISOF":
			return new IsofProcessor(info);
		case "OBST":
		case "HOLE":
		case "VENT":
			return new GeomProcessor(info, type);
		case "MISC":
		case "TIME":
			return new ParamsProcessor(info, type);
		case "HEAD":
		case "PL3D":
		case "PIPE":
		case "RADI":
		case "THCP":
		case "SLCF":
		case "SMOD":
		case "HEAT":
		case "PART":
		case "REAC":
		case "SPRK":
		case "BNDF":
			return new RecordProcessor(info, type);
		// Unknown types and those read with another type get no reader.
		default:
			return null;
		}
	}

	/** @return the types the records of the given type refer to */
	public static Set<String> getFDSTypesDependendedOn(String type)
	{
		return DEPENDS.getOrDefault(type, Collections.emptySet());
	}

	/** @return whether the type {@code type1} refers, directly or not, to the type {@code type2} */
	public static boolean type1ProcessorDependsOnType2Processor(String type1, String type2)
	{
		return reaches(type1, type2, new HashSet<>());
	}

	private static boolean reaches(String from, String to, Set<String> seen)
	{
		for (String d : getFDSTypesDependendedOn(from)) {
			// seen stops a type from being followed twice. Example: OBST reaches PART through
			// SURF.
			if (d.equals(to) || seen.add(d) && reaches(d, to, seen))
				return true;
		}
		return false;
	}
}
