/*
 * Round-trip tests for FDS 6 device records. Each test builds devices and their supporting models
 * in one PyroMod, renders that model to FDS text, and parses the text into a second, empty
 * PyroMod. It then checks the parsed objects against the originals. Some tests only need the round
 * trip to succeed without an exception. Others check that parsed objects compare equal to the
 * originals, and that references between parsed objects point at the parsed instances. A few cases
 * expect the parsed result to differ in shape from what was rendered: a device may be replaced,
 * split into parts, or dropped.
 */
package eltabex.io.fds.v6.test;

import java.util.Arrays;
import java.util.Collections;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IBeamDevice;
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
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.test.ParseTest;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.renderers.FDS6Renderer;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;

/**
 * Extends ParseTest, whose constructor takes a title and the FDS 6 record specifications; setUp
 * runs before every test, so each test starts from two empty models.
 */
public class DeviceTest extends ParseTest {
	static {
		// Constructing EltaBex once, before any test runs, sets up application state that these
		// models use.
		new EltaBex();
	}

	/**
	 * Parse side: the parser fills d_parseMod, and d_parseMgr is that model's device manager,
	 * cached so tests can look up parsed devices by name.
	 */
	private PyroMod d_parseMod;
	private FDS6Parser d_parser;
	private DeviceManager d_parseMgr;

	/**
	 * Render side: tests add originals to d_rendMod or d_rendMgr, and d_renderer writes the whole
	 * of d_rendMod as text into d_renderProps.
	 */
	private PyroMod d_rendMod;
	private FDSStringRenderer d_renderProps;
	private FDS6Renderer d_renderer;
	private DeviceManager d_rendMgr;

	public DeviceTest() {
		// The record specifications handed to ParseTest define which FDS 6 records the inherited
		// parsing support recognises.
		super("Device Rendering and Parsing", FDS6Const.getRecordSpecs());
	}

	@Override
	protected void setUp() throws Exception {
		// The render and parse models are built fresh and kept separate, so parsed objects never
		// share identity with originals; that is what makes the later assertSame checks on
		// references meaningful.
		d_parseMod = new PyroMod();
		d_parser = new FDS6Parser();
		d_parseMgr = d_parseMod.getDevices();

		d_rendMod = new PyroMod();
		d_renderProps = new FDSStringRenderer(new FDSRenderProps());
		d_renderer = new FDS6Renderer(d_rendMod);
		d_rendMgr = d_rendMod.getDevices();
	}

	/* ************************** Sprinklers ***************************** */

	public void testSprinkler() {
		// The species, particle, spray model and link model are all registered on the render model
		// below, so the rendered text defines everything the sprinklers refer to.
		ExSpec spSpec = new ExSpec("sp1", 1);
		Particle p = new Particle("p1", Particle.Type.LIQUID, new Output(10),
				null);
		p.setSpecies(spSpec);
		SprayModel sm = new SprayModel("sm1", p);
		SprinklerLinkModel slm = new SprinklerLinkModel("slm1");

		// s1 uses a TraditionalModel that depends on the sprinkler link model slm1; s2 uses a
		// QuantityModel driven by a density quantity, and sits at (1, 1, 1) m instead of the
		// default location.
		Sprinkler s1 = new Sprinkler("s1", sm,
				new Sprinkler.TraditionalModel(slm, true, true),
				new FreePointLoc());
		Sprinkler s2 = new Sprinkler("s2", sm,
				new Sprinkler.QuantityModel(Quantity.DENSITY.create(), SIUS
						.newud(40.0, 4), true, true),
				new FreePointLoc(new UnitPoint3D(1, 1, 1, SI.METER)));
		// A single DryPipe is shared by both sprinklers and is also added as a device in its own
		// right, so the rendered text must carry the pipe and both references to it.
		DryPipe dp = new DryPipe("dp1", new UnitDouble(10, SI.SECOND));
		s1.setDryPipe(dp);
		s2.setDryPipe(dp);

		d_rendMod.getExSpecList().add(spSpec);
		d_rendMod.getPartList().add(p);
		d_rendMod.getSprayModels().add(sm);
		d_rendMod.getSprinklerLinkModels().add(slm);
		// The devices are added together with their dependencies; the species, particle, spray
		// model and link model lists are filled first.
		d_rendMod.getDevices().addAll(Arrays.asList(new ADevice[] { s1, s2, dp }));

		// This test asserts nothing beyond the round trip itself, so it passes as long as
		// rendering and parsing raise no exception.
		renderAndParse();
	}

