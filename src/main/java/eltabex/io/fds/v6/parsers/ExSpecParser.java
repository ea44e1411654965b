/*
 * Imports SPEC and REAC records into the container's species list. A REAC record only sets a flag,
 * and done() later reads it to add either the implicit reaction species or the air species. Each
 * SPEC record becomes an ExSpec: a new species, or a predefined one that is reused or copied. Only
 * new, non-lumped species get their primitive parameters filled in. Lumped and predefined species
 * are queued in d_lumpedSpecs, and their extra fields and ramps are moved to custom props and
 * unprocessed records. postProcess() must run after every SPEC record is processed, because it
 * resolves SPEC_ID compositions against the complete species list.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v6.renderers.FDSNameMap;
import eltabex.io.fds.v6.renderers.PinConnectionRenderer;
import eltabex.io.fds.v6.renderers.RampRenderer;

import thunderheadeng.units.UnitDouble;

/**
 * Handles import of /SPEC/ records
 */
public class ExSpecParser extends AFDS6Parser
{
	private int d_specIx = 0;
	/**
	 * Set by any REAC record and read only in done(), so a single REAC anywhere in the input
	 * decides which base species get added.
	 */
	private boolean d_isReactionDefined = false;

	/**
	 * Imported EltaBex ExSpec
	 */
	private final List<ExSpec> d_parsedSpecs = new ArrayList<ExSpec>();

	/**
	 * Lumped species parse records, used to handle species handling after
	 * everything else has been imported.
	 */
	private final Map<FDSParseRecord, ExSpec> d_lumpedSpecs = new LinkedHashMap<FDSParseRecord, ExSpec>();

	public ExSpecParser(FDS6ParsingInfo info)
	{
		super(info);
	}

	/**
	 * Both record types are routed to process(), which tells them apart by rec.getType().
	 */
	public void getRecordTypes(Set<String> recordTypes)
	{
		recordTypes.add("SPEC");
		recordTypes.add("REAC");
	}

	/**
	 * The same unsupported-field map is used for SPEC and REAC, because recType is not consulted.
	 */
	public void getUnsupportedFields(String recType, Map<String, String> unsupFields)
	{
		unsupFields.put("ALIAS", "UNSUPPORTED");
		unsupFields.put("BACKGROUND", "UNSUPPORTED");
		unsupFields.put("CONDUCTIVITY", "UNSUPPORTED");
		unsupFields.put("FIC_CONCENTRATION", "UNSUPPORTED");
		unsupFields.put("FLD_LETHAL_DOSE", "UNSUPPORTED");
		unsupFields.put("LUMPED_COMPONENT_ONLY", "UNSUPPORTED");
		unsupFields.put("MASS_EXTINCTION_COEFFICIENT", "UNSUPPORTED");
		unsupFields.put("PR_GAS", "UNSUPPORTED");
		unsupFields.put("PRIMITIVE", "UNSUPPORTED");
		unsupFields.put("RAMP_K", "UNSUPPORTED");
		unsupFields.put("THIRD_BODY", "UNSUPPORTED");
	}

	/**
	 * Returns the nth parsed SPEC record, or null if there is none.
	 */
	public ExSpec getSpec(int specIx)
	{
		// Indexes follow the order in which process() accepted records, so index 0 is the first
		// SPEC record that was added; a negative index still reaches ArrayList.get and throws.
		if (specIx >= d_parsedSpecs.size())
			return null;

		return d_parsedSpecs.get(specIx);
	}

	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		// A REAC record carries no data this parser reads; its presence alone changes what done()
		// adds.
		if (rec.getType().equals("REAC"))
		{
			d_isReactionDefined = true;
			return true;
		}
		else if (!rec.contains("ID"))
		{
			addWarning(rec, Intl.intl("Unable to process SPEC record: ID missing"), Intl.intl("SPEC Record Ignored"));
			return false;
		}

		ExSpecList specList = getContainer().getExSpecList();
		ExSpec spec;

		String id = rec.getString("ID");

		// A predefined ID such as a built-in species name takes the reuse-or-copy branch below
		// instead of creating a fresh species.
		boolean isNewSpec = !ExSpecList.isPredefinedSpecies(id);

