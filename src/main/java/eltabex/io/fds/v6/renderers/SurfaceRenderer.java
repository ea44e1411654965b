/*
 * Turns surface objects into FDS SURF records, and picks up the default surface from the
 * simulation parameters. For a Surface, render(owner, obj) builds one record with its ID, FYI,
 * color, DEFAULT flag and diffuse texture. It then hands the surface description to an overloaded
 * render method chosen by its runtime type, and that method fills in the physics keywords through
 * shared helpers for geometry, temperature, air flow, injections and layers. Helpers that need a
 * time ramp put it into a per-surface map keyed by a generated ID, and RampRenderer writes those
 * ramps right after the SURF record. The default surface is held in a field between calls, so a
 * SimParams object must be rendered before the surfaces for any DEFAULT flag to appear.
 */
package eltabex.io.fds.v6.renderers;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.AirDuct;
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
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

/**
 * Handles rendering of &amp;SURFs
 *
 * <p>Also picks up the default surface from the sim params object
 */
public class SurfaceRenderer extends AFDS6Renderer {

    //surface names predefined by FDS, never written out
    private static Set<String> s_fdsPredefNames = Sets.fromArrayHS(new String[]{"INERT", "MIRROR", "OPEN", "HVAC",
            "PERIODIC"});

    private final ExSpecRenderer d_specRenderer;
    /**
     * Passed to RampRenderer.createID and to the inherited time-function helpers when ramp IDs are
     * generated.
     */
    private final FDSNameMap d_nameMap;
    /**
     * Supplies the zone indices written for LEAK_PATH connections.
     */
    private final ZoneRenderer d_zoneRenderer;
    /**
     * Handed to RampRenderer.render when the collected ramps are written.
     */
    private final PinConnectionRenderer d_pinConns;
    /**
     * Maps texture images to the file names to write; an image missing from this map falls back to
     * the base name of its own file.
     */
    private final Map<IImage, String> d_imgFNMap;

    /**
     * Null until a SimParams object is rendered, so surfaces rendered earlier are never flagged
     * DEFAULT.
     */
    private Surface d_defaultSurface;

    /**
     * Stores the collaborators only; the default surface starts unset.
     */
    public SurfaceRenderer(FDSNameMap nameMap,
            ExSpecRenderer specRenderer, ZoneRenderer zoneRenderer,
            PinConnectionRenderer pinConns, Map<IImage, String> imgFNMap) {
        d_specRenderer = specRenderer;
        d_nameMap = nameMap;
        d_zoneRenderer = zoneRenderer;
        d_pinConns = pinConns;
        d_imgFNMap = imgFNMap;
        d_defaultSurface = null;
    }

    @Override
    public void getPyroTypes(final Set<Class<? extends IPyroObject>> targetSet) {
        targetSet.add(Surface.class);
        //for grabbing the default surface
        targetSet.add(SimParams.class);
    }

