package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * Parses MATL records.
 */
public class MaterialParser extends AFDS6Parser {

    /**
     * Residue materials referenced before their own MATL record, keyed by ID; process() fills in
     * the same object when that record arrives, so earlier references stay valid.
     */
    private final Map<String, Material> d_matPlaceholderMap;
    /**
     * Maps each placeholder ID to the record that first referenced it, so a missing residue is
     * reported against that record.
     */
    private final Map<String, FDSParseRecord> d_placeholderRefMap;

    /**
     * Kept in record order so done() and postProcess() visit materials in the order they appear in
     * the file; the record is kept because pyrolysis is parsed from it only after every MATL has
     * been read.
     */
    private final Map<FDSParseRecord, Material> d_parsedMats = new LinkedHashMap<>();

    public MaterialParser(FDS6ParsingInfo fds6ParsingInfo) {
        super(fds6ParsingInfo);

        d_matPlaceholderMap = new HashMap<>();
        d_placeholderRefMap = new LinkedHashMap<>();
    }



    @Override
    public void getRecordTypes(Set<String> recordsToParse) {
        recordsToParse.add("MATL");
    }



    @Override
    public void getUnsupportedFields(String recordType, Map<String, String> unsupportedFields) {
        unsupportedFields.put("ALLOW_SWELLING", "UNSUPPORTED");
        unsupportedFields.put("ALLOW_SHRINKING", "UNSUPPORTED");
        unsupportedFields.put("GAS_DIFFUSION_DEPTH", "UNSUPPORTED");
        unsupportedFields.put("N_O2", "UNSUPPORTED");
        unsupportedFields.put("PCR", "UNSUPPORTED");
        unsupportedFields.put("REFERENCE_RATE", "UNSUPPORTED");
        unsupportedFields.put("THRESHOLD_SIGN", "UNSUPPORTED");
        unsupportedFields.put("INITIAL_VAPOR_FLUX", "UNSUPPORTED");
    }



    /**
     * Runs after all records: every referenced residue must have been defined by its own MATL, and
     * no material may reach itself through its residues.
     */
    @Override
    public void done() throws FDSRecordFormatException {

        //validate that all residue materials were parsed as materials
        for(Map.Entry<String, FDSParseRecord> e : d_placeholderRefMap.entrySet()) {
            Material m = getParsingInfo().findObject(Material.class, e.getKey());
            if(m == null)
                throw new FDSRecordFormatException(e.getValue(), String.format(Intl.intl("Could not find MATL %s."), e.getKey()));
        }

        //validate all parsed materials
        for(Map.Entry<FDSParseRecord, Material> e : d_parsedMats.entrySet()) {
            Material m = e.getValue();

            if(!m.hasValidResidues())
                throw new FDSRecordFormatException(e.getKey(), Intl.intl("Material contains a residue cycle."));
        }
    }



    /**
     * Reads ID, FYI, thermal properties and custom properties; pyrolysis is deferred to
     * postProcess() because residues may name materials defined later in the file.
     */
    @Override
    public boolean process(FDSParseRecord r) throws FDSRecordFormatException {

		//get the material name
		String matName = (String)r.get("ID", /*allowNull=*/false);
		if(!checkName(r, matName))
			return false;

		//see if this is a placeholder material
		Material mat = d_matPlaceholderMap.get(matName);

		if(mat == null) {
			//create new material
            mat = new Material(matName);
        }

		String fyi = (String)r.get("FYI");
		if(fyi != null)
			mat.setFYI(fyi);

		//get thermal props
        mat.setThermalProps(getThermalProps(r));

		parseCustomFDSProps(mat, r);

		//if material already exists, return immediately
		int status = existsStatus(r, mat, Material.class);
		// A nonzero status means the material already exists; the object is then neither added nor
		// queued for pyrolysis parsing.
		if(status != 0)
			return convertToReturn(status);

		getContainer().getMaterialMgr().add(mat);
		flagObjectAdded(mat);

    	//save this for later processing
		d_parsedMats.put(r, mat);
		
        return true;
    }



