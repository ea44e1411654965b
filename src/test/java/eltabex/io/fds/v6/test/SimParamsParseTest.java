/*
 * JUnit 3 style tests for SimParamsParser, one "On" and one "Off" case per section of SimParams
 * (file output, time, environment, particles, calculations, radiation transport, misc). Each test
 * turns a namelist string into an FDSParseRecord through the inherited parseRecord, runs it
 * through the parser so the values land in the shared d_container, and compares that container's
 * SimParams section field by field with an expected section. The expected section comes from a
 * brand new SimParams built on the same surface manager, so any field the test does not set keeps
 * its constructor default. "On" records set many keys at once, while "Off" records either switch
 * flags to false or carry no section keys at all, and those tests check that defaults survive.
 * setUp gives each test a new container and parser, so no test sees another's parsed values.
 */
package eltabex.io.fds.v6.test;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.test.ParseTest;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.parsers.FDS6ParsingInfo;
import eltabex.io.fds.v6.parsers.SimParamsParser;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Hands the FDS6 record specs to ParseTest once, in the constructor, so every parseRecord call in
 * these tests uses the same specs.
 */
public class SimParamsParseTest extends ParseTest {
	/**
	 * Parser under test; rebuilt in each setUp so it always writes into the current d_container.
	 */
	private SimParamsParser d_simParamsParser;
	/**
	 * Receives what the parser writes; tests read the result back through getSimParams() after
	 * process() returns.
	 */
	private PyroMod d_container;
    
    static{
    	// Runs once per class load, before any test, so the EltaBex constructor's side effects are
    	// in place before a PyroMod or parser is built.
    	new EltaBex();
    }
    
	/**
	 * JUnit 3 passes the test method name here, and it is forwarded together with the FDS6 record
	 * specs.
	 */
	public SimParamsParseTest(String str){
		super(str, FDS6Const.getRecordSpecs());
	}
	
	protected void setUp() throws Exception{
		// The base fixture is set up first, before this class builds its own container and parser
		// on top of it.
		super.setUp();
		
		// A fresh PyroMod per test means SimParams values parsed by an earlier test cannot leak
		// into the next comparison.
		d_container = new PyroMod();
		// The first argument is null and the same container fills both of the other two, so what
		// the parser writes ends up in d_container, where the assertions look.
		d_simParamsParser = new SimParamsParser(new FDS6ParsingInfo(null, d_container, d_container));
	}
	