    @Override
    public boolean render(IFDSRecordRenderer owner, IPyroObject obj) {
        // Exact class comparison, so only a plain SimParams takes this branch; it writes no record
        // and only updates d_defaultSurface for later calls.
        if (obj.getClass().equals(SimParams.class)) {
            d_defaultSurface = ((SimParams) obj).getMisc().getSurfDefault();
            return true;
        }
        final Surface src = (Surface) obj;
        // FDS already defines these names, so they produce no record and the caller is told false.
        if (s_fdsPredefNames.contains(src.getName())) {
            return false;
        }
        final FDSRenderRecord surfR = FDS6Const.newRenderRecord("SURF");
        surfR.setValue("ID", src.getName());
        // getFYI must not return null here; whitespace-only text is trimmed to empty and left out.
        String fyi = src.getFYI().trim();
        if (fyi.length() > 0) {
            surfR.setValue("FYI", fyi);
        }

        // Inherited helper that writes the color under RGB or COLOR, plus TRANSPARENCY.
        renderColor(surfR, true, src.getColor(), "RGB", "COLOR", "TRANSPARENCY");
        renderDefault(surfR, src);

        final Material appearance = src.getAppearance();
        if (appearance != null) {
            Texture tex;
            // Only the diffuse channel is exported as a texture map, with the material's width and
            // height as its size.
            tex = appearance.getAttributes().getTexture(MatChannel.DIFFUSE);
            if (tex != null && tex.image != null) {
                String fn = d_imgFNMap.get(tex.image);
                // Example: an image loaded from "textures/wood.png" with no entry in the map is
                // written as "wood.png".
                if (fn == null) {
                    fn = new File(tex.image.getFilename()).getName();
                }
                surfR.setValue("TEXTURE_MAP", fn);
                surfR.setValue("TEXTURE_WIDTH", appearance.getWidth(), false);
                surfR.setValue("TEXTURE_HEIGHT", appearance.getHeight(), false);
            }
        }
        // Collects every ramp this surface needs, keyed by ID; a repeated ID replaces the earlier
        // ramp. Being a HashMap, it keeps no insertion order.
        Map<String, Ramp> rampSink = new HashMap<>();

        // Dispatches on the description type to fill in the physics keywords.
        render(surfR, rampSink, src, src.getSurfDesc());

        renderCustomFDSProps(surfR, src);

        // The multi-line setting is pushed and popped around this one record so that it does not
        // carry over to later records.
        owner.props().pushProps();
        owner.props().setRenderMultiLine(true); //surfaces can get really big, regardless of scale
        owner.render(surfR, obj);
        owner.props().popProps();

        // Ramps are written after the SURF record that names them, and this happens only for
        // surfaces that produced a record.
        RampRenderer.render(owner, rampSink, d_pinConns);
        return true;
    }

    private void render(FDSRenderRecord destRecord,
            Map<String, Ramp> rampSink, Surface src, ISurfDesc desc) {
        // First match wins in this chain, so a type that extends an earlier-listed class uses that
        // class's method; a description matching none of them adds nothing.
        if (desc instanceof SurfDescStatic.Inert) {
            render(destRecord, (SurfDescStatic.Inert) desc);
        } else if (desc instanceof SurfDescStatic.Adiabatic) {
            render(destRecord, (SurfDescStatic.Adiabatic) desc);
        } else if (desc instanceof BurnerSurfDesc) {
            render(destRecord, rampSink, src, (BurnerSurfDesc) desc);
        } else if (desc instanceof LayeredSurfDesc) {
            render(destRecord, rampSink, src, (LayeredSurfDesc) desc);
        } else if (desc instanceof GeneralSurfDesc) {
            render(destRecord, rampSink, src, (GeneralSurfDesc) desc);
        } else if (desc instanceof ConstantTempSurfDesc) {
            render(destRecord, rampSink, src, (ConstantTempSurfDesc) desc);
        } else if (desc instanceof InFlowSurfDesc) {
            render(destRecord, rampSink, src, (InFlowSurfDesc) desc);
        } else if (desc instanceof BlowerSurfDesc) {
            render(destRecord, rampSink, src, (BlowerSurfDesc) desc);
        } else if (desc instanceof LeakSurfDesc) {
            render(destRecord, rampSink, src, (LeakSurfDesc) desc);
        }
    }

    /**
     * Inert surfaces add no keywords beyond the common ones written in render(owner, obj).
     */
    private void render(FDSRenderRecord destRecord, SurfDescStatic.Inert desc) {
        //renders nothing
    }

    /**
     * Adiabatic is written as a single flag, with no temperature regulation.
     */
    private void render(FDSRenderRecord destRecord, SurfDescStatic.Adiabatic desc) {
        destRecord.setValue("ADIABATIC", true);
    }

    /**
     * A leak surface writes only its zone pair as LEAK_PATH.
     */
    private void render(FDSRenderRecord destRecord, Map<String, Ramp> rampSink, Surface src, LeakSurfDesc desc) {
        renderZoneConnection(destRecord, "LEAK_PATH", desc.d_leak);
    }

    /**
     * Burner temperatures are passed with assumeTInKel set to true; heat release comes before
     * temperature, particles and geometry.
     */
    private void render(FDSRenderRecord destRecord, Map<String, Ramp> rampSink, Surface src, BurnerSurfDesc desc) {
        renderHeatRelease(destRecord, rampSink, src, desc.d_heatRelease);
        renderTempRegulation(destRecord, d_nameMap, rampSink, src, desc.d_temperature, true);
        renderParticlInj(destRecord, rampSink, src, desc.d_partInj);
        renderGeometry(destRecord, desc.d_geometry);
    }

