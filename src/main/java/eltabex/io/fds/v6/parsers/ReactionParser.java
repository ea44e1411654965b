/*
 * Turns each REAC record into a Reaction and adds it to the container's reaction list. Records
 * using complex stoichiometry or finite-rate fields are declined with a warning instead. process
 * first screens the record, then fills a new Reaction through parseFuel, parseSuppression and
 * parseByProducts before existsStatus is consulted. parseFuel relies on getFuelSpec, which may add
 * a predefined species to the container's species list as a side effect. Each accepted record is
 * kept in a map together with the Reaction built from it.
 */
package eltabex.io.fds.v6.parsers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;

public class ReactionParser extends AFDS6Parser
{
	/**
	 * Filled only by process, once for each record it accepts.
	 */
	private Map<FDSParseRecord, Reaction> d_reactions = new HashMap<FDSParseRecord, Reaction>();

	public ReactionParser(FDS6ParsingInfo info)
	{
		super(info);
	}
	
	public void getRecordTypes(Set<String> recordTypes)
	{
		recordTypes.add("REAC");
	}
	
	public void getUnsupportedFields(String recordType,
	                                 Map<String, String> unsupportedFields)
	{
		// recordType is not consulted, so the same four entries are added for any record type; the
		// last two carry a version label instead of a generic marker.
		unsupportedFields.put("EQUATION", "UNSUPPORTED");
		unsupportedFields.put("FUEL_RADCAL_ID", "UNSUPPORTED");
		unsupportedFields.put("HRRPUA_SHEET", "FDS Version 6.3");
		unsupportedFields.put("HRRPUV_AVERAGE", "FDS Version 6.3");
	}
	
	public boolean process(FDSParseRecord record)
		throws FDSRecordFormatException
	{
		// Any of these five fields marks complex stoichiometry, so the record is left for the
		// additional-records section and not modelled.
		if (!record.contains("SPEC_ID_NU") && !record.contains("SPEC_ID_N_S") &&
			!record.contains("CHECK_ATOM_BALANCE") &&
			!record.contains("REAC_ATOM_ERROR") &&
			!record.contains("REAC_MASS_ERROR"))
		{
			// Rate parameters such as A, E or N_T signal a finite-rate reaction, which is declined
			// the same way.
			if (!record.contains("A") && !record.contains("E") &&
				!record.contains("NU") && !record.contains("N_S") &&
				!record.contains("N_T"))
			{
				String name = getValidName(record, "ID", Reaction.class);
				
				Reaction r = new Reaction(name, false);
				
				r.setFYI(record.getString("FYI", false));
				
				parseCustomFDSProps(r, record);
				
				parseFuel(record, r);
				
				parseSuppression(record, r);
				
				parseByProducts(record, r);
				
				// Existence is checked only after all parsing, so a nonzero status discards a
				// fully built Reaction; convertToReturn maps that status to the method's result.
				int status = existsStatus(record, r, Reaction.class);
				
				if (status != 0)
					return convertToReturn(status);
				
				ReactionList reacs = getContainer().getReactions();
				
				reacs.add(r);
				flagObjectAdded(r);
				
				// The first reaction added becomes the active one, and later reactions leave it
				// unchanged.
				if (reacs.getActiveReaction() == null)
					reacs.setActiveReaction(r);
				
				d_reactions.put(record, r);
				
				return true;
			}
			else
			{
				addWarning(record,
						   Intl.intl("EltaBex does not currently support "
									 + "finite-rate reactions."),
						   Intl.intl("Adding reaction to additional records "
						             + "section."));
				
				return false;
			}
		}
		else
		{
			addWarning(record,
					   Intl.intl("EltaBex does not currently support complex "
					             + "stoichiometry."),
					   Intl.intl("Adding reaction to additional records "
					             + "section."));
			
			return false;
		}
	}
	
