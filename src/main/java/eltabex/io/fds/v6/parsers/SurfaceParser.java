/*
 * Turns SURF input records into Surface objects and registers them in the container. Each one gets
 * a color, an optional textured Material and a surface description. process reads the ID, FYI,
 * DEFAULT and appearance fields, then calls parseSurfaceDesc. That method first runs every
 * sub-parser: particle and species injection, heat release, reaction, layer composition,
 * temperature regulation, leak path, air flow and geometry. It then picks one description class
 * from which of those results are present. Texture materials go through a MaterialCache built from
 * the existing appearances, and done() adds the newly cached ones after the records. Leak-path
 * zone IDs are resolved through the shared ZoneParser.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialCache;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.particle.Particle;
import eltabex.domain.zones.Zone;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import thunderheadeng.image.IImage;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Lists;

/**
 * Parser for one record type. Warnings are added per record and parsing continues, while
 * FDSRecordFormatException aborts the current record.
 */
public class SurfaceParser extends AFDS6Parser {

    /**
     * Maps the integer zone IDs of LEAK_PATH to Zone objects. A zone it cannot return makes
     * parseZonePath warn and drop the path.
     */
    private final ZoneParser d_zoneParser;
    /**
     * Holds the texture materials made while parsing. parseAppearance uses the Material that add
     * returns, and done() copies the cache's added materials into the container.
     */
    private final MaterialCache d_appearanceCache;

    /**
     * The appearance cache is seeded from the container's appearances as they are at construction
     * time, flattened into one collection.
     */
    public SurfaceParser(FDS6ParsingInfo parsingInfo,
            ZoneParser zoneParser) {
        super(parsingInfo);
        d_zoneParser = zoneParser;
        d_appearanceCache = new MaterialCache(getContainer()
                .getAppearances().flatten());
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        // Only SURF records are routed to this parser.
        types.add("SURF");
    }

    @Override
    public void getUnsupportedFields(String recordType,
            Map<String, String> fieldStatusMap) {
        // Each field name in this method maps to the status string UNSUPPORTED. The same set is
        // reported whatever recordType is passed.
        fieldStatusMap.put("C_FORCED_CONSTANT",
                "UNSUPPORTED");
        fieldStatusMap.put("C_FORCED_RE",
                "UNSUPPORTED");
        fieldStatusMap.put("C_FORCED_PR_EXP",
                "UNSUPPORTED");
        fieldStatusMap.put("C_FORCED_RE_EXP",
                "UNSUPPORTED");
        fieldStatusMap.put("C_HORIZONTAL",
                "UNSUPPORTED");
        fieldStatusMap.put("C_VERTICAL",
                "UNSUPPORTED");
        fieldStatusMap.put("CELL_SIZE_FACTOR",
                "UNSUPPORTED");
        fieldStatusMap.put("CONVECTION_LENGTH_SCALE",
                "UNSUPPORTED");
        fieldStatusMap.put("CONVERT_VOLUME_TO_MASS",
                "UNSUPPORTED");
        fieldStatusMap.put("EMISSIVITY_BACK",
                "UNSUPPORTED");
        fieldStatusMap.put("EVAC_DEFAULT",
                "UNSUPPORTED");
        fieldStatusMap.put("FREE_SLIP",
                "UNSUPPORTED");
        fieldStatusMap.put("HEAT_TRANSFER_COEFFICIENT_BACK",
                "UNSUPPORTED");
        fieldStatusMap.put("INTERNAL_HEAT_SOURCE",
                "UNSUPPORTED");
        fieldStatusMap.put("MASS_FLUX_VAR",
                "UNSUPPORTED");
        fieldStatusMap.put("MASS_TRANSFER_COEFFICIENT",
                "UNSUPPORTED");
        fieldStatusMap.put("MINIMUM_LAYER_THICKNESS",
                "UNSUPPORTED");
        fieldStatusMap.put("N_LAYER_CELLS_MAX",
                "UNSUPPORTED");
        fieldStatusMap.put("NO_SLIP",
                "UNSUPPORTED");
        fieldStatusMap.put("RAMP_T_I",
                "UNSUPPORTED");
        fieldStatusMap.put("RAMP_V_X",
                "UNSUPPORTED");
        fieldStatusMap.put("RAMP_V_Y",
                "UNSUPPORTED");
        fieldStatusMap.put("RAMP_V_Z",
                "UNSUPPORTED");
        fieldStatusMap.put("ROUGHNESS",
                "UNSUPPORTED");
        fieldStatusMap.put("SPREAD_RATE",
                "UNSUPPORTED");
        fieldStatusMap.put("STRETCH_FACTOR",
                "UNSUPPORTED");
        fieldStatusMap.put("TGA_ANALYSIS",
                "UNSUPPORTED");
        fieldStatusMap.put("TGA_FINAL_TEMPERATURE",
                "UNSUPPORTED");
        fieldStatusMap.put("TGA_HEATING_RATE",
                "UNSUPPORTED");
        fieldStatusMap.put("VEL_BULK",
                "UNSUPPORTED");
        fieldStatusMap.put("VEL_GRAD",
                "UNSUPPORTED");
        fieldStatusMap.put("XYZ",
                "UNSUPPORTED");
        fieldStatusMap.put("EXTERNAL_FLUX",
                "UNSUPPORTED");
        fieldStatusMap.put("RAMP_EF",
                "UNSUPPORTED");
        fieldStatusMap.put("TAU_EF",
                "UNSUPPORTED");
    }