    /**
     * Air flow and heat release may be null and are then skipped, but the temperature regulation
     * is dereferenced and must be present. Heat release is written last, after the species
     * injections.
     */
    private void render(FDSRenderRecord destRecord,
            Map<String, Ramp> rampSink, Surface src,
            GeneralSurfDesc desc) {
        // an imported surface that only injects particles or species has no air flow or heat release
        if (desc.d_airflow != null)
            renderAirFlow(destRecord, rampSink, src, desc.d_airflow, false);
        renderTempRegulation(destRecord, d_nameMap, rampSink, src, desc.d_tempReg, false);
        renderParticlInj(destRecord, rampSink, src, desc.d_partInj);
        renderSpecInjs(destRecord, rampSink, src, desc.d_specInj);
        renderGeometry(destRecord, desc.d_geometry);
        if (desc.d_heatRelease != null)
            renderHeatRelease(destRecord, rampSink, src, desc.d_heatRelease);
    }

    private void render(FDSRenderRecord destRecord,
            Map<String, Ramp> rampSink, Surface src,
            ConstantTempSurfDesc desc) {
        // Constant-temperature surfaces, like burners, pass true for assumeTInKel.
        renderTempRegulation(destRecord, d_nameMap, rampSink, src, desc.d_tempReg, true);
        renderParticlInj(destRecord, rampSink, src, desc.d_partInj);
        renderGeometry(destRecord, desc.d_geometry);
    }

    /**
     * Inflow writes the plain flow value without the sign flip used by blowers.
     */
    private void render(FDSRenderRecord destRecord, Map<String, Ramp> rampSink, Surface src, InFlowSurfDesc desc) {
        renderTempRegulation(destRecord, d_nameMap, rampSink, src, desc.d_temperature, false);
        renderAirFlow(destRecord, rampSink, src, desc.d_airFlow, false);
    }

    private void render(FDSRenderRecord destRecord, Map<String, Ramp> rampSink, Surface src, BlowerSurfDesc desc) {
        renderTempRegulation(destRecord, d_nameMap, rampSink, src, desc.d_tempReg, false);
        // useChill set to true negates the flow value and also writes the species injections
        // attached to the rate.
        renderAirFlow(destRecord, rampSink, src, desc.d_airFlow, true);
        renderParticlInj(destRecord, rampSink, src, desc.d_partInj);
        renderGeometry(destRecord, desc.d_geometry);
    }

    /**
     * Layered surfaces write the leak path, temperature, reaction, burn-away flag, layer
     * composition, injections and geometry, in that order.
     */
    private void render(FDSRenderRecord destRecord,
            Map<String, Ramp> rampSink, Surface src,
            LayeredSurfDesc desc) {
        renderZoneConnection(destRecord, "LEAK_PATH", desc.d_leakPath);
        renderTempRegulation(destRecord, d_nameMap, rampSink, src, desc.d_temperature, false);
        renderReaction(destRecord, rampSink, src, desc.d_iReac);
        // Upper-cased at run time, so the keyword written is BURN_AWAY.
        destRecord.setValue("burn_away".toUpperCase(), desc.d_burnAway, false);

        renderSurfComp(destRecord, rampSink, src, desc.d_surfComp);
        renderParticlInj(destRecord, rampSink, src, desc.d_partInj);
        renderSpecInjs(destRecord, rampSink, src, desc.d_specInj);
        renderGeometry(destRecord, desc.d_geometry);
    }

    private void renderDefault(FDSRenderRecord destRecord, Surface src) {
        // Matched with equals against the surface captured from SimParams; while that field is
        // null, no surface matches.
        if (src.equals(d_defaultSurface)) {
            destRecord.setValue("DEFAULT", true);
        }
    }