    private ThermalProps getThermalProps(FDSParseRecord r) throws FDSRecordFormatException {

        //get heat based values
        IHeatBasedValue conductivity = getRampableValue(r, "CONDUCTIVITY", "CONDUCTIVITY_RAMP", RampInputs.HEAT, 19);
        IHeatBasedValue specificHeat = getRampableValue(r, "SPECIFIC_HEAT", "SPECIFIC_HEAT_RAMP", RampInputs.HEAT, 11);

        //get remaining values
        UnitDouble density = r.getUnitDouble("DENSITY", true);
        UnitDouble absorptionCoefficient = r.getUnitDouble("ABSORPTION_COEFFICIENT", true);
        double emissivity = r.getDouble("EMISSIVITY", true);

        return new ThermalProps(conductivity, density, specificHeat, emissivity, absorptionCoefficient);
    }



    /**
     * Any value for BOILING_TEMPERATURE selects the liquid model; otherwise the record is parsed
     * as a solid.
     */
    private IPyrolysis getPyrolysis(FDSParseRecord r) throws FDSRecordFormatException {

        //liquid vs solid
        //a material with a boiling temperature is parsed as a liquid, otherwise as a solid

        LiquidPyrolysis liquidPyrolysis = getLiquidPyrolysis(r);

        if(liquidPyrolysis != null)
            return liquidPyrolysis;

        return getSolidPyrolysis(r);
    }



    private LiquidPyrolysis getLiquidPyrolysis(FDSParseRecord r) throws FDSRecordFormatException {

        UnitDouble boilingTemperature = r.getUnitDouble("BOILING_TEMPERATURE", false);

        if(boilingTemperature == null) {
            return null;
        }

        //num reactions
        Integer numReactions = r.getInteger("N_REACTIONS", false);

        // A missing N_REACTIONS is accepted for liquids; only an explicit value other than 1 is
        // rejected.
        if(numReactions != null && numReactions != 1)
            throw new FDSRecordFormatException(r, Intl.intl("Liquid materials must have one reaction."));

        //liquid rate
        LiquidReaction.Rate rate = new LiquidReaction.Rate(boilingTemperature);

        //reac byproducts
        List<ReacByproducts> reacByproducts = getReacByproducts(r, 1);
        // Only one reaction is requested, so the list has exactly one element.
        ReacByproducts reactionByproducts = reacByproducts.get(0);

        //ensure that this reaction has a heat of reaction specified
        if(reactionByproducts.d_heat == null) {

            //show a warning and replace the reaction byproducts record with a copy
            UnitDouble defaultHeat = SIUS.newud(0, 46);
            addWarning(r,
                       String.format(Intl.intl("Liquid materials should specify %s."), "HEAT_OF_REACTION"),
                       String.format(Intl.intl("Assuming a %1$s of %2$s."), "HEAT_OF_REACTION", Global.format(defaultHeat)));

            ReacByproducts newByproducts = new ReacByproducts(reactionByproducts);
            reacByproducts = Arrays.asList(newByproducts);
        }

        //now create the final liquid reaction
        LiquidReaction liquidReaction = new LiquidReaction(rate, reacByproducts.get(0));

        //heat of combustion
        UnitDouble heatOfReaction = r.getUnitDouble("HEAT_OF_COMBUSTION", false);

        //create and return the liquid pyrolysis
        return new LiquidPyrolysis(heatOfReaction, liquidReaction);
    }



    /**
     * N_REACTIONS is read with the required flag, and its count sizes every per-reaction list, so
     * rates and byproducts share the same indices.
     */
    private SolidPyrolysis getSolidPyrolysis(FDSParseRecord r) throws FDSRecordFormatException {

        //heat of combustion
        UnitDouble heatOfReaction = r.getUnitDouble("HEAT_OF_COMBUSTION", true);

        //num reactions
        Integer numReactions = r.getInteger("N_REACTIONS", true);

        //get byproducts and parsed rates
        List<ReacByproducts> byproducts = getReacByproducts(r, numReactions);
        List<SolidReaction.Rate> rates = getSolidRates(r, numReactions);

        //combine the rates and the byproducts
        List<SolidReaction> solidReactions = new ArrayList<>(numReactions);

        for(int i=0; i<numReactions; ++i) {

            solidReactions.add( new SolidReaction(rates.get(i), byproducts.get(i)) );
        }

        return new SolidPyrolysis(heatOfReaction, solidReactions);
    }