    @Override
    public boolean process(FDSParseRecord record) throws FDSRecordFormatException {
        // Get name
        String name = (String)record.get("ID");
        // A record without an acceptable ID is rejected before any other field is read, so none of
        // the warnings below are raised for it.
        if(!checkName(record, name)) return false;

        // Get non-name properties
        String fyi = (String)record.get("FYI");
        // isDefault is unboxed in the checks below, so this read must yield a non-null Boolean.
        Boolean isDefault = (Boolean)record.get("DEFAULT", true);

        // Get appearance
        Color color = parseColor(record, "RGB", 
                "COLOR", "TRANSPARENCY", true);
        // Null when the record has no usable TEXTURE_MAP, leaving the surface with only its color.
        Material appearance = parseAppearance(record, color);

        // Get surface desc
        ISurfDesc desc = parseSurfaceDesc(record);

        // Create surface
        Surface surface = new Surface(name, color, appearance, desc);
        
        // Set properties
        if(fyi != null) {
            // FYI is only set when present, so an absent field leaves the surface's own value
            // untouched.
            surface.setFYI(fyi);
        }

        // Parse CUSTOM_FDS_PROP records
        parseCustomFDSProps(surface, record);

        // Does it exist? (0: no, 1: identical, 2: duplicate)
        int exStatus = existsStatus(record, surface, Surface.class);

        // Status 2 against an existing predefined surface of the same name is handled here. As the
        // default surface the record is ignored with a warning; otherwise the duplicate warning is
        // raised and the status stays 2.
        if(exStatus == 2 &&
                findObject(Surface.class, surface.getName()).isPredefined()) {
            if(isDefault) {
                addWarning(
                        record,
                        Intl.intl("Non-inert predefined surfaces should not be set as the Default Surface."),
                        Intl.intl("Ignoring record."));
                // Downgrading to 1 gives this record the same status as an identical existing
                // surface, so it is not added below.
                exStatus = 1;
            } else {
                addWarning(
                        record,
                        String.format(
                                Intl.intl("Duplicate %1$s ID found: %2$s"),
                                record.getType(),
                                surface.getName()),
                        String.format(
                                Intl.intl("Adding to additional records section."),
                                record.getType()));
            }
        }
        // Any nonzero status skips the add, and convertToReturn maps that status to the result.
        if(exStatus != 0) {
            return convertToReturn(exStatus);
        }

        // Add surface
        getContainer().getSurfaceMgr().add(surface);
        // The default surface is set only after the surface is in the manager, so the reference
        // points at a registered object.
        if(isDefault) {
            getContainer().getSimParams().getMisc().setSurfDefault(surface);
        }
        // Flags the surface as added only after it is registered.
        flagObjectAdded(surface);

        return true;
    }

    /**
     * Runs after the records, so each material the cache reports as added is put into the
     * container and flagged once.
     */
    @Override
    protected void done() throws FDSRecordFormatException {
        // Add cached materials to the document
        for(Material material : d_appearanceCache.getAddedMaterials()) {
            getContainer().getAppearances()
                .add(material);
            flagObjectAdded(material);
        }
    }

    /**
     * Builds a material only when a texture resolves; otherwise it returns null. The material
     * color is opaque white except for the surface color's alpha, with scale 1.0. TEXTURE_WIDTH
     * and TEXTURE_HEIGHT give its size.
     */
    private Material parseAppearance(FDSParseRecord record, Color base) {
        // Try to get a texture
        Texture tex = parseTexture(record, "TEXTURE_MAP");

        if(tex == null) {
            return null;
        }

        // Create the material attributes
        Color c = new Color(255, 255, 255, base.getAlpha());
        // The texture is combined with the white base color at a factor of 1.0.
        MatAttrs attrs = new MatAttrs(c, tex, 1.0);

        // Create the material
        UnitDouble width = (UnitDouble)record.get(
                "TEXTURE_WIDTH", 
                true);
        UnitDouble height = (UnitDouble)record.get(
                "TEXTURE_HEIGHT",
                true);
        // The material name is the image file's base name, so a texture at maps/brick.png is named
        // brick.png.
        String name = tex != null ? (new File(tex.image
                .getFilename())).getName() : record
                .getString("ID");
        Material mat = new Material(name, attrs, width, height);

        // Cache it
        return d_appearanceCache.add(mat);
    }

    /**
     * Resolves the file named by fieldName. It is taken relative to the file being parsed when
     * that is known, and otherwise as given, where it must be an existing regular file. It then
     * loads the image and returns a repeated texture on the "uvset" coordinate set. Each failure
     * adds a warning and returns null.
     */
    private Texture parseTexture(FDSParseRecord record, String fieldName) {
        // Get the field value
        String fName = (String)record.get(fieldName, false);
        if(fName == null) return null;

        // Get the parsing file
        FDSParsingInfo info = getParsingInfo();
        File file = null;
        // A known parsing file means the texture name can be resolved against its location.
        if(info.getParsingFile() != null) {
            // Relative path
            File basePath = new File(info.getParsingFile());
            // Resolution against the parsing file is left to IOUtil.resolvePath, and a null result
            // is reported below.
            file = IOUtil.resolvePath(fName, basePath, true);
        } else {
            // Absolute path
            file = new File(fName);
            // Without a base path, a missing file or a directory counts as unresolved.
            if(!file.exists() || !file.isFile()) {
                file = null;
            }
        }
        // An unresolved path removes the texture instead of failing the surface.
        if(file == null) {
            // Create a warning
            addWarning(record,
                    String.format(Intl.intl("Unable to resolve texture path: %s"), fName),
                    Intl.intl("Texture Removed"));

            return null;
        }

        // Create the image
        IImage img = MaterialDB.loadImage(file.getAbsolutePath());

        // A path that resolves but whose image cannot be loaded is also dropped with a warning.
        if(img == null) {
            // Create warning
            addWarning(record,
                    String.format(Intl.intl("Unable to load image for texture: %s"),
                            file.getAbsolutePath()),
                            Intl.intl("Texture Removed"));
            return null;
        }

        // Return the texture
        return Texture.repeated(img, "uvset");
    }