    private void renderGeometry(FDSRenderRecord destRecord, IGeometry geom) {
        // Default, null or unknown geometry writes nothing, leaving FDS to use its own default.
        if (geom instanceof IGeometry.Default) {
            return; //fds defaults
        } else if (geom instanceof IGeometry.Cartesian) {
            IGeometry.Cartesian cart = (IGeometry.Cartesian) geom;
            destRecord.setValue("GEOMETRY", "CARTESIAN");
            destRecord.setValue("LENGTH", cart.length);
            destRecord.setValue("WIDTH", cart.width);
            // Thickness goes into a one-dimensional array sized by the first layer dimension, with
            // the Cartesian thickness in slot 0.
            FDSArray thickArr = new FDSArray(new int[]{FDS6Const.SURF_LAYER_DIMENSIONS[0]});
            thickArr.set(cart.thickness, new int[]{0});
            if (cart.thickness != null) {
                destRecord.setValue("THICKNESS", thickArr);

            }

        } else if (geom instanceof IGeometry.Cylindrical) {
            IGeometry.Cylindrical cyl = (IGeometry.Cylindrical) geom;
            destRecord.setValue("GEOMETRY", "CYLINDRICAL");
            destRecord.setValue("LENGTH", cyl.length);
            // Inner radius takes precedence, so at most one of INNER_RADIUS and RADIUS is written.
            if (cyl.innerRadius != null) {
                destRecord.setValue("INNER_RADIUS", cyl.innerRadius);
            } else if (cyl.radius != null) {
                destRecord.setValue("RADIUS", cyl.radius);
            }
        } else if (geom instanceof IGeometry.Spherical) {
            IGeometry.Spherical sph = (IGeometry.Spherical) geom;
            destRecord.setValue("GEOMETRY", "SPHERICAL");
            // Same precedence as the cylindrical case: inner radius first, then radius.
            if (sph.innerRadius != null) {
                destRecord.setValue("INNER_RADIUS", sph.innerRadius);
            } else if (sph.radius != null) {
                destRecord.setValue("RADIUS", sph.radius);
            }

        }
    }

    /**
     * Fills four parallel arrays, one slot per injection in iteration order, and writes each array
     * as a list. A slot that does not apply stays null: for example, a TanH injection with tau 5 s
     * followed by a custom ramp gives TAU_MF [5 s, null] and RAMP_MF [null, rampID].
     */
    private void renderSpecInjs(FDSRenderRecord destRecord,
            Map<String, Ramp> rampSink, Surface src,
            SpecInjList injs) {

        if (injs == null) {
            return;
        }
        Collection<SpeciesInjection> c = injs.getInjections();

        Object[] massFluxVals = new Object[c.size()];
        UnitDouble[] tauMFVals = new UnitDouble[c.size()];
        String[] specNames = new String[c.size()];
        String[] rampMFNames = new String[c.size()];
        int idx = 0;
        for (SpeciesInjection i : injs.getInjections()) {
            renderSpecInj(i, idx, src, rampSink, massFluxVals, tauMFVals, specNames, rampMFNames);
            idx++;
        }

        // injType 0 selects MASS_FLUX, and any other value selects MASS_FRACTION for the same
        // value array.
        destRecord.setValue((injs.injType == 0 ? "MASS_FLUX" : "MASS_FRACTION"),
                Arrays.asList(massFluxVals), false);

        destRecord.setValue("SPEC_ID", Arrays.asList(specNames), false);
        destRecord.setValue("RAMP_MF", Arrays.asList(rampMFNames), false);
        destRecord.setValue("TAU_MF", Arrays.asList(tauMFVals), false);
    }

    //prefers modification of dest over allocation
    private void renderSpecInj(SpeciesInjection in, int idx, Surface src,
            Map<String, Ramp> rampSink, Object[] massFluxVals,
            UnitDouble[] tauMFVals, String[] specNames,
            String[] rampMFNames) {

        // Writes slot idx of each array supplied by the caller; the caller advances idx once per
        // injection.
        massFluxVals[idx] = in.val;
        specNames[idx] = in.species.getName();
        if (in.func instanceof TimeFunction.TanH) {
            tauMFVals[idx] = ((TimeFunction.TanH) in.func).val; /*tau is just amount of time it takes to jump from 0
             to the current value. fds automagically initialized 
             autoramp at 0*/
        } else if (in.func instanceof TimeFunction.TSquared) {
            // Example: a t-squared time of 10 s is written as TAU_MF -10 s.
            tauMFVals[idx] = ((TimeFunction.TSquared) in.func).val.negate(); //t squared is just the negative version of tanh
        } else {
            // Any function that is neither TanH nor TSquared is cast to Custom; its ramp goes into
            // rampSink under a generated ID, and that ID is what RAMP_MF refers to.
            final Ramp ramp = ((TimeFunction.Custom) in.func).val;
            final String rampID = RampRenderer.createID(d_nameMap, src.getName(), "RAMP_MF");
            rampSink.put(rampID, ramp);
            rampMFNames[idx] = rampID;
        }
    }

