/*
 * Round-trip checks for surface records: each test builds a Surface in memory, renders it to FDS
 * text with SurfaceRenderer into an FDSStringRenderer, parses that text back with parseRecord and
 * SurfaceParser, and then inspects the surface the parser stored in the model. The parsers share
 * d_pinfo, which wraps d_mod, so whatever they read lands in the same model the assertions query
 * by name. Materials and particles that a surface refers to are rendered and parsed into d_mod
 * before the surface itself. Each test records the surface count first and asserts growth relative
 * to it, so it never assumes the manager starts empty.
 */
package eltabex.io.fds.v6.test;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.test.ParseTest;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.parsers.FDS6ParsingInfo;
import eltabex.io.fds.v6.parsers.MaterialParser;
import eltabex.io.fds.v6.parsers.ParticleParser;
import eltabex.io.fds.v6.parsers.PinConnParser;
import eltabex.io.fds.v6.parsers.SurfaceParser;
import eltabex.io.fds.v6.parsers.ZoneParser;
import eltabex.io.fds.v6.renderers.ExSpecRenderer;
import eltabex.io.fds.v6.renderers.FDSNameMap;
import eltabex.io.fds.v6.renderers.MaterialRenderer;
import eltabex.io.fds.v6.renderers.ParticleRenderer;
import eltabex.io.fds.v6.renderers.PinConnectionRenderer;
import eltabex.io.fds.v6.renderers.SurfaceRenderer;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * setUp rebuilds the model, renderers and parsers, so surfaces added by one test method are absent
 * from the fresh d_mod the next setUp creates.
 */
public class SurfaceRenderTest extends ParseTest
{
	
	/**
	 *  This block ensures the initialization
	 *  process in EltaBex has been done.
	 */
	static
	{
		// A static initializer runs once, when the class is loaded, before any constructor or
		// setUp call. The created instance is discarded.
		new EltaBex();
	}
	
	/**
	 * Model that the parsers write into and that every assertion reads from, through its surface,
	 * material, species and particle managers.
	 */
	private PyroMod           d_mod;
	/**
	 * One map instance passed to the pin connection, species and surface renderers, so all three
	 * render against the same mapping.
	 */
	private FDSNameMap        d_nameMap;
	private ExSpecRenderer    d_specRenderer;
	private SurfaceRenderer   d_surfRenderer;
	/**
	 * Despite its name, this is the text buffer for the inert and adiabatic cases; its toString()
	 * is what gets handed to parseRecord.
	 */
	private FDSStringRenderer d_fdsRenderProps;
	/**
	 * Parsing context built over d_mod; every parser in this class is constructed from it, which
	 * is how parsed records reach the model.
	 */
	private FDS6ParsingInfo   d_pinfo;
	private SurfaceParser     d_surfParser;
	
	public SurfaceRenderTest(String name)
	{
		// Hands FDS6Const's record specs to the base class, through which every parseRecord call
		// in this class goes.
		super(name, FDS6Const.getRecordSpecs());
	}
	
	@Override
	protected void setUp() throws Exception
	{
		// The base setup runs first, so base-class state is in place before the fields below are
		// rebuilt.
		super.setUp();
		
		// A fresh model for each setUp; its surface manager may not start empty, which is why each
		// test reads the size before adding.
		d_mod                = new PyroMod();
		d_nameMap            = new FDSNameMap();
		// A single pin connection renderer is shared by the species renderer and the surface
		// renderer.
		PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(d_nameMap);
		d_specRenderer       = new ExSpecRenderer(d_nameMap, pinConnRenderer);
		d_surfRenderer       = new SurfaceRenderer(d_nameMap, d_specRenderer, null, pinConnRenderer, Collections.EMPTY_MAP);
		d_fdsRenderProps     = new FDSStringRenderer(new FDSRenderProps());
		// d_mod fills both model arguments, so whichever role each plays, parsed objects go into
		// the model the tests inspect.
		d_pinfo              = new FDS6ParsingInfo(null, d_mod, d_mod);
		
		ZoneParser zoneParser = new ZoneParser(d_pinfo);
		// The surface parser gets a zone parser that shares the same parsing context.
		d_surfParser = new SurfaceParser(d_pinfo, zoneParser);
	}
	