    /**
     * All sub-parsers run up front, so their warnings appear even for data a later branch ignores.
     * Then the first matching case wins: any material layer gives a layered description. A heat
     * release without air flow or species gives a burner. Air flow without heat release gives an
     * in-flow or blower description, unless it is positive and carries species. Temperature
     * regulation alone gives constant temperature. No data gives a leak or basic description, and
     * anything else a general one.
     */
    private ISurfDesc parseSurfaceDesc(FDSParseRecord record) 
            throws FDSRecordFormatException {
        // Get fields that may appear on multiple surface types or not
        // appear at all
        ParticleInjection partInj = parsePartInj(record);
        SpecInjList specInj = parseSpeciesInjection(record);
        HeatRelease heatRel = parseHeatRelease(record);
        Fuel.IReaction reac = parseReaction(record, heatRel);
        SurfComposition comp = parseSurfComposition(record);
        TempRegulation tempReg = parseTempRegulation(record);
        ZonePath leakPath = parseZonePath(record, "LEAK_PATH");
        // A one-element array serves as an out parameter: extractFlowRate stores whether the flow
        // value was non-negative.
        boolean[] isFlowDirPos = new boolean[1];
        // First pass without species and with warnOnInvalid false. It only detects an explicit
        // VEL, volume or MASS_FLUX_TOTAL rate, and keeps the negative-flux warning for the full
        // pass below.
        AirFlow airFlowNoSpec = parseAirFlow(record, null, isFlowDirPos, false);
        IGeometry geom = parseGeometry(record);

        // Check different kinds of surface records
        if(!comp.d_layers.isEmpty()) {
            // Layered surface
            if(airFlowNoSpec != null) {
                // Explicit forced flow is not carried into a layered description.
                addWarning(record,
                        Intl.intl("Forced air flow information cannot be specified on layered surfaces."),
                        Intl.intl("Ignoring forced air flow information."));
            }

            // With no temperature-regulation fields, a layered surface computes its temperature
            // from EMISSIVITY and HEAT_TRANSFER_COEFFICIENT. The log-law flag is set only when
            // HEAT_TRANSFER_MODEL is exactly LOGLAW.
            if(tempReg == null) tempReg = TempRegulation.newCalcTempTR((Double)record.get("EMISSIVITY", true),
                    record.getUnitDouble("HEAT_TRANSFER_COEFFICIENT"), "LOGLAW".equals(record.get("HEAT_TRANSFER_MODEL")));
            // parseReaction returns a MaterialReac when heatRel is null and a ManualReac
            // otherwise, so reac is never null here.
            assert reac != null;
            // BURN_AWAY is read only for layered surfaces.
            Boolean burnAway = (Boolean)record.get("BURN_AWAY", true);
            return new LayeredSurfDesc(geom, null, reac, comp, specInj, partInj, burnAway, 
                    leakPath, tempReg);
        } else if(heatRel != null && // Burner
                (airFlowNoSpec == null && specInj == null)) {

            // Burner case: a heat release with no explicit forced flow and no species injection. A
            // leak path is dropped with a warning.
            if(leakPath != null) {
                addWarning(record,
                        Intl.intl("Burners cannot have a LEAK_PATH."),
                        Intl.intl("Ignoring LEAK_PATH."));
            }

            // Burners without regulation fields get the default temperature regulation.
            if(tempReg == null) tempReg = TempRegulation.newDefault();
            return new BurnerSurfDesc(heatRel, partInj, tempReg, geom);
        }
        // Second, full pass. Species are now included and warnings on, so a record with only
        // MASS_FRACTION or MASS_FLUX species still yields an AirFlow with isFlowDirPos false.
        AirFlow airFlow = parseAirFlow(record, specInj, isFlowDirPos, true);

        // Air flow without heat release becomes an in-flow or blower surface. Positive flow
        // carrying species is left out here and falls through to the general case.
        if(airFlow != null && 
                (heatRel == null && 
                !(isFlowDirPos[0] && specInj != null))) {

            if(leakPath != null) {
                addWarning(record,
                        Intl.intl("LEAK_PATH is not allowed on exhaust and supply surfaces."),
                        Intl.intl("Ignoring LEAK_PATH."));
            }

            if(tempReg == null) tempReg = TempRegulation.newDefault();
            
            // For example, VEL=2.0 with default geometry gives InFlowSurfDesc, while VEL=-2.0 is
            // stored as 2.0 with the flag false and gives BlowerSurfDesc. Positive flow with
            // explicit geometry matches neither branch and ends as a general description.
            if(isFlowDirPos[0] && IGeometry.DEFAULT.equals(geom)) {
                return new InFlowSurfDesc(airFlow, tempReg);
            } else if(!isFlowDirPos[0]){
                return new BlowerSurfDesc(tempReg, airFlow, partInj, geom);
            } 
        }

        // Temperature regulation with neither heat release nor air flow; particle injection and
        // geometry are still kept.
        if(tempReg != null && 
                (heatRel == null &&
                 airFlow == null)) {

            if(leakPath != null) {
                addWarning(record,
                    Intl.intl("LEAK_PATH is not allowed on temperature-regulated surfaces."),
                    Intl.intl("Ignoring LEAK_PATH."));
            }
        
            return new ConstantTempSurfDesc(tempReg, partInj, geom);
        }

        // A record with no thermal, flow or injection data is either a plain leak surface or a
        // basic surface.
        if(tempReg == null && heatRel == null && airFlow == null &&
                partInj == null && specInj == null) {
            if(leakPath != null) {
                return new LeakSurfDesc(leakPath);
            } else {
                return Surface.newBasicDesc();
            }
        } else if(tempReg == null) {
            // Mixed data, such as heat release plus species, becomes a general description. It
            // gets the default regulation when none was given.
            tempReg = TempRegulation.newDefault();
        }
        return new GeneralSurfDesc(tempReg, partInj, specInj, 
                heatRel, airFlow, geom);
    }

    /**
     * Returns null when the field is absent. It reads two integer zone IDs, rejects identical IDs
     * and looks both up in the zone parser. For example, LEAK_PATH=1,1 warns, and 1,7 with no zone
     * 7 warns "Could not find ZONE 7".
     */
    private ZonePath parseZonePath(FDSParseRecord record, String fieldName) {
        if(!record.contains(fieldName)) {
            return null;
        }
        
        // Get the FDS array
        FDSArray arr = record.getArray(fieldName, true);
        int zoneId1 = (Integer)arr.get(0);
        int zoneId2 = (Integer)arr.get(1);

        // Ensure we have two zones
        if(zoneId1 == zoneId2) {
            addWarning(record,
                    String.format(Intl.intl("%s must specify two different ZONEs."),
                        fieldName),
                        String.format(Intl.intl("Ignoring %s"),
                                fieldName));
            return null;
        }

        // Get the zones
        Zone zone1 = d_zoneParser.get(zoneId1);
        Zone zone2 = d_zoneParser.get(zoneId2);

        if(zone1 == null || zone2 == null) {
            // When both zones are missing, only the first ID is named in the warning.
            int absentZoneId = zone1 == null ? zoneId1 : zoneId2; 
            addWarning(record,
                    String.format(Intl.intl("Could not find ZONE %d."),
                            absentZoneId),
                    String.format(Intl.intl("Ignoring %s"), fieldName));
            return null;
        }

        // Return the zone path
        return new ZonePath(zone1, zone2);
    }

    /**
     * Returns null without PART_ID or when the particle is unknown. A particle mass flux is
     * attached only when PARTICLE_MASS_FLUX is strictly positive after conversion with
     * SIUS.unit(45) and the particle is not a tracer. A zero or negative flux leaves partMassFlux
     * null.
     */
    private ParticleInjection parsePartInj(FDSParseRecord record) {
        // Get the particle id
        String partId = (String)record.get("PART_ID");
        if(partId == null) {
            return null;
        }

        // Lookup the particle
        Particle part = getParsingInfo().findObject(Particle.class, partId);
        // An unknown particle drops the whole injection, including NPPC and DT_INSERT.
        if(part == null) {
            addWarning(record,
                    String.format(Intl.intl("The particle, %s, could not be found in the model."), partId),
                    Intl.intl("Ignoring particle."));
            return null;
        }

        // NPPC and DT_INSERT are passed on whether or not a mass flux is kept.
        Integer nppc = (Integer)record.get("NPPC", 
                true);
        UnitDouble dtInsert = record.getUnitDouble(
                "DT_INSERT", true);
        TimeBasedValue<UnitDouble> partMassFlux = null;

        UnitDouble partMassFluxRate = (UnitDouble)record.get(
                "PARTICLE_MASS_FLUX",
                false);
        // The comparison is made after converting to SIUS.unit(45), so the raw unit of the field
        // does not affect the sign test.
        if(partMassFluxRate != null && partMassFluxRate.getValue(SIUS.unit(45)) > 0.0) {
            // Tracer particles keep the injection but lose the mass flux, with a warning.
            if(part.isType(Particle.Type.TRACER)) {
                addWarning(record,
                        Intl.intl("A mass flux is specified for the particle, but the particle is massless."),
                        Intl.intl("Ignoring mass flux."));
            } else {
                // Determine the time function
                TimeFunction timeFn = parseTimeFunction(record,
                        "TAU_PART",
                        "RAMP_PART");
                partMassFlux = new TimeBasedValue<UnitDouble>(partMassFluxRate,
                        timeFn);
            }
        }
                        

        // Return the particle injection
        return new ParticleInjection(part, nppc,
                partMassFlux, dtInsert);
    }