    /**
     * Builds one byproduct record per reaction. Residues are read from two-dimensional arrays
     * indexed by (residue slot, reaction), with at most 20 slots per reaction. For example,
     * MATL_ID(2,3) is the second material residue of reaction 3, and its mass fraction is
     * NU_MATL(2,3).
     */
    private List<ReacByproducts> getReacByproducts(FDSParseRecord r, int numReactions) throws FDSRecordFormatException {

        //matl ID and spec ID are disjoint. both styles can be supplied.
        FDSArray allMatlIds = r.getArray("MATL_ID", false);//allow nulls
        FDSArray allSpecIds = r.getArray("SPEC_ID", false);

        List<ReacByproducts> result = new ArrayList<ReacByproducts>(numReactions);

        List<UnitDouble> heatsOfReaction = r.getList("HEAT_OF_REACTION", numReactions, true);

        //list of all residue mass fractions. for example, if there are material
        //residues for reactions 1 and 3 and no material residues for reaction 2,
        //then nuMatlList will have 3 lists and residues will be specified in the
        //first and third
        FDSArray nuMatlList = r.getArray("NU_MATL", false);
        FDSArray nuSpecList = r.getArray("NU_SPEC", false);

        for(int reacIdx=0; reacIdx<numReactions; ++reacIdx) {

            List<Material> matResidues = new ArrayList<>();
            List<Double> matWeights = new ArrayList<>();
            //material residues for this reaction
            for(int matIdx=0; matIdx<20; ++matIdx) {

                // Empty slots return null and are skipped, so residues need not be packed into the
                // first slots.
                String matId = (String)allMatlIds.get(matIdx, reacIdx);

                if(matId != null) {
                    //check if this material ID defines an actual material yet
                    Material mat = getResidueMat(r, matId);

                    //for FDS 6, each material residue has a corresponding mass fraction
                    Double residueFraction = (Double)nuMatlList.get(matIdx, reacIdx);
                    // Every named material residue must have a mass fraction in the same slot.
                    if(residueFraction == null)
                        throw new FDSRecordFormatException(r, String.format(
                                Intl.intl("A material residue was specified for reaction %d, but no residue fraction was specified."), reacIdx + 1));

                    matResidues.add(mat);
                    matWeights.add(residueFraction);
                }
            }

            List<ExSpec> specResidues = new ArrayList<>();
            List<Double> specWeights = new ArrayList<>();
            //species residues for this reaction
            for(int specIdx=0; specIdx<20; ++specIdx) {

                String specId = (String)allSpecIds.get(specIdx, reacIdx);

                if(specId != null) {
                    //check if this species ID defines an actual species
                    ExSpec spec = getResidueSpec(r, specId);
                    if(spec == null)
                        throw new FDSRecordFormatException(r, String.format(Intl.intl("Could not find SPEC %s."), specId));

                    //for FDS 6, each species residue has a corresponding mass fraction
                    Double residueFraction = (Double)nuSpecList.get(specIdx, reacIdx);
                    // The same rule applies to species residues and NU_SPEC.
                    if(residueFraction == null)
                        throw new FDSRecordFormatException(r, String.format(
                                Intl.intl("A material residue was specified for reaction %d, but no residue fraction was specified."), reacIdx + 1));

                    specResidues.add(spec);
                    specWeights.add(residueFraction);
                }
            }

            //create a new reactions byproducts record for this reaction
            result.add( new ReacByproducts(matWeights, matResidues, specWeights, specResidues,
                                           heatsOfReaction.get(reacIdx)) );
        }

        return result;
    }



    /**
     * Reaction i combines N_S, N_T, THRESHOLD_TEMPERATURE and the rate specification at the same
     * index i.
     */
    private List<SolidReaction.Rate> getSolidRates(FDSParseRecord r, int numReactions) throws FDSRecordFormatException {

        List<Double> nuT = r.getList("N_T", numReactions, true);
        List<Double> nuS = r.getList("N_S", numReactions, true);
        List<UnitDouble> thresholds = r.getList("THRESHOLD_TEMPERATURE", numReactions, true);

        //get the rate specifications (determines rate A value)
        List<SolidReaction.Rate.ISpecification> rateSpecs = getSolidRateSpecs(r, numReactions);

        //combine the rates and the byproducts
        List<SolidReaction.Rate> solidRates = new ArrayList<>(numReactions);

        for(int i=0; i<numReactions; ++i) {

            SolidReaction.Rate parsedRate =
                new SolidReaction.Rate(nuS.get(i), nuT.get(i), thresholds.get(i), rateSpecs.get(i));

            solidRates.add(parsedRate);
        }

        return solidRates;
    }