	public void testSurfaceRenderer_Inert()
	{
		// Only a name is given; the check below expects the parsed description to be
		// SurfDescStatic.Inert, so this constructor's rendering must read back as inert.
		Surface surf = new Surface("SURF02");
		
		try
		{
			// Size taken before rendering so the later check is relative: if the manager held 3
			// surfaces, exactly 4 are expected afterwards.
			int sz = d_mod.getSurfaceMgr().flatten().size();
			d_surfRenderer.render(d_fdsRenderProps, surf);
			// process must return true; a false result fails here, while a
			// FDSRecordFormatException lands in the catch and fails via fail().
			assertTrue(d_surfParser.process(
				parseRecord(
					d_fdsRenderProps.toString(),
					true)));
			
			assertEquals(sz + 1, d_mod.getSurfaceMgr().flatten().size());
			// Lookup by the rendered name, so this also checks that the name survives the round
			// trip.
			Surface foundSurf = d_mod.getSurfaceMgr().get("SURF02");
			assertTrue(foundSurf.getSurfDesc() instanceof SurfDescStatic.Inert);
		}
		catch(FDSRecordFormatException ex)
		{
			fail();
		}
	}
	
	public void testSurfaceRenderer_Adiabatic()
	{
		// Colour (5, 5, 5) is set so the colour can be compared after parsing; the second argument
		// is left null.
		Surface surf = new Surface(
			"SURF02",
			new Color(5, 5, 5),
			null,
			new SurfDescStatic.Adiabatic());
		
		try
		{
			int sz = d_mod.getSurfaceMgr().flatten().size();
			d_surfRenderer.render(d_fdsRenderProps, surf);
			assertTrue(d_surfParser.process(
				parseRecord(
					d_fdsRenderProps.toString(),
					true)));
			
			assertEquals(sz + 1, d_mod.getSurfaceMgr().flatten().size());
			Surface foundSurf = d_mod.getSurfaceMgr().get("SURF02");
			// ADIABATIC=.TRUE. is read back as a constant-temperature surface with adiabatic regulation.
			assertTrue(((eltabex.domain.boundcond.surf.ConstantTempSurfDesc) foundSurf.getSurfDesc()).d_tempReg.isAdiabaticTR());
			// Color.equals compares RGB and alpha, so all four components must round-trip exactly.
			assertEquals(new Color(5, 5, 5), foundSurf.getColor());
		}
		catch(FDSRecordFormatException ex)
		{
			fail();
		}
	}
	