    /**
     * MASS_FRACTION wins over MASS_FLUX when both have a non-null entry, giving injType 1 or 0.
     * Each non-null amount is paired with the SPEC_ID, TAU_MF and RAMP_MF entries at the same
     * index. Returns null when no amounts are given or none resolve to a known species.
     */
    private SpecInjList parseSpeciesInjection(FDSParseRecord record) {
        // Get the members we need
        List massFraction = record.getList("MASS_FRACTION", 
                false);
        List massFlux = record.getList("MASS_FLUX", 
                false); 
        List specIds = record.getList("SPEC_ID", false);

        // Determine the kind of injection we're dealing with (1: mass fraction, 0: mass flux)
        int injType = -1;
        List amounts = null;
        // Lists.containsNonNull makes a list of only nulls count as absent, so MASS_FLUX can still
        // be used.
        if(massFraction != null && Lists.containsNonNull(massFraction)) {
            amounts = massFraction;
            injType = 1;
        } else if(massFlux != null && Lists.containsNonNull(massFlux)) {
            amounts = massFlux;
            injType = 0;
        }

        // Ensure it's not null
        if(amounts == null) {
            return null;
        }
        // The time lists are requested with the same length as amounts so they can be indexed by i
        // in the loop.
        List<UnitDouble> times = record.getList("TAU_MF", amounts.size(), false);
        List<String> timeFns = record.getList("RAMP_MF", 
                amounts.size(), false);

        // Create the list of species injections
        List specInjs = new ArrayList();
        // Null amounts are skipped, so their species and time entries are ignored.
        for(int i = 0; i < amounts.size(); ++i) {
            Object oAmt = amounts.get(i);

            // Get the amount
            if(oAmt != null) {
                // Determine the time function we have
                TimeFunction timeFn = parseTimeFunction(record, times.get(i),
                        timeFns.get(i));

                // The species is found by SPEC_ID in the container's species list.
                ExSpec spec = getContainer().getExSpecList()
                    .get((String)specIds.get(i));

                if(spec == null) {
                    // The warning uses the zero-based index, so an unknown third species is
                    // reported as species 2.
                    addWarning(record,
                            String.format(Intl.intl("Species %d could not be found."), i),
                            String.format(Intl.intl("Ignoring species %d."), i));
                    continue;
                }

                // Create the species injection
                specInjs.add(new SpeciesInjection(spec, oAmt, timeFn));                
            }
        }

        // Ensure we have anything
        if(specInjs.isEmpty()) {
            // An empty result is reported as null, so callers treat "no usable species" like no
            // species at all.
            return null;
        }

        // Create the injection list
        return new SpecInjList(injType, specInjs);
    }

    /**
     * VOID becomes an air gap at TMP_BACK, while EXPOSED and INSULATED map to fixed values. Any
     * other string warns and falls back to Backing.newDefault(). backingStr is dereferenced
     * directly, so this read must return a string.
     */
    private Backing parseBacking(FDSParseRecord record) {
        // Determine which backing type to use
        String backingStr = (String)record.get("BACKING", 
                true);
        if(backingStr.equals("VOID")) {
            // Airgap
            UnitDouble gapTmp = (UnitDouble)record.get(
                    "TMP_BACK",
                    true);
            return new Backing.AirGap(gapTmp);
        } else if(backingStr.equals("EXPOSED")) {
            // Exposed
            return Backing.EXPOSED;
        } else if(backingStr.equals("INSULATED")) {
            // Insulated
            return Backing.INSULATED;
        }

        // Unrecognized surface backing
        addWarning(record,
                String.format(Intl.intl("%s is not a recognized surface backing."),
                        backingStr),
                String.format(Intl.intl("Ignoring backing.")));
        return Backing.newDefault();
    }

    /**
     * Returns null when neither HRRPUA nor MLRPUA is given. HRRPUA takes precedence, with a
     * warning if MLRPUA is also set. Both kinds share the TAU_Q/RAMP_Q time function and the
     * E_COEFFICIENT value.
     */
    private HeatRelease parseHeatRelease(FDSParseRecord record) {
        // First determine which one of the specifications we're dealing with
        UnitDouble qRate = (UnitDouble)record.get("HRRPUA", 
                false);
        UnitDouble mlrp = record.getUnitDouble("MLRPUA",
                false);
        if(qRate == null && mlrp == null) {
            return null;
        }
        
        // Get the energy coefficient
        UnitDouble eHeat = (UnitDouble)record.get("E_COEFFICIENT",
                true);
        
        // Get the ignition/time function
        TimeFunction timeFn = parseTimeFunction(record,
                "TAU_Q",
                "RAMP_Q");

        // If both were defined, use the heat release
        HeatRelease.Type type = null;
        // For HRRPUA=500 with MLRPUA=0.02, the result is an HRRType of 500 and MLRPUA is reported
        // as ignored.
        if(qRate != null) {
            if(mlrp != null) {
                addWarning(record,
                        String.format(Intl.intl("%1$s and %2$s should not both be specified for a surface."),
                                "HRRPUA",
                                "MLRPUA"),
                                String.format(Intl.intl("Ignoring %s."),
                                        "MLRPUA"));
            }

            // Heat release
            type = new HeatRelease.HRRType(qRate, timeFn);
        } else {
            // Mass loss rate
            type = new HeatRelease.MLRType(mlrp, timeFn);
        }

        // Create the heat release
        return new HeatRelease(type, eHeat);
    }