    private void renderParticlInj(FDSRenderRecord destRecord,
            Map<String, Ramp> rampSink, Surface src,
            ParticleInjection partInj) {

        // Without an injection or a particle, no particle keyword is written at all.
        if (partInj == null || partInj.getParticle() == null) {
            return;
        }
        destRecord.setValue("PART_ID", partInj.getParticle().getName());
        destRecord.setValue("NPPC", partInj.d_numPartsPerCell, false);
        //do nothing if mass flux is not set
        if (partInj.getMassFlux() == null
                || ((UnitDouble) partInj.getMassFlux().val).getValueNoUnit() == 0) {
            //given that mass flux isnt set, we can't set anything else
        } else {
            // Written only when a mass flux is set and non-zero; its time function then goes out
            // under RAMP_PART or TAU_PART.
            destRecord.setValue("PARTICLE_MASS_FLUX", partInj.getMassFlux().val, false);
            renderTimeFunc(destRecord, d_nameMap, rampSink, src.getName(), partInj.getMassFlux().func,
                    "RAMP_PART", "TAU_PART");
        }
        // DT_INSERT is written whether or not a mass flux was set.
        destRecord.setValue("DT_INSERT", partInj.d_dtInsert, false);
    }

    /**
     * Maps the backing type to an FDS keyword. An air gap becomes VOID and also writes its air
     * temperature as TMP_BACK. Other backing types leave the keyword null when it is passed on.
     */
    private void renderBacking(FDSRenderRecord destRecord, Backing backing) {
        String fdsBacking = null;
        if (backing instanceof Backing.AirGap) {
            fdsBacking = "VOID";
            destRecord.setValue("TMP_BACK", ((Backing.AirGap) backing).d_airTemp, false);
        } else if (backing instanceof Backing.Exposed) {
            fdsBacking = "EXPOSED";
        } else if (backing instanceof Backing.Insulated) {
            fdsBacking = "INSULATED";
        }
        destRecord.setValue("BACKING", fdsBacking, false);
    }

    private void renderHeatRelease(FDSRenderRecord destRecord, Map<String, Ramp> rampSink, Surface src, HeatRelease heatRelease) {
        // HRRType selects a per-area heat release rate; any other type is written as a per-area
        // mass loss rate. Both use the RAMP_Q and TAU_Q names.
        String hrType = (heatRelease.d_type instanceof HeatRelease.HRRType ? "HRRPUA" : "MLRPUA");
        renderTVal(destRecord, d_nameMap, rampSink, src.getName(), heatRelease.d_type,
                hrType, "RAMP_Q", "TAU_Q", true);
        destRecord.setValue("E_COEFFICIENT", heatRelease.d_extingCoeff, false);
    }