		// Only species that this parser has already added count as duplicates. A predefined
		// species that is already in the list from another source can still be taken over by the
		// first SPEC record naming it.
		if ((specList.get(id) != null) && (d_parsedSpecs.contains(specList.get(id))))
		{
			addWarning(rec, Intl.intl("Unable to process SPEC record: Duplicate ID"), Intl.intl("SPEC Record Ignored"));
			return false;
		}

		// For a predefined ID, the list entry is reused when present, otherwise a new ExSpec is
		// built from the predefined definition; other IDs get new ExSpec(id, 1).
		if (isNewSpec == false)
		{
			if (specList.contains(ExSpecList.getPredefinedSpecies(id)))
				spec = specList.get(id);
			else
				spec = new ExSpec(ExSpecList.getPredefinedSpecies(id));
		} else
			spec = new ExSpec(id, 1);

		spec.setFYI(rec.getString("FYI", false));

		if (rec.contains("MASS_FRACTION_0"))
			spec.setMassFrac0(rec.getDouble("MASS_FRACTION_0"));

		// Any one of these three fields marks the species as lumped; its composition is resolved
		// later in postProcess().
		boolean isLumped = rec.contains("MASS_FRACTION") || rec.contains("VOLUME_FRACTION") || rec.contains("SPEC_ID");

		if (isLumped || isNewSpec == false)
		{
			// Lumped and predefined species are resolved in postProcess
			d_lumpedSpecs.put(rec, spec);
		}

		// Primitive parameters are parsed only here. For lumped or predefined species the same
		// fields are instead moved to custom props by parsePrimforAdvanced.
		if (isLumped == false && isNewSpec)
		{
			spec.setType(1);
			ExSpec.PrimitiveParams primParams = spec.getPrimParams();

			// getRampableValue gives RAMP_D priority over DIFFUSIVITY, and it returns null when
			// neither is present, so the existing value is kept.
			Variant diffusivity = getRampableValue(rec, "DIFFUSIVITY", "RAMP_D", RampInputs.TIME, 27);
			if (diffusivity != null)
				primParams.setDiffusivity(diffusivity);

			Variant viscosity = getRampableValue(rec, "VISCOSITY", "RAMP_MU", RampInputs.TIME, 41);
			if (viscosity != null)
				primParams.setViscosity(viscosity);

			if (rec.contains("SIGMALJ"))
				primParams.setSigmaLJ(rec.getDouble("SIGMALJ", true), true);

			if (rec.contains("EPSILONKLJ"))
				primParams.setEpsilonKLJ(rec.getDouble("EPSILONKLJ", true), true);

			// Optional input.
			if (rec.contains("RADCAL_ID"))
				primParams.setRadCalSurrogate(rec.getString("RADCAL_ID", true));

			// The true argument makes AEROSOL optional. The three solid-phase fields below are
			// read only when it is true, and are otherwise ignored for this species.
			boolean aerosol = rec.getBoolean("AEROSOL", true);

			// AEROSOL is an optional input and has a default value of false.
			if (aerosol == true)
			{
				primParams.setAerosol(aerosol);

				primParams.setDensitySolid(rec.getUnitDouble("DENSITY_SOLID", true));
				primParams.setConductivitySolid(rec.getUnitDouble("CONDUCTIVITY_SOLID", true));
				primParams.setMeanDiameter(rec.getUnitDouble("MEAN_DIAMETER", true));
			}

			Variant specHeat = getRampableValue(rec, "SPECIFIC_HEAT", "RAMP_CP", RampInputs.TIME, 11);
			if (specHeat != null)
				primParams.setSpecHeat(specHeat);

			if (rec.contains("REFERENCE_TEMPERATURE"))
				primParams.setRefTemp(rec.getUnitDouble("REFERENCE_TEMPERATURE", true), true);

			if (rec.contains("REFERENCE_ENTHALPY"))
				primParams.setRefEnthalpy(rec.getUnitDouble("REFERENCE_ENTHALPY", true));

			if (rec.contains("DENSITY_LIQUID"))
				primParams.setDensityLiquid(rec.getUnitDouble("DENSITY_LIQUID", true));

			Variant specHeatLiquid = getRampableValue(rec, "SPECIFIC_HEAT_LIQUID", "RAMP_CP_L", RampInputs.TIME, 11);
			if (specHeatLiquid != null)
				primParams.setSpecHeatLiquid(specHeatLiquid);

			if (rec.contains("VAPORIZATION_TEMPERATURE"))
				primParams.setVapTemp(rec.getUnitDouble("VAPORIZATION_TEMPERATURE", true));

			if (rec.contains("MELTING_TEMPERATURE"))
				primParams.setMeltingTemp(rec.getUnitDouble("MELTING_TEMPERATURE", true));

			if (rec.contains("HEAT_OF_VAPORIZATION"))
				primParams.setHoVaporization(rec.getUnitDouble("HEAT_OF_VAPORIZATION", true));

			if (rec.contains("ENTHALPY_OF_FORMATION"))
				primParams.setEoFormation(rec.getUnitDouble("ENTHALPY_OF_FORMATION", true));

			if (rec.contains("H_V_REFERENCE_TEMPERATURE"))
				primParams.setHVRefTemp(rec.getUnitDouble("H_V_REFERENCE_TEMPERATURE", true));

			// Optional input.
			if (rec.contains("MW"))
				spec.setMolecularWeight(rec.getUnitDouble("MW"));

			if (rec.contains("FORMULA"))
				spec.setChemFormula(rec.getString("FORMULA", /*isOptional*/ true));
		}

