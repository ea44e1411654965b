/*
 * Builds a model holding one device for each generated quantity plus several extra device kinds,
 * renders it to FDS text, parses that text into a fresh model and checks each device survives by
 * name and equality. Before each test, setUp creates a new application and fills its mediator
 * through generateAllQuantities. testRoundtrip then reads the same mediator as the source.
 * Sprinklers, sprinkler links and layer measurers are rendered but not compared.
 */
package eltabex.io.fds.v6.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/**
 * Round-trips devices for all quantities through FDS rendering and parsing.
 *
 */
public class QuantityTest extends TestCase
{
    /**
     * Source application, replaced before every test method by setUp, so devices never accumulate
     * across tests.
     */
    private EltaBex d_app;

    @Override
    protected void setUp() throws Exception
    {
        d_app=new EltaBex();
        generateAllQuantities(d_app.getMediator());
    }

    /**
     * Gathers every device in one list and adds them with a single AddTask. It calls
     * iterator().next() on the heat, smoke, sprinkler-link and spray model sets without a check,
     * so each must already hold at least one entry or NoSuchElementException is thrown.
     */
    public static void generateAllQuantities(PyroMod mod)
    {
        // Ensure at least one material exists
        if(mod.getMaterialMgr().flatten().isEmpty())
            mod.getTaskManager().exec(new AddTask(mod.getMaterialMgr(),
                new Material("material")),"Add Test Material");

        // Build a device for every supported quantity
        List<IDevice> devs = new ArrayList<>();
        List<IQuantity> quants=QuantityUtil.generateAllQuantities(
            mod,Filters.acceptAll(Quantity.class),
            true);
        // Post-incremented into names: the seven extra devices become MISC_DEVC1 to MISC_DEVC7. It
        // is reset to 1 for each family, so names stay unique only through their differing
        // prefixes.
        int digit = 1;

        // Extra types of devices not covered based on quantity model
        AspiratorSampler uss = new AspiratorSampler("MISC_DEVC"+digit++, new FreePointLoc());
        Aspirator as = new Aspirator("MISC_DEVC"+digit++, new FreePointLoc());
        // The aspirator refers to the sampler through its sampler line, which is why both are
        // added to the list.
        as.setSamplerLine(new Aspirator.SamplerLine(uss));
        devs.add(uss);
        devs.add(as);
        // A zero-length segment at the origin is enough here, since only the round trip of the
        // device is checked.
        devs.add(new PathObscurationMeasurer("MISC_DEVC"+digit++,
                    new UnitLineSeg3D(new Point3d(0,0,0), new Point3d(0,0,0), SI.METER)));
        devs.add(new HeatDetector("MISC_DEVC"+digit++, (HeatLinkModel) mod.getHeatLinkModels().flatten().iterator().next(),
                    new FreePointLoc()));
        devs.add(new SmokeDetector("MISC_DEVC"+digit++, (SmokeLinkModel) mod.getSmokeLinkModels().flatten().iterator().next(),
                    new FreePointLoc()));
        devs.add(new SprinklerLink("MISC_DEVC"+digit++, (SprinklerLinkModel) mod.getSprinklerLinkModels().flatten().iterator().next(),
                    new FreePointLoc()));
        devs.add(new LayerMeasurer("MISC_DEVC"+digit++, true, true, true,
                    new UnitLineSeg3D(new Point3d(), new Point3d(), SI.METER)));

        // Add gas point devices
        digit=1;
        // Keeps only the quantities whose base Quantity passes the gas point measurer's filter.
        for(IQuantity q : filter(quants,GasPointMeasurer.getQuantityFilter()))
        {
            GasPointMeasurer m;
            String name = "GAS"+digit++;
            // The thermocouple quantity gets its own Thermocouple class rather than a generic gas
            // point measurer.
            if(q.get() == Quantity.THERMOCOUPLE)
                m = new Thermocouple(name, new FreePointLoc());
            else
                m = new GasPointMeasurer(name, q, new FreePointLoc());
            devs.add(m);
        }

        // Solid point devices
        digit=1;
        for(IQuantity q : filter(quants,SolidPointMeasurer.getQuantityFilter()))
        {
            AttachedPointLoc loc = new AttachedPointLoc();
            String name = "SOLID"+digit++; 
            SolidPointMeasurer m;
            // Four quantities map to dedicated subclasses. The solid density case casts to
            // ObjectQuantity, so that quantity must be generated as one. Every other quantity uses
            // the generic SolidPointMeasurer.
            switch(q.get())
            {
                case GAUGE_HEAT_FLUX:
                    m=new GaugeHeatFluxMeasurer(name,SIUS.newud(0.0, 1), loc);
                    break;
                case INSIDE_WALL_TEMPERATURE:
                    m=new InnerTempMeasurer(name, loc);
                    break;
                case PRESSURE_COEFFICIENT:
                    m=new PressureCoeffMeasurer(name, loc);
                    break;
                case MATL_SOLID_DENSITY:
                    m=new SolidDensityMeasurer(name, (ObjectQuantity) q, loc);
                    break;
                default:
                    m=new SolidPointMeasurer(name, q, loc);
            }
            devs.add(m);
        }

        // Flow devices
        digit=1;
        for(IQuantity q : filter(quants,FlowMeasurer.getQuantityFilter()))
        {
            // Three measurers per quantity, differing only in the trailing int (2, 0, 1). The
            // first quantity yields FLOW1 to FLOW3, the second FLOW4 to FLOW6.
            devs.add(new FlowMeasurer("FLOW"+digit++, q, new AARectangle(), 2));
            devs.add(new FlowMeasurer("FLOW"+digit++, q, new AARectangle(), 0));
            devs.add(new FlowMeasurer("FLOW"+digit++, q, new AARectangle(), 1));
        }

        // Box devices
        digit=1;
        for(IQuantity q : filter(quants,AABoxMeasurer.getQuantityFilter()))
        {
            // A unit cube from 0 to 1 metre on every axis.
            devs.add(new AABoxMeasurer("AABOX"+digit++, q, new UnitAABox(new AABox(
                            0,0,0,1,1,1),SI.METER)));
        }

        // Sprinkler
        digit=1;
        for(IQuantity q : filter(quants,Sprinkler.QuantityModel.getQuantityFilter()))
        {
            // The quantity model starts at 0.0 in the unit type of the base quantity, paired with
            // the first spray model found.
            devs.add(new Sprinkler("SPRK"+digit++, (SprayModel) mod.getSprayModels().flatten().iterator().next(),
                         new Sprinkler.QuantityModel(q, SIUS.newud(0.0, q.get().unitType)),
                         new FreePointLoc()));
        }

        // Add all the devices
        mod.getTaskManager().exec(new AddTask(mod.getDevices(),devs),"Add Test Devices");
    }