    /**
     * Static, with the name map passed in, so it does not depend on this instance's fields. A
     * logarithmic law takes precedence over a heat transfer coefficient, and the thermal condition
     * checks below are tried in order, the first match winning.
     */
    public static void renderTempRegulation(FDSRenderRecord destRecord,
            FDSNameMap nameSource, Map<String, Ramp> rampSink,
            Surface src, TempRegulation tempReg, boolean assumeTInKel) {

        if (tempReg.d_logarithmic) {
            destRecord.setValue("HEAT_TRANSFER_MODEL", "LOGLAW");
        } else if (tempReg.d_htCoef != null) {
            destRecord.setValue("HEAT_TRANSFER_COEFFICIENT", tempReg.d_htCoef);
        }

        if (tempReg.isAdiabaticTR()) {
            destRecord.setValue("ADIABATIC", true);
        } else if (tempReg.isNetHeatFluxTR()) {
            destRecord.setValue("NET_HEAT_FLUX", tempReg.d_thermalBCs.d_netHeatFlux);
            destRecord.setValue("EMISSIVITY", tempReg.d_thermalBCs.d_emissivity, false);

        } else if (tempReg.isGrossFluxTR()) {
            // assumeTInKel is forwarded as setValue's third argument only for this gross-flux
            // TMP_FRONT.
            destRecord.setValue("TMP_FRONT", tempReg.d_thermalBCs.d_temperature, assumeTInKel);
            destRecord.setValue("EMISSIVITY", tempReg.d_thermalBCs.d_emissivity, false);
            destRecord.setValue("CONVECTIVE_HEAT_FLUX", tempReg.d_thermalBCs.d_heatFlux, false);
            String rampName = "RAMP_T", tauName = "TAU_T";
            // Example: with a convective heat flux of 0, the ramp-up goes out as RAMP_T or TAU_T;
            // with any non-zero flux, it goes out as RAMP_Q or TAU_Q.
            if (tempReg.d_thermalBCs.d_heatFlux.getValueNoUnit() != 0) {
                //the heat flux part comes first in fds, need to use a different tau/ramp name
                rampName = "RAMP_Q";
                tauName = "TAU_Q";
            }
            renderTimeFunc(destRecord, nameSource, rampSink, src.getName(), tempReg.d_thermalBCs.d_rampup, rampName, tauName);

        } else if (tempReg.isFixedTempTR()) {

            // A fixed temperature writes TMP_FRONT and emissivity only, with no ramp.
            destRecord.setValue("TMP_FRONT", tempReg.d_thermalBCs.d_temperature);
            destRecord.setValue("EMISSIVITY", tempReg.d_thermalBCs.d_emissivity, false);
        } else if (tempReg.isCalcTempTR()) {
            destRecord.setValue("EMISSIVITY", tempReg.d_thermalBCs.d_emissivity, false);
        }

    }

    private void renderAirDuct(FDSRenderRecord destRecord, AirDuct duct) {
        if (duct == null) {
            return;
        }
        Zone[] refZones = duct.d_ductPath.getZones();
        if (refZones[0] != null && refZones[1] != null) {
            return;
        }
    }

    /**
     * Writes the indices of the two zones the path joins. It is skipped when the path or either
     * zone end is null, and getZones must return at least two entries.
     */
    private void renderZoneConnection(FDSRenderRecord destRecord, String connType, ZonePath path) {
        if (path == null) {
            return;
        }

        Zone[] refZones = path.getZones();
        if (refZones[0] == null || refZones[1] == null) {
            return;
        }

        Integer[] zoneIdxs = new Integer[2];
        zoneIdxs[0] = d_zoneRenderer.indexOf(refZones[0]);
        zoneIdxs[1] = d_zoneRenderer.indexOf(refZones[1]);

        destRecord.setValue(connType, new FDSArray(zoneIdxs));
    }

    private void renderAirFlow(FDSRenderRecord destRecord,
            Map<String, Ramp> rampSink, Surface src,
            AirFlow airflow, boolean useChill) {

        // Only a value-based rate carries a magnitude. NormalVel becomes VEL, VolumeFlux becomes
        // VOLUME_FLOW, and any other value rate becomes MASS_FLUX_TOTAL.
        if (airflow.d_rate instanceof AirFlow.ValRate) {
            String fdsName;
            if (airflow.d_rate instanceof AirFlow.NormalVel) {
                fdsName = "VEL";
            } else if (airflow.d_rate instanceof AirFlow.VolumeFlux) {
                fdsName = "VOLUME_FLOW";
            } else {
                fdsName = "MASS_FLUX_TOTAL";
            }
            AirFlow.ValRate vFlux = (AirFlow.ValRate) airflow.d_rate;
            // Example: a blower with a normal velocity of 0.5 m/s writes VEL -0.5 m/s, and an
            // inflow surface writes VEL 0.5 m/s.
            if (useChill) {
                destRecord.setValue(fdsName, vFlux.val.negate(), true);
            } else {
                destRecord.setValue(fdsName, vFlux.val, true);
            }
        }

        // The time function and the tangential velocity are written for every rate type, including
        // those without a value.
        renderTimeFunc(destRecord, d_nameMap, rampSink, src.getName(), airflow.d_rate.func, "RAMP_V", "TAU_V");

        // The two tangential velocity components are written together as one two-element array.
        destRecord.setValue("VEL_T", new FDSArray(airflow.d_rate.tanVelU, airflow.d_rate.tanVelV), false);

        // Only the atmospheric profile writes extra keywords, PLE and Z0; an unrecognised profile
        // writes no PROFILE.
        if (airflow.d_profile instanceof AirFlow.TopHatProf) {
            destRecord.setValue("PROFILE", FDS6Const.TOP_HAT, false);
        } else if (airflow.d_profile instanceof AirFlow.ParabolicProf) {
            destRecord.setValue("PROFILE", "PARABOLIC", false);
        } else if (airflow.d_profile instanceof AirFlow.AtmosphericProf) {
            destRecord.setValue("PROFILE", "ATMOSPHERIC", false);
            AirFlow.AtmosphericProf atmos = (AirFlow.AtmosphericProf) airflow.d_profile;
            destRecord.setValue("PLE", atmos.d_exponent, false);
            destRecord.setValue("Z0", atmos.d_origin, false);
        }
        if (useChill) {
            renderSpecInjs(destRecord, rampSink, src, airflow.d_rate.specInj);
        }
    }