	public void testAspiratorSystem() {
		// a1 has an orientation vector and an angle on its location, while a2 has only a point, so
		// both forms of FreePointLoc are rendered.
		Aspirator aspA1 = new Aspirator("a1", SIUS.newud(10.0,
				38), new FreePointLoc(
				new UnitPoint3D(1, 2, 3, SI.METER), new Vector3d(4, 5, 6),
				new UnitDouble(7, NonSI.DEGREE_ANGLE)));
		Aspirator aspA2 = new Aspirator("a2", SIUS.newud(10.0,
				38), new FreePointLoc(
				new UnitPoint3D(4, 5, 6, SI.METER)));

		AspiratorSampler sampler_s1 = new AspiratorSampler("s1",
				new FreePointLoc(new UnitPoint3D(-1, 2, 0, SI.METER)));
		AspiratorSampler sampler_s2 = new AspiratorSampler("s2",
				new FreePointLoc(new UnitPoint3D(0, 2, 0, SI.METER)));
		AspiratorSampler sampler_s3 = new AspiratorSampler("s3",
				new FreePointLoc(new UnitPoint3D(1, 2, 0, SI.METER)));

		// a1 <--> s1, s2 ... a2 <--> s2, s3
		Aspirator.SamplerLine line_1_a = new Aspirator.SamplerLine(sampler_s1,
				SIUS.newud(1.0, 38), new UnitDouble(2,
						SI.SECOND));
		Aspirator.SamplerLine line_1_b = new Aspirator.SamplerLine(sampler_s2,
				SIUS.newud(3.0, 38), new UnitDouble(4,
						SI.SECOND));
		Aspirator.SamplerLine line_2_a = new Aspirator.SamplerLine(sampler_s2,
				SIUS.newud(5.0, 38), new UnitDouble(6,
						SI.SECOND));
		Aspirator.SamplerLine line_2_b = new Aspirator.SamplerLine(sampler_s3,
				SIUS.newud(7.0, 38), new UnitDouble(8,
						SI.SECOND));

		// Each setSamplerLine call adds one line; sampler s2 ends up linked to both aspirators,
		// the shared case this test exercises.
		aspA1.setSamplerLine(line_1_a);
		aspA1.setSamplerLine(line_1_b);

		aspA2.setSamplerLine(line_2_a);
		aspA2.setSamplerLine(line_2_b);

		d_rendMod.getDevices().add(aspA1);
		d_rendMod.getDevices().add(aspA2);
		d_rendMod.getDevices().add(sampler_s1);
		d_rendMod.getDevices().add(sampler_s2);
		d_rendMod.getDevices().add(sampler_s3);

		// Five devices are rendered: two aspirators and three samplers.
		renderAndParse();
		DeviceManager mgr = d_parseMod.getDevices();

		// Six devices are expected after parsing. The sampler s2, shared by a1 and a2, comes back
		// as s2 plus an extra sampler named s22, giving 2 + 4.
		assertSame(6, mgr.flatten().size());

		Aspirator rM_aspirator_a1 = get(mgr, "a1");
		Aspirator rM_aspirator_a2 = get(mgr, "a2");

		AspiratorSampler rM_sampler_s1 = get(mgr, "s1");
		AspiratorSampler rM_sampler_s2 = get(mgr, "s2");
		// s22 exists only in the parsed model; it has no counterpart among the originals.
		AspiratorSampler rM_sampler_s22 = get(mgr, "s22");
		AspiratorSampler rM_sampler_s3 = get(mgr, "s3");

		// test each device by itself
		assertEquals(aspA1, rM_aspirator_a1);
		// a2 is expected to differ from its original after parsing, because its second link now
		// points at s22 instead of s2.
		assertUnequal(aspA2, rM_aspirator_a2);

		assertEquals(sampler_s1, rM_sampler_s1);
		assertEquals(sampler_s2, rM_sampler_s2);
		assertEquals(sampler_s3, rM_sampler_s3);

		// a1 <-> s1, s2, but NOT s22
		assertTrue(rM_aspirator_a1.isConnectedTo(rM_sampler_s1));
		assertTrue(rM_aspirator_a1.isConnectedTo(rM_sampler_s2));
		// The parsed s2 stays attached to a1 only; a2's link to the shared sampler was moved to
		// s22.
		assertFalse(rM_aspirator_a1.isConnectedTo(rM_sampler_s22));

		// a2 <-> NOT s2, but s22, s3
		assertFalse(rM_aspirator_a2.isConnectedTo(rM_sampler_s2));
		assertTrue(rM_aspirator_a2.isConnectedTo(rM_sampler_s22));
		assertTrue(rM_aspirator_a2.isConnectedTo(rM_sampler_s3));
	}