		// Record any fields that are no longer supported here.
		parseCustomFDSProps(spec, rec);
		// Runs after parseCustomFDSProps, so parsePrimforAdvanced can merge its fields into the
		// custom props already set.
		if (isLumped || isNewSpec == false)
		{
			parsePrimforAdvanced(rec, spec, isNewSpec == false);
		}

		// Every accepted record reaches here, including predefined and lumped ones, so the
		// duplicate check and getSpec see them too.
		addSpec(rec, spec);

		return true;
	}

	private void addSpec(FDSParseRecord rec, ExSpec spec)
	{

		// The species is recorded in three places: the container list, the added-object flag, and
		// d_parsedSpecs, which the duplicate check in process() relies on.
		getContainer().getExSpecList().add(spec);
		flagObjectAdded(spec);
		d_parsedSpecs.add(spec);
	}

	/**
	 * Resolves a value that may be given as a constant or as a ramp. The ramp field wins when
	 * present, and an unresolvable ramp ID throws instead of falling back to the constant. Returns
	 * null when neither field is present.
	 */
	private Variant getRampableValue(FDSParseRecord rec, String valFieldName, String rampFieldName, IRampInput input, int rampType) throws FDSRecordFormatException
	{
		Variant value;

		String rampID = (String) rec.getString(rampFieldName);

		if (rampID != null)
		{
			Ramp ramp = getParsingInfo().getRamp(rampID, input, rampType, true);

			if (ramp == null)
				throw new FDSRecordFormatException(rec, Intl.intl("Invalid ramp specified."));

			value = Variant.ramp(ramp);
		} else
		{
			// The field is optional; return null when it is absent
			UnitDouble constValue = rec.getUnitDouble(valFieldName, true);

			if (constValue != null)
				value = Variant.constant(constValue);
			else
				value = null;
		}

		return value;
	}

	/**
	 * Retrieve primitive fields for advanced user reference.
	 */
	private void parsePrimforAdvanced(FDSParseRecord rec, ExSpec spec, boolean isDefined)
	{
		// Mirrors the fields that process() reads for primitive species, plus MW and FORMULA, so
		// that none of them is silently lost for lumped or predefined species.
		List<String> basicFields = new ArrayList<String>();

		basicFields.add("MW");
		basicFields.add("FORMULA");

		basicFields.add("DIFFUSIVITY");

		basicFields.add("VISCOSITY");

		basicFields.add("SIGMALJ");

		basicFields.add("EPSILONKLJ");

		basicFields.add("RADCAL_ID");

		basicFields.add("AEROSOL");

		basicFields.add("DENSITY_SOLID");
		basicFields.add("CONDUCTIVITY_SOLID");
		basicFields.add("MEAN_DIAMETER");

		basicFields.add("SPECIFIC_HEAT");
		basicFields.add("REFERENCE_TEMPERATURE");
		basicFields.add("REFERENCE_ENTHALPY");

		basicFields.add("DENSITY_LIQUID");

		basicFields.add("SPECIFIC_HEAT_LIQUID");

		basicFields.add("VAPORIZATION_TEMPERATURE");
		basicFields.add("MELTING_TEMPERATURE");
		basicFields.add("HEAT_OF_VAPORIZATION");
		basicFields.add("ENTHALPY_OF_FORMATION");
		basicFields.add("H_V_REFERENCE_TEMPERATURE");

		Map<String, String> recMap = new LinkedHashMap<String, String>();

		FDSRenderProps fdsProps = EltaBex.getApp().getFDSRenderProps();

		// Any of the above fields that appear in this record should be written
		//	to the additional records map
		for (String field : basicFields)
		{
			// Each field present in the record is rendered back to FDS text by its record-spec
			// field and collected into recMap; fields without a spec entry are skipped.
			Object obj = rec.get(field);
			if (obj != null)
			{
				FDSRecordSpec.Field fieldSpec = rec.getSpec().fields.get(field);
				if (fieldSpec != null)
				{
					String fieldValStr = fieldSpec.render(fdsProps, obj);
					collectCustomVal(recMap, fieldValStr);
				}
			}
		}

		// If the rec map is empty, no warning is necessary.
		if (!recMap.isEmpty())
		{
			String warning;

			// isDefined is true for predefined species, which selects the message; the same choice
			// is repeated for ramps below.
			if (isDefined)
				warning = Intl.intl("EltaBex does not support modifying predefined species.");
			else
				warning = Intl.intl("EltaBex does not support changing primitive parameters for lumped species.");

			addWarning(rec, warning,
						String.format(Intl.intl("Nonbasic fields used by Species %s moved to Advanced Records."), spec.getName()));
		}

		// Add ramps that appear here
		Map<String, Ramp> ramps = new LinkedHashMap<String, Ramp>();

		if (rec.contains("RAMP_D"))
		{
			String rampID = rec.getString("RAMP_D");
			recMap.put("RAMP_D", '\'' + rampID + '\'');
			ramps.put(rampID, getParsingInfo().getRamp(rampID, RampInputs.TIME, 27, true));
		}

		if (rec.contains("RAMP_MU"))
		{
			String rampID = rec.getString("RAMP_MU");
			recMap.put("RAMP_MU", '\'' + rampID + '\'');
			ramps.put(rampID, getParsingInfo().getRamp(rampID, RampInputs.TIME, 41, true));
		}

		if (rec.contains("RAMP_CP"))
		{
			String rampID = rec.getString("RAMP_CP");
			recMap.put("RAMP_CP", '\'' + rampID + '\'');
			ramps.put(rampID, getParsingInfo().getRamp(rampID, RampInputs.TIME, 11, true));
		}

		if (rec.contains("RAMP_CP_L"))
		{
			String rampID = rec.getString("RAMP_CP_L");
			recMap.put("RAMP_CP_L", '\'' + rampID + '\'');
			ramps.put(rampID, getParsingInfo().getRamp(rampID, RampInputs.TIME, 11, true));
		}

		if (ramps.isEmpty() == false)
		{
			String warning;
			if (isDefined)
				warning = Intl.intl("EltaBex does not support modifying predefined species.");
			else
				warning = Intl.intl("EltaBex does not support changing primitive parameters for lumped species.");

			addWarning(rec, warning, String.format(Intl.intl("Ramps used by Species %s moved to Additional Records."), spec.getName()));

			// When no application instance exists, default render props are used, so ramp
			// rendering still works.
			FDSRenderProps fdsRenderProps = (EltaBex.getApp() != null) ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			FDSNameMap fdsNameMap = new FDSNameMap();
			PinConnectionRenderer renderer = new PinConnectionRenderer(fdsNameMap);

			FDSStringRenderer fdsRenderer = new FDSStringRenderer(fdsRenderProps);

			RampRenderer.render(fdsRenderer, ramps, renderer);
			// The rendered ramp text is appended to any unprocessed records already collected, not
			// written in their place.
			getParsingInfo().getContainer().setUnprocessedRecords(getParsingInfo().getContainer().getUnprocessedRecords() + fdsRenderer.toString());
		}

		// Merges the moved fields with the props set earlier by parseCustomFDSProps, so neither
		// set replaces the other.
		spec.setCustomFDSProps(CustomFDSProps.union(CustomFDSProps.get(recMap), spec.getCustomFDSProps()));
	}

	/**
	 * At this point the parse process has terminated, we only need to ensure we create the base required species
	 */
	@Override
	protected void done() throws FDSRecordFormatException
	{
		// Only whether a REAC record was seen decides between implicit species and air species.
		if (d_isReactionDefined)
		{
			ExSpecList specList = getContainer().getExSpecList();
			specList.addImplicitSpecs();
		}
		// Without a reaction, air species are added instead
		else
		{
			getContainer().getExSpecList().addAirSpecs();
		}
	}

	/**
	 * Used to set dependency information after parsing has been completed
	 */
	@Override
	public void postProcess() throws FDSRecordFormatException
	{
		// Entries are visited in insertion order because d_lumpedSpecs is a LinkedHashMap, so
		// compositions are resolved in the same order the records appeared.
		ExSpecList specList = getContainer().getExSpecList();

		// Resolve the compositions of lumped species now that all species are known
		for (Map.Entry<FDSParseRecord, ExSpec> entry : d_lumpedSpecs.entrySet())
		{
			// Records with no SPEC_ID, such as predefined species queued only because they are
			// predefined, need no composition.
			if (entry.getKey().contains("SPEC_ID") == false)
				continue;

			List<?> specIDs = entry.getKey().getList("SPEC_ID", false);
			List<?> fractions;
			int type = 0;

			// FDS may create lumped species using the SPEC_ID and MASS/VOLUME_FRACTION fields
			//	These are imported as composition ExSpecs into EltaBex, if possible.
			if (entry.getKey().contains("SPEC_ID") == false
					|| entry.getKey().contains("MASS_FRACTION")
					|| entry.getKey().contains("VOLUME_FRACTION"))
			{
				// MASS_FRACTION wins when both fraction fields are given. Type 2 stands for a mass
				// composition and type 3 for a volume composition.
				if (entry.getKey().contains("MASS_FRACTION"))
				{
					fractions = entry.getKey().getList("MASS_FRACTION", false);
					type = 2;
				}
				else
				{
					fractions = entry.getKey().getList("VOLUME_FRACTION", false);
					type = 3;
				}

				// The composition is set only when the two lists are non-empty and of equal
				// length. For example, SPEC_ID=('N2','O2') with MASS_FRACTION=(0.77,0.23) gives
				// two parts, while a length mismatch leaves the species unchanged and raises no
				// warning.
				if (fractions.size() > 0 && specIDs.size() == fractions.size())
				{
					Map<ExSpec, Double> lumpedParts = new LinkedHashMap<ExSpec, Double>();

					for (int vecIx = 0; vecIx < fractions.size(); vecIx++)
					{
						ExSpec dependent = specList.get((String)specIDs.get(vecIx));

						// If the ExSpec doesn't exist, but it is part of the predefined
						//	list, add the spec to the lumped parts list, and add the
						//	spec to the list of specs; otherwise skip it
						if (dependent == null)
						{
							// Components that are unknown and not predefined are dropped, so the
							// remaining fractions may no longer sum to 1.
							if (!ExSpecList.isPredefinedSpecies((String)specIDs.get(vecIx)))
								continue;

							dependent = new ExSpec(ExSpecList.getPredefinedSpecies((String)specIDs.get(vecIx)));
							specList.add(dependent);
						}

						// Fractions arrive as generic list elements, so they are read through
						// Number to accept both integer and floating values.
						lumpedParts.put(dependent, ((Number) fractions.get(vecIx)).doubleValue());
					}

					entry.getValue().setComposition(type, lumpedParts);
				}
			} else
			{
				// Only SPEC_ID given: a single component makes up the whole species
				if (specIDs.size() > 1)
					addWarning(entry.getKey(),
								Intl.intl("Failed to parse lumped species parameters."),
								Intl.intl(String.format("Species %s imported as a primitive species.", entry.getValue().getName())));
				else
				{
					Map<ExSpec, Double> lumpedParts = new LinkedHashMap<ExSpec, Double>();
					// A single SPEC_ID component is stored with mass fraction 1.0. If that ID is
					// not in the list, it is created when predefined and skipped otherwise.
					ExSpec dependent = specList.get((String) specIDs.get(0));
					if (dependent == null && ExSpecList.isPredefinedSpecies((String) specIDs.get(0)))
					{
						dependent = new ExSpec(ExSpecList.getPredefinedSpecies((String) specIDs.get(0)));
						specList.add(dependent);
					}
					if (dependent != null)
						lumpedParts.put(dependent, 1.0);

					// setComposition is called even when the single component was not found, in
					// which case the map is empty.
					entry.getValue().setComposition(2, lumpedParts);
				}
			}
		}

		// Compositions are set before the base class post-processing runs.
		super.postProcess();
	}
}