    /**
     * Filters quantities by applying the given filter to their base quantity.
     *
     */
    private static Collection<? extends IQuantity> filter(List<IQuantity> quants, final Predicate<Quantity> filter)
    {
        // Adapts the Predicate on Quantity to IQuantity by testing item.get(), so derived
        // quantities are filtered by their base.
        return theUtil.filter(quants, new Predicate<IQuantity>() {
            @Override
            public boolean test(IQuantity item)
            {
                return filter.test(item.get());
            }
        });
    }

    /**
     * Actually perform the test.
     *
     */
    public void testRoundtrip()
    {
        // Render to FDS throwaway
        FDSRenderer rend = FDS.newRenderer(d_app.getMediator());
        // Output collects into a string using the application's FDS render properties, so the
        // parser below reads exactly what was rendered.
        FDSStringRenderer sr = new FDSStringRenderer(d_app.getFDSRenderProps());
        // Renders every object in the source model. The empty map is passed as the second
        // argument.
        rend.renderAllObjects(sr, Collections.emptyMap());
        String out = sr.toString();

        // Parser in FDS
        FDSParser parser = FDS.newParser(6);
        // Automatic proxy updates are turned off before parsing into this new model.
        PyroMod parsed = new PyroMod(false);
        parsed.setAutoProxUpdate(false);
        try { parser.parseBuffer(out, parsed); }
        catch(Exception e) { assert(false); }

        // Check them equal
        PyroMod src = d_app.getMediator(), dest = parsed;
        int tested=0;
        // Walks the source devices. Each one counted in tested must have a parsed match.
        for(IDevice obj : src.getDevices().flatten())
        {
            // These three device kinds are skipped before lookup, so they never count toward
            // tested.
            if(obj instanceof Sprinkler || obj instanceof SprinklerLink ||
                    obj instanceof LayerMeasurer) continue;
            // Looks up by name, which relies on the unique names built in generateAllQuantities.
            IDevice parsedObj = dest.getDevices().get(obj.getName());
            assertNotNull(parsedObj);
            assertEquals(obj, parsedObj);
            tested++;
        }

        // Finish
        System.out.printf("%d/%d devices tested for equality.%n", tested,
            src.getDevices().flatten().size());
    }
}