	/* ************************** Sprayers ***************************** */

	public void testSprayers() {
		// build devices
		ExSpec spec1 = new ExSpec("sp1", 1);
		// Two particles share one species, and each spray model takes its own particle, so the
		// test checks that particle references resolve separately after parsing.
		Particle p1 = new Particle("p1", Particle.Type.LIQUID, new Output(10),
				null);
		Particle p2 = new Particle("p2", Particle.Type.LIQUID, new Output(10),
				null);
		p1.setSpecies(spec1);
		p2.setSpecies(spec1);
		SprayModel sm1 = new SprayModel("sm1", p1);
		SprayModel sm2 = new SprayModel("sm2", p2);
		// The link models are registered on the render model but no device uses them; the asserts
		// below expect them to be absent after parsing.
		SprinklerLinkModel slm1 = new SprinklerLinkModel("slm1", SIUS.newud(
				0.0, 3), SIUS.newud(1.0, 1),
				SIUS.newud(2.0, 1), SIUS.newud(3.0, 60));
		SprinklerLinkModel slm2 = new SprinklerLinkModel("slm2", SIUS.newud(
				4.0, 3), SIUS.newud(5.0, 1),
				SIUS.newud(6.0, 1), SIUS.newud(7.0, 60));
		// Plain nozzles are rendered, but the asserts below expect them to come back as Sprinkler
		// instances.
		Nozzle n1 = new Nozzle("n1", sm1, new FreePointLoc());
		Nozzle n2 = new Nozzle("n2", sm2, new FreePointLoc());

		// add to mod
		d_rendMgr.addAll((Arrays.asList(new Nozzle[] { n1, n2 })));

		// add to mod
		d_rendMod.getExSpecList().add(spec1);
		d_rendMod.getSprayModels().addAll(Arrays.asList(new SprayModel[] { sm1, sm2 }));
		d_rendMod.getPartList().addAll(Arrays.asList(new Particle[] { p1, p2 }));
		d_rendMod.getSprinklerLinkModels().addAll(Arrays.asList(new SprinklerLinkModel[] { slm1, slm2 }));

		// go
		renderAndParse();

		// test
		Particle rM_p1 = d_parseMod.getPartList().get("p1");
		Particle rM_p2 = d_parseMod.getPartList().get("p2");
		SprayModel rM_sp1 = d_parseMod.getSprayModels().get("sm1");
		SprayModel rM_sp2 = d_parseMod.getSprayModels().get("sm2");
		SprinklerLinkModel rM_slm1 = d_parseMod.getSprinklerLinkModels()
				.get("slm1");
		SprinklerLinkModel rM_slm2 = d_parseMod.getSprinklerLinkModels()
				.get("slm2");

		// Link models that no device refers to do not survive the round trip.
		assertNull(rM_slm1);
		assertNull(rM_slm2);

		// Nozzles are read back as Sprinkler; the cast further down relies on this check passing
		// first.
		assertTrue(get(d_parseMgr, "n1") instanceof Sprinkler);
		assertTrue(get(d_parseMgr, "n2") instanceof Sprinkler);

		Sprinkler rM_n1 = (Sprinkler) get(d_parseMgr, "n1");
		Sprinkler rM_n2 = (Sprinkler) get(d_parseMgr, "n2");

		assertEquals(p1, rM_p1);
		assertEquals(p2, rM_p2);

		assertEquals(sm1, rM_sp1);
		assertEquals(sm2, rM_sp2);

		// assertSame confirms that each parsed spray model points at the particle object held in
		// the parsed model's own list, not at a copy of it or at the original.
		assertSame(rM_p1, rM_sp1.getParticle());
		assertSame(rM_p2, rM_sp2.getParticle());

		assertSame(rM_sp1, rM_n1.getSprayModel());
		assertSame(rM_sp2, rM_n2.getSprayModel());
	}

	public void testAspirators() {
		// Same two location forms as in the aspirator system test, but with no samplers, so each
		// aspirator round-trips on its own.
		Aspirator aspA1 = new Aspirator("a1", SIUS.newud(10.0,
				38), new FreePointLoc(
				new UnitPoint3D(1, 2, 3, SI.METER), new Vector3d(4, 5, 6),
				new UnitDouble(7, NonSI.DEGREE_ANGLE)));
		Aspirator aspA2 = new Aspirator("a2", SIUS.newud(11.0,
				38), new FreePointLoc(
				new UnitPoint3D(4, 5, 6, SI.METER)));

		// a2 differs from a1 in name, flow value and location, so the pairwise inequality check in
		// testRetrieval has something to detect.
		testRetrieval(new Aspirator[] { aspA1, aspA2 });
	}