	private void parseFuel(FDSParseRecord record,
						   Reaction r)
	{
		// The fuel is resolved before the composition because the predefined-species check further
		// down reads the fuel's name.
		r.setFuel(getFuelSpec(record));
		
		double C = 0;
		double H = 0;
		double O = 0;
		double N = 0;
		
		// A FORMULA takes precedence over the separate H, C, O and N fields; letters other than
		// these four are counted but then ignored.
		if (record.contains("FORMULA"))
		{
			Map<Character, Integer> elems = new HashMap<Character, Integer>();
			String formula = record.getString("FORMULA");
			char[] chrs = formula.toCharArray();
			
			// Read element letters followed by their atom counts, e.g. C3H8
			for (int i = 0; i < chrs.length;)
			{
				if (Character.isLetter(chrs[i]))
				{
					char c = chrs[i];
					// i steps past the letter, and numberStart marks where its digits would begin;
					// with no digits the count defaults to 1, so "C3H8" gives C=3 and H=8, and
					// "CH4" gives C=1 and H=4.
					int numberStart = i += 1;
					int numberEnd = numberStart;
					
					while (i < formula.length() &&
						   Character.isDigit(chrs[i]))
					{
						i += 1;
						numberEnd = i;
					}
					
					int n = numberEnd > numberStart
						? Integer.parseInt(formula.substring(numberStart,
															 numberEnd))
						: 1;
					
					// A repeated letter adds to the earlier count, so CH3OH gives H=4.
					elems.put(c, elems.containsKey(c) ? elems.get(c) + n : n);
				}
				else
					i += 1;
			}
			
			for (Map.Entry<Character, Integer> e : elems.entrySet())
			{
				if (e.getKey() == 'H' || e.getKey() == 'h')
					H = e.getValue();
				else if (e.getKey() == 'C' || e.getKey() == 'c')
					C = e.getValue();
				else if (e.getKey() == 'O' || e.getKey() == 'o')
					O = e.getValue();
				else if (e.getKey() == 'N' || e.getKey() == 'n')
					N = e.getValue();
			}
		}
		else
		{
			H = record.getDouble("H", true);
			C = record.getDouble("C", true);
			O = record.getDouble("O", true);
			N = record.getDouble("N", true);
		}
		
		// A custom fuel stores the composition directly. For a predefined species the nonzero
		// counts become custom FDS props instead, merged with the props parseCustomFDSProps read
		// earlier.
		if (!ExSpecList.isPredefinedSpecies(r.getFuel().getName()))
			r.setFuelComp(H, C, O, N);
		else
		{
			Map<String, String> defProps = new HashMap<String, String>();
			
			if (H > 0)
				defProps.put("H", Double.toString(H));
			
			if (C > 0)
				defProps.put("C", Double.toString(C));
			
			if (O > 0)
				defProps.put("O", Double.toString(O));
			
			if (N > 0)
				defProps.put("N", Double.toString(N));
			
			r.setCustomFDSProps(CustomFDSProps.union(
				CustomFDSProps.get(defProps), r.getCustomFDSProps()));
		}
	}
	
	private void parseSuppression(FDSParseRecord record,
								  Reaction r)
	{
		// Either temperature being present switches suppression on; both values are then passed on
		// whether present or not.
		if (record.contains("CRITICAL_FLAME_TEMPERATURE") ||
			record.contains("AUTO_IGNITION_TEMPERATURE"))
		{
			r.setSuppression(true);
		}
		
		r.setCritFlameTemp(record.getUnitDouble("CRITICAL_FLAME_TEMPERATURE",
												true));
		r.setAutoIgnitionTemp(record.getUnitDouble(
			"AUTO_IGNITION_TEMPERATURE", true));
	}
	
	private void parseByProducts(FDSParseRecord record,
								 Reaction r)
	{
		r.setYields(record.getDouble("CO_YIELD", true),
					record.getDouble("SOOT_YIELD", true));
		
		UnitDouble heatOfComb = record.getUnitDouble("HEAT_OF_COMBUSTION",
													 true);
		
		r.setEpumo2(record.getUnitDouble("EPUMO2", true));
		
		// Without HEAT_OF_COMBUSTION the heat is stored as 0 kJ/kg, and energy release is taken
		// from EPUMO2 instead.
		if (heatOfComb == null)
		{
			r.setHeatOfCombustion(new UnitDouble(0.0,
												 SI.KILO(SI.JOULE).divide(
													 SI.KILOGRAM)));
			r.setEnergyType(Reaction.EnergyRelease.EPUMO2);
		}
		else
		{
			r.setHeatOfCombustion(heatOfComb);
			r.setEnergyType(Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
		}
		
		r.setSootHFraction(record.getDouble("SOOT_H_FRACTION", true));
		r.setRadiativeFraction(record.getUnitDouble("RADIATIVE_FRACTION", true));
		r.setIdeal(record.getBoolean("IDEAL", true));
	}
	
	/**
	 * Without a FUEL field the default fuel is returned. A name already in the species list
	 * returns that species. A predefined name is copied into a new species of type 1 and added to
	 * the list. Any other name is recorded as the reaction default alias, and the default fuel is
	 * derived from the list and the existing species names.
	 */
	private ExSpec getFuelSpec(FDSParseRecord record)
	{
		ExSpecList specs = getContainer().getExSpecList();
		String fuel = record.getString("FUEL", true);
		
		if (fuel == null)
			return ExSpecList.getDefaultFuel(true);
		
		ExSpec spec = specs.get(fuel);
		
		if (spec != null)
			return spec;
		
		if (ExSpecList.isPredefinedSpecies(fuel))
		{
			ExSpec s = new ExSpec(ExSpecList.getPredefinedSpecies(fuel));
			s.setType(1);
			specs.add(s);
			return s;
		}
		
		specs.setReacDefaultAlias(fuel);
		
		return ExSpecList.getDefaultFuel(getContainer().getExSpecList(),
										getContainer().getNames(ExSpec.class),
										true);
	}
	
	@SuppressWarnings("unused")
	private void addImplicitSpecs()
	{
		getContainer().getExSpecList().addImplicitSpecs();
	}
}