    /**
     * With no LENGTH, WIDTH, INNER_RADIUS, RADIUS or GEOMETRY, it returns IGeometry.DEFAULT.
     * Otherwise GEOMETRY, defaulting to CARTESIAN, picks the shape, and each shape's missing
     * requirements fall back to the default geometry with a warning.
     */
    private IGeometry parseGeometry(FDSParseRecord record) {
        // Get the related fields
        UnitDouble length = record.getUnitDouble("LENGTH", true);
        UnitDouble width = record.getUnitDouble("WIDTH", true);
        UnitDouble innerRadius = record.getUnitDouble("INNER_RADIUS", false);
        UnitDouble radius = record.getUnitDouble("RADIUS", false);
        
        // Try to determine if a geometry was specified
        boolean geomSpec = length != null || width != null || innerRadius != null || 
            radius != null;
        
        // No dimensions and no geometry type: use the default geometry
        if(!geomSpec && !record.contains("GEOMETRY")) {
            return IGeometry.DEFAULT;
        }

        // Determine which type of geometry we're dealing with
        String geomType = record.getString("GEOMETRY");
        // A record with dimensions but no GEOMETRY is treated as CARTESIAN.
        if(geomType == null) {
            geomType = "CARTESIAN";
        }

        // Determine if we have a thickness
        boolean hasThickness = record.contains("THICKNESS");

        // Create the surface geometry
        if(geomType.equals("CARTESIAN")) {
            // Determine the thickness value we expect
            UnitDouble thickness = null;
            // A Cartesian thickness is taken from the first THICKNESS entry only when
            // MATL_MASS_FRACTION is absent; otherwise it stays null.
            if(record.contains("THICKNESS") && 
                    !record.contains("MATL_MASS_FRACTION")) {
                FDSArray thicknessArr = record.getArray("THICKNESS", true);
                thickness = (UnitDouble)thicknessArr.get(0);
            }

            // If one is null, but not the other, warn that the geometry is invalid
            if(((length != null && width == null) ||
                    (length == null && width != null))) {
                addWarning(record,
                        String.format(
                                Intl.intl("%s and %s should both be specified for a surface with geometry."),
                                "LENGTH",
                                "WIDTH"),
                        Intl.intl("Ignoring geometry for surface."));
                return IGeometry.DEFAULT;
            }

            // Length and width also need a thickness
            if(length != null && width != null && !hasThickness) {
                addWarning(record,
                        Intl.intl("THICKNESS must be defined for surfaces with CARTESIAN geometry."),
                        Intl.intl("Ignoring geometry for surface."));
                return IGeometry.DEFAULT;
            }

            // Dimensions left null are passed through, for example a record with only
            // GEOMETRY=CARTESIAN.
            return new IGeometry.Cartesian(length, width, thickness);
        } else if(geomType.equals("SPHERICAL")) {
            // Should specify either inner radius or radius
            if(radius != null && innerRadius != null) {
                // Warn and drop one of them
                if(record.contains("THICKNESS")) {
                    // With both radii and a THICKNESS, INNER_RADIUS is kept; without THICKNESS,
                    // RADIUS is kept instead.
                    addWarning(record,
                            Intl.intl("Only one of INNER_RADIUS and RADIUS needs to be defined for a surface geometry."),
                            Intl.intl("Dropping RADIUS from surface."));
                    radius = null;
                } else {
                    addWarning(record,
                            Intl.intl("Only one of INNER_RADIUS and RADIUS needs to be defined for a surface geometry."),
                            Intl.intl("Dropping INNER_RADIUS from surface."));
                    innerRadius = null;
                }
            } else if(radius == null && innerRadius == null) {
                // One of them must be specified
                innerRadius = record.getUnitDouble("INNER_RADIUS", true);
            }

            // An inner-radius sphere needs THICKNESS, so one set only by the fallback read also
            // needs it.
            if(innerRadius != null && !hasThickness) {
                addWarning(record,
                        Intl.intl("Thickness must be defined for spherical geometry defined by the inner radius."),
                        Intl.intl("Ignoring geometry for surface."));
                return IGeometry.DEFAULT;
            }

            return new IGeometry.Spherical(innerRadius, radius);
        } else if(geomType.equals("CYLINDRICAL")) {
            // Length is required
            if(length == null) {
                // A cylinder is rejected before its radii are checked when LENGTH is missing.
                addWarning(record,
                        Intl.intl("A length must be specified for cylindrical geometries."),
                        Intl.intl("Ignoring geometry for surface."));
                return IGeometry.DEFAULT;
            }

            // Should specify either inner radius or radius
            if(radius != null && innerRadius != null) {
                // Warn and drop one of them
                if(record.contains("THICKNESS")) {
                    // Same radius rule as for spheres: THICKNESS keeps INNER_RADIUS, otherwise
                    // RADIUS survives.
                    addWarning(record,
                            Intl.intl("Only one of INNER_RADIUS and RADIUS needs to be defined for a surface geometry."),
                            Intl.intl("Dropping RADIUS from surface."));
                    radius = null;
                } else {
                    addWarning(record,
                            Intl.intl("Only one of INNER_RADIUS and RADIUS needs to be defined for a surface geometry."),
                            Intl.intl("Dropping INNER_RADIUS from surface."));
                    innerRadius = null;
                }
            } else if(radius == null && innerRadius == null) {
                // One of them must be specified
                innerRadius = record.getUnitDouble("INNER_RADIUS", true);
            }

            // As for spheres, an inner radius without THICKNESS voids the geometry.
            if(innerRadius != null && !hasThickness) {
                addWarning(record,
                        Intl.intl("Thickness must be defined for cylindrical geometry defined by the inner radius."),
                        Intl.intl("Ignoring geometry for surface."));
                return IGeometry.DEFAULT;
            }

            return new IGeometry.Cylindrical(innerRadius, radius, length);
        }

        return null;
    }