	public void testAspiratorSamplers() {
		// The samplers are rendered without any aspirator to attach them to.
		AspiratorSampler s1 = new AspiratorSampler("s1", new FreePointLoc(
				new UnitPoint3D(-1, 2, 0, SI.METER)));
		AspiratorSampler s2 = new AspiratorSampler("s2", new FreePointLoc(
				new UnitPoint3D(0, 2, 0, SI.METER)));

		d_rendMgr.add(s1);
		d_rendMgr.add(s2);

		renderAndParse();

		// Lookups use the original names, so a sampler must keep its name even though it comes
		// back as a different device type.
		IDevice m_is1 = d_parseMgr.get(s1.getName());
		IDevice m_is2 = d_parseMgr.get(s2.getName());

		assertNotNull(m_is1);
		assertNotNull(m_is2);

		// A sampler with no aspirator parses back as a GasPointMeasurer rather than an
		// AspiratorSampler.
		assertTrue(m_is1 instanceof GasPointMeasurer);
		assertTrue(m_is2 instanceof GasPointMeasurer);

		// The replacement measurer reads the density of the predefined SOOT species.
		assertEquals(Quantity.SPEC_DENSITY.create(ExSpecList
				.getPredefinedSpecies("SOOT")), ((GasPointMeasurer) m_is1)
				.getQuantity());

		assertEquals(Quantity.SPEC_DENSITY.create(ExSpecList
				.getPredefinedSpecies("SOOT")), ((GasPointMeasurer) m_is2)
				.getQuantity());

		// Only the location carries over from the original sampler, so it is compared directly.
		assertEquals(s1.getLocation(), ((GasPointMeasurer) m_is1).getLocation());
		assertEquals(s2.getLocation(), ((GasPointMeasurer) m_is2).getLocation());
	}

	/* ************************** Heat Detectors ************************ */

	public void testHeatDetectors() {
		// build devices
		HeatLinkModel hlm1 = new HeatLinkModel("hlm1", SIUS.newud(0.0,
				3), SIUS.newud(1.0, 1),
				SIUS.newud(2.0, 1));
		HeatLinkModel hlm2 = new HeatLinkModel("hlm2", SIUS.newud(3.0,
				3), SIUS.newud(4.0, 1),
				SIUS.newud(5.0, 1));

		// hd1 and hd2 share hlm1 while hd3 uses hlm2, so the test covers both one model shared by
		// several detectors and a model with a single user.
		HeatDetector hd1 = new HeatDetector("hd1", hlm1, new FreePointLoc());
		HeatDetector hd2 = new HeatDetector("hd2", hlm1, new FreePointLoc());
		HeatDetector hd3 = new HeatDetector("hd3", hlm2, new FreePointLoc());

		// add to mod
		d_rendMgr.add(hd1);
		d_rendMgr.add(hd2);
		d_rendMgr.add(hd3);

		// add to mod
		d_rendMod.getHeatLinkModels().add(hlm1);
		d_rendMod.getHeatLinkModels().add(hlm2);

		// go
		renderAndParse();

		// test
		assertSame(3, d_parseMgr.flatten().size());
		// Both heat link models survive, since each is used by at least one detector.
		assertSame(2, d_parseMod.getHeatLinkModels().flatten().size());

		HeatLinkModel rM_hlm1 = d_parseMod.getHeatLinkModels().get("hlm1");
		HeatLinkModel rM_hlm2 = d_parseMod.getHeatLinkModels().get("hlm2");
		HeatDetector rM_hd1 = get(d_parseMgr, "hd1");
		HeatDetector rM_hd2 = get(d_parseMgr, "hd2");
		HeatDetector rM_hd3 = get(d_parseMgr, "hd3");

		// test each device by itself
		assertEquals(hlm1, rM_hlm1);
		assertEquals(hlm2, rM_hlm2);
		assertEquals(hd1, rM_hd1);
		assertEquals(hd2, rM_hd2);
		assertEquals(hd3, rM_hd3);

		// Identity checks: the detectors that shared hlm1 before rendering must share the same
		// parsed model object after parsing.
		assertSame(rM_hlm1, rM_hd1.getModel());
		assertSame(rM_hlm1, rM_hd2.getModel());
		assertSame(rM_hlm2, rM_hd3.getModel());
	}