    /**
     * For each reaction, E selects the A/E form; without E, REFERENCE_TEMPERATURE selects the
     * reference form; with neither, the record is rejected.
     */
    private List<SolidReaction.Rate.ISpecification> getSolidRateSpecs(FDSParseRecord r, int numReactions) throws FDSRecordFormatException {

        List<SolidReaction.Rate.ISpecification> specs = new ArrayList<>(numReactions);

        List<UnitDouble> as = r.getList("A", numReactions, true);
        //E field isn't required if REFERENCE_TEMPERATURE is supplied.
        List<UnitDouble> es = r.getList("E", numReactions, false);
        List<UnitDouble> refTemps = r.getList("REFERENCE_TEMPERATURE", numReactions, false);
        List<UnitDouble> heatingRates = r.getList("HEATING_RATE", numReactions, true);
        List<UnitDouble> pyrolysisRanges = r.getList("PYROLYSIS_RANGE", numReactions, true);

        for(int i=0; i<numReactions; ++i) {

            UnitDouble e = es.get(i);

            //this is a A and E case
            if(e != null)
                specs.add( new SolidReaction.Rate.AESpec(as.get(i), e) );
            else {

                //this is a REFERENCE_TEMPERATURE case

                //this is nullable!
                UnitDouble refTemp = refTemps.get(i);
                if(refTemp == null)
                    throw new FDSRecordFormatException(r, String.format(Intl.intl("Material is missing A and E parameters for reaction %d."), (i+1)));

                specs.add( new SolidReaction.Rate.RefSpec(refTemp, pyrolysisRanges.get(i), heatingRates.get(i)) );
            }
        }

        return specs;
    }



    /**
     * Returns the existing material or a placeholder; a placeholder makes done() fail if no MATL
     * with that ID is ever parsed.
     */
    private Material getResidueMat(FDSParseRecord r, String matId) {
        Material m = getParsingInfo().findObject(Material.class, matId);

        if(m == null) {
            //this material must be parsed at some point during this file. create a placeholder for it.
            m = new Material(matId);
            d_matPlaceholderMap.put(matId, m);
            d_placeholderRefMap.put(matId, r);
        }
        return m;
    }



    private ExSpec getResidueSpec(FDSParseRecord r, String specId) {
        ExSpec spec = getContainer().getExSpecList().get(specId);

        return spec;
    }



    /**
     * A ramp ID takes precedence over the constant value; with neither, the result is null because
     * the property is optional.
     */
    private IHeatBasedValue getRampableValue(FDSParseRecord r, String valueName, String rampName, IRampInput cosRampInput, int rampDefinition) throws FDSRecordFormatException {

        String rampID = r.getString(rampName);
        IHeatBasedValue value;

        if(rampID != null) {
            Ramp ramp = getParsingInfo().getRamp(rampID, cosRampInput, rampDefinition, true);

            if(ramp == null)
                throw new FDSRecordFormatException(r, Intl.intl("Invalid ramp specified."));

            value = new IHeatBasedValue.Custom(ramp);
        } else {

            UnitDouble constValue = r.getUnitDouble(valueName, true);

            if(constValue != null) {

                value = new IHeatBasedValue.Constant(constValue);
            } else {

                //both ramp and constant value are null. this value is not required.
                value = null;
            }
        }

        return value;
    }



    /**
     * Pyrolysis is parsed only here, after every MATL has been processed, so residue references
     * can be resolved to real or placeholder materials.
     */
    @Override
    public void postProcess() throws FDSRecordFormatException {

        //now that all materials have been parsed, set the pyrolysis model for each parsed material
        for(Map.Entry<FDSParseRecord, Material> e : d_parsedMats.entrySet()) {
            Material m = e.getValue();

            m.setPyrolysis(getPyrolysis(e.getKey()));
        }

        super.postProcess();
    }

}