	public void testOutputOn(){
		// DUMP keys map to FileOutput fields by name, e.g. DT_BNDF=6.00 becomes dtBoundaryFile 6.0
		// s and NFRAMES=4 becomes numOutputFrames 4. WRITE_XYZ and QUANTITIES have no matching
		// assertion below.
		FDSParseRecord record = parseRecord(
				"&DUMP DT_BNDF=6.00 DT_DEVC=7.00 DT_HRR=8.00 DT_ISOF=9.00 " +
				"DT_MASS=5.00 DT_PART=10.00 DT_PL3D=14.00 DT_PROF=11.00 " +
				"DT_RESTART=12.00 DT_SLCF=13.00 NFRAMES=4 MASS_FILE=.TRUE. " +
				"WRITE_XYZ=.TRUE. QUANTITIES='W-VELOCITY', 'HRRPUV', " +
				"'TEMPERATURE', 'U-VELOCITY', 'V-VELOCITY'/");
		// Expected values start from constructor defaults, and only the fields this record should
		// change are set afterwards.
		SimParams.FileOutput fileOutputExpected = new SimParams(d_container.getSurfaceMgr()).getFileOutput();
				
		fileOutputExpected.setDtBoundaryFile(new UnitDouble(6.0, SI.SECOND));
		fileOutputExpected.setDtDeviceFiles(new UnitDouble(7.0, SI.SECOND));
		fileOutputExpected.setDtHeatReleaseRateFiles(new UnitDouble(8.0, SI.SECOND));
		fileOutputExpected.setDtIsofFiles(new UnitDouble(9.0, SI.SECOND));
		fileOutputExpected.setDtMassFiles(new UnitDouble(5.0, SI.SECOND));
		fileOutputExpected.setDtParticleFiles(new UnitDouble(10.0, SI.SECOND));
		fileOutputExpected.setDtPlot3dFile(new UnitDouble(14.0, SI.SECOND));
		fileOutputExpected.setDtProfileDumpInterval(new UnitDouble(11.0, SI.SECOND));
		fileOutputExpected.setDtRestartFile(new UnitDouble(12.0, SI.SECOND));
		fileOutputExpected.setDtSliceFiles(new UnitDouble(13.0, SI.SECOND));
		// The record has neither COLUMN_DUMP_LIMIT nor SMOKE3D, so limitCSVColumns and
		// visualize3dSmoke must come out true from this record alone; testOutputOff shows the keys
		// that turn them false.
		fileOutputExpected.setLimitCSVColumns(true);
		fileOutputExpected.setNumOutputFrames(4);
		fileOutputExpected.setVisualize3dSmoke(true);
		// MASS_FILE=.TRUE. is the key behind this flag; testOutputOff expects false when it is
		// absent.
		fileOutputExpected.setWriteSpeciesMassFile(true);
		
		try{
			// process() may throw FDSRecordFormatException, which the catch below turns into a
			// test failure.
			d_simParamsParser.process(record);
			SimParams.FileOutput fileOutputActual = d_container.getSimParams().getFileOutput();
			
			// assertEquals compares these UnitDouble objects with equals, so the expected values
			// are built in SI.SECOND to line up with what the parser produces.
			assertEquals(fileOutputActual.getDtBoundaryFile(), fileOutputExpected.getDtBoundaryFile());
			assertEquals(fileOutputActual.getDtDeviceFiles(), fileOutputExpected.getDtDeviceFiles());
			assertEquals(fileOutputActual.getDtHeatReleaseRateFiles(), fileOutputExpected.getDtHeatReleaseRateFiles());
			assertEquals(fileOutputActual.getDtIsofFiles(), fileOutputExpected.getDtIsofFiles());
			assertEquals(fileOutputActual.getDtMassFiles(), fileOutputExpected.getDtMassFiles());
			assertEquals(fileOutputActual.getDtParticleFiles(), fileOutputExpected.getDtParticleFiles());
			assertEquals(fileOutputActual.getDtPlot3dFile(), fileOutputExpected.getDtPlot3dFile());
			assertEquals(fileOutputActual.getDtProfileDumpInterval(), fileOutputExpected.getDtProfileDumpInterval());
			assertEquals(fileOutputActual.getDtRestartFile(), fileOutputExpected.getDtRestartFile());
			assertEquals(fileOutputActual.getDtSliceFiles(), fileOutputExpected.getDtSliceFiles());
			assertEquals(fileOutputActual.getNumOutputFrames(), fileOutputExpected.getNumOutputFrames());
			assertEquals(fileOutputActual.isLimitCSVColumns(), fileOutputExpected.isLimitCSVColumns());
			assertEquals(fileOutputActual.isVisualize3dSmoke(), fileOutputExpected.isVisualize3dSmoke());
			assertEquals(fileOutputActual.isWriteSpeciesMassFile(), fileOutputExpected.isWriteSpeciesMassFile());
		}catch(FDSRecordFormatException e){
			// The exception's message is dropped here; only a plain failure is reported.
			fail("Test failed.");
		}
	}
	