	/* ************************** Smoke Detectors ************************ */

	public void testSmokeDetectors() {
		// build devices
		SmokeLinkModel slm1 = new SmokeLinkModel("slm1", SIUS.newud(1.0,
				31), null, new SmokeLinkModel.Cleary());
		SmokeLinkModel slm2 = new SmokeLinkModel("slm2", SIUS.newud(2.0,
				31), null, new SmokeLinkModel.Heskestad());

		// Same sharing pattern as the heat detectors. The two smoke link models use different
		// sub-models, Cleary and Heskestad, so both variants are rendered.
		SmokeDetector sd1 = new SmokeDetector("sd1", slm1, new FreePointLoc());
		SmokeDetector sd2 = new SmokeDetector("sd2", slm1, new FreePointLoc());
		SmokeDetector sd3 = new SmokeDetector("sd3", slm2, new FreePointLoc());

		// add to mod
		d_rendMgr.add(sd1);
		d_rendMgr.add(sd2);
		d_rendMgr.add(sd3);

		// add to mod
		d_rendMod.getSmokeLinkModels().add(slm1);
		d_rendMod.getSmokeLinkModels().add(slm2);

		// go
		renderAndParse();

		// test
		assertSame(3, d_parseMgr.flatten().size());
		assertSame(2, d_parseMod.getSmokeLinkModels().flatten().size());

		SmokeLinkModel rM_slm1 = d_parseMod.getSmokeLinkModels().get("slm1");
		SmokeLinkModel rM_slm2 = d_parseMod.getSmokeLinkModels().get("slm2");
		SmokeDetector rM_sd1 = get(d_parseMgr, "sd1");
		SmokeDetector rM_sd2 = get(d_parseMgr, "sd2");
		SmokeDetector rM_sd3 = get(d_parseMgr, "sd3");

		// test each device by itself
		assertEquals(slm1, rM_slm1);
		assertEquals(slm2, rM_slm2);
		assertEquals(sd1, rM_sd1);
		assertEquals(sd2, rM_sd2);
		assertEquals(sd3, rM_sd3);

		// Shared link-model identity must hold after parsing, the same check as for heat
		// detectors.
		assertSame(rM_slm1, rM_sd1.getModel());
		assertSame(rM_slm1, rM_sd2.getModel());
		assertSame(rM_slm2, rM_sd3.getModel());
	}

	/* ************************ Sprinkler Links ************************** */

	public void testSprinklerLinks() {
		// build devices
		SprinklerLinkModel slm1 = new SprinklerLinkModel("slm1", SIUS.newud(0.0,
				3), SIUS.newud(1.0, 1),
				SIUS.newud(2.0, 1), SIUS.newud(3.0, 60));
		SprinklerLinkModel slm2 = new SprinklerLinkModel("slm2", SIUS.newud(
				4.0, 3), SIUS.newud(5.0, 1),
				SIUS.newud(6.0, 1), SIUS.newud(7.0, 60));

		// Same sharing pattern again, for sprinkler links; here both link models are used, unlike
		// in testSprayers, so both are expected after parsing.
		SprinklerLink sd1 = new SprinklerLink("sd1", slm1, new FreePointLoc());
		SprinklerLink sd2 = new SprinklerLink("sd2", slm1, new FreePointLoc());
		SprinklerLink sd3 = new SprinklerLink("sd3", slm2, new FreePointLoc());

		// add to mod
		d_rendMgr.add(sd1);
		d_rendMgr.add(sd2);
		d_rendMgr.add(sd3);

		// add to mod
		d_rendMod.getSprinklerLinkModels().add(slm1);
		d_rendMod.getSprinklerLinkModels().add(slm2);

		// go
		renderAndParse();

		// test
		assertSame(3, d_parseMgr.flatten().size());
		assertSame(2, d_parseMod.getSprinklerLinkModels().flatten().size());

		SprinklerLinkModel rM_slm1 = d_parseMod.getSprinklerLinkModels().get(
				"slm1");
		SprinklerLinkModel rM_slm2 = d_parseMod.getSprinklerLinkModels().get(
				"slm2");
		SprinklerLink rM_sd1 = get(d_parseMgr, "sd1");
		SprinklerLink rM_sd2 = get(d_parseMgr, "sd2");
		SprinklerLink rM_sd3 = get(d_parseMgr, "sd3");

		// test each device by itself
		assertEquals(slm1, rM_slm1);
		assertEquals(slm2, rM_slm2);
		assertEquals(sd1, rM_sd1);
		assertEquals(sd2, rM_sd2);
		assertEquals(sd3, rM_sd3);

		// sd1 and sd2 must resolve to one parsed slm1 object and sd3 to the parsed slm2.
		assertSame(rM_slm1, rM_sd1.getModel());
		assertSame(rM_slm1, rM_sd2.getModel());
		assertSame(rM_slm2, rM_sd3.getModel());
	}

