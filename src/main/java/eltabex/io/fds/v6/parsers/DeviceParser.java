/*
 * Turns each DEVC record of an FDS 6 input into a device object and adds it to the model's device
 * container. processDevc picks a PROP record (the one named by PROP_ID, or the default one) and
 * takes the quantity from the DEVC record or, failing that, from the PROP. It hands the record to
 * a builder chosen by PROP fields, by the quantity text, or by the quantity filters of the
 * measurer classes, and each builder reads location, setpoint and trip flags. Output pins of named
 * devices are registered under the device ID in the shared PinConnParser, and input links are
 * marked there for later resolution. Soot-density sampler records are kept in a list during
 * parsing and are only joined to their aspirator in done(), which looks both devices up by ID in
 * the container.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.Clock;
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
import eltabex.domain.devices.sprayers.ASprayer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;

public class DeviceParser extends AFDS6Parser {
	/**
	 * Receives an output name for each pin of a named device, and is handed to
	 * markSingleInputForRetrieval so that DEVC_ID or CTRL_ID inputs can be resolved later.
	 */
	private final PinConnParser d_pinConns;
	/**
	 * Looks up PROP records by ID and builds the link, spray and custom-property models that
	 * several builders need from them.
	 */
	private final PropParser d_propParser;
	/**
	 * DEVC records that became AspiratorSampler devices, kept in parse order until done() can
	 * attach each one to the aspirator named by its DEVC_ID.
	 */
	private final List<FDSParseRecord> d_aspSamplerRecs = new ArrayList<>();

	public DeviceParser( final FDS6ParsingInfo parsingInfo, PinConnParser pinConns, PropParser propParser ) {
		super( parsingInfo );
		d_pinConns = pinConns;
		d_propParser = propParser;
	}
	@Override
	public void getRecordTypes( final Set<String> out ) { out.add( "DEVC" ); }
	@Override
	public void getUnsupportedFields( final String rId, final Map<String, String> out ) {
		getUnsupported(rId, out);
	}
	/**
	 * Static, so the list of fields can be read without a parser instance; every listed DEVC field
	 * name maps to the same "UNSUPPORTED" marker.
	 */
	public static void getUnsupported( final String rId, final Map<String, String> out ) {
		out.put( "CONVERSION_FACTOR", "UNSUPPORTED" );
		out.put( "COORD_FACTOR", "UNSUPPORTED" );
		out.put( "DRY", "UNSUPPORTED" );
		out.put( "EVACUATION", "UNSUPPORTED" );
		out.put( "HIDE_COORDINATES", "UNSUPPORTED" );
		out.put( "INIT_ID", "UNSUPPORTED" );
		out.put( "OUTPUT", "UNSUPPORTED" );
		out.put( "PIPE_INDEX", "UNSUPPORTED" );
		out.put( "QUANTITY2", "UNSUPPORTED" );
		out.put( "SMOOTHING_FACTOR", "UNSUPPORTED" );
		out.put( "STATISTICS_START", "UNSUPPORTED" );
		out.put( "TIME_AVERAGED", "UNSUPPORTED" );
		out.put( "UNITS", "UNSUPPORTED" );
		out.put( "VELO_INDEX", "UNSUPPORTED" );
		out.put( "X_ID", "UNSUPPORTED" );
		out.put( "Y_ID", "UNSUPPORTED" );
		out.put( "Z_ID", "UNSUPPORTED" );
		out.put( "CABLE_MASS_PER_LENGTH", "UNSUPPORTED" );
		out.put( "CABLE_DIAMETER", "UNSUPPORTED" );
		out.put( "CABLE_FAILURE_TEMPERATURE", "UNSUPPORTED" );
		out.put( "CABLE_JACKET_THICKNESS", "UNSUPPORTED" );
	}
	@Override
	protected boolean process( final FDSParseRecord parseRec ) throws FDSRecordFormatException {
		// True means the record was turned into a device or deliberately consumed; false means it
		// stays in the additional records section.
		return processDevc( parseRec );
	}
	
	@Override
	protected void done() throws FDSRecordFormatException {
		// Runs after the parsing pass, so an aspirator defined later in the input than its
		// samplers can still be found.
		for ( final FDSParseRecord aspRec: d_aspSamplerRecs ) {
			final String aspName = (String)aspRec.get( "DEVC_ID" );
			// A sampler that got here through FLOWRATE or DELAY alone has no DEVC_ID and is
			// skipped, so it is linked to no aspirator.
			if ( aspName == null ) continue;
			final String sampName = (String)aspRec.get( "ID" );
			final UnitDouble flowRate = (UnitDouble)aspRec.get( "FLOWRATE", true );
			final UnitDouble delay = (UnitDouble)aspRec.get( "DELAY", true );
			// The casts assume the IDs map to an AspiratorSampler and an Aspirator; only the
			// aspirator lookup is checked for null.
			final AspiratorSampler samp = (AspiratorSampler)getContainer().getDevices().get( sampName );
			final Aspirator asp = (Aspirator)getContainer().getDevices().get( aspName );
			if ( asp == null ) {
				// A DEVC_ID naming no device in the container is a format error reported against
				// the sampler's record.
				throw new FDSRecordFormatException( aspRec, String.format( Intl.intl("Could not find aspirator: %s"), aspName ) );
			}
			
			// If several samplers name the same aspirator, setSamplerLine is called once for each
			// of them, in list order.
			asp.setSamplerLine( new Aspirator.SamplerLine( samp, flowRate, delay ) );
		}
	}
	
	/**
	 * Uses the DEVC record when it has a QUANTITY and the PROP otherwise, and returns null when
	 * neither has one. The field names passed on differ by source: a DEVC quantity may be
	 * qualified by MATL_ID, DUCT_ID and NODE_ID, while a PROP quantity gets null for these three,
	 * so only its part and species qualifiers are read.
	 */
	private IQuantity parseQuantity( final FDSParseRecord devc, final FDSParseRecord prop, final String otherErr, final boolean errorOnMissingQuant, final boolean ensurePinInput ) throws FDSRecordFormatException {
		FDSParseRecord conf = devc;
		
		if ( ((String)devc.get( "QUANTITY", false )) == null ) {
			conf = prop;
			
			if ( ((String)prop.get( "QUANTITY", false )) == null ) return null;
		}
		
		String matlArgName, quantArgName, partArgName, specArgName, ductArgName, nodeArgName;
		
		// Any record that is not a DEVC, which here means the PROP fallback, gets no material,
		// duct or node field names.
		if ( conf.getType().equals( "DEVC" ) ) {
			quantArgName = "QUANTITY";
			partArgName = "PART_ID";
			specArgName = "SPEC_ID";
			matlArgName = "MATL_ID";
			ductArgName = "DUCT_ID";
			nodeArgName = "NODE_ID";
		} else {
			quantArgName = "QUANTITY";
			partArgName = "PART_ID";
			specArgName = "SPEC_ID";
			matlArgName = null;
			ductArgName = null;
			nodeArgName = null;
		}
		
		return parseQuantity( conf, quantArgName, partArgName, specArgName, matlArgName, ductArgName, nodeArgName, 0, otherErr, errorOnMissingQuant, ensurePinInput );
	}
	
	protected boolean processDevc( final FDSParseRecord devcRec ) throws FDSRecordFormatException {
		// A record with STATISTICS reports true, so it is treated as consumed, but no device is
		// created for it.
		if ( ( (String)devcRec.get( "STATISTICS", false ) ) != null ) return true;
		
		boolean nameWasGenerated = false;
		final String devcId;
		{
			String temp;
			// A missing or all-blank ID gets a generated device name; nameWasGenerated later keeps
			// that name out of d_pinConns.
			if ( ( temp = (String)devcRec.get( "ID" ) ) == null || temp.trim().equals( "" ) ) {
				devcId = getNames( IDevice.class ).generateName();
				nameWasGenerated = true;
			} else {
				devcId = temp;
			}
		}
		
		final String initPropId = (String)devcRec.get( "PROP_ID" );
		final FDSParseRecord prop;
		// With no PROP_ID the default PROP is used, so every later prop.get has a record to read;
		// a PROP_ID that names no known PROP is a format error.
		if ( initPropId == null ) {
			prop = PropParser.getDefaultProp();
		} else {
			prop = d_propParser.getProp( initPropId );
			if ( prop == null ) {
				throw new FDSRecordFormatException( devcRec, String.format( Intl.intl("PROP record, %s, could not be found."), initPropId ) );
			}
		}
		
		// A QUANTITY on the DEVC takes precedence over one on the PROP; with neither the record is
		// left unparsed with a warning.
		String quantType = (String)devcRec.get( "QUANTITY", false );
		if ( quantType == null ) {
			quantType = (String)prop.get( "QUANTITY", false );
			if ( quantType == null ) {
				addWarning( devcRec, Intl.intl("The device type could not be determined from the DEVC or PROP record."), Intl.intl("Adding device to additional records section.") );
				return false;
			}
		}

		IDevice device = null;
		
		// Branch order matters: any PROP with PART_ID makes a sprayer, even for SPRINKLER LINK
		// TEMPERATURE, so the sprinkler-link branch below only sees PROPs without PART_ID. E.g. a
		// DEVC with quantity LINK TEMPERATURE whose PROP has PART_ID goes to parseSprayer and from
		// there to parseMeasuringNozzle.
		if ( prop.contains( "PART_ID" ) ) {
			device = parseSprayer( devcRec, prop, devcId, quantType );
		} else if ( quantType.equals( "SPRINKLER LINK TEMPERATURE" ) ) {
			device = parseSprinklerLink( devcRec, prop, devcId );
		} else if ( quantType.equals( "LINK TEMPERATURE" ) ) {
			device = parseHeatDetector( devcRec, prop, devcId );
		} else if ( quantType.equals( "spot obscuration" ) || quantType.equals( "CHAMBER OBSCURATION" ) ) {
			device = parseSmokeDetector( devcRec, prop, devcId );
		} else if ( quantType.equalsIgnoreCase( "ASPIRATION" ) ) {
			device = parseAspirator( devcRec, prop, devcId );
		} else if ( quantType.equals( "CABLE TEMPERATURE" ) ) {
			device = null;
		} else if ( quantType.startsWith( "MASS FLOW" ) || quantType.startsWith( "HEAT FLOW" ) || quantType.startsWith( "VOLUME FLOW" ) ) {
			device = parseFlowMeasurer( devcRec, prop, devcId, quantType );
		} else {
			// When no quantity can be parsed, false is returned here without the unknown-device
			// warning.
			IQuantity temp = parseQuantity( devcRec, prop, Intl.intl("Adding to additional records section."), true, false );
			
			if ( temp == null ) return false;
			
			final Quantity quant = temp.get();
			
			// The whole quantity is compared, species included, so only soot density takes this
			// branch; the density of any other species is tested against the later filters.
			if ( temp.equals( Quantity.SPEC_DENSITY.create( ExSpecList.getPredefinedSpecies("SOOT") ) ) ) {
				device = parseSootDensityDevice( devcRec, prop, devcId );
			} else if ( quant.equals( Quantity.PATH_OBSCURATION ) ) {
				device = parsePathObscurationMeasurer( devcRec, prop, devcId );
			} else if ( quant.equals( Quantity.LAYER_HEIGHT ) ) {
				device = parseLayerInfoMeasurer( devcRec, prop, devcId, true, false, false );
			} else if ( quant.equals( Quantity.UPPER_TEMPERATURE ) ) {
				device = parseLayerInfoMeasurer( devcRec, prop, devcId, false, true, false );
			} else if ( quant.equals( Quantity.LOWER_TEMPERATURE ) ) {
				device = parseLayerInfoMeasurer( devcRec, prop, devcId, false, false, true );
			} else if ( quant.equals( Quantity.TIME ) ) {
				device = parseClock( devcRec, prop, devcId );
			} else if ( GasPointMeasurer.getQuantityFilter().test( temp.get() ) ) {
				device = parseGasPointMeasurer( devcRec, prop, devcId, temp );
			} else if ( SolidPointMeasurer.getQuantityFilter().test( temp.get() ) ) {
				device = parseSolidPointMeasurer( devcRec, prop, devcId, temp );
			} else if ( AABoxMeasurer.getQuantityFilter().test( temp.get() ) ) {
				device = parseAABoxMeasurer( devcRec, prop, devcId, temp );
			} else if ( HvacDevice.isValidQuantity( temp ) ) {
				device = parseHvacDevc( quantType, devcRec, temp, devcId );
			}
		}
		
		if ( device == null ) {
			addWarning( devcRec, Intl.intl("Unknown device type encountered."), Intl.intl("Adding device to additional records section.") );
			return false;
		}
		
		// Each output pin of a source with a user-given ID is registered under that ID. A Timer
		// also registers the shared clock's pin under its own ID.
		if ( !nameWasGenerated && device instanceof ISignalSource ) {
			for ( final IOutPin msrInfo: ( (ISignalSource)device ).getOutputPins() ) {
				d_pinConns.addOutputName( msrInfo, devcId );
			}
			if ( device instanceof Timer ) d_pinConns.addOutputName( Clock.INSTANCE.getMsrInfo().getPin(), devcId );
		}
		
		// The shared Clock is not added to the container and gets no input links or custom props;
		// returning true marks the record as consumed.
		if ( device == Clock.INSTANCE ) return true;
		
		// Timers get no input link. Freezable sinks take their input from NO_UPDATE_DEVC_ID or
		// NO_UPDATE_CTRL_ID, and other sinks from DEVC_ID or CTRL_ID.
		if ( ! ( device instanceof Timer ) ) {
			if ( device instanceof ISignalSink ) {
				final String devcRef;
				final String ctrlRef;
				if ( device instanceof IFreezable ) {
					devcRef = "NO_UPDATE_DEVC_ID";
					ctrlRef = "NO_UPDATE_CTRL_ID";
				} else {
					devcRef = "DEVC_ID";
					ctrlRef = "CTRL_ID";
				}
				
				markSingleInputForRetrieval( devcRec, (ISignalSink)device, d_pinConns, devcRef, ctrlRef );
			}
		}
		
		parseCustomFDSProps( device, devcRec );
		
		// An explicit PROP that no builder consumed is still among the unparsed records, so its
		// custom props are applied here. If that fails, the device's DEVC custom props are copied
		// into a new map with a PROP_ID entry whose value is quoted, e.g. PROP_ID='HD1', and that
		// map replaces them.
		if ( initPropId != null && !prop.empty() ) {
			if ( getResult().unparsedRecords.contains( prop ) ) {
				if ( !d_propParser.parseCustomFDSProps( device, prop ) ) {
					Map<String,String> props = new HashMap<>( device.getCustomFDSProps( "DEVC" ).getProps() );
					props.put( "PROP_ID", "'" + initPropId + "'" );
					device.setCustomFDSProps( "DEVC", CustomFDSProps.get( props ) );
				}
			}
		}
		
		// A nonzero status from existsStatus stops the device from being added and is turned into
		// this method's return value.
		final int status = existsStatus( devcRec, device, IDevice.class );
		if ( status != 0 ) return convertToReturn(status);
		
		// flagObjectAdded comes only after the device is in the container.
		getContainer().getDevices().add( device );
		flagObjectAdded( device );
		
		return true;
	}
	
	/**
	 * When LATCH is true the signal is routed through a new LatchCtrl and that control's first
	 * output is returned; if the latch input cannot accept the signal, the signal is returned
	 * unchanged.
	 */
	private IOutPin parseLatch( final FDSParseRecord rec, IOutPin toSig ) {
		if ( rec.getBoolean( "LATCH", true ).booleanValue() ) {
			LatchCtrl latch = new LatchCtrl();
			
			if ( !latch.getInputPin().canConnect( toSig ) ) return toSig;
			latch.getInputPin().connect( toSig );
			
			toSig = latch.getOutputPins().get( 0 );
		}
		
		return toSig;
	}
	
	/**
	 * Same pattern as parseLatch, but a true INITIAL_STATE puts a NotOp between the signal and the
	 * returned pin.
	 */
	private IOutPin parseInvert( final FDSParseRecord rec, IOutPin toSig ) {
		if ( rec.getBoolean( "INITIAL_STATE", true ).booleanValue() ) {
			NotOp op = new NotOp();
			
			if ( !op.getInputPin().canConnect( toSig ) ) return toSig;
			op.getInputPin().connect( toSig );
			
			toSig = op.getOutputPins().get( 0 );
		}
		
		return toSig;
	}
	
	private IDevice parseAABoxMeasurer(FDSParseRecord rec, FDSParseRecord prop, String devcId, IQuantity quant) throws FDSRecordFormatException {
		// The measured region is the box from the DEVC's XB.
		UnitAABox box = parseAABox( rec, "DEVC", "XB", true );
		
		AABoxMeasurer msr = new AABoxMeasurer( devcId, quant, box );
		msr.getMsrInfo().setAlarmInfo( parseAlarm( rec, msr.getQuantity().get() ) );
		return msr;
	}
	
	private FlowMeasurer parseFlowMeasurer(FDSParseRecord rec, FDSParseRecord prop, String devcId, String quantName) throws FDSRecordFormatException {
		// Flow direction: 0 = positive, 1 = negative, 2 = both
		final int dir;
		// A trailing sign sets the direction and is removed from the name: "MASS FLOW +" gives
		// direction 0 and the name "MASS FLOW", "HEAT FLOW -" gives 1, and "VOLUME FLOW" keeps its
		// name with direction 2.
		quantName = quantName.trim();
		
		switch ( quantName.charAt(quantName.length()-1) ) {
			case '+':
				dir = 0;
				quantName = quantName.substring( 0, quantName.length()-1 ).trim();
				break;
			case '-':
				dir = 1;
				quantName = quantName.substring( 0, quantName.length()-1 ).trim();
				break;
			default:
				dir = 2;
				break;
		}
		
		final Quantity quant = getQuantityMap().getQuantity( quantName );
		
		// A name with no quantity, or one the flow filter rejects, is a format error.
		if( quant == null || !FlowMeasurer.getQuantityFilter().test( quant ) ){
			throw new FDSRecordFormatException( rec, Intl.intl("Invalid flow direction specified.") );
		}

		
		final int finalDir;
		
		// For solid quantities the sign of IOR overrides the suffix: IOR 1 to 3 gives 0, -1 to -3
		// gives 1, and 0 gives 2, while other IOR values or a missing IOR keep the suffix
		// direction. E.g. "MASS FLOW -" with IOR=2 gives direction 0.
		if(quant.quantityType == QuantityType.SOLID){	// SPECIAL CASE FOR SOLIDS.
			Integer ior = (Integer)rec.get("IOR");
			if(ior != null){
				switch(ior.intValue()){
				case 1:
				case 2:
				case 3:
					finalDir = 0;
					break;
				case -1:
				case -2:
				case -3:
					finalDir = 1;
					break;
				case 0:
					finalDir = 2;
					break;
				default:
					finalDir = dir;
					break;
				}
				}else{
					finalDir = dir;
				}
			}else{
				finalDir = dir;
			}
		
		
		// XB must be flat along one axis, otherwise parseAARectangle throws.
		AARectangle box = parseAARectangle( rec );
		
		FlowMeasurer msr = new FlowMeasurer( devcId, quant.create(), box, finalDir );
		msr.getMsrInfo().setAlarmInfo( parseAlarm( rec, msr.getQuantity().get() ) );
		return msr;
	}

	/**
	 * The flags pick which readings exist; processDevc enables exactly one. Each enabled reading
	 * takes its alarm from the same SETPOINT, in the unit of its own pin.
	 */
	private IDevice parseLayerInfoMeasurer(FDSParseRecord rec, FDSParseRecord prop, String devcId, boolean height, boolean upper, boolean lower) throws FDSRecordFormatException {
		UnitLineSeg3D seg = parseLineSeg3D( rec, "DEVC", "XB", true );
		
		LayerMeasurer msr = new LayerMeasurer( devcId, height, upper, lower, seg );
		if ( height ) msr.getHeightInfo().setAlarmInfo( parseAlarm( rec, msr.getHeightInfo().getPin() ) );
		if ( upper ) msr.getUpperTempInfo().setAlarmInfo( parseAlarm( rec, msr.getUpperTempInfo().getPin() ) );
		if ( lower ) msr.getLowerTempInfo().setAlarmInfo( parseAlarm( rec, msr.getLowerTempInfo().getPin() ) );
		
		return msr;
	}
	
	private PathObscurationMeasurer parsePathObscurationMeasurer( FDSParseRecord rec, FDSParseRecord prop, String devcId ) throws FDSRecordFormatException {
		UnitLineSeg3D seg = parseLineSeg3D( rec, "DEVC", "XB", true );
		PathObscurationMeasurer msr = new PathObscurationMeasurer( devcId, seg );
		msr.getMsrInfo().setAlarmInfo( parseAlarm( rec, msr.getQuantity().get() ) );
		return msr;
	}
	
	/**
	 * The three overloads all reduce to the quantity's unit-type code, which selects the unit of
	 * the setpoint.
	 */
	private static AlarmInfo parseAlarm( final FDSParseRecord rec, final IDoubleOutPin pin ) {
		return parseAlarm( rec, pin.getUnitType() );
	}
	private static AlarmInfo parseAlarm( final FDSParseRecord rec, final Quantity quant ) {
		return parseAlarm( rec, quant.unitType );
	}
	private static AlarmInfo parseAlarm( final FDSParseRecord rec, final int quantType ) {
		// With no SETPOINT there is no alarm and null is returned; otherwise the value is taken in
		// the SI unit that SIUS gives for the unit type, with the record's trip flags attached.
		final Double val = rec.getDouble( "SETPOINT", false );
		
		if ( val == null ) return null;
		
		final Unit<?> u = SIUS.unit(quantType);
		final UnitDouble alarm = new UnitDouble( val, u );
		
		return new AlarmInfo( alarm, parseTripFlags( rec ) );
	}
	
	private static int parseTripFlags( final FDSParseRecord rec ) {
		int flags = 0;
		
		// 2 = initially on, 1 = latch
		if ( rec.getBoolean( "INITIAL_STATE", true ).booleanValue() ) flags |= 2;
		// The bits are independent, so INITIAL_STATE and LATCH both true give flags 3, and LATCH
		// alone gives 1.
		if ( rec.getBoolean( "LATCH", true ).booleanValue() ) flags |= 1;
		
		return flags;
	}
	
	private Aspirator parseAspirator(final FDSParseRecord rec, FDSParseRecord prop, final String devcId) throws FDSRecordFormatException {
		// The bypass flow comes from the DEVC; sampler lines are added to the aspirator later, in
		// done().
		final UnitDouble flow = (UnitDouble)rec.get( "BYPASS_FLOWRATE", true );
		final FreePointLoc loc = parseFreePointLoc( rec );
		
		Aspirator ret = new Aspirator( devcId, flow, loc );
		ret.getMsrInfo().setAlarmInfo( parseAlarm( rec, ret.getQuantity().get() ) );
		return ret;
	}
	
	private AspiratorSampler parseAspiratorSampler( final FDSParseRecord rec, FDSParseRecord prop, final String devcId ) throws FDSRecordFormatException {
		FreePointLoc loc = parseFreePointLoc( rec );
		
		AspiratorSampler ret = new AspiratorSampler( devcId, loc );
		ret.getMsrInfo().setAlarmInfo( parseAlarm( rec, ret.getQuantity().get() ) );
		
		// The record is kept so done() can read its DEVC_ID, FLOWRATE and DELAY once all devices
		// exist.
		d_aspSamplerRecs.add( rec );
		
		return ret;
	}
	
	private IDevice parseSootDensityDevice(final FDSParseRecord rec, FDSParseRecord prop, final String devcId) throws FDSRecordFormatException {
		// Any one of FLOWRATE, DELAY or DEVC_ID makes the soot-density DEVC a sampler; without
		// these it becomes a plain point measurer of soot density.
		if ( rec.contains( "FLOWRATE" ) || rec.contains( "DELAY" ) || rec.contains( "DEVC_ID" ) ) {
			return parseAspiratorSampler( rec, prop, devcId );
		} else {
			return parseGasPointMeasurer( rec, prop, devcId, Quantity.SPEC_DENSITY.create( ExSpecList.getPredefinedSpecies( "SOOT" ) ) );
		}
	}
	
	private IDevice parseClock(final FDSParseRecord rec, FDSParseRecord prop, final String devcId) throws FDSRecordFormatException {
		// The alarm is read first because it decides between the shared clock and a Timer.
		AlarmInfo info = parseAlarm( rec, Quantity.TIME );
		
		// Only a TIME DEVC with no custom values, the default PROP and no NO_UPDATE link on the
		// PROP becomes the shared Clock (no SETPOINT) or a Timer; any other TIME DEVC becomes a
		// point measurer of time. The custom-values test compares by identity with
		// CustomFDSProps.EMPTY.
		if ( ( getCustomVals( rec ) == CustomFDSProps.EMPTY ) && PropParser.isDefaultProp( prop ) && prop.getString( "NO_UPDATE_CTRL_ID" ) == null && prop.getString( "NO_UPDATE_DEVC_ID" ) == null ) {
			if ( info == null ) return Clock.INSTANCE; 
			// The Timer's trip flag comes from TripFlags.initiallyOn of the alarm's flags.
			return new Timer( devcId, info.setpoint, TripFlags.initiallyOn( info.tripFlags ) );
		} else {
			return parseGasPointMeasurer( rec, prop, devcId, Quantity.TIME.create() );
		}
	}
	
	/**
	 * Copies a non-default PROP's custom props onto the device and removes the PROP from the
	 * unparsed records, so processDevc will not apply it a second time. The assert only runs when
	 * assertions are enabled.
	 */
	private void consumeProps(final IDevice device, final FDSParseRecord prop) {
		if ( PropParser.isDefaultProp( prop ) ) return;
		
		boolean flag = d_propParser.parseCustomFDSProps( device, prop );
		assert flag;
		
		getResult().unparsedRecords.remove( prop );
	}
	
	private IDevice parseGasPointMeasurer( final FDSParseRecord rec, FDSParseRecord prop, final String devcId, final IQuantity quant ) throws FDSRecordFormatException {
		final FreePointLoc loc = parseFreePointLoc( rec );
		
		// Thermocouples read their bead properties from the PROP and consume it; other gas-point
		// quantities read nothing from the PROP.
		if ( quant.get().equals( Quantity.THERMOCOUPLE ) ) {
			Thermocouple msr = new Thermocouple( devcId, prop.getUnitDouble( "BEAD_DIAMETER", true ), prop.getDouble( "BEAD_EMISSIVITY", true ).doubleValue(), prop.getUnitDouble( "BEAD_DENSITY", true ), prop.getUnitDouble( "BEAD_SPECIFIC_HEAT", true ), loc );
			msr.getMsrInfo().setAlarmInfo( parseAlarm( rec, msr.getQuantity().get() ) );
			consumeProps( msr, prop );
			return msr;
		} else {
			GasPointMeasurer msr = new GasPointMeasurer( devcId, quant, loc );
			msr.getMsrInfo().setAlarmInfo( parseAlarm( rec, msr.getQuantity().get() ) );
			return msr;
		}
	}
	
	private IDevice parseSolidPointMeasurer( final FDSParseRecord rec, FDSParseRecord prop, final String devcId, final IQuantity quant ) throws FDSRecordFormatException {
		// Solid-point devices are attached to a surface, so the direction comes from IOR when it
		// is present.
		final AttachedPointLoc loc = parseAttachedPointLoc( rec );
		
		final SolidPointMeasurer msr;
		// DEPTH is read from the DEVC record, while the characteristic velocity and gauge
		// properties are read from the PROP; only the branches that read the PROP consume it.
		if ( quant.get().equals( Quantity.INSIDE_WALL_TEMPERATURE ) ) {
			msr = new InnerTempMeasurer( devcId, rec.getUnitDouble( "DEPTH", true ), loc );
		} else if ( quant.get().equals( Quantity.PRESSURE_COEFFICIENT ) ) {
			msr = new PressureCoeffMeasurer( devcId, prop.getUnitDouble( "CHARACTERISTIC_VELOCITY", true ), loc );
			consumeProps( msr, prop );
		} else if ( quant.get().equals( Quantity.GAUGE_HEAT_FLUX ) ) {
			msr = new GaugeHeatFluxMeasurer( devcId, prop.getUnitDouble( "GAUGE_TEMPERATURE", true ), prop.getDouble( "GAUGE_EMISSIVITY", true ).doubleValue(), loc );
			consumeProps( msr, prop );
		} else if ( SolidDensityMeasurer.getQuantityFilter().test( quant.get() ) ) {
			msr = new SolidDensityMeasurer( devcId, (ObjectQuantity)quant, rec.getUnitDouble( "DEPTH", true ), loc );
		} else {
			msr = new SolidPointMeasurer( devcId, quant, loc );
		}
		
		// The alarm is set once after the branches, using the quantity of whichever measurer was
		// built.
		msr.getMsrInfo().setAlarmInfo( parseAlarm( rec, msr.getQuantity().get() ) );
		return msr;
	}
	
	private ASprayer parseSprayer( final FDSParseRecord rec, FDSParseRecord prop, final String devcId, final String quantType ) throws FDSRecordFormatException {
		// The PROP already has PART_ID here; the quantity chooses between a link-triggered
		// sprinkler, a control-driven nozzle and a quantity-triggered sprinkler.
		if ( quantType.equals( "SPRINKLER LINK TEMPERATURE" ) ) {
			return parseSprinkler( rec, prop, devcId );
		} else if ( quantType.equals( "CONTROL" ) ) {
			return parseGenericNozzle( rec, prop, devcId );
		} else {
			return parseMeasuringNozzle( rec, prop, devcId );
		}
	}
	
	private Sprinkler parseSprinkler( final FDSParseRecord rec, FDSParseRecord prop, final String devcId ) throws FDSRecordFormatException {
		final SprinklerLinkModel linkModel = d_propParser.parseSprinklerLinkModel( prop );
		final SprayModel sprayModel = d_propParser.parseSprayModel( prop );
		final FreePointLoc loc = parseFreePointLoc( rec );
		
		// The link model and the spray model both come from the same PROP; INITIAL_STATE and LATCH
		// are passed as plain booleans instead of as trip flags.
		return new Sprinkler( devcId, sprayModel, new Sprinkler.TraditionalModel( linkModel, rec.getBoolean( "INITIAL_STATE", true ).booleanValue(), rec.getBoolean( "LATCH", true ).booleanValue() ), loc );
	}
	
	private Nozzle parseGenericNozzle( final FDSParseRecord rec, FDSParseRecord prop, final String devcId ) throws FDSRecordFormatException {
		final SprayModel sprayModel = d_propParser.parseSprayModel( prop );
		final FreePointLoc loc = parseFreePointLoc( rec );
		
		return new Nozzle( devcId, sprayModel, loc );
	}
	
	private ASprayer parseMeasuringNozzle( final FDSParseRecord rec, FDSParseRecord prop, final String devcId ) throws FDSRecordFormatException {
		final SprayModel sprayModel = d_propParser.parseSprayModel( prop );
		// Returns null, which processDevc reports as an unknown device, when no quantity is found,
		// when the sprinkler quantity filter rejects it, or when there is no SETPOINT.
		final IQuantity quantTemp = parseQuantity( rec, prop, "", false, false );
		
		if ( quantTemp == null || !Sprinkler.QuantityModel.getQuantityFilter().test( quantTemp.get() ) ) {
			return null;
		}
		
		final Double doubTemp = (Double)rec.get( "SETPOINT", true );
		
		if ( doubTemp == null ) {
			return null;
		}
		
		// The setpoint is taken in the SI unit of the quantity's unit type, as in parseAlarm.
		UnitDouble setpoint = new UnitDouble( doubTemp, SIUS.unit( quantTemp.get().unitType ) );
		final FreePointLoc loc = parseFreePointLoc( rec );
		
		final Sprinkler.QuantityModel model = new Sprinkler.QuantityModel( quantTemp, setpoint, rec.getBoolean( "INITIAL_STATE", true ).booleanValue(), rec.getBoolean( "LATCH", true ).booleanValue() );
		return new Sprinkler( devcId, sprayModel, model, loc );
	}
	
	private SprinklerLink parseSprinklerLink( final FDSParseRecord rec, FDSParseRecord prop, final String devcId ) throws FDSRecordFormatException {
		// The link model is built from the PROP, and the trip flags use the same bit encoding as
		// parseTripFlags.
		final SprinklerLinkModel linkModel = d_propParser.parseSprinklerLinkModel( prop );
		final FreePointLoc loc = parseFreePointLoc( rec );
		
		SprinklerLink ret = new SprinklerLink( devcId, linkModel, loc );
		ret.setTripFlags( parseTripFlags( rec ) );
		return ret;
	}
	
	private IDetector parseSmokeDetector( final FDSParseRecord rec, FDSParseRecord prop, final String devcId ) throws FDSRecordFormatException {
		// The smoke link model comes from the PROP.
		final SmokeLinkModel linkModel = d_propParser.parseSmokeLinkModel( prop );
		final FreePointLoc loc = parseFreePointLoc( rec );
		
		IDetector ret = new SmokeDetector( devcId, linkModel, loc );
		ret.setTripFlags( parseTripFlags( rec ) );
		return ret;
	}
	
	private IDetector parseHeatDetector( final FDSParseRecord rec, FDSParseRecord prop, final String devcId ) throws FDSRecordFormatException {
		// The heat link model comes from the PROP.
		final HeatLinkModel linkModel = d_propParser.parseHeatLinkModel( prop );
		final FreePointLoc loc = parseFreePointLoc( rec );
		
		IDetector ret = new HeatDetector( devcId, linkModel, loc );
		ret.setTripFlags( parseTripFlags( rec ) );
		return ret;
	}
	
	private IDevice parseHvacDevc(final String quantity, final FDSParseRecord devcRec, final IQuantity quantType, final String devcId) throws FDSRecordFormatException {
		boolean usesDuct = false;
		boolean usesNode = false;
		
		// Scans the quantity's required types. A duct takes precedence when both a duct and a node
		// are required, and neither gives null, which processDevc reports as an unknown device.
		for ( Class c: quantType.get().requiredTypes ) {
			if ( HvacDuct.class.isAssignableFrom( c ) ) usesDuct = true;
			if ( HvacNode.class.isAssignableFrom( c ) ) usesNode = true;
		}
		
		if ( usesDuct ) {
			return new HvacDevice.DuctDevice( devcId, quantType );
		} else if ( usesNode ) {
			return new HvacDevice.NodeDevice( devcId, quantType );
		} else {
			return null;
		}
	}
	
	private AARectangle parseAARectangle( final FDSParseRecord rec ) throws FDSRecordFormatException {
		// The rectangle's first argument is the normal axis (0 = x, 1 = y, 2 = z) and the second
		// is the constant coordinate; x is tested before y and y before z. E.g. corners (1,0,0)
		// and (1,2,3) give axis 0 at x=1 spanning y 0 to 2 and z 0 to 3.
		final UnitPoint3D[] xb = parseXB( rec, "DEVC", "XB", true );
		
		// First argument is the plane's normal axis: 0 = x, 1 = y, 2 = z
		if(xb[0].x() == xb[1].x()) return new AARectangle( (byte) 0, xb[0].x(), xb[0].y(), xb[0].z(), xb[1].y(), xb[1].z(), false );
		if(xb[0].y() == xb[1].y()) return new AARectangle( (byte) 1, xb[0].y(), xb[0].x(), xb[0].z(), xb[1].x(), xb[1].z(), false );
		if(xb[0].z() == xb[1].z()) return new AARectangle( (byte) 2, xb[0].z(), xb[0].x(), xb[0].y(), xb[1].x(), xb[1].y(), false );
		
		// A box with no flat axis cannot serve as a flow plane.
		throw new FDSRecordFormatException( rec, Intl.intl("XB must specify a plane.") );
	}

	private FreePointLoc parseFreePointLoc( final FDSParseRecord rec ) throws FDSRecordFormatException {
		// The direction vector is built from the three ORIENTATION entries, each of which is cast
		// to Double.
		final UnitPoint3D loc = parseLoc( rec, "DEVC", "XYZ", true );
		final UnitDouble rot = (UnitDouble)rec.get( "ROTATION", true );
		final FDSArray ori = rec.getArray( "ORIENTATION", true );
		
		final Vector3d normvec = new Vector3d( ( ( Double )ori.get( 0 ) ).doubleValue(), ( ( Double )ori.get( 1 ) ).doubleValue(), ( ( Double )ori.get( 2 ) ).doubleValue() );
		
		return new FreePointLoc( loc, normvec, rot );
	}
	
	private AttachedPointLoc parseAttachedPointLoc( final FDSParseRecord rec ) throws FDSRecordFormatException {
		final UnitPoint3D loc = parseLoc( rec, "DEVC", "XYZ", true );
		final UnitDouble rot = (UnitDouble)rec.get( "ROTATION", true );
		// IOR, when present, takes precedence over ORIENTATION and is converted to a world
		// direction by GeomUtil.toWorldVec.
		final Integer iorInt = (Integer)rec.get( "IOR" );
		
		final Vector3d normvec;
		
		if ( iorInt == null ) {
			final FDSArray ori = rec.getArray( "ORIENTATION", true );
			normvec = new Vector3d( ( ( Double )ori.get( 0 ) ).doubleValue(), ( ( Double )ori.get( 1 ) ).doubleValue(), ( ( Double )ori.get( 2 ) ).doubleValue() );
		} else {
			normvec = GeomUtil.toWorldVec( iorInt.intValue() );
		}
		
		return new AttachedPointLoc( loc, normvec, rot );
	}
	
}
