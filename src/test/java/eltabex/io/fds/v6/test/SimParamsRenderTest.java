/*
 * Tests how SimParamsRenderer turns a SimParams model into the singleton FDS records (MISC, DUMP,
 * RADI, TIME) held by a SingletonRecords. Each test builds SimParams over a SurfaceManager with
 * the predefined surfaces, changes some settings, calls fillSingletonRecords, and reads keyed
 * values back from the records. The default tests expect unset settings to leave their keys null.
 * The on/off tests check that values and unit-bearing objects are copied through unchanged and
 * that flags set to false still appear as Boolean entries in some records. Rendering twice into
 * the same SingletonRecords must give the same result as rendering once.
 */
package eltabex.io.fds.v6.test;

import junit.framework.TestCase;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.io.fds.v6.renderers.FDSNameMap;
import eltabex.io.fds.v6.renderers.SimParamsRenderer;
import eltabex.io.fds.v6.renderers.SingletonRecords;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class SimParamsRenderTest extends TestCase {
	
	public SimParamsRenderTest(String name) { super(name); }
	
	
	static { new EltaBex(); }

	
	/**
	 * Asserts that every listed key is absent (null) in the record; a key that was rendered, even
	 * as false or zero, fails the test.
	 */
	private void assertLotsOfNull(final FDSRenderRecord rec, final String... stuff) {
		for (String s : stuff) assertNull(rec.get(s));
	}
	
	/**
	 * Builds an untouched SimParams, so every MISC parameter listed here must stay unrendered when
	 * the user has set nothing.
	 */
	public void test_default_recMISC() {
		SurfaceManager dummySurfMgr = new SurfaceManager();
		dummySurfMgr.addPredefined();
		SimParams simPar = new SimParams(dummySurfMgr);
		SimParamsRenderer renderer = new SimParamsRenderer(new QuantityMap(), new FDSNameMap());
		SingletonRecords sr = new SingletonRecords();
		renderer.fillSingletonRecords(sr, simPar);
		
		FDSRenderRecord rec = sr.miscRec;
		assertEquals("MISC", rec.getType());
		assertLotsOfNull(rec, "BAROCLINIC", "CFL_MAX", "CFL_MIN", "C_SMAGORINSKY", "DNS", "GVEC",
				"HUMIDITY", "LAPSE_RATE", "PR", "P_INF", "POROUS_FLOOR", "RESTART", "RESTART",
				"SC", "TEXTURE_ORIGIN", "TMPA", "U0", "V0", "W0", "VN_MAX", "VN_MIN");
	}
	
	/**
	 * Same default check for the DUMP record: an unconfigured SimParams must produce no
	 * output-interval or file-switch keys.
	 */
	public void test_default_recDUMP() {
		SurfaceManager dummySurfMgr = new SurfaceManager();
		dummySurfMgr.addPredefined();
		SimParams simPar = new SimParams(dummySurfMgr);
		SimParamsRenderer renderer = new SimParamsRenderer(new QuantityMap(), new FDSNameMap());
		SingletonRecords sr = new SingletonRecords();
		renderer.fillSingletonRecords(sr, simPar);
		
		FDSRenderRecord rec = sr.dumpRec;
		assertEquals("DUMP", rec.getType());
		assertLotsOfNull(rec, "COLUMN_DUMP_LIMIT", "DT_BNDF", "DT_DEVC", "DT_HRR", "DT_ISOF",
				"DT_MASS", "DT_PART", "DT_PL3D", "DT_PROF", "DT_SLCF", "MAXIMUM_PARTICLES", "NFRAMES",
				"PLOT3D_QUANTITY", "RENDER_FILE", "SMOKE3D", "MASS_FILE", "WRITE_XYZ");
	}
	
	/**
	 * Checks the RADI record of a fresh SingletonRecords without rendering anything, so the record
	 * type and empty keys come from SingletonRecords itself.
	 */
	public void test_default_recRADI() {
		SingletonRecords sr = new SingletonRecords();
		FDSRenderRecord rec = sr.radiRec;
		assertEquals("RADI", rec.getType());
		assertLotsOfNull(rec, "ANGLE_INCREMENT", "KAPPA0", "NMIEANG", "NUMBER_RADIATION_ANGLES",
				"PATH_LENGTH", "RADIATIVE_FRACTION", "RADTMP", "TIME_STEP_INCREMENT", "WIDE_BAND_MODEL");
	}
	
	/**
	 * Sets nearly every user-facing parameter to a distinct number (2 through 43) so each rendered
	 * key can be matched to exactly one setter.
	 */
	public void test_rec_FileOn() {
		SurfaceManager dummySurfMgr = new SurfaceManager();
		dummySurfMgr.addPredefined();
		SimParams simParams = new SimParams(dummySurfMgr);
		SimParamsRenderer renderer = new SimParamsRenderer(new QuantityMap(), new FDSNameMap());
		SingletonRecords sr = new SingletonRecords();
		SimParams.FileOutput fileOutput = simParams.getFileOutput();
		SimParams.Particles particles = simParams.getParticles();
		SimParams.Time time = simParams.getTime();
		SimParams.Environment env = simParams.getEnvironment();
		SimParams.Calculations calc = simParams.getCalculations();
		SimParams.RadiationTransport rad = simParams.getRadiTransport();
		SimParams.Misc misc = simParams.getMisc();
		// Each interval is a UnitDouble in seconds; the asserts below compare the rendered value
		// with the getter's object, so the unit must survive rendering.
		fileOutput.setDtBoundaryFile(new UnitDouble(6.0, SI.SECOND));
		fileOutput.setDtDeviceFiles(new UnitDouble(7.0, SI.SECOND));
		fileOutput.setDtHeatReleaseRateFiles(new UnitDouble(8.0, SI.SECOND));
		fileOutput.setDtIsofFiles(new UnitDouble(9.0, SI.SECOND));
		fileOutput.setDtMassFiles(new UnitDouble(5.0, SI.SECOND));
		fileOutput.setDtParticleFiles(new UnitDouble(10.0, SI.SECOND));
		fileOutput.setDtPlot3dFile(new UnitDouble(14.0, SI.SECOND));
		fileOutput.setDtProfileDumpInterval(new UnitDouble(11.0, SI.SECOND));
		fileOutput.setDtRestartFile(new UnitDouble(12.0, SI.SECOND));
		fileOutput.setDtSliceFiles(new UnitDouble(13.0, SI.SECOND));
		fileOutput.setLimitCSVColumns(true);
		fileOutput.setNumOutputFrames(4);
		fileOutput.setVisualize3dSmoke(true);
		fileOutput.setWriteSpeciesMassFile(true);
		particles.setMaxParticlesPerMesh(25);
		time.setInitTimeStep(new UnitDouble(3.0, SI.SECOND));
		time.setStopTime(new UnitDouble(2.0, SI.SECOND));
		env.setAmbTemp(new UnitDouble(15.0, SI.CELSIUS));
		env.setAmbPressure(new UnitDouble(16.0, SI.PASCAL));
		// The lapse-rate unit is kelvin given the Celsius symbol as an alternate unit, then
		// divided by metre, so the rendered value carries this derived unit.
		env.setAtmLapseRate(new UnitDouble(17.0,
				SI.KELVIN.alternate(SI.CELSIUS.toString()).divide(SI.METER)));
		env.setRelHumidity(new UnitDouble(18.0, NonSI.PERCENT));
		env.setAmbVel(new UnitPoint3D(19.0, 20.0, 21.0, SI.METER.divide(SI.SECOND)));
		// Gravity takes one Variant per axis; the asserts below compare GVEC entries with each
		// Variant's val rather than with the Variant itself.
		env.setGravityAccel(
				Variant.constant(22.0, SI.METER.divide(SI.SECOND.pow(2))),
				Variant.constant(23.0, SI.METER.divide(SI.SECOND.pow(2))),
				Variant.constant(24.0, SI.METER.divide(SI.SECOND.pow(2))));
		calc.setCalcDNS(false);
		calc.setCflRange(27.0, 28.0);
		calc.setCorrectBaroclinicTorque(false);
		calc.setCsmag(26.0);
		calc.setPrandtlNum(32.0);
		calc.setSchmidtNum(31.0);
		calc.setVnRange(29.0, 30.0);
		// Radiation settings are filled in here but no RADI key is asserted in this test.
		rad.setAngleIncrement(34);
		rad.setAssumedRadSourceTemp(new UnitDouble(37.0, SI.CELSIUS));
		rad.setConstAbsorptionCoef(new UnitDouble(38.0, SI.METER.pow(-1)));
		rad.setNonGrayGasAssumption(true);
		rad.setNumPolarAngles(36);
		rad.setNumSolidAngles(35);
		rad.setRadCalcPathLen(new UnitDouble(40.0, SI.METER));
		rad.setRadiationOn(true);
		rad.setRadiativeLossFraction(0.39);
		rad.setTimeStepInc(33);
		Surface surfAdiabatic = null;
		// Searches the flattened predefined surfaces for the first one whose description is
		// Adiabatic; if none is found, surfAdiabatic stays null and that null is passed as the
		// default surface.
		for (Surface surf : dummySurfMgr.flatten()) {
			if (surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic) {
				surfAdiabatic = surf;
				break;
			}
		}
		misc.setSurfDefault(surfAdiabatic);
		misc.setTextureOrigin(new UnitPoint3D(41.0, 42.0, 43.0, SI.METER));
		
		// Rendering into the same SingletonRecords twice; the asserts below then also confirm that
		// the second pass replaces values rather than duplicating or losing them.
		renderer.fillSingletonRecords(sr, simParams);
		renderer.fillSingletonRecords(sr, simParams);  // test for idempotence
		
		FDSRenderRecord dumpRec = sr.dumpRec;
		FDSRenderRecord miscRec = sr.miscRec;
		FDSRenderRecord timeRec = sr.timeRec;
		assertEquals(dumpRec.get("DT_BNDF"), fileOutput.getDtBoundaryFile());
		assertEquals(dumpRec.get("DT_DEVC"), fileOutput.getDtDeviceFiles());
		assertEquals(dumpRec.get("DT_HRR"), fileOutput.getDtHeatReleaseRateFiles());
		assertEquals(dumpRec.get("DT_ISOF"), fileOutput.getDtIsofFiles());
		assertEquals(dumpRec.get("DT_MASS"), fileOutput.getDtMassFiles());
		assertEquals(dumpRec.get("DT_PART"), fileOutput.getDtParticleFiles());
		assertEquals(dumpRec.get("DT_PL3D"), fileOutput.getDtPlot3dFile());
		assertEquals(dumpRec.get("DT_PROF"), fileOutput.getDtProfileDumpInterval());
		// The restart interval set through setDtRestartFile is expected under the DT_RESTART key
		// of the DUMP record.
		assertEquals(dumpRec.get("DT_RESTART"), fileOutput.getDtRestartFile());
		assertEquals(dumpRec.get("DT_SLCF"), fileOutput.getDtSliceFiles());
		// The cast to Boolean means MASS_FILE must be rendered as a Boolean object when the
		// species mass file is on.
		assertEquals(((Boolean) dumpRec.get("MASS_FILE")).booleanValue(), fileOutput.isWriteSpeciesMassFile());
		// MAXIMUM_PARTICLES must be rendered as an Integer, here 25, taken from the per-mesh
		// particle limit.
		assertEquals(((Integer) dumpRec.get("MAXIMUM_PARTICLES")).intValue(), particles.getMaxParticlesPerMesh());
		assertEquals(timeRec.get("DT"), time.getInitTimeStep());
		assertEquals(timeRec.get("T_END"), time.getStopTime());
		assertEquals(miscRec.get("HUMIDITY"), env.getRelHumidity());
		assertEquals(miscRec.get("P_INF"), env.getAmbPressure());
		assertEquals(miscRec.get("TMPA"), env.getAmbTemp());
		// The single ambient velocity point (19, 20, 21 m/s) is split into three MISC keys through
		// xu, yu and zu, one component each.
		assertEquals(miscRec.get("U0"), env.getAmbVel().xu());
		assertEquals(miscRec.get("V0"), env.getAmbVel().yu());
		assertEquals(miscRec.get("W0"), env.getAmbVel().zu());
		assertEquals(miscRec.get("LAPSE_RATE"), env.getAtmLapseRate());
		// GVEC is rendered as an FDSArray whose entries 0, 1 and 2 hold the x, y and z gravity
		// values 22, 23 and 24.
		assertEquals(((FDSArray) miscRec.get("GVEC")).get(0),
				env.getGravityX().val);
		assertEquals(((FDSArray) miscRec.get("GVEC")).get(1),
				env.getGravityY().val);
		assertEquals(((FDSArray) miscRec.get("GVEC")).get(2),
				env.getGravityZ().val);
	}
	
	/**
	 * Turns flags off and radiation off while still filling in radiation details, to check which
	 * false or disabled settings are still written.
	 */
	public void test_FileOff() {
		SurfaceManager dummySurfMgr = new SurfaceManager();
		dummySurfMgr.addPredefined();
		SimParams simParams = new SimParams(dummySurfMgr);
		SimParamsRenderer renderer = new SimParamsRenderer(new QuantityMap(), new FDSNameMap());
		SingletonRecords sr = new SingletonRecords();
		SimParams.FileOutput fileOutput = simParams.getFileOutput();
		SimParams.Particles particles = simParams.getParticles();
		SimParams.Calculations calc = simParams.getCalculations();
		SimParams.RadiationTransport rad = simParams.getRadiTransport();
		fileOutput.setLimitCSVColumns(false);
		fileOutput.setVisualize3dSmoke(false);
		fileOutput.setWriteSpeciesMassFile(false);
		particles.setPourousFloor(false);
		calc.setCorrectBaroclinicTorque(false);
		rad.setRadiationOn(false);
		// The angle increment is set twice; the later value, 34, is the one held when rendering.
		rad.setAngleIncrement(25);
		rad.setAngleIncrement(34);
		rad.setAssumedRadSourceTemp(new UnitDouble(37.0, SI.CELSIUS));
		rad.setConstAbsorptionCoef(new UnitDouble(38.0, SI.METER.pow(-1)));
		rad.setNonGrayGasAssumption(true);
		rad.setNumPolarAngles(36);
		rad.setNumSolidAngles(35);
		rad.setRadCalcPathLen(new UnitDouble(40.0, SI.METER));
		rad.setRadiativeLossFraction(0.39);
		rad.setTimeStepInc(33);
		
		renderer.fillSingletonRecords(sr, simParams);
		renderer.fillSingletonRecords(sr, simParams);  // test for idempotence
		
		FDSRenderRecord dumpRec = sr.dumpRec;
		FDSRenderRecord miscRec = sr.miscRec;
		FDSRenderRecord radiRec = sr.radiRec;
		FDSRenderRecord timeRec = sr.timeRec;
		// SMOKE3D, POROUS_FLOOR, COLUMN_DUMP_LIMIT and BAROCLINIC must be present as Boolean
		// false; a null here would throw on the cast rather than fail the assert.
		assertEquals(((Boolean) dumpRec.get("SMOKE3D")).booleanValue(), fileOutput.isVisualize3dSmoke());
		assertNull(timeRec.get("SYNCHRONIZE"));
		assertEquals(((Boolean) miscRec.get("POROUS_FLOOR")).booleanValue(), particles.isPourousFloor());
		assertEquals(((Boolean) dumpRec.get("COLUMN_DUMP_LIMIT")).booleanValue(), fileOutput.isLimitCSVColumns());
		assertEquals(((Boolean) miscRec.get("BAROCLINIC")).booleanValue(), calc.isCorrectBaroclinicTorque());
		// T_END is expected even though the stop time was never set, so the default stop time is
		// always rendered, while DT stays null below.
		assertEquals(timeRec.get("T_END"), simParams.getTime().getStopTime());
		
		assertLotsOfNull(timeRec, "DT");
		assertLotsOfNull(miscRec, "CFL_MAX", "CFL_MIN", "C_SMAGORINSKY", "DNS", "GVEC",
				"HUMIDITY", "LAPSE_RATE", "PR", "P_INF", "RESTART", "SC", "TEXTURE_ORIGIN", "TMPA",
				"U0", "V0", "W0", "VN_MAX", "VN_MIN");
		// MASS_FILE is expected to be null when off, unlike SMOKE3D, which is written as false.
		assertLotsOfNull(dumpRec, "DT_BNDF", "DT_DEVC", "DT_HRR", "DT_ISOF", "DT_MASS",
				"DT_PART", "DT_PL3D", "DT_PROF", "DT_SLCF", "MAXIMUM_PARTICLES", "NFRAMES",
				"PLOT3D_QUANTITY", "RENDER_FILE", "MASS_FILE", "WRITE_XYZ");
		// With radiation off, every RADI key must be null even though the radiation parameters
		// above were given values.
		assertLotsOfNull(radiRec, "ANGLE_INCREMENT", "KAPPA0", "NMIEANG",
				"NUMBER_RADIATION_ANGLES", "PATH_LENGTH", "RADIATIVE_FRACTION", "RADTMP",
				"TIME_STEP_INCREMENT", "WIDE_BAND_MODEL");
		assertLotsOfNull(miscRec);
	}
	
	/**
	 * Turns DNS on alone to check that the DNS flag reaches the MISC record as a Boolean true when
	 * no other setting is changed.
	 */
	public void test_CalcDNS() {
		SurfaceManager dummySurfMgr = new SurfaceManager();
		dummySurfMgr.addPredefined();
		SimParams simParams = new SimParams(dummySurfMgr);
		SimParamsRenderer renderer = new SimParamsRenderer(new QuantityMap(), new FDSNameMap());
		SingletonRecords sr = new SingletonRecords();
		SimParams.Calculations calc = simParams.getCalculations();
		calc.setCalcDNS(true);
		
		renderer.fillSingletonRecords(sr, simParams);
		renderer.fillSingletonRecords(sr, simParams);  // test for idempotence
		
		assertEquals(((Boolean) sr.miscRec.get("DNS")).booleanValue(), calc.calcDNS());
	}
	
}