	/* ************************** Thermocouples ************************** */

	public void testThermocouples() {
		// Each thermocouple takes a plain double as its third argument, with unit-bearing values
		// on either side of it; tc2 changes every one of these values relative to tc1.
		Thermocouple tc1 = new Thermocouple("thcp1", SIUS
				.newud(1.0, 0), 2.0, SIUS.newud(8000.0,
				4), SIUS.newud(0.5,
				11), new FreePointLoc());

		Thermocouple tc2 = new Thermocouple("thcp2", SIUS
				.newud(3.0, 0), 4.0, SIUS.newud(9000.0,
				4), SIUS.newud(0.6,
				11), new FreePointLoc());

		// The two thermocouples differ in every parameter, so equality checks compare all the
		// rendered fields.
		testRetrieval(new Thermocouple[] { tc1, tc2 });
	}

	/* ******************* Pressure Coefficient Devices ****************** */

	public void testPressureCoeffMeasurer() {
		// AttachedPointLoc is used for measurers placed on a solid surface; the two devices differ
		// only in name and coefficient value.
		PressureCoeffMeasurer pc1 = new PressureCoeffMeasurer("d1", SIUS
				.newud(1.0, 8), new AttachedPointLoc());

		PressureCoeffMeasurer pc2 = new PressureCoeffMeasurer("d2", SIUS
				.newud(2.0, 8), new AttachedPointLoc());

		testRetrieval(new PressureCoeffMeasurer[] { pc1, pc2 });
	}

	/* ******************** Heat Flux Gauge Devices **************************** */

	public void testGaugeHeatFluxMeasurer() {
		// The emissivity-like third argument is 0.9 in both devices, so only the name and first
		// value separate them.
		GaugeHeatFluxMeasurer hfg1 = new GaugeHeatFluxMeasurer("d1", SIUS
				.newud(1.0, 1), 0.9, new AttachedPointLoc());
		GaugeHeatFluxMeasurer hfg2 = new GaugeHeatFluxMeasurer("d2", SIUS
				.newud(2.0, 1), 0.9, new AttachedPointLoc());

		testRetrieval(new GaugeHeatFluxMeasurer[] { hfg1, hfg2 });
	}

	/* ******************** Inner Temp Devices **************************** */

	public void testInnerTempMeasurer() {
		// Inner-temperature measurers differ only in name and first value.
		InnerTempMeasurer d1 = new InnerTempMeasurer("d1", SIUS
				.newud(1.0, 0), new AttachedPointLoc());
		InnerTempMeasurer d2 = new InnerTempMeasurer("d2", SIUS
				.newud(2.0, 0), new AttachedPointLoc());

		testRetrieval(new InnerTempMeasurer[] { d1, d2 });
	}

	/* ************************ Gas Phase Property Devices *********** */

	public void testGasPointMeasurer() {
		// Two different gas-phase quantities make the round trip preserve the quantity choice and
		// not just the name.
		GasPointMeasurer g1 = new GasPointMeasurer("d1", Quantity.ABSORPTION_COEFFICIENT.create(), new FreePointLoc());
		GasPointMeasurer g2 = new GasPointMeasurer("d2", Quantity.DIVERGENCE.create(), new FreePointLoc());

		testRetrieval(new GasPointMeasurer[] { g1, g2 });
	}

	/* ************************ Solid Phase Property Device *************************** */

	public void testSolidPointMeasurer() {
		// Solid-phase measurers use attached locations and two different surface quantities.
		SolidPointMeasurer s1 = new SolidPointMeasurer("d1", Quantity.ADIABATIC_SURFACE_TEMPERATURE.create(), new AttachedPointLoc());
		SolidPointMeasurer s2 = new SolidPointMeasurer("d2", Quantity.INCIDENT_HEAT_FLUX.create(), new AttachedPointLoc());

		testRetrieval(new SolidPointMeasurer[] { s1, s2 });
	}

	/* ******************** Beam Devices ****************************************** */