	public void testSurfaceRenderer_Layered()
	{
		// Three materials go into the material manager before any rendering; the layer components
		// below hold references to these objects.
		Material mat0 = new Material("MAT");
		d_mod.getMaterialMgr().add(mat0);
		
		Material mat1 = new Material("MAT02");
		d_mod.getMaterialMgr().add(mat1);
		
		Material mat2 = new Material("MAT03");
		d_mod.getMaterialMgr().add(mat2);
		
		FDSStringRenderer renderer = new FDSStringRenderer(new FDSRenderProps());
		FDSStringRenderer mat1Renderer = new FDSStringRenderer(new FDSRenderProps());
		
		PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(d_nameMap);
		MaterialRenderer matRenderer = new MaterialRenderer(d_nameMap, pinConnRenderer);
		// The buffer named mat1Renderer receives the record for mat0 ("MAT"); mat2Renderer gets
		// "MAT02" and mat3Renderer gets "MAT03".
		matRenderer.render(mat1Renderer, mat0);
		
		FDSStringRenderer mat2Renderer = new FDSStringRenderer(new FDSRenderProps());
		matRenderer.render(mat2Renderer, mat1);
		
		FDSStringRenderer mat3Renderer = new FDSStringRenderer(new FDSRenderProps());
		matRenderer.render(mat3Renderer, mat2);
		
		try
		{
			int sz = d_mod.getSurfaceMgr().flatten().size();
			
			MaterialParser matParser = new MaterialParser(d_pinfo);
			// The three material records are parsed into d_mod before either surface is rendered;
			// their return values are not asserted, only the surface ones are.
			matParser.process(parseRecord(mat1Renderer.toString()));
			matParser.process(parseRecord(mat2Renderer.toString()));
			matParser.process(parseRecord(mat3Renderer.toString()));
			
			// Heat release given as an HRRType of 88 with the default time function and an
			// extinction coefficient of 21.5; both values are asserted in the same units after
			// parsing.
			HeatRelease hrr = new HeatRelease(
				new HeatRelease.HRRType(
					new UnitDouble(88, SIUS.unit(22)),
					TimeFunction.newDefault()),
				new UnitDouble(21.5, SIUS.unit(21)));
			
			// Manual reaction with heat of vaporization 22 and immediate ignition; the parsed
			// d_iReac must come back as ManualReac with ImmediateIgnite.
			Fuel.IReaction fuel = new Fuel.ManualReac(
				hrr,
				new UnitDouble(22, SIUS.unit(46)),
				new Fuel.ManualReac.ImmediateIgnite());
			
			List<SurfLayer.SurfComponent> comps =
				new ArrayList<SurfLayer.SurfComponent>(1);
			
			// One component holding the whole layer (mass fraction 1.0) of "MAT"; the read-back
			// takes the first component through iterator().next(), which is this one since only
			// one was added.
			comps.add(new SurfLayer.SurfComponent(1.0, mat0));
			
			List<SurfLayer> layers = new ArrayList<SurfLayer>(2);
			// A single layer of thickness 2.2 is added, although the list is sized for two.
			layers.add(
				new SurfLayer(
					new UnitDouble(2.2, SIUS.unit(0)),
					comps));
			
			// Initial inner temperature 20 in Celsius, the default ramp and backing, and a null
			// fourth argument; temperature, ramp and backing are each checked after parsing.
			SurfComposition comp =
				new SurfComposition(
					new UnitDouble(20, SI.CELSIUS),
					TimeFunction.newDefault(),
					Backing.newDefault(),
					null,
					layers);
			
			// An empty species injection list, so no injection data is part of this surface.
			SpecInjList specInjs = new SpecInjList();
			
			// Layered description with default geometry and no-slip; the second layered surface
			// below differs in using free-slip.
			Surface surf = new Surface(
				"SURF02",
				new Color(7, 7, 7),
				null,
				new LayeredSurfDesc(
					IGeometry.DEFAULT, 
					ISlip.NO_SLIP,
					fuel, comp, specInjs,
					null,
					false,
					null,
					TempRegulation.newDefault()));
			
			d_surfRenderer.render(renderer, surf);
			assertTrue(d_surfParser.process(
				parseRecord(
					renderer.toString(),
					true)));
			
			assertEquals(sz + 1, d_mod.getSurfaceMgr().flatten().size());
			Surface foundSurf = d_mod.getSurfaceMgr().get("SURF02");
			assertTrue(foundSurf.getSurfDesc() instanceof LayeredSurfDesc);
			assertEquals(new Color(7, 7, 7), foundSurf.getColor());
			
			LayeredSurfDesc desc =
				(LayeredSurfDesc)foundSurf.getSurfDesc();
			
			// Values are boxed with Double.valueOf so assertEquals compares exactly through
			// Double.equals; any rounding in the unit conversion would fail the check.
			assertEquals(
				Double.valueOf(2.2),
				Double.valueOf(desc.d_surfComp.d_layers.get(0).d_thickness.getValue(SIUS.unit(0))));
			assertEquals(
				"MAT",
				((SurfLayer.SurfComponent)desc.d_surfComp.d_layers.get(0).getComponents().iterator().next()).d_material.getName());
			assertEquals(
				Double.valueOf(1.0),
				Double.valueOf(((SurfLayer.SurfComponent)desc.d_surfComp.d_layers.get(0).getComponents().iterator().next()).d_massFraction));
			assertEquals(
				Double.valueOf(20),
				Double.valueOf(desc.d_surfComp.d_initInnerTemp.getValue(SIUS.unit(1))));
			// Compared with equals against a newly built default, so the parsed ramp must equal
			// TimeFunction.newDefault() by value.
			assertEquals(
				TimeFunction.newDefault(),
				desc.d_surfComp.d_tempRamp);
			assertEquals(
				Backing.newDefault(),
				desc.d_surfComp.d_backing);
			assertTrue(
				desc.d_iReac instanceof Fuel.ManualReac);
			// Checks that the HRR form was read back as HRRType and not as the mass-loss form that
			// the second surface uses.
			assertTrue(
				((Fuel.ManualReac)desc.d_iReac).d_heatRelease.d_type instanceof HeatRelease.HRRType);
			assertEquals(
				Double.valueOf(88),
				Double.valueOf(((Fuel.ManualReac)desc.d_iReac).d_heatRelease.d_type.val.getValue(SIUS.unit(22))));
			assertEquals(
				Double.valueOf(21.5),
				Double.valueOf(((Fuel.ManualReac)desc.d_iReac).d_heatRelease.d_extingCoeff.getValue(SIUS.unit(21))));
			assertEquals(
				Double.valueOf(22),
				Double.valueOf(((Fuel.ManualReac)desc.d_iReac).d_heatOfVap.getValue(SIUS.unit(46))));
			assertTrue(
				((Fuel.ManualReac)desc.d_iReac).d_ignition instanceof Fuel.ManualReac.ImmediateIgnite);
			
			//second surface for checking MLRType
			HeatRelease hrr2 = new HeatRelease(
				new HeatRelease.MLRType(
					new UnitDouble(77, SIUS.unit(44)),
					TimeFunction.newDefault()),
				new UnitDouble(20, SIUS.unit(21)));
			
			Fuel.IReaction fuel2 = new Fuel.ManualReac(
				hrr2,
				new UnitDouble(23, SIUS.unit(46)),
				new Fuel.ManualReac.ImmediateIgnite());
			
			List<SurfLayer.SurfComponent> comps2 =
				new ArrayList<SurfLayer.SurfComponent>(3);
			
			// The only component is mat1, so the parsed layer must name "MAT02".
			comps2.add(new SurfLayer.SurfComponent(1.0, mat1));
			
			List<SurfLayer> layers2 = new ArrayList<SurfLayer>(2);
			layers2.add(
				new SurfLayer(
					new UnitDouble(2.2, SIUS.unit(0)),
					comps2));
			
			SurfComposition comp2 =
				new SurfComposition(
					new UnitDouble(20, SI.CELSIUS),
					TimeFunction.newDefault(),
					Backing.newDefault(),
					null,
					layers2);
			
			SpecInjList specInjs2 = new SpecInjList();
			
			// A different name, "SURF03", so this record adds a second surface instead of reusing
			// "SURF02".
			Surface surf2 = new Surface(
				"SURF03",
				new Color(7, 7, 7),
				null,
				new LayeredSurfDesc(
					IGeometry.DEFAULT,
					ISlip.FREE_SLIP,
					fuel2, comp2, specInjs2,
					null,
					false,
					null,
					TempRegulation.newDefault()));
			
			FDSStringRenderer renderer2 = new FDSStringRenderer(new FDSRenderProps());
			d_surfRenderer.render(renderer2, surf2);
			assertTrue(d_surfParser.process(
				parseRecord(
					renderer2.toString(),
					true)));
			
			// Both surfaces from this method are in d_mod now, so the count is the starting size
			// plus two.
			assertEquals(sz + 2, d_mod.getSurfaceMgr().flatten().size());
			Surface foundSurf2 = d_mod.getSurfaceMgr().get("SURF03");
			assertTrue(foundSurf2.getSurfDesc() instanceof LayeredSurfDesc);
			assertEquals(new Color(7, 7, 7), foundSurf2.getColor());
			
			LayeredSurfDesc desc2 =
				(LayeredSurfDesc)foundSurf2.getSurfDesc();
			
			assertEquals(
				Double.valueOf(2.2),
				Double.valueOf(desc2.d_surfComp.d_layers.get(0).d_thickness.getValue(SIUS.unit(0))));
			assertEquals(
				"MAT02",
				((SurfLayer.SurfComponent)desc2.d_surfComp.d_layers.get(0).getComponents().iterator().next()).d_material.getName());
			assertEquals(
				Double.valueOf(1.0),
				Double.valueOf(((SurfLayer.SurfComponent)desc2.d_surfComp.d_layers.get(0).getComponents().iterator().next()).d_massFraction));
			assertEquals(
				Double.valueOf(20),
				Double.valueOf(desc2.d_surfComp.d_initInnerTemp.getValue(SIUS.unit(1))));
			assertEquals(
				TimeFunction.newDefault(),
				desc2.d_surfComp.d_tempRamp);
			assertTrue(
				desc2.d_iReac instanceof Fuel.ManualReac);
			assertTrue(
				((Fuel.ManualReac)desc2.d_iReac).d_heatRelease.d_type instanceof HeatRelease.MLRType);
			assertEquals(
				Double.valueOf(77),
				Double.valueOf(((Fuel.ManualReac)desc2.d_iReac).d_heatRelease.d_type.val.getValue(SIUS.unit(44))));
			assertEquals(
				Double.valueOf(23),
				Double.valueOf(((Fuel.ManualReac)desc2.d_iReac).d_heatOfVap.getValue(SIUS.unit(46))));

			
		}
		catch(FDSRecordFormatException ex)
		{
			fail();
		}
	}
	