    /**
     * Returns null unless ADIABATIC, TMP_FRONT, NET_HEAT_FLUX or CONVECTIVE_HEAT_FLUX is present.
     * The checks then run in order: ADIABATIC true, then NET_HEAT_FLUX, then CONVECTIVE_HEAT_FLUX,
     * then a fixed TMP_FRONT. An ADIABATIC field set to false falls through to the later checks.
     */
    private TempRegulation parseTempRegulation(FDSParseRecord record) throws FDSRecordFormatException {
        // Check for any field related to temp regulation
        if(!record.contains("ADIABATIC") &&
           !record.contains("TMP_FRONT") &&
           !record.contains("NET_HEAT_FLUX") &&
           !record.contains("CONVECTIVE_HEAT_FLUX")) {
            return null;
        }
        
        // We will use a loglaw heat transfer coefficient if it is asked for
        boolean loglaw = false;
        // The log-law flag is set only for the exact value LOGLAW.
        if(record.contains("HEAT_TRANSFER_MODEL") &&
                record.getString("HEAT_TRANSFER_MODEL").equals("LOGLAW")) {
            loglaw = true;
        }
        
        // Get the HTC
        UnitDouble htc = null;
        // HTC stays null when absent, leaving the choice to the TempRegulation factories.
        if(record.contains("HEAT_TRANSFER_COEFFICIENT")) {
            htc = record.getUnitDouble("HEAT_TRANSFER_COEFFICIENT", 
                    true);
        }

        // Get the common field
        double emissivity = (Double)record.get("EMISSIVITY", 
                true);
        
        // Check for if it is adiabatic
        if(((Boolean)record.get("ADIABATIC", 
            true))) {
            return TempRegulation.newAdiabaticTR(htc, loglaw);
        } 
            
        // Check for net heat flux TR
        if(record.contains("NET_HEAT_FLUX")) {
            
            // Check to see if convective heat flux was also set
            if(record.contains("CONVECTIVE_HEAT_FLUX")) {
                // Setting both fluxes aborts the whole record, not just the regulation.
                throw new FDSRecordFormatException(Intl.intl(
                    "SURFs may not specify both a NET_HEAT_FLUX and CONVECTIVE_HEAT FLUX"));
            }
            
            // Check to see if tmp front was set
            if(record.contains("TMP_FRONT")) {
                // NET_HEAT_FLUX wins over TMP_FRONT, which is only warned about and not read.
                addWarning(record, 
                        Intl.intl("SURF records should not specify TMP_FRONT with NET_HEAT_FLUX"),
                        Intl.intl("Ignoring TMP_FRONT and ADIABATIC"));
            }
            
            // Get the net heat flux
            UnitDouble nhf = record.getUnitDouble("NET_HEAT_FLUX",
                    true);
            
            return TempRegulation.newNetHeatFluxTR(nhf, emissivity, htc, loglaw);
        }
        
        // Get the common temp front field
        UnitDouble tempFront = record.getUnitDouble("TMP_FRONT", 
                true);
        
        // Check for constant heat flux TR
        if(record.contains("CONVECTIVE_HEAT_FLUX")) {
            
            // Check to see if net heat flux was also set
            if(record.contains("NET_HEAT_FLUX")) {
                throw new FDSRecordFormatException(Intl.intl(
                    "SURFs may not specify both a NET_HEAT_FLUX and CONVECTIVE_HEAT FLUX"));
            }
            
            // Get the convective heat flux
            UnitDouble chf = record.getUnitDouble(
                    "CONVECTIVE_HEAT_FLUX", true);
            
            // Determine the time function we have
            String rampStr = "RAMP_T";
            String tauStr = "TAU_T";
            // The time function depends on the flux value. A nonzero CONVECTIVE_HEAT_FLUX uses
            // TAU_Q/RAMP_Q; zero uses TAU_T/RAMP_T, so CONVECTIVE_HEAT_FLUX=0 with TMP_FRONT
            // follows RAMP_T.
            if(chf.getValueNoUnit() != 0) {
                rampStr = "RAMP_Q";
                tauStr = "TAU_Q";
            }

            return TempRegulation.newFixedHeatFluxTR(tempFront, chf, 
                    parseTimeFunction(record, tauStr, rampStr), emissivity, htc, loglaw);
        } 
        
        // Fixed temp TR
        return TempRegulation.newFixedTempTR(tempFront, emissivity, htc, loglaw);
    }

    /**
     * Reads VEL, then VOLUME_FLOW or else VOLUME_FLUX, then MASS_FLUX_TOTAL. A negative total is
     * clamped to zero. Returns null when no rate and no species are given. The if-chain uses the
     * first present of VEL, volume and mass flux; a species-only record gets a species-driven
     * rate. The sign of the chosen value is stored in isFlowDirPos.
     */
    private AirFlow parseAirFlow(FDSParseRecord record, SpecInjList specInj, 
            boolean[] isFlowDirPos, boolean warnOnInvalid) throws FDSRecordFormatException {
        // Get all of the air flow related stuff
        UnitDouble vel = (UnitDouble)record.get("VEL", false);
        UnitDouble volFlux = null;
        // VOLUME_FLOW is checked before VOLUME_FLUX, so the latter is ignored when both appear.
        if(record.contains("VOLUME_FLOW")) {
            volFlux = (UnitDouble)record.get("VOLUME_FLOW", 
                    false);
        } else if(record.contains("VOLUME_FLUX")) {
            volFlux = (UnitDouble)record.get("VOLUME_FLUX", 
                    false);
        }
        UnitDouble massFlux = (UnitDouble)record.get("MASS_FLUX_TOTAL",
                false);
        if(massFlux != null && massFlux.getValueNoUnit() < 0.0) {
            if(warnOnInvalid) {
                addWarning(record,
                        String.format(Intl.intl("%s cannot be a negative value."),
                                "MASS_FLUX_TOTAL"),
                        String.format(Intl.intl("%s set to 0."),
                                "MASS_FLUX_TOTAL"));
            }

            // A negative total becomes SIUS.newud(0.0, 45) even when warnings are suppressed, so
            // both passes see the same value.
            massFlux = SIUS.newud(0.0, 45);
        }
                
        // Check if they're all NA
        if(vel == null && volFlux == null && 
                massFlux == null && specInj == null) {
            return null;
        }

        // Check if more than one is defined
        int nDef = 0;
        // Only the three explicit rates are counted; species injection does not add to nDef.
        if(vel != null) nDef++;
        if(volFlux != null) nDef++;
        if(massFlux != null) nDef++;
        if(nDef > 1) {
            // Warn
            addWarning(record,
                String.format(Intl.intl( "Only one of %1$s, %2$s, and %3$s can be specified for a surface."),
                                "VEL",
                                "VOLUME_FLUX",
                                "MASS_FLUX_TOTAL"),
                String.format(Intl.intl("Using %s."),
                                "VEL"));
        }

        // Get the time-function we will be using
        TimeFunction timeFn = parseTimeFunction(record, "TAU_V",
                "RAMP_V");
                    
        // Get the velocity t values
        FDSArray velT = record.getArray("VEL_T", true);

        // Created the forced air rate
        AirFlow.Rate rate = null;
        // Every rate receives elements 0 and 1 of VEL_T and the TAU_V/RAMP_V time function. Each
        // rate is stored as a magnitude, with its sign moved into isFlowDirPos.
        if(vel != null) {
            // Setting it is forced air
            vel = extractFlowRate(vel, isFlowDirPos);

            // Validate specInj
            specInj = validateForcedAirSpecInj(record, specInj, 
                    "VEL", isFlowDirPos[0]);

            // Forced air
            rate = new AirFlow.NormalVel(vel, (UnitDouble)velT.get(0), 
                    (UnitDouble)velT.get(1), timeFn, specInj);
        } else if(volFlux != null) {
            // Same handling as VEL, but reached only when VEL is absent.
            volFlux = extractFlowRate(volFlux, isFlowDirPos);

            // Validate specInj
            specInj = validateForcedAirSpecInj(record, specInj, 
                    "VOLUME_FLUX", isFlowDirPos[0]);
            
            // Forced air
            rate = new AirFlow.VolumeFlux(volFlux, (UnitDouble)velT.get(0), 
                    (UnitDouble)velT.get(1), timeFn, specInj);
        } else if(massFlux != null) {
            // Reached only without VEL or a volume value; a clamped zero total counts as positive.
            massFlux = extractFlowRate(massFlux, isFlowDirPos);

            // Validate specInj
            specInj = validateForcedAirSpecInj(record, specInj, 
                    "MASS_FLUX_TOTAL", isFlowDirPos[0]);

            // Mass flux
            rate = new AirFlow.TotalMassFlux(massFlux, (UnitDouble)velT.get(0),
                    (UnitDouble)velT.get(1), timeFn, specInj);
        } else {
            // Species based mass flux
            assert specInj != null;

            // Remember that this doesn't have an airflow direction
            isFlowDirPos[0] = false;
            
            // Create the forced air rate
            if(specInj.injType == 0) {
                // Warn that ramp-up time is invalid for this mass flux
                if(!timeFn.equals(TimeFunction.newDefault())) {
                    // Per-species MASS_FLUX (injType 0) cannot ramp, so any non-default
                    // TAU_V/RAMP_V is replaced by the default.
                    timeFn = TimeFunction.newDefault();
                    if(warnOnInvalid) {
                        addWarning(record,
                                Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
                                Intl.intl("Ignoring Ramp Up Time."));
                    }
                }

                // Species mass fluxes drive the flow without a separate total rate.
                rate = new AirFlow.ExSpecMassFlux((UnitDouble)velT.get(0),
                        (UnitDouble)velT.get(1), timeFn, specInj);
            } else {
                // Forced air based mass flux
                rate = new AirFlow.NormalVel(SIUS.newud(0.0, 8), 
                        (UnitDouble)velT.get(0), (UnitDouble)velT.get(1), 
                        timeFn, specInj);
            }
        }
                    
        // Get the profile type
        String profStr = (String)record.get("PROFILE", true);
        AirFlow.IProfile profile = null;
        // A missing PROFILE or the TOP_HAT constant both give a top-hat profile.
        if(profStr == null || profStr.equals(FDS6Const.TOP_HAT)) {
            // Top hat
            profile = new AirFlow.TopHatProf();
        } else if(profStr.equals("PARABOLIC")) {
            // Parabolic
            profile = new AirFlow.ParabolicProf();
        } else if(profStr.equals("ATMOSPHERIC")) {
            // Atmospheric
            UnitDouble z0 = (UnitDouble)record.get("Z0", true);
            // ATMOSPHERIC reads PLE and Z0; PLE is unboxed, so that read must yield a value.
            double ple = (Double)record.get("PLE", true);
            profile = new AirFlow.AtmosphericProf(ple, z0);
        } else {
            // Unrecognized profile, use a top hat and warn
            addWarning(record,
                    String.format(Intl.intl("%s is not a recognized wind profile."),
                            profStr),
                    Intl.intl("Using a top hat wind profile."));
            // An unknown profile name is not fatal; it is replaced by a top hat.
            profile = new AirFlow.TopHatProf();
        }

        // Make the air flow
        return new AirFlow(rate, profile);
    }