    private void renderReaction(FDSRenderRecord destRecord, Map<String, Ramp> rampSink, Surface src, Fuel.IReaction iReac) {
        // A material-driven reaction takes its behavior from the materials, so nothing is written
        // here. Every other reaction is cast to ManualReac.
        if (iReac instanceof Fuel.MaterialReac) { //nothing to render
            return;
        }

        Fuel.ManualReac m = (Fuel.ManualReac) iReac;
        // A manual reaction reuses the heat release helper, so it writes HRRPUA or MLRPUA and the
        // Q ramp names.
        renderHeatRelease(destRecord, rampSink, src, m.d_heatRelease);
        destRecord.setValue("HEAT_OF_VAPORIZATION", m.d_heatOfVap, true);

        // Only temperature-based ignition produces a keyword.
        if (m.d_ignition instanceof Fuel.ManualReac.TemperatureIgnite) {
            destRecord.setValue("IGNITION_TEMPERATURE", ((Fuel.ManualReac.TemperatureIgnite) m.d_ignition).d_temperature, true);
        } //energy ignition not supported
    }

    /**
     * Writes inner temperature, temperature ramp, backing and the layer tables. Layer i fills row
     * i of the material and fraction tables and slot i of the thickness array; component j of that
     * layer fills column j. For example, a first layer of two materials fills MATL_ID (0,0) and
     * (0,1).
     */
    private void renderSurfComp(FDSRenderRecord destRecord,
            Map<String, Ramp> rampSink, Surface src,
            SurfComposition surfComp) {
        destRecord.setValue("TMP_INNER", surfComp.d_initInnerTemp, false);
        renderTimeFunc(destRecord, d_nameMap, rampSink, src.getName(), surfComp.d_tempRamp, "RAMP_T", "TAU_T");
        renderBacking(destRecord, surfComp.d_backing);

        FDSArray matIDs = new FDSArray(FDS6Const.SURF_LAYER_DIMENSIONS);
        FDSArray fractions = new FDSArray(FDS6Const.SURF_LAYER_DIMENSIONS);
        FDSArray thicknesses = new FDSArray(new int[]{FDS6Const.SURF_LAYER_DIMENSIONS[0]});
        // One index pair is reused for every set call; idx[0] is the layer and idx[1] the
        // component within it.
        int[] idx = new int[2];
        for (int i = 0; i < surfComp.d_layers.size(); i++) {
            SurfComposition.SurfLayer l = surfComp.d_layers.get(i);
            thicknesses.set(l.d_thickness, new int[]{i});
            idx[0] = i;
            int j = 0;
            for (SurfComposition.SurfLayer.SurfComponent c : l.getComponents()) {
                idx[1] = j++;
                fractions.set(c.d_massFraction, idx);
                matIDs.set(c.d_material.getName(), idx);
            }
        }
        destRecord.setValue("MATL_ID", matIDs);
        destRecord.setValue("MATL_MASS_FRACTION", fractions, false);
        destRecord.setValue("THICKNESS", thicknesses);
        // LAYER_DIVIDE is written from the composition as is, after the layer tables.
        destRecord.setValue("LAYER_DIVIDE", surfComp.d_layerDivide, false);
    }

}