	public void testSurfaceRenderer_Intake()
	{
		FDSStringRenderer renderer = new FDSStringRenderer(new FDSRenderProps());
		
		// TanH ramp with a 15 s parameter; the parsed rate's func is compared with equals against
		// this object.
		TimeFunction.TanH tfunc = new TimeFunction.TanH(new UnitDouble(15.0, SI.SECOND));
		// Normal velocity 16 with tangential components 51.0 and 52.0, all in the same unit, plus
		// the ramp and a null last argument.
		AirFlow.NormalVel velocity = new AirFlow.NormalVel(new UnitDouble(16, SIUS.unit(8)),
				new UnitDouble(51.0, SIUS.unit(8)),
				new UnitDouble(52.0, SIUS.unit(8)),
				tfunc,
				null);
		
		// A parabolic profile is used here; the other two intake surfaces use an atmospheric
		// profile instead.
		AirFlow flow = new AirFlow(velocity, new AirFlow.ParabolicProf());
		
		Surface surf = new Surface(
				"SURF02",
				new Color(7, 7, 7),
				null,
				new InFlowSurfDesc(flow, TempRegulation.newDefault()));
		
		try
		{
			int sz = d_mod.getSurfaceMgr().flatten().size();
			
			d_surfRenderer.render(renderer, surf);
			assertTrue(d_surfParser.process(
				parseRecord(
					renderer.toString(),
					true)));
			
			assertEquals(sz + 1, d_mod.getSurfaceMgr().flatten().size());
			Surface foundSurf = d_mod.getSurfaceMgr().get("SURF02");
			
			assertTrue(foundSurf.getSurfDesc() instanceof InFlowSurfDesc);
			
			InFlowSurfDesc desc =
				(InFlowSurfDesc)foundSurf.getSurfDesc();
			
			// tanVelU and tanVelV are read from the rate's common type, so they are checked before
			// casting to the concrete NormalVel.
			assertEquals(Double.valueOf(51.0), Double.valueOf(desc.d_airFlow.d_rate.tanVelU.getValue(SIUS.unit(8))));
			assertEquals(Double.valueOf(52.0), Double.valueOf(desc.d_airFlow.d_rate.tanVelV.getValue(SIUS.unit(8))));
			assertEquals(tfunc, desc.d_airFlow.d_rate.func);
			assertTrue(desc.d_airFlow.d_profile instanceof AirFlow.ParabolicProf);
			
			assertTrue(desc.d_airFlow.d_rate instanceof AirFlow.NormalVel);
			assertEquals(Double.valueOf(16), Double.valueOf(((AirFlow.NormalVel)desc.d_airFlow.d_rate).val.getValue(SIUS.unit(8))));
			
			FDSStringRenderer renderer2 = new FDSStringRenderer(new FDSRenderProps());
			
			TimeFunction.TanH tfunc2 = new TimeFunction.TanH(new UnitDouble(15.0, SI.SECOND));
			// Second intake uses a volume flux of 17 with tangential components 51.5 and 52.5.
			AirFlow.VolumeFlux volFlx = new AirFlow.VolumeFlux(new UnitDouble(17, SIUS.unit(24)),
					new UnitDouble(51.5, SIUS.unit(8)),
					new UnitDouble(52.5, SIUS.unit(8)),
					tfunc2,
					null);
			
			// Atmospheric profile with exponent 0.4 and origin 12.0 m; both are asserted after
			// parsing, the origin in metres.
			AirFlow flow2 = new AirFlow(volFlx, new AirFlow.AtmosphericProf(0.4, new UnitDouble(12.0, SI.METER)));
			
			Surface surf2 = new Surface(
					"SURF03",
					new Color(7, 7, 7),
					null,
					new InFlowSurfDesc(flow2, TempRegulation.newDefault()));
			d_surfRenderer.render(renderer2, surf2);
			assertTrue(d_surfParser.process(
				parseRecord(
					renderer2.toString(),
					true)));
			
			assertEquals(sz + 2, d_mod.getSurfaceMgr().flatten().size());
			Surface foundSurf2 = d_mod.getSurfaceMgr().get("SURF03");
			
			assertTrue(foundSurf2.getSurfDesc() instanceof InFlowSurfDesc);
			
			InFlowSurfDesc desc2 =
				(InFlowSurfDesc)foundSurf2.getSurfDesc();
			
			assertEquals(Double.valueOf(51.5), Double.valueOf(desc2.d_airFlow.d_rate.tanVelU.getValue(SIUS.unit(8))));
			assertEquals(Double.valueOf(52.5), Double.valueOf(desc2.d_airFlow.d_rate.tanVelV.getValue(SIUS.unit(8))));
			assertEquals(tfunc2, desc2.d_airFlow.d_rate.func);
			assertTrue(desc2.d_airFlow.d_profile instanceof AirFlow.AtmosphericProf);
			assertEquals(Double.valueOf(0.4), Double.valueOf(((AirFlow.AtmosphericProf)desc2.d_airFlow.d_profile).d_exponent));
			assertEquals(Double.valueOf(12.0), Double.valueOf(((AirFlow.AtmosphericProf)desc2.d_airFlow.d_profile).d_origin.getValue(SI.METER)));
			
			assertTrue(desc2.d_airFlow.d_rate instanceof AirFlow.VolumeFlux);
			assertEquals(Double.valueOf(17), Double.valueOf(((AirFlow.VolumeFlux)desc2.d_airFlow.d_rate).val.getValue(SIUS.unit(24))));
			
			//Third surface for TotalMassFlux check.
			FDSStringRenderer renderer3 = new FDSStringRenderer(new FDSRenderProps());
			
			// Third intake uses a TSquared ramp of 11 s and a total mass flux of 17 with the same
			// atmospheric profile.
			TimeFunction.TSquared tfunc3 = new TimeFunction.TSquared(new UnitDouble(11.0, SI.SECOND));
			AirFlow.TotalMassFlux mfFlux = new AirFlow.TotalMassFlux(new UnitDouble(17, SIUS.unit(45)),
					new UnitDouble(51.5, SIUS.unit(8)),
					new UnitDouble(52.5, SIUS.unit(8)),
					tfunc3,
					null);
			
			AirFlow flow3 = new AirFlow(mfFlux, new AirFlow.AtmosphericProf(0.4, new UnitDouble(12.0, SI.METER)));
			
			Surface surf3 = new Surface(
					"SURF04",
					new Color(7, 7, 7),
					null,
					new InFlowSurfDesc(flow3, TempRegulation.newDefault()));
			d_surfRenderer.render(renderer3, surf3);
			assertTrue(d_surfParser.process(
				parseRecord(
					renderer3.toString(),
					true)));
			
			// Three distinct names in this method, so the count grows by three.
			assertEquals(sz + 3, d_mod.getSurfaceMgr().flatten().size());
			Surface foundSurf3 = d_mod.getSurfaceMgr().get("SURF04");
			
			assertTrue(foundSurf3.getSurfDesc() instanceof InFlowSurfDesc);
			
			InFlowSurfDesc desc3 =
				(InFlowSurfDesc)foundSurf3.getSurfDesc();
			
			assertEquals(Double.valueOf(51.5), Double.valueOf(desc3.d_airFlow.d_rate.tanVelU.getValue(SIUS.unit(8))));
			assertEquals(Double.valueOf(52.5), Double.valueOf(desc3.d_airFlow.d_rate.tanVelV.getValue(SIUS.unit(8))));
			assertEquals(tfunc3, desc3.d_airFlow.d_rate.func);
			assertTrue(desc3.d_airFlow.d_profile instanceof AirFlow.AtmosphericProf);
			assertEquals(Double.valueOf(0.4), Double.valueOf(((AirFlow.AtmosphericProf)desc3.d_airFlow.d_profile).d_exponent));
			assertEquals(Double.valueOf(12.0), Double.valueOf(((AirFlow.AtmosphericProf)desc3.d_airFlow.d_profile).d_origin.getValue(SI.METER)));
			
			assertTrue(desc3.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux);
			assertEquals(Double.valueOf(17), Double.valueOf(((AirFlow.TotalMassFlux)desc3.d_airFlow.d_rate).val.getValue(SIUS.unit(45))));
		}
		catch(FDSRecordFormatException ex)
		{
			fail();
		}
	}
	