    /**
     * Splits a signed flow value into a magnitude and a direction flag. For example, -0.5 sets the
     * flag false and returns 0.5, while 0.0 counts as positive. Double.compareTo orders -0.0 below
     * 0.0, so -0.0 is treated as negative and negated.
     */
    private UnitDouble extractFlowRate(UnitDouble flowRate, boolean[] isFlowDirPos) {
        Double nDD = new Double(flowRate.getValueNoUnit());
        if(nDD.compareTo(new Double(0.0)) < 0) {
            // Negative flow direction
            isFlowDirPos[0] = false;
            return flowRate.negate();
        }
        isFlowDirPos[0] = true;
        return flowRate;
    }

    /**
     * Null species pass through. Per-species MASS_FLUX (injType 0) conflicts with an explicit rate
     * and is dropped with a warning. MASS_FRACTION species (injType 1) are kept on the rate.
     */
    private SpecInjList validateForcedAirSpecInj(FDSParseRecord record, SpecInjList specInj, String usedVarName,
            boolean isPos) {
        if(specInj == null) {
            return specInj;
        }

        // Validate specInj
        if(specInj.injType == 0) {
            // Invalid, warn
            addWarning(record,
                    String.format(Intl.intl("%1$s cannot be specified with %2$s"),
                                usedVarName,
                                "MASS_FLUX"),
                    Intl.intl("Ignoring species for surface."));
            return null;
        }
        return specInj;
    }

    /**
     * True when every non-null value is exactly zero without units. Nulls are skipped, so an empty
     * or all-null argument list gives true.
     */
    private static boolean valsEqualZero(UnitDouble... vals) {
        for(UnitDouble val : vals) {
            if(val != null && val.getValueNoUnit() != 0) return false;
        }
        return true;
    }

    /**
     * Without a heat release the reaction comes from the materials. With one, a manual reaction is
     * built: it ignites at IGNITION_TEMPERATURE when given, immediately otherwise, and keeps the
     * optional HEAT_OF_VAPORIZATION.
     */
    private Fuel.IReaction parseReaction(FDSParseRecord record, HeatRelease heatRel) {
        // If no heat release exists, the reaction is from the fuel
        if(heatRel == null) {
            return new Fuel.MaterialReac();
        }

        // Get the reaction members
        UnitDouble ignTemp = (UnitDouble)record.get("IGNITION_TEMPERATURE",
                false);
        Fuel.ManualReac.IIgnition ignition = ignTemp != null ? 
                new Fuel.ManualReac.TemperatureIgnite(ignTemp) : new Fuel.ManualReac.ImmediateIgnite();
        UnitDouble heatOfVap = (UnitDouble)record.get("HEAT_OF_VAPORIZATION", 
                false);

        // Return the reaction
        return new Fuel.ManualReac(heatRel, heatOfVap, ignition);
    }

    /**
     * Always returns a composition, even with an empty layer list, so callers test layers for
     * emptiness instead of null. BACKING is parsed for every record, so its warning can appear on
     * non-layered surfaces too.
     */
    private SurfComposition parseSurfComposition(FDSParseRecord record) throws FDSRecordFormatException {
        // Get the layers
        List<SurfComposition.SurfLayer> layers = parseLayers(record);

        // Get the other layer related stuff
        UnitDouble initTemp = (UnitDouble)record.get("TMP_INNER", 
                true);
        TimeFunction timeFn = parseTimeFunction(record, "TAU_T", 
                "RAMP_T");
        Backing backing = parseBacking(record);

        // Correct the layer divide
        Double layerDivide = record.getDouble("LAYER_DIVIDE", 
                true);
        // A negative LAYER_DIVIDE reverts to the default (null), and one above the layer count is
        // clamped. With two layers, 3.5 becomes 2.0 and 1.5 is kept.
        if(layerDivide != null) {
            // Correct the value
            String warningMsg = Intl.intl("LAYER_DIVIDE should be >= 0 and <= number of layers.");
            if(layerDivide < 0) { 
                layerDivide = null;
                addWarning(record, warningMsg,
                        Intl.intl("Using the default LAYER_DIVIDE value."));
            } else if(layerDivide > layers.size()) {
                layerDivide = (double)layers.size();
                addWarning(record, warningMsg, 
                        String.format(Intl.intl("Clamped the LAYER_DIVIDE to %d."), 
                                layers.size()));
            }
        }

        // Create the surface composition
        return new SurfComposition(initTemp, timeFn, backing, layerDivide, layers);
    }