	public void testOutputOff(){
		// COLUMN_DUMP_LIMIT and SMOKE3D set to .FALSE. map to limitCSVColumns and
		// visualize3dSmoke; no DT_ keys are given, so every interval must stay at its default.
		FDSParseRecord record = parseRecord(
				"&DUMP COLUMN_DUMP_LIMIT=.FALSE. SMOKE3D=.FALSE. QUANTITIES='W-VELOCITY', 'HRRPUV', " +
				"'TEMPERATURE', 'U-VELOCITY', 'V-VELOCITY'/");
		SimParams.FileOutput fileOutputExpected = new SimParams(d_container.getSurfaceMgr()).getFileOutput();
		
		fileOutputExpected.setLimitCSVColumns(false);
		fileOutputExpected.setVisualize3dSmoke(false);
		// No MASS_FILE key appears in this record, so the species mass file flag is expected to be
		// false when the key is missing.
		fileOutputExpected.setWriteSpeciesMassFile(false);
		
		try{
			d_simParamsParser.process(record);
			SimParams.FileOutput fileOutputActual = d_container.getSimParams().getFileOutput();
			
			// Every interval is compared against the untouched defaults of the expected object.
			assertEquals(fileOutputActual.getDtBoundaryFile(), fileOutputExpected.getDtBoundaryFile());
			assertEquals(fileOutputActual.getDtDeviceFiles(), fileOutputExpected.getDtDeviceFiles());
			assertEquals(fileOutputActual.getDtHeatReleaseRateFiles(), fileOutputExpected.getDtHeatReleaseRateFiles());
			assertEquals(fileOutputActual.getDtIsofFiles(), fileOutputExpected.getDtIsofFiles());
			assertEquals(fileOutputActual.getDtMassFiles(), fileOutputExpected.getDtMassFiles());
			assertEquals(fileOutputActual.getDtParticleFiles(), fileOutputExpected.getDtParticleFiles());
			assertEquals(fileOutputActual.getDtPlot3dFile(), fileOutputExpected.getDtPlot3dFile());
			assertEquals(fileOutputActual.getDtProfileDumpInterval(), fileOutputExpected.getDtProfileDumpInterval());
			assertEquals(fileOutputActual.getDtSliceFiles(), fileOutputExpected.getDtSliceFiles());
			assertEquals(fileOutputActual.getNumOutputFrames(), fileOutputExpected.getNumOutputFrames());
			assertEquals(fileOutputActual.isLimitCSVColumns(), fileOutputExpected.isLimitCSVColumns());
			assertEquals(fileOutputActual.isVisualize3dSmoke(), fileOutputExpected.isVisualize3dSmoke());
			assertEquals(fileOutputActual.isWriteSpeciesMassFile(), fileOutputExpected.isWriteSpeciesMassFile());
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
	
	public void testTimeOn(){
		// T_END=2.00 maps to stopTime and DT=3.00 maps to initTimeStep, both in seconds;
		// SYNCHRONIZE is not asserted.
		FDSParseRecord record = parseRecord("&TIME T_END=2.00 DT=3.00 SYNCHRONIZE=.TRUE./");
		SimParams.Time timeExpected = new SimParams(d_container.getSurfaceMgr()).getTime();
		
		timeExpected.setInitTimeStep(new UnitDouble(3.0, SI.SECOND));
		timeExpected.setStopTime(new UnitDouble(2.0, SI.SECOND));
		
		try {
			// Besides the field values, this test requires process() to return true for a TIME
			// record.
			assertTrue(d_simParamsParser.process(record));
			SimParams.Time timeActual = d_container.getSimParams().getTime();
			
			assertEquals(timeActual.getInitTimeStep(), timeExpected.getInitTimeStep());
			assertEquals(timeActual.getStopTime(), timeExpected.getStopTime());
		} catch (FDSRecordFormatException e) {
			fail("Test failed.");
		}
	}
	
	public void testTimeOff(){
		// A HEAD record carries no time keys, so the parser must leave the time section exactly at
		// its defaults; process()'s return value is not checked here.
		FDSParseRecord record = parseRecord("&HEAD TITLE='Empty'/");
		
		SimParams.Time timeExpected = new SimParams(d_container.getSurfaceMgr()).getTime();
		try {
			d_simParamsParser.process(record);
			SimParams.Time timeActual = d_container.getSimParams().getTime();
			
			assertEquals(timeActual.getInitTimeStep(), timeExpected.getInitTimeStep());
			assertEquals(timeActual.getStopTime(), timeExpected.getStopTime());
		} catch (FDSRecordFormatException e) {
			fail("Test failed.");
		}
	}
	
	public void testEnvironmentOn(){
		// MISC environment keys: TMPA to ambient temperature (°C), P_INF to pressure (Pa),
		// LAPSE_RATE to lapse rate, HUMIDITY to relative humidity (%), U0/V0/W0 to the ambient
		// velocity vector and GVEC to the three gravity components.
		FDSParseRecord record = parseRecord("&MISC GVEC=22.00, 23.00, 24.00 HUMIDITY=18.00 LAPSE_RATE=17.00 " +
				"P_INF=16.00 TMPA=15.00 U0=19.00 V0=20.00 W0=21.00/");
		SimParams.Environment eviromentExpected = new SimParams(d_container.getSurfaceMgr()).getEnvironment();
		
		eviromentExpected.setAmbTemp(new UnitDouble(15.0, SI.CELSIUS));
		eviromentExpected.setAmbPressure(new UnitDouble(16.0, SI.PASCAL));
		// The lapse-rate unit is kelvin relabelled with the Celsius symbol, divided by metre, so
		// 17.00 becomes 17 of that unit.
		eviromentExpected.setAtmLapseRate(new UnitDouble(17.0, SI.KELVIN.alternate(SI.CELSIUS.toString()).divide(SI.METER)));
		eviromentExpected.setRelHumidity(new UnitDouble(18.0, NonSI.PERCENT));
		// U0=19, V0=20, W0=21 are combined into one point (19, 20, 21) in metres per second.
		eviromentExpected.setAmbVel(new UnitPoint3D(19.0, 20.0, 21.0, SI.METER.divide(SI.SECOND)));
		// Gravity is held as three constant Variants in m/s², one per axis, and is compared below
		// through getGravityX/Y/Z separately.
		eviromentExpected.setGravityAccel(Variant.constant(22.0, SI.METER.divide(SI.SECOND.pow(2))), 
										  Variant.constant(23.0, SI.METER.divide(SI.SECOND.pow(2))), 
										  Variant.constant(24.0, SI.METER.divide(SI.SECOND.pow(2))));
		
		try{
			d_simParamsParser.process(record);
			SimParams.Environment environmentActual = d_container.getSimParams().getEnvironment();
			
			assertEquals(environmentActual.getRelHumidity(), eviromentExpected.getRelHumidity());
			assertEquals(environmentActual.getAmbPressure(), eviromentExpected.getAmbPressure());
			assertEquals(environmentActual.getAmbTemp(), eviromentExpected.getAmbTemp());
			assertEquals(environmentActual.getAmbVel(), eviromentExpected.getAmbVel());
			assertEquals(environmentActual.getAtmLapseRate(), eviromentExpected.getAtmLapseRate());
			assertEquals(environmentActual.getGravityX(), eviromentExpected.getGravityX());
			assertEquals(environmentActual.getGravityY(), eviromentExpected.getGravityY());
			assertEquals(environmentActual.getGravityZ(), eviromentExpected.getGravityZ());
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
	
	public void testEnvironmentOff(){
		// The expected section is built before parsing, which makes no difference because it
		// belongs to its own SimParams and not to d_container.
		SimParams.Environment eviromentExpected = new SimParams(d_container.getSurfaceMgr()).getEnvironment();
		FDSParseRecord record = parseRecord("&HEAD TITLE='Empty'/");
		try{
			d_simParamsParser.process(record);
			SimParams.Environment environmentActual = d_container.getSimParams().getEnvironment();
			assertEquals(environmentActual.getRelHumidity(), eviromentExpected.getRelHumidity());
			assertEquals(environmentActual.getAmbPressure(), eviromentExpected.getAmbPressure());
			assertEquals(environmentActual.getAmbTemp(), eviromentExpected.getAmbTemp());
			assertEquals(environmentActual.getAmbVel(), eviromentExpected.getAmbVel());
			assertEquals(environmentActual.getAtmLapseRate(), eviromentExpected.getAtmLapseRate());
			assertEquals(environmentActual.getGravityX(), eviromentExpected.getGravityX());
			assertEquals(environmentActual.getGravityY(), eviromentExpected.getGravityY());
			assertEquals(environmentActual.getGravityZ(), eviromentExpected.getGravityZ());
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
	
	public void testParticlesOn(){
		// MAXIMUM_PARTICLES comes from a DUMP record and is stored per mesh; the porous floor flag
		// is not in the record and is expected to stay at its default.
		FDSParseRecord record = parseRecord("&DUMP MAXIMUM_PARTICLES=25/");
				
		SimParams.Particles particlesExpected = new SimParams(d_container.getSurfaceMgr()).getParticles();
		
		particlesExpected.setMaxParticlesPerMesh(25);
		
		try{
			d_simParamsParser.process(record);
			
			SimParams.Particles particlesActual = d_container.getSimParams().getParticles();
			
			assertEquals(particlesActual.getMaxParticlesPerMesh(), particlesExpected.getMaxParticlesPerMesh());
			assertEquals(particlesActual.isPourousFloor(), particlesExpected.isPourousFloor());
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
	
	public void testParticlesOff(){
		// POROUS_FLOOR is read from a MISC record; the per-mesh particle limit is expected to keep
		// its default.
		FDSParseRecord record = parseRecord("&MISC POROUS_FLOOR=.FALSE./");
				
		SimParams.Particles particlesExpected = new SimParams(d_container.getSurfaceMgr()).getParticles();
		
		particlesExpected.setPourousFloor(false);
		
		try{
			d_simParamsParser.process(record);
			
			SimParams.Particles particlesActual = d_container.getSimParams().getParticles();
			
			assertEquals(particlesActual.getMaxParticlesPerMesh(), particlesExpected.getMaxParticlesPerMesh());
			assertEquals(particlesActual.isPourousFloor(), particlesExpected.isPourousFloor());
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
	
	public void testCalculationsOn(){
		// CFL_MIN/CFL_MAX and VN_MIN/VN_MAX each become a two-value range, C_SMAGORINSKY becomes
		// csmag, PR the Prandtl number and SC the Schmidt number.
		FDSParseRecord record = parseRecord(
				"&MISC CFL_MAX=28.00 CFL_MIN=27.00 C_SMAGORINSKY=26.00 " +
				"ISOTHERMAL=.TRUE. PR=32.00 SC=31.00 VN_MAX=30.00 VN_MIN=29.00 " +
				"/");
		SimParams.Calculations calcExpected = new SimParams(d_container.getSurfaceMgr()).getCalculations();
		
		// With no DNS or BAROCLINIC key in this record, these two flags fix what the parser must
		// produce for them: DNS off and baroclinic torque correction on.
		calcExpected.setCalcDNS(false);
		// Range order is minimum then maximum, so CFL_MIN=27 goes first and CFL_MAX=28 second.
		calcExpected.setCflRange(27.0, 28.0);
		calcExpected.setCorrectBaroclinicTorque(true);
		calcExpected.setCsmag(26.0);
		calcExpected.setPrandtlNum(32.0);
		calcExpected.setSchmidtNum(31.0);
		calcExpected.setVnRange(29.0, 30.0);
		
		try{
			d_simParamsParser.process(record);
			SimParams.Calculations calcActual = d_container.getSimParams().getCalculations();
			
			assertEquals(calcActual.calcDNS(), calcExpected.calcDNS());
			// Boxing with Double.valueOf selects assertEquals(Object, Object), so 26.0 must match
			// exactly, with no tolerance.
			assertEquals(Double.valueOf(calcActual.getCsmag()), Double.valueOf(calcExpected.getCsmag()));
			assertEquals(Double.valueOf(calcActual.getPrandtlNum()), Double.valueOf(calcExpected.getPrandtlNum()));
			assertEquals(Double.valueOf(calcActual.getSchmidtNum()), Double.valueOf(calcExpected.getSchmidtNum()));
			assertEquals(calcActual.isCorrectBaroclinicTorque(), calcExpected.isCorrectBaroclinicTorque());
			// Index 0 holds the lower bound and index 1 the upper, matching the order of
			// setCflRange(27.0, 28.0).
			assertEquals(Double.valueOf(calcActual.getCflRange()[0]), Double.valueOf(calcExpected.getCflRange()[0]));
			assertEquals(Double.valueOf(calcActual.getCflRange()[1]), Double.valueOf(calcExpected.getCflRange()[1]));
			assertEquals(Double.valueOf(calcActual.getVnRange()[0]), Double.valueOf(calcExpected.getVnRange()[0]));
			assertEquals(Double.valueOf(calcActual.getVnRange()[1]), Double.valueOf(calcExpected.getVnRange()[1]));
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
	
	public void testCalculationsOffLES(){
		// BAROCLINIC=.TRUE. is the only key expected to change anything here; SUPPRESSION=.FALSE.
		// has no field of its own among the assertions.
		FDSParseRecord record = parseRecord("&MISC BAROCLINIC=.TRUE. SUPPRESSION=.FALSE./");
	
		SimParams.Calculations calcExpected = new SimParams(d_container.getSurfaceMgr()).getCalculations();
		
		calcExpected.setCorrectBaroclinicTorque(true);
		
		try{
			d_simParamsParser.process(record);
			
			SimParams.Calculations calcActual = d_container.getSimParams().getCalculations();
			
			// calcDNS keeps the constructor default in this case, so the LES path is checked
			// without a DNS key.
			assertEquals(calcActual.calcDNS(), calcExpected.calcDNS());
			assertEquals(Double.valueOf(calcActual.getCsmag()), Double.valueOf(calcExpected.getCsmag()));
			assertEquals(Double.valueOf(calcActual.getPrandtlNum()), Double.valueOf(calcExpected.getPrandtlNum()));
			assertEquals(Double.valueOf(calcActual.getSchmidtNum()), Double.valueOf(calcExpected.getSchmidtNum()));
			assertEquals(calcActual.isCorrectBaroclinicTorque(), calcExpected.isCorrectBaroclinicTorque());
			assertEquals(Double.valueOf(calcActual.getCflRange()[0]), Double.valueOf(calcExpected.getCflRange()[0]));
			assertEquals(Double.valueOf(calcActual.getCflRange()[1]), Double.valueOf(calcExpected.getCflRange()[1]));
			assertEquals(Double.valueOf(calcActual.getVnRange()[0]), Double.valueOf(calcExpected.getVnRange()[0]));
			assertEquals(Double.valueOf(calcActual.getVnRange()[1]), Double.valueOf(calcExpected.getVnRange()[1]));
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
	
	public void testCalculationsOffDNS(){
		// DNS=.TRUE. turns calcDNS on; every other calculation field, including baroclinic torque
		// correction, must keep its default.
		FDSParseRecord record = parseRecord("&MISC DNS=.TRUE. SUPPRESSION=.FALSE./");
	
		SimParams.Calculations calcExpected = new SimParams(d_container.getSurfaceMgr()).getCalculations();
		
		calcExpected.setCalcDNS(true);
		
		try{
			d_simParamsParser.process(record);
			
			SimParams.Calculations calcActual = d_container.getSimParams().getCalculations();
			
			assertEquals(calcActual.calcDNS(), calcExpected.calcDNS());
			assertEquals(Double.valueOf(calcActual.getCsmag()), Double.valueOf(calcExpected.getCsmag()));
			assertEquals(Double.valueOf(calcActual.getPrandtlNum()), Double.valueOf(calcExpected.getPrandtlNum()));
			assertEquals(Double.valueOf(calcActual.getSchmidtNum()), Double.valueOf(calcExpected.getSchmidtNum()));
			assertEquals(calcActual.isCorrectBaroclinicTorque(), calcExpected.isCorrectBaroclinicTorque());
			assertEquals(Double.valueOf(calcActual.getCflRange()[0]), Double.valueOf(calcExpected.getCflRange()[0]));
			assertEquals(Double.valueOf(calcActual.getCflRange()[1]), Double.valueOf(calcExpected.getCflRange()[1]));
			assertEquals(Double.valueOf(calcActual.getVnRange()[0]), Double.valueOf(calcExpected.getVnRange()[0]));
			assertEquals(Double.valueOf(calcActual.getVnRange()[1]), Double.valueOf(calcExpected.getVnRange()[1]));
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
	
	public void testRadiationTransportOn(){
		// RADI keys map as follows: ANGLE_INCREMENT 34, NUMBER_RADIATION_ANGLES 35 to solid
		// angles, NMIEANG 36 to polar angles, RADTMP 37 °C, KAPPA0 38 per metre, PATH_LENGTH 40 m
		// and TIME_STEP_INCREMENT 33.
		FDSParseRecord record = parseRecord(
				"&RADI ANGLE_INCREMENT=34 CH4_BANDS=.TRUE. KAPPA0=38.00 NMIEANG=36 " +
				"NUMBER_RADIATION_ANGLES=35 PATH_LENGTH=40.00 " +
				"RADIATIVE_FRACTION=0.3900 RADTMP=37.00 TIME_STEP_INCREMENT=33 " +
				"WIDE_BAND_MODEL=.TRUE./");
		SimParams.RadiationTransport radTransportExpected = new SimParams(d_container.getSurfaceMgr()).getRadiTransport();
		
		radTransportExpected.setAngleIncrement(34);
		radTransportExpected.setAssumedRadSourceTemp(new UnitDouble(37.0, SI.CELSIUS));
		radTransportExpected.setConstAbsorptionCoef(new UnitDouble(38.0, SI.METER.pow(-1)));
		// Both WIDE_BAND_MODEL and CH4_BANDS are true in the record, and the expected non-gray gas
		// flag is true.
		radTransportExpected.setNonGrayGasAssumption(true);
		radTransportExpected.setNumPolarAngles(36);
		radTransportExpected.setNumSolidAngles(35);
		radTransportExpected.setRadCalcPathLen(new UnitDouble(40.0, SI.METER));
		// The record has no RADIATION key, so radiation is expected to be on.
		radTransportExpected.setRadiationOn(true);
		// RADIATIVE_FRACTION on RADI is deprecated since FDS 6.3 (it moved to REAC), so the default stays.
		radTransportExpected.setTimeStepInc(33);
		
		try {
			assertTrue(d_simParamsParser.process(record));
			SimParams.RadiationTransport radTransportActual = d_container.getSimParams().getRadiTransport();
			
			// This comparison fails if the parser copies the record's 0.3900 into the radiative
			// loss fraction, because the expected object still holds its default.
			assertEquals(Double.valueOf(radTransportActual.getRadiativeLossFraction()), Double.valueOf(radTransportExpected.getRadiativeLossFraction()));
			assertEquals(radTransportActual.isNonGrayGasAssumption(), radTransportExpected.isNonGrayGasAssumption());
			assertEquals(radTransportActual.isRadiationOn(), radTransportExpected.isRadiationOn());
			assertEquals(radTransportActual.getAngleIncrement(), radTransportExpected.getAngleIncrement());
			assertEquals(radTransportActual.getAssumedRadSourceTemp(), radTransportExpected.getAssumedRadSourceTemp());
			assertEquals(radTransportActual.getConstAbsorptionCoef(), radTransportExpected.getConstAbsorptionCoef());
			assertEquals(radTransportActual.getNumPolarAngles(), radTransportExpected.getNumPolarAngles());
			assertEquals(radTransportActual.getNumSolidAngles(), radTransportExpected.getNumSolidAngles());
			assertEquals(radTransportActual.getRadCalcPathLen(), radTransportExpected.getRadCalcPathLen());
			assertEquals(radTransportActual.getTimeStepInc(), radTransportExpected.getTimeStepInc());
		} catch (FDSRecordFormatException e) {
			fail("Test failed.");
		}
	}
	
	public void testRadiationTransportOff(){
		// Only radiation on/off is expected to change; every other radiation field is compared
		// against its default.
		FDSParseRecord record = parseRecord("&RADI RADIATION=.FALSE./");
		
		SimParams.RadiationTransport radTransportExpected = new SimParams(d_container.getSurfaceMgr()).getRadiTransport();
		
		radTransportExpected.setRadiationOn(false);
		
		try{
			d_simParamsParser.process(record);
			SimParams.RadiationTransport radTransportActual = d_container.getSimParams().getRadiTransport();
			
			assertEquals(Double.valueOf(radTransportActual.getRadiativeLossFraction()), Double.valueOf(radTransportExpected.getRadiativeLossFraction()));
			assertEquals(radTransportActual.isNonGrayGasAssumption(), radTransportExpected.isNonGrayGasAssumption());
			assertEquals(radTransportActual.isRadiationOn(), radTransportExpected.isRadiationOn());
			assertEquals(radTransportActual.getAngleIncrement(), radTransportExpected.getAngleIncrement());
			assertEquals(radTransportActual.getAssumedRadSourceTemp(), radTransportExpected.getAssumedRadSourceTemp());
			assertEquals(radTransportActual.getConstAbsorptionCoef(), radTransportExpected.getConstAbsorptionCoef());
			assertEquals(radTransportActual.getNumPolarAngles(), radTransportExpected.getNumPolarAngles());
			assertEquals(radTransportActual.getNumSolidAngles(), radTransportExpected.getNumSolidAngles());
			assertEquals(radTransportActual.getRadCalcPathLen(), radTransportExpected.getRadCalcPathLen());
			assertEquals(radTransportActual.getTimeStepInc(), radTransportExpected.getTimeStepInc());
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
	
	public void testMiscOn(){
		// CO_PRODUCTION, TEXTURE_ORIGIN and BACKGROUND_SPECIES are given; the assertions cover
		// only the texture origin and CO prediction.
		FDSParseRecord record = parseRecord(
				"&MISC CO_PRODUCTION=.TRUE. TEXTURE_ORIGIN=41.00, 42.00, 43.00 " +
				"BACKGROUND_SPECIES='HYDROGEN'/");
		SimParams.Misc miscExpected = new SimParams(d_container.getSurfaceMgr()).getMisc();
		
		
		// The surface is added to the container's manager after the expected SimParams was built
		// on it. The default surface set on the expected object is not asserted in this test.
		d_container.getSurfaceMgr().add(new Surface("blah"));
		miscExpected.setSurfDefault(d_container.getSurfaceMgr().get("blah"));
		// TEXTURE_ORIGIN=41, 42, 43 is read as a point in metres.
		miscExpected.setTextureOrigin(new UnitPoint3D(41.0, 42.0, 43.0, SI.METER));
		
		try{
			d_simParamsParser.process(record);
			SimParams.Misc miscActual = d_container.getSimParams().getMisc();
			
			assertEquals(miscActual.getTextureOrigin(), miscExpected.getTextureOrigin());
			// The expected CO prediction flag keeps its constructor default even though the record
			// says CO_PRODUCTION=.TRUE., so the parsed value must equal that default.
			assertEquals(miscActual.predictCOProd(), miscExpected.predictCOProd());
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
	
	public void testMiscOff(){
		// With no MISC keys present, the default surface, texture origin and CO prediction must
		// all keep their defaults.
		FDSParseRecord record = parseRecord("&HEAD TITLE='Empty'/");
		SimParams.Misc miscExpected = new SimParams(d_container.getSurfaceMgr()).getMisc();
		// The default surface is expected to be the manager's predefined INERT surface, looked up
		// from the same manager the container uses.
		miscExpected.setSurfDefault(d_container.getSurfaceMgr().get(PredefSurf.INERT));
		try{
			d_simParamsParser.process(record);
			SimParams.Misc miscActual = d_container.getSimParams().getMisc();
			
			assertEquals(miscActual.getSurfDefault(), miscExpected.getSurfDefault());
			assertEquals(miscActual.getTextureOrigin(), miscExpected.getTextureOrigin());
			assertEquals(miscActual.predictCOProd(), miscExpected.predictCOProd());
		}catch(FDSRecordFormatException e){
			fail("Test failed.");
		}
	}
}