	public void testSurfaceRenderer_Burner_no_part_inj()
	{
		FDSStringRenderer renderer = new FDSStringRenderer(new FDSRenderProps());
		
		// Values 1.0, 2.0 and 3.0 are distinct, so a field mixed up during rendering or parsing
		// would show as a mismatch.
		UnitDouble extingCoeff = new UnitDouble(1.0, SIUS.unit(21));
		UnitDouble hrr = new UnitDouble(2.0, SIUS.unit(22));
		TimeFunction.TanH tfunc = new TimeFunction.TanH(new UnitDouble(3.0, SI.SECOND));
		HeatRelease.HRRType hrrType = new HeatRelease.HRRType(hrr,
				tfunc);
		
		HeatRelease hrrObj = new HeatRelease(hrrType, extingCoeff);
		
		// Burner with a null particle injection argument.
		Surface surf = new Surface(
				"SURF02",
				new Color(7, 7, 7),
				null,
				new BurnerSurfDesc(hrrObj, null, TempRegulation.newDefault(), IGeometry.DEFAULT));
		
		try
		{
			int sz = d_mod.getSurfaceMgr().flatten().size();
			
			d_surfRenderer.render(renderer, surf);
			assertTrue(d_surfParser.process(
					parseRecord(
							renderer.toString(),
							true)));
			
			assertEquals(sz + 1, d_mod.getSurfaceMgr().flatten().size());
			Surface foundSurf = d_mod.getSurfaceMgr().get("SURF02");
			
			assertTrue(foundSurf.getSurfDesc() instanceof BurnerSurfDesc);
			
			BurnerSurfDesc desc =
				(BurnerSurfDesc)foundSurf.getSurfDesc();
			
			// UnitDouble objects are compared with equals, so value and unit must both match the
			// originals.
			assertEquals(extingCoeff, desc.d_heatRelease.d_extingCoeff);
			assertEquals(hrr, desc.d_heatRelease.d_type.val);
			assertEquals(tfunc, desc.d_heatRelease.d_type.func);
			
			FDSStringRenderer renderer2 = new FDSStringRenderer(new FDSRenderProps());
			UnitDouble extingCoeff2 = new UnitDouble(11.0, SIUS.unit(21));
			// Second burner covers MLRType with a TSquared ramp, values 11, 12 and 13.
			UnitDouble hrr2 = new UnitDouble(12.0, SIUS.unit(44));
			TimeFunction.TSquared tfunc2 = new TimeFunction.TSquared(new UnitDouble(13.0, SI.SECOND));
			HeatRelease.MLRType hrrType2 = new HeatRelease.MLRType(hrr2, tfunc2);
			
			HeatRelease hrrObj2 = new HeatRelease(hrrType2, extingCoeff2);
			
			Surface surf2 = new Surface(
					"SURF03",
					new Color(7, 7, 7),
					null,
					new BurnerSurfDesc(hrrObj2, null, TempRegulation.newDefault(), IGeometry.DEFAULT));
			
			d_surfRenderer.render(renderer2, surf2);			
			assertTrue(d_surfParser.process(
					parseRecord(
							renderer2.toString(),
							true)));

			assertEquals(sz + 2, d_mod.getSurfaceMgr().flatten().size());
			Surface foundSurf2 = d_mod.getSurfaceMgr().get("SURF03");
			
			assertTrue(foundSurf2.getSurfDesc() instanceof BurnerSurfDesc);
			
			BurnerSurfDesc desc2 =
				(BurnerSurfDesc)foundSurf2.getSurfDesc();
			
			assertEquals(extingCoeff2, desc2.d_heatRelease.d_extingCoeff);
			assertEquals(hrr2, desc2.d_heatRelease.d_type.val);
			assertEquals(tfunc2, desc2.d_heatRelease.d_type.func);
		}
		catch(FDSRecordFormatException ex)
		{
			fail();
		}
	}
	