    /**
     * Walks the MATL_ID grid over SURF_LAYER_DIMENSIONS[0] layers by [1] materials, pairing each
     * material with its MATL_MASS_FRACTION entry and its layer's THICKNESS. Layers with no
     * material are skipped, so later layers move up in the list. Messages still use the 1-based
     * grid index.
     */
    private List<SurfComposition.SurfLayer> parseLayers(FDSParseRecord record) throws FDSRecordFormatException {
        List<SurfComposition.SurfLayer> layers = new ArrayList<SurfComposition.SurfLayer>();
        
        // Get the array that will tell us if we have any layers
        FDSArray matlId = record.getArray("MATL_ID", false);
        // No MATL_ID, or only null entries, means a non-layered surface.
        if(matlId == null || !matlId.containsNonNull()) {
            return layers;
        }

        // Read the layer data first
        FDSArray thick = record.getArray("THICKNESS", true);
        FDSArray massFrac = record.getArray("MATL_MASS_FRACTION", true);

        // Read each layer
        for(int i = 0; i < FDS6Const.SURF_LAYER_DIMENSIONS[0]; ++i) {
            // Get the thickness
            UnitDouble td = (UnitDouble)thick.get(i);

            // Loop through each material and pull out the element if it is non-null
            List<SurfComposition.SurfLayer.SurfComponent> components = new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
            List<eltabex.domain.boundcond.mat.Material> missingMassFrac = new ArrayList<eltabex.domain.boundcond.mat.Material>();
            double massFracSum = 0.0;
            for(int ii = 0; ii < FDS6Const.SURF_LAYER_DIMENSIONS[1]; ++ii) {
                String matlStr = (String)matlId.get(i, ii);
                if(matlStr == null) continue;

                // Get the matl
                eltabex.domain.boundcond.mat.Material mat = getParsingInfo().findObject(
                        eltabex.domain.boundcond.mat.Material.class, matlStr);
                // An unknown material aborts the whole record instead of skipping the layer.
                if(mat == null) {
                    throw new FDSRecordFormatException(record,
                            String.format(Intl.intl("Could not find MATL %s."),
                                    matlStr));
                }

                // Get the mass fraction
                Double mf = (Double)massFrac.get(i, ii);
                if(mf == null) {
                    missingMassFrac.add(mat);
                } else {
                    massFracSum += mf;
                    components.add(new SurfComposition.SurfLayer.SurfComponent(mf, mat));
                }
            }

            // If we have components, then add the layer
            if(!components.isEmpty() || !missingMassFrac.isEmpty()) {
                // If there are no components, but only one missing mass frac, use 1.0
                if(components.isEmpty() && missingMassFrac.size() == 1) {
                    // A lone material with no fraction gets 1.0, so MATL_ID=A alone makes a pure
                    // layer of A.
                    components.add(new SurfComposition.SurfLayer.SurfComponent(1.0, missingMassFrac.get(0)));
                } else {
                    // Validate the mass fraction sum
                    if(massFracSum > 1.0000001) {
                        throw new FDSRecordFormatException(record,
                                String.format(Intl.intl("Material mass fractions in layer %d add to more than 1."),
                                    (i + 1)));
                    } else if(massFracSum < 0.9999999 && missingMassFrac.isEmpty()) {
                        throw new FDSRecordFormatException(record,
                                String.format(Intl.intl("Material mass fractions in layer %d add to less than 1."),
                                    (i + 1)));
                    }

                    // If any missing mass fractions, warn that they'll just divvy it up evenly
                    if(!missingMassFrac.isEmpty()) {
                        addWarning(record,
                                String.format(Intl.intl("A mass fraction was not specified for every material in layer %d."),
                                        (i + 1)),
                                String.format(Intl.intl("Distributing remaining mass fraction evenly among materials with no specified mass fraction."), 
                                        (i + 1)));

                        // Figure out the mass fraction
                        double mfv = (1.0 - massFracSum) / missingMassFrac.size();

                        // A zero remainder leaves the materials without fractions out of the layer
                        // entirely.
                        if(mfv != 0) {
                            for(eltabex.domain.boundcond.mat.Material mat : missingMassFrac) {
                                components.add(new eltabex.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent(
                                        mfv, mat));
                            }
                        }
                    }
                }                

                // Add the layer
                layers.add(new SurfComposition.SurfLayer(td, components));
            }
        }

        // Return the layers
        return layers;
    }

    /**
     * Status codes: 0 means new, 1 means identical to an existing object, 2 means duplicate.
     * Status 0 also covers a registered name with no replacement object. A duplicate whose new
     * surface is predefined returns 2 without a warning; any other duplicate warns first. process
     * then checks whether the existing surface is predefined.
     */
    @Override
    protected <T extends INamed> int existsStatus(
            FDSParseRecord record, T obj, 
            Class<T> type) {
        // Determine if it already exists
        if(!getNames(type).isRegistered(obj.getName())) {
            return 0;
        }
        if(findReplacementObject(type, obj.getName()) == null) {
            return 0;
        }
        IPyroObject existing = findObject(type, obj.getName());
        // Equality is decided by the objects' equals, so an identical redefinition is reported as
        // already present.
        if(existing != null && existing.equals(obj)) {
            return 1;
        }

        // Surfaces are allowed to have names that are duplicates so long as they
        // are the predefined surfaces
        if(((Surface)obj).isPredefined()) {
            return 2;
        }
        
        // Create a warning
        addWarning(
                record,
                String.format(
                        Intl.intl("Duplicate %1$s ID found: %2$s"),
                        record.getType(),
                        obj.getName()),
                String.format(
                        Intl.intl("Adding to additional records section."),
                        record.getType()));
        return 2;
    }
    
    /**
     * After all records, burner temperature regulation on every flattened surface is migrated. The
     * text returned by the migration is appended to the container's unprocessed records.
     */
    @Override
    public void postProcess() throws FDSRecordFormatException {
        // Migrate burner temperature regulation and append the result to the unprocessed records
        String desc = EltaBexObjectInputStream.migrateBurnerTempRegToAdvanced(getParsingInfo()
                .getContainer().getSurfaceMgr().flatten(), null);
        getParsingInfo().getContainer().setUnprocessedRecords(getParsingInfo()
                .getContainer().getUnprocessedRecords() + desc);
    }
}