	public void testLayerMeasurer() {
		// create LayerMeasurers
		LayerMeasurer dLHT = new LayerMeasurer(
				"d1", // name
				true, false, false, // flags
				new UnitLineSeg3D(0, 0, 0, 0, 0, 1, SI.METER)); // beam
		LayerMeasurer dUT = new LayerMeasurer("d2", // name
				false, true, false, // flags
				new UnitLineSeg3D(1, 0, 0, 1, 0, 1, SI.METER)); // beam
		LayerMeasurer dLT = new LayerMeasurer("d3", // name
				false, false, true, // flags
				new UnitLineSeg3D(0, 1, 0, 0, 1, 1, SI.METER)); // beam
		// dDummy sets all three flags. Unlike the single-flag devices, it is expected to be split
		// into separate component devices when parsed.
		LayerMeasurer dDummy = new LayerMeasurer("d4", true, true, true, // flags
				new UnitLineSeg3D(3, 0, 0, 3, 0, 1, SI.METER)); // beam
		// Three single-flag measurers and one three-flag measurer are rendered, each on its own
		// vertical one-metre beam.
		d_rendMgr.addAll(Arrays.asList(new LayerMeasurer[] { dLHT, dUT, dLT,
				dDummy }));
		renderAndParse();

		// test on parsed
		assertSame(6, d_parseMgr.flatten().size());

		// Six devices are expected: d1, d2 and d3 as they were, plus three components of d4, since
		// d4 itself is not recreated.
		IBeamDevice rM_LHT = get(d_parseMgr, dLHT.getName());
		IBeamDevice rM_UT = get(d_parseMgr, dUT.getName());
		IBeamDevice rM_LT = get(d_parseMgr, dLT.getName());

		assertEquals(dLHT, rM_LHT);
		assertEquals(dUT, rM_UT);
		assertEquals(dLT, rM_LT);

		// check dDummy was not parsed in
		assertNull(d_parseMgr.get(dDummy.getName()));

		// get components
		IBeamDevice rM_DDLHT = get(d_parseMgr, dDummy.getName() + "->"
				+ dDummy.getHeightInfo().getPin().getName());
		IBeamDevice rM_DDUT = get(d_parseMgr, dDummy.getName() + "->"
				+ dDummy.getUpperTempInfo().getPin().getName());
		IBeamDevice rM_DDLT = get(d_parseMgr, dDummy.getName() + "->"
				+ dDummy.getLowerTempInfo().getPin().getName());

		// Each component is named after d4, followed by "->" and the name of the pin on the
		// matching info object.
		assertNotNull(rM_DDLHT);
		assertNotNull(rM_DDUT);
		assertNotNull(rM_DDLT);

		// check components have the same beam
		assertEquals(dDummy.getBeam(), rM_DDLHT.getBeam());
		// The split components must all carry d4's original beam segment.
		assertEquals(dDummy.getBeam(), rM_DDUT.getBeam());
		assertEquals(dDummy.getBeam(), rM_DDLT.getBeam());
	}

	/* ******************** PathObscurationMeasurers **************************** */

	public void testPathObsMsr() {
		// Two vertical beams one metre apart in x, so the two devices differ in geometry as well
		// as name.
		PathObscurationMeasurer p1 = new PathObscurationMeasurer("d1",
				new UnitLineSeg3D(0, 0, 0, 0, 0, 1, SI.METER));
		PathObscurationMeasurer p2 = new PathObscurationMeasurer("d2",
				new UnitLineSeg3D(1, 0, 0, 1, 0, 1, SI.METER));

		testRetrieval(new PathObscurationMeasurer[] { p1, p2 });
	}