	public void testSurfaceRenderer_Burner_w_part_inj()
	{
		FDSStringRenderer renderer = new FDSStringRenderer(new FDSRenderProps());
		
		UnitDouble extingCoeff = new UnitDouble(1.0, SIUS.unit(21));
		UnitDouble hrr = new UnitDouble(2.0, SIUS.unit(22));
		TimeFunction.TanH tfunc = new TimeFunction.TanH(new UnitDouble(3.0, SI.SECOND));
		HeatRelease.HRRType hrrType = new HeatRelease.HRRType(hrr,
				tfunc);
		
		HeatRelease hrrObj = new HeatRelease(hrrType, extingCoeff);
		
		// The species is added to d_mod before the particle refers to it through setSpecies.
		ExSpec spec = new ExSpec("SPEC01", 1);
		d_mod.getExSpecList().add(spec);
		
		// Liquid particle with Output(10) and a null last argument, added to d_mod's particle
		// list.
		Particle part = new Particle("PART01", Particle.Type.LIQUID, new Output(10), null);
		part.setSpecies(spec);
		
		d_mod.getPartList().add(part);

		// Injection rate: mass flux 21.2 held in a TimeBasedValue with the default time function.
		UnitDouble matFlux = new UnitDouble(21.2, SIUS.unit(45));
		TimeBasedValue rate = new TimeBasedValue<UnitDouble>(matFlux, TimeFunction.newDefault());
		// Injection of this particle with count argument 21, the rate above and a null last
		// argument; compared as a whole after parsing.
		ParticleInjection partInj = new ParticleInjection(part, 21, rate, null);
		
		FDSStringRenderer partRenderer = new FDSStringRenderer(new FDSRenderProps());
		// A separate name map in which the particle is mapped to "PART"; it is used only to render
		// the particle record, not the surface.
		FDSNameMap nameMap = new FDSNameMap();
		nameMap.mapToName("PART", part);
		ParticleRenderer partRend = new ParticleRenderer(nameMap, null);
		partRend.render(partRenderer, part);
		
		Surface surf = new Surface(
				"SURF02",
				new Color(7, 7, 7),
				null,
				new BurnerSurfDesc(hrrObj, partInj, TempRegulation.newDefault(), IGeometry.DEFAULT));
		
		try
		{
			int sz = d_mod.getSurfaceMgr().flatten().size();
			
			ParticleParser partParser = new ParticleParser(d_pinfo, new PinConnParser(d_pinfo));
			// The particle record is parsed into d_mod before the surface record, so the particle
			// is present when the surface's injection is read back.
			partParser.process(parseRecord(partRenderer.toString()));
			
			d_surfRenderer.render(renderer, surf);
			assertTrue(d_surfParser.process(
					parseRecord(
							renderer.toString(),
							true)));
			
			assertEquals(sz + 1, d_mod.getSurfaceMgr().flatten().size());
			Surface foundSurf = d_mod.getSurfaceMgr().get("SURF02");
			
			assertTrue(foundSurf.getSurfDesc() instanceof BurnerSurfDesc);
			
			BurnerSurfDesc desc =
				(BurnerSurfDesc)foundSurf.getSurfDesc();
			
			assertEquals(extingCoeff, desc.d_heatRelease.d_extingCoeff);
			assertEquals(hrr, desc.d_heatRelease.d_type.val);
			assertEquals(tfunc, desc.d_heatRelease.d_type.func);
			
			// The whole ParticleInjection is compared with equals against the object that was
			// rendered.
			assertEquals(partInj, desc.d_partInj);
			
			// A second species and particle are added to d_mod; the second burner below has no
			// injection at all.
			ExSpec spec2 = new ExSpec("SPEC02", 1);
			d_mod.getExSpecList().add(spec2);
			
			Particle part2 = new Particle("PART02", Particle.Type.LIQUID, new Output(10), null);
			part.setSpecies(spec);
			
			d_mod.getPartList().add(part2);
			
			FDSStringRenderer renderer2 = new FDSStringRenderer(new FDSRenderProps());
			UnitDouble extingCoeff2 = new UnitDouble(11.0, SIUS.unit(21));
			UnitDouble hrr2 = new UnitDouble(12.0, SIUS.unit(44));
			TimeFunction.TSquared tfunc2 = new TimeFunction.TSquared(new UnitDouble(13.0, SI.SECOND));
			HeatRelease.MLRType hrrType2 = new HeatRelease.MLRType(hrr2, tfunc2);
			
			HeatRelease hrrObj2 = new HeatRelease(hrrType2, extingCoeff2);
			
			// Second burner with the MLRType form and a null injection, mirroring the second case
			// of the test without injection.
			Surface surf2 = new Surface(
					"SURF03",
					new Color(7, 7, 7),
					null,
					new BurnerSurfDesc(hrrObj2, null, TempRegulation.newDefault(), IGeometry.DEFAULT));
			
			d_surfRenderer.render(renderer2, surf2);			
			assertTrue(d_surfParser.process(
					parseRecord(
							renderer2.toString(),
							true)));

			// Both burner surfaces from this method remain in d_mod, so the count is the starting
			// size plus two.
			assertEquals(sz + 2, d_mod.getSurfaceMgr().flatten().size());
			Surface foundSurf2 = d_mod.getSurfaceMgr().get("SURF03");
			
			assertTrue(foundSurf2.getSurfDesc() instanceof BurnerSurfDesc);
			
			BurnerSurfDesc desc2 =
				(BurnerSurfDesc)foundSurf2.getSurfDesc();
			
			assertEquals(extingCoeff2, desc2.d_heatRelease.d_extingCoeff);
			assertEquals(hrr2, desc2.d_heatRelease.d_type.val);
			assertEquals(tfunc2, desc2.d_heatRelease.d_type.func);
		}
		catch(FDSRecordFormatException ex)
		{
			fail();
		}
	}
	
}