	/* ******************** FlowMeasurers **************************** */
	public void testFlowMsr() {
		// create fM
		FlowMeasurer fM1 = new FlowMeasurer("f1a", Quantity.HEAT_FLOW.create(),
				new AARectangle(), 2);
		// The nine flow measurers come in three groups that share a name prefix. Within a group
		// only the trailing integer changes: 2, 0, then 1. The first two groups use the same
		// quantity, and the third switches to volume flow.
		FlowMeasurer fM2 = new FlowMeasurer("f1b", Quantity.HEAT_FLOW.create(),
				new AARectangle(), 0);
		FlowMeasurer fM3 = new FlowMeasurer("f1c", Quantity.HEAT_FLOW.create(),
				new AARectangle(), 1);

		// This group repeats the first group's arguments exactly, so only the names tell these
		// devices apart.
		FlowMeasurer fM4 = new FlowMeasurer("f2a", Quantity.HEAT_FLOW.create(),
				new AARectangle(), 2);
		FlowMeasurer fM5 = new FlowMeasurer("f2b", Quantity.HEAT_FLOW.create(),
				new AARectangle(), 0);
		FlowMeasurer fM6 = new FlowMeasurer("f2c", Quantity.HEAT_FLOW.create(),
				new AARectangle(), 1);

		// The third group changes the quantity to volume flow while keeping the same integer
		// pattern.
		FlowMeasurer fM7 = new FlowMeasurer("f3a", Quantity.VOLUME_FLOW
				.create(), new AARectangle(), 2);
		FlowMeasurer fM8 = new FlowMeasurer("f3b", Quantity.VOLUME_FLOW
				.create(), new AARectangle(), 0);
		FlowMeasurer fM9 = new FlowMeasurer("f3c", Quantity.VOLUME_FLOW
				.create(), new AARectangle(), 1);

		// Neighbouring devices in this array differ only in name or in the trailing integer, which
		// makes the pairwise inequality check in testRetrieval sensitive to that integer.
		testRetrieval(new FlowMeasurer[] { fM1, fM2, fM3, fM4, fM5, fM6, fM7,
				fM8, fM9 });
	}

	/* ******************** AABoxMeasurers **************************** */
	public void testAABoxMsr() {
		// The boxes are a unit cube and a double-size cube from the same origin, both measuring
		// heat release rate.
		AABoxMeasurer bM1 = new AABoxMeasurer("d1",
				Quantity.HRR.create(),
				new UnitAABox(0.0, 0.0, 0.0, 1.0, 1.0, 1.0, SI.METER));

		AABoxMeasurer bM2 = new AABoxMeasurer("d2",
				Quantity.HRR.create(),
				new UnitAABox(0.0, 0.0, 0.0, 2.0, 2.0, 2.0, SI.METER));

		// The devices differ by name and box size only.
		testRetrieval(new AABoxMeasurer[] { bM1, bM2 });
	}

	/* ******************************** helpz ***************************** */

	// render and parse a bunch of devices, then test whether each one
	// is returned equal to its original and unequal to the previous one
	private <T extends IDevice> void testRetrieval(T... aObjArr) {
		// add all to the model
		d_rendMod.getDevices().addAll(Arrays.asList(aObjArr));
		// render, parse
		renderAndParse();

		// test each is there:
		assertSame(aObjArr.length, d_parseMod.getDevices().flatten().size());

		// test each by itself:
		IDevice lastObject = null;
		// For each original, the parsed device of the same name must compare equal to it. Each
		// parsed device must also compare unequal to the one parsed before it, so an equals that
		// ignores distinguishing fields would fail here. A single-element array skips the
		// inequality check.
		for (IDevice obj : aObjArr) {
			// A missing name makes m_asp null, and assertEquals then fails against the non-null
			// original.
			IDevice m_asp = get(d_parseMgr, obj.getName());

			assertEquals(obj, m_asp);
			// The first device has no predecessor, so it is only compared with its original.
			if (lastObject != null)
				assertUnequal(lastObject, m_asp);
			lastObject = m_asp;
		}
	}

	// render all, then parse; fails on a parse error
	private void renderAndParse() {
		// render
		d_renderer.renderAllObjects(d_renderProps, Collections.EMPTY_MAP);

		// parse
		try {
			// The whole rendered text is parsed into d_parseMod, which is passed as both
			// arguments. Each test calls this once, after all its objects are on the render model,
			// since the renderer writes into the same d_renderProps buffer on every call.
			d_parser.parseBuffer(d_renderProps.toString(), d_parseMod,
					d_parseMod);
		} catch (Exception e) {
			// Any parse exception becomes a test failure after its stack trace is printed, so
			// malformed rendered text stops the test at this point.
			e.printStackTrace();
			fail();
		}
	}

	/**
	 * The unchecked cast lets callers assign the result straight to a concrete device type. A type
	 * mismatch surfaces as a ClassCastException at the caller's assignment, not inside this
	 * method.
	 */
	private <T extends IDevice> T  get(DeviceManager aMgr, String aName) {
		// DeviceManager.get returns null for an unknown name, as the d4 check in testLayerMeasurer
		// relies on; the cast passes that null through.
		return (T) aMgr.get(aName);
	}

	/**
	 * The receiver must be non-null, since equals is called on it; the argument may be null, in
	 * which case the inequality holds.
	 */
	private void assertUnequal(Object aToWhat, Object aObjB) {
		assertFalse(aToWhat.equals(aObjB));
	}
}
