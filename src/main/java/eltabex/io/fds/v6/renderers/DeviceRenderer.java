/*
 * Turns device objects, device models and grids into DEVC, PROP and CTRL records, plus the RAMP
 * and table data they reference. The public render first runs a pre-pass over the batch. It maps
 * each aspiration sampler back to the aspirator lines that use it, renders aspirators and
 * samplers, and builds an OR-plus-delay control for each dry pipe. The base class then calls the
 * per-object render, which dispatches on type, fills records and queues them with their source
 * objects. PROP records are shared through a key made of the model objects and the device's custom
 * PROP values. doneRendering writes the synthesized controls, PROPs, ramps, tables and then the
 * queued DEVCs; PinConnectionRenderer supplies and resolves the IDs that link records through
 * pins.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IDeviceModel;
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
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.simctrl.ISimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.ISprayer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * All collections are private and filled across one render call and the following doneRendering;
 * nothing in this class clears them.
 */
public class DeviceRenderer extends AFDS6UniqueRenderer
{
	private final ControlRenderer d_ctrlRenderer;
	private final PinConnectionRenderer d_pinConnections;
	private final QuantityMap d_quantityMap;
	/**
	 * PROP records keyed by their model objects and custom props; the LinkedHashMap keeps creation
	 * order, which is the order doneRendering writes them.
	 */
	private final Map<PropHasher, FDSRenderRecord> d_propMap;
	/**
	 * Identity-keyed reverse of d_propMap, so renderPropRef can find the key of a record that
	 * turned out empty and drop it.
	 */
	private final Map<FDSRenderRecord, PropHasher> d_revPropMap;
	/**
	 * Queued source/record pairs for ordinary devices; the source may be an enclosing device taken
	 * from d_devcStack rather than the object that produced the record.
	 */
	private final List<Pair<IPyroObject, FDSRenderRecord>> d_devices;
	private final List<Pair<IPyroObject, FDSRenderRecord>> d_aspSamplers;
	private final List<Pair<IPyroObject, FDSRenderRecord>> d_asps;
	/**
	 * Sampler to every aspirator line that samples it, identity-keyed; filled in the pre-pass
	 * before any sampler is rendered.
	 */
	private final Map<AspiratorSampler, List<ReverseSamplerLine>> d_aspSampAspMap;
	/**
	 * Ramps and tables keyed by generated IDs; spray model rendering adds entries and
	 * doneRendering writes them out.
	 */
	private final Map<String, Ramp> d_ramps;
	private final Map<String, List<List<Double>>> d_tables;
	/**
	 * One control pair per dry pipe, created in the pre-pass so renderSprinklerPreAct can look it
	 * up.
	 */
	private final Map<DryPipe, DryPipeCtrl> d_dryPipeCtrlMap;
	/**
	 * Controls built here (OR, delay, latch, NOT, AND) that are handed to the ControlRenderer in
	 * doneRendering.
	 */
	private final List<IControl> d_addedControls;
	/**
	 * Grids seen during the pass; only the first is read, to place time-based devices.
	 */
	private final List<Grid> d_grids;
	/**
	 * Enclosing devices; while it is non-empty, addDevice files records under its first
	 * (outermost) entry.
	 */
	private final Deque<IDevice> d_devcStack;
	
	public DeviceRenderer(FDSNameMap nameMap,
						  PinConnectionRenderer pinConnections,
						  QuantityMap quantityMap,
						  ControlRenderer ctrlRenderer)
	{
		super(nameMap);
		
		d_pinConnections = pinConnections;
		d_ctrlRenderer = ctrlRenderer;
		d_propMap = new LinkedHashMap<>();
		d_revPropMap = new LinkedIdentityHashMap<>();
		d_quantityMap = quantityMap;
		d_devices = new ArrayList<>();
		d_aspSamplers = new ArrayList<>();
		d_asps = new ArrayList<>();
		d_aspSampAspMap = new IdentityHashMap<>();
		d_ramps = new LinkedHashMap<>();
		d_tables = new LinkedHashMap<>();
		d_dryPipeCtrlMap = new IdentityHashMap<>();
		d_addedControls = new ArrayList<>();
		d_grids = new ArrayList<>();
		d_devcStack = new ArrayDeque<>();
	}
	
	/**
	 * Grid is registered only so grids reach the per-object render and can be collected for clock
	 * and timer placement.
	 */
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(IDevice.class);
		types.add(IDeviceModel.class);
		types.add(Grid.class);
	}
	
	/**
	 * Returns false only for a device model that is not already marked dependent; every other case
	 * returns true.
	 */
	@Override
	public boolean markDependency(DepSnapshot snapshot, IPyroObject object, boolean isDependent)
	{
		if (isDependent)
			return true;
		
		if (object instanceof IDeviceModel)
			return false;
		
		return true;
	}
	
	/**
	 * The aspirator loop must run before the sampler loop because renderAspiratorSampler reads
	 * d_aspSampAspMap and the aspirators' pin IDs. Dry pipe controls must exist before
	 * super.render reaches the sprinklers that reference them.
	 */
	@Override
	public boolean render(IFDSRecordRenderer renderer, Collection<? extends IPyroObject> objects)
	{
		//Build aspirator/sampler map:
		for (Aspirator asp : theUtil.filter(objects, Aspirator.class))
		{
			// A sampler listed in lines of two aspirators gets two entries here, which later
			// become two sampler records.
			for (Aspirator.SamplerLine line : asp.getSamplerLines())
			{
				List<ReverseSamplerLine> reverseLines = d_aspSampAspMap.get(line.d_sampler);
				
				if (reverseLines == null)
				{
					reverseLines = new ArrayList<>();
					d_aspSampAspMap.put(line.d_sampler, reverseLines);
				}
				
				reverseLines.add(new ReverseSamplerLine(asp, line));
			}
			
			renderAspirator(asp);
		}
		
		//Render aspiration samplers:
		for (AspiratorSampler samp : theUtil.filter(objects, AspiratorSampler.class))
		{
			renderAspiratorSampler(samp);
		}
		
		//Create dry pipe controllers:
		for (DryPipe pipe : theUtil.filter(objects, DryPipe.class))
		{
			// Only dry pipes in this same batch get a controller; sprinklers look theirs up by
			// identity.
			d_dryPipeCtrlMap.put(pipe, new DryPipeCtrl(pipe));
		}
		
		// super.render is the left operand, so it runs first in every case; the result is also
		// true when aspirators or samplers were queued, even if super returns false.
		return super.render(renderer, objects) || !d_asps.isEmpty() || !d_aspSamplers.isEmpty();
	}
	
	/**
	 * Order matters: the controls and PROP records that DEVCs reference come first, then ramps and
	 * tables, then samplers, aspirators and the remaining devices.
	 */
	@Override
	protected void doneRendering(IFDSRecordRenderer renderer)
	{
		//Render any controls for dry pipes:
		d_ctrlRenderer.render(renderer, d_addedControls);
		
		// The push/pop pair confines the multi-line setting to PROP records so it does not carry
		// over to later output.
		renderer.props().pushProps();
		
		//Render properties:
		for (FDSRenderRecord record : d_propMap.values())
		{
			// A record with more than three properties is written multi-line; a thermocouple PROP
			// (ID plus four BEAD values, five in all) goes multi-line, while an ID plus one value
			// stays on one line.
			renderer.props().setRenderMultiLine(record.getProperties().size() > 3);
			renderer.render(record, null);
		}
		
		renderer.props().popProps();
		
		//Other stuff:
		if (!d_ramps.isEmpty())
		{
			RampRenderer.render(renderer, d_ramps, d_pinConnections);
		}
		
		if (!d_tables.isEmpty())
		{
			TableRenderer.render(renderer, d_tables);
		}
		
		//Render aspiration samplers, then aspirators, then all other devices:
		Consumer<Pair<IPyroObject, FDSRenderRecord>> devcConsumer = entry ->
		{
			// A freezable device's record is not rendered here; it is registered against the
			// device's freeze pin with NO_UPDATE_CTRL_ID and NO_UPDATE_DEVC_ID as the fields for
			// the pin's source ID.
			if (entry.v1 instanceof IFreezable)
			{
				d_pinConnections.markForInputRetrieval(((IFreezable)entry.v1).getFreezePin(),
													   entry.v2,
													   "NO_UPDATE_CTRL_ID",
													   "NO_UPDATE_DEVC_ID");
			}
			else
			{
				renderer.render(entry.v2, entry.v1);
			}
		};
		
		// Samplers precede aspirators, which precede all other DEVCs.
		d_aspSamplers.forEach(devcConsumer);
		d_asps.forEach(devcConsumer);
		d_devices.forEach(devcConsumer);
	}
	
	/**
	 * Per-object step called by the base class; it returns true only for device models, while
	 * grids and every device kind return false.
	 */
	@Override
	protected boolean render(IFDSRecordRenderer renderer, IPyroObject obj)
	{
		//Check if it's a grid:
		if (obj instanceof Grid)
		{
			// Grids produce no record; they are kept only for getTimeLoc.
			d_grids.add((Grid)obj);
			
			return false;
		}
		
		//Check if it's a device model:
		if (obj instanceof IDeviceModel)
		{
			// Models are rendered with no device, giving a PROP keyed on the model alone; a device
			// using the same model and carrying no custom PROP values later gets this same record
			// from d_propMap.
			if (obj instanceof SmokeLinkModel)
			{
				renderSmokeLinkModel(null, (SmokeLinkModel)obj);
			}
			else if (obj instanceof SprinklerLinkModel)
			{
				renderSprinklerLinkModel(null, (SprinklerLinkModel)obj);
			}
			else if (obj instanceof HeatLinkModel)
			{
				renderHeatLinkModel(null, (HeatLinkModel)obj);
			}
			else if (obj instanceof SprayModel)
			{
				renderSprayModel(null, (SprayModel)obj);
			}
			
			return true;
		}
		
		// getPyroTypes admits only devices, device models and grids, so after the two checks above
		// the object is cast to IDevice.
		IDevice dev = (IDevice)obj;
		
		//Check implementations of IDevice:
		if (dev instanceof LayerMeasurer)
		{
			renderLayerMsr((LayerMeasurer)dev);
		}
		else if (dev instanceof ISimCtrlDevice)
		{
			// Simulation control devices become a non-latching CTRL record rather than a DEVC,
			// with INPUT_ID filled from whatever drives the device's input pin.
			FDSRenderRecord simCtrlRec = FDS6Const.newRenderRecord("CTRL");
			simCtrlRec.setValue("ID", getNameMap().mapToName("CTRL", dev));
			simCtrlRec.setValue("LATCH", false, false);
			d_pinConnections.markForInputRetrieval(((ISimCtrlDevice)dev).getInputPin(),
												   simCtrlRec,
												   "INPUT_ID",
												   "INPUT_ID");
			renderCustomFDSProps(simCtrlRec, dev);
			
			// The concrete type picks FUNCTION_TYPE; any other simulation control kind returns
			// before reaching the end.
			if (dev instanceof KillDevice)
				renderKillDevice(simCtrlRec, (KillDevice)dev);
			else if (dev instanceof RestartFileDevc)
				renderRestartFileDevice(simCtrlRec, (RestartFileDevc)dev);
			else
				return false;
		}
		else if (dev instanceof ISprayer)
		{
			if (dev instanceof Nozzle)
			{
				renderNozzle(d_ramps, d_tables, (Nozzle)dev);
			}
			else if (dev instanceof Sprinkler)
			{
				renderSprinkler(d_ramps, d_tables, (Sprinkler)dev);
			}
			else
				return false;
		}
		else if (dev instanceof IDetector)
		{
			if (dev instanceof SprinklerLink)
			{
				renderSprinklerLink(d_ramps, d_tables, (SprinklerLink)dev);
			}
			else if (dev instanceof HeatDetector)
			{
				renderHeatDetector(d_ramps, d_tables, (HeatDetector)dev);
			}
			else if (dev instanceof SmokeDetector)
			{
				renderSmokeDetector(d_ramps, d_tables, (SmokeDetector)dev);
			}
			else if (dev instanceof Timer)
			{
				renderTimer((Timer)dev);
			}
			else
				return false;
		}
		else if (dev instanceof GasPointMeasurer)
		{
			// The subclasses Clock and Thermocouple are tested before falling back to the general
			// gas point measurer.
			if (dev instanceof Clock)
			{
				renderClock((Clock)dev);
			}
			else if (dev instanceof Thermocouple)
			{
				renderThemocouple((Thermocouple)dev);
			}
			else
			{
				renderGasPointMeasurer((GasPointMeasurer)dev);
			}
		}
		else if (dev instanceof SolidPointMeasurer)
		{
			if (dev instanceof PressureCoeffMeasurer)
			{
				renderPressCoeffMsr((PressureCoeffMeasurer)dev);
			}
			else if (dev instanceof InnerTempMeasurer)
			{
				renderInnerTempMsr((InnerTempMeasurer)dev);
			}
			else if (dev instanceof GaugeHeatFluxMeasurer)
			{
				renderGaugeHeatFluxMsr((GaugeHeatFluxMeasurer)dev);
			}
			else if (dev instanceof SolidDensityMeasurer)
			{
				renderSolidDensityMsr((SolidDensityMeasurer)dev);
			}
			else
			{
				// A plain solid point measurer has no extra fields, so its record is built and
				// queued inline.
				SolidPointMeasurer spm = (SolidPointMeasurer)dev;
				FDSRenderRecord record = newDevcRecord(spm.getOutputPins());
				renderSolidPointMeasurer(record, (SolidPointMeasurer)dev);
				addDevice(spm, record);
			}
		}
		else if (dev instanceof PathObscurationMeasurer)
		{
			renderPathObscurationMsr((PathObscurationMeasurer)dev);
		}
		else if (dev instanceof FlowMeasurer)
		{
			renderFlowMeasurer((FlowMeasurer)dev);
		}
		else if (dev instanceof AABoxMeasurer)
		{
			renderAABoxMeasurer((AABoxMeasurer)dev);
		}
		else if (dev instanceof HvacDevice)
		{
			renderHvacDevice((HvacDevice)dev);
		}
		else
			return false;
		
		return false;
	}
	
	private FDSRenderRecord newDevcRecord(Collection<? extends IOutPin> outPins)
	{
		return newDevcRecord(outPins, false);
	}
	
	/**
	 * Asks PinConnectionRenderer for one DEVC record shared by all the given pins and keeps only
	 * the record, dropping the Boolean half of the pair.
	 */
	private FDSRenderRecord newDevcRecord(Collection<? extends IOutPin> outPins, boolean render)
	{
		return d_pinConnections.<FDSRenderRecord>generateRecord("DEVC", "ID", outPins.toArray(new IOutPin[outPins.size()])).v1;
	}
	
	/**
	 * Returns null when the pair's Boolean is false; renderTimer skips the timer in that case.
	 */
	private FDSRenderRecord newDevcRecord(IOutPin outPin)
	{
		Pair<FDSRenderRecord, Boolean> pair = d_pinConnections.generateRecord("DEVC", "ID", outPin);
		return pair.v2 ? pair.v1 : null;
	}
	
	/**
	 * Builds a DEVC whose ID is generated from the device name instead of coming from pins; used
	 * for HVAC devices.
	 */
	private FDSRenderRecord newDevcRecord(IDevice dev)
	{
		FDSRenderRecord record = FDS6Const.newRenderRecord("DEVC");
		record.setValue("ID", getNameMap().generateName("DEVC", dev.getName()));
		
		return record;
	}
	
	/**
	 * QuantityMap fills QUANTITY and whichever qualifier field (particle, species, material, duct,
	 * node) the quantity needs.
	 */
	private void renderQuantity(FDSRenderRecord devcRec, IQuantity quantity)
	{
		d_quantityMap.<FDSRenderRecord>renderQuantity(devcRec,
													  "QUANTITY",
													  "PART_ID",
													  "SPEC_ID",
													  "MATL_ID",
													  "DUCT_ID",
													  "NODE_ID",
													  quantity);
	}
	
	/**
	 * Must be paired with popNestedDevc; nesting follows the deque order.
	 */
	private void pushNestedDevc(IDevice dev)
	{
		d_devcStack.addLast(dev);
	}
	
	private void popNestedDevc(IDevice dev)
	{
		// Removes the most recently pushed device.
		d_devcStack.removeLast();
	}
	
	/**
	 * Custom props come from the object that produced the record, but the queued source is the
	 * outermost nested device. During renderSprinklerPreAct, for example, the link and nozzle
	 * records are both filed under the sprinkler.
	 */
	private void addDevice(IPyroObject origSrc, FDSRenderRecord devcRec)
	{
		if (origSrc instanceof ICustomFDSPropsContainer)
		{
			renderCustomFDSProps(devcRec, (ICustomFDSPropsContainer)origSrc);
		}
		
		IPyroObject src = (!d_devcStack.isEmpty() ? d_devcStack.getFirst() : origSrc);
		
		d_devices.add(new Pair<IPyroObject, FDSRenderRecord>(src, devcRec));
	}
	
	/**
	 * Key for sharing PROP records: custom props compare by value, objects by identity and
	 * position. hashCode sums object hashes, so (A, B) and (B, A) hash alike but are unequal;
	 * identical objects always hash alike, which keeps hashCode consistent with equals.
	 */
	private static class PropHasher<T>
	{
		private final Map<String, String> d_customProps;
		private final T[] d_objs;
		
		public PropHasher(Map<String, String> customProps, T... objs)
		{
			// Needs at least one object; an empty key would match every other empty key with the
			// same props.
			assert objs.length > 0;
			d_customProps = customProps;
			d_objs = objs;
		}
		
		@Override
		public int hashCode()
		{
			int hash = d_customProps.hashCode();
			
			for (T obj : d_objs)
			{
				hash += obj.hashCode();
			}
			
			return hash;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof PropHasher))
				return false;
			
			PropHasher other = (PropHasher)obj;
			
			if (!d_customProps.equals(other.d_customProps))
				return false;
			
			if (d_objs.length != other.d_objs.length)
				return false;
			
			for (int i = 0; i < d_objs.length; ++i)
			{
				if (d_objs[i] != other.d_objs[i])
					return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Pairs an aspirator with one of its sampler lines, so a sampler can reach the aspirator's
	 * output pin and the line's flowrate and delay.
	 */
	private static class ReverseSamplerLine
	{
		public final Aspirator d_aspirator;
		public final Aspirator.SamplerLine d_line;
		
		public ReverseSamplerLine(Aspirator asp, Aspirator.SamplerLine line)
		{
			d_line = line;
			d_aspirator = asp;
		}
	}
	
	/**
	 * Per-pipe chain: an OR collecting the activation signal of every sprinkler on the pipe,
	 * feeding a TimeDelayCtrl built with the pipe's delay. Both controls are added to
	 * d_addedControls on construction, which makes this an inner class.
	 */
	private class DryPipeCtrl
	{
		private final OrOp or;
		private final TimeDelayCtrl timeDelay;
		private final IOutPin d_outPin;
		private final IInPin d_inPin;
		
		public DryPipeCtrl(DryPipe dryPipe)
		{
			or = new OrOp();
			or.setName(String.format(Intl.intl("%s_inputs"), dryPipe.getName()));
			
			d_inPin = or.getInputPin();
			
			timeDelay = new TimeDelayCtrl(dryPipe.getDelay());
			timeDelay.setName(String.format(Intl.intl("%s_delay"), dryPipe.getName()));
			// The delay's single input is the OR's only output; the delay's output becomes this
			// controller's output.
			timeDelay.getInputPin().connect(or.getOutputPins().get(0));
			d_outPin = timeDelay.getOutputPins().get(0);
			
			d_addedControls.add(or);
			d_addedControls.add(timeDelay);
		}
		
		public List<? extends IOutPin> getOutputPins()
		{
			// renderSprinklerPreAct ANDs this delayed output with each sprinkler's own signal.
			return Arrays.asList(d_outPin);
		}
		
		public IInPin getInputPin()
		{
			return d_inPin;
		}
	}
	
	/**
	 * Up to three DEVC records along the same beam, one per enabled quantity, each with its own
	 * pins and alarm.
	 */
	private void renderLayerMsr(LayerMeasurer lm)
	{
		//Heights:
		if (lm.measureHeight())
		{
			addLayerRec(lm, Quantity.LAYER_HEIGHT, lm.getHeightInfo());
		}
		
		//Lower temperatures:
		if (lm.measureLowerTemp())
		{
			addLayerRec(lm, Quantity.LOWER_TEMPERATURE, lm.getLowerTempInfo());
		}
		
		//Upper temperatures:
		if (lm.measureUpperTemp())
		{
			addLayerRec(lm, Quantity.UPPER_TEMPERATURE, lm.getUpperTempInfo());
		}
	}
	
	private void addLayerRec(IBeamDevice beamDev, Quantity quantity, MeasureOutInfo msrInfo)
	{
		FDSRenderRecord record = newDevcRecord(msrInfo.getPins());
		renderQuantity(record, quantity.create());
		renderXB(record, "XB", beamDev.getBeam().getP1(), beamDev.getBeam().getP2());
		// The alarm unit comes from the measurement's own pin, since the three quantities have
		// different units.
		renderAlarm(record, msrInfo.getPin().getUnitType(), msrInfo.getAlarmInfo());
		addDevice(beamDev, record);
	}
	
	private void renderPathObscurationMsr(PathObscurationMeasurer pom)
	{
		FDSRenderRecord record = newDevcRecord(pom.getOutputPins());
		renderQuantity(record, pom.getQuantity());
		renderXB(record, "XB", pom.getBeam().getP1(), pom.getBeam().getP2());
		renderAlarm(record, pom.getQuantity(), pom.getMsrInfo().getAlarmInfo());
		addDevice(pom, record);
	}
	
	/**
	 * Gas quantities encode the flow direction as a suffix on QUANTITY; other quantities encode it
	 * as an IOR whose sign is the direction and whose magnitude is the axis. For example,
	 * direction 1 on plane 1 (y) gives IOR -2.
	 */
	private void renderFlowMeasurer(FlowMeasurer flowMsr)
	{
		FDSRenderRecord record = newDevcRecord(flowMsr.getOutputPins());
		renderQuantity(record, flowMsr.getQuantity());
		
		//Check the direction of the quantity (0 = positive, 1 = negative):
		Integer iorVal = null;
		// The rendered string is read back so the suffix lands on the FDS name; a gas quantity
		// with direction 0 gets " +" appended.
		String quantStr = record.getString("QUANTITY");
		
		if (flowMsr.getQuantity().get().quantityType == QuantityType.GAS)
		{
			switch (flowMsr.getFlowDir())
			{
				case 0:
					quantStr += " +";
					break;
				case 1:
					quantStr += " -";
					break;
			}
		}
		else
		{
			AARectangle rect = flowMsr.getRect();
			
			//Plane index 0, 1, 2 maps to the x, y, z axis:
			switch (flowMsr.getFlowDir())
			{
				case 0:
					switch (rect.d_plane)
					{
						case 0: iorVal = 1; break;
						case 1: iorVal = 2; break;
						case 2: iorVal = 3; break;
					}
					break;
				case 1:
					switch (rect.d_plane)
					{
						case 0: iorVal = -1; break;
						case 1: iorVal = -2; break;
						case 2: iorVal = -3; break;
					}
					break; 
			}
		}
		
		// Written back even when no suffix was added; other direction values, or planes outside 0
		// to 2, leave QUANTITY unchanged and IOR unset.
		record.setValue("QUANTITY", quantStr);

		if (iorVal != null)
		{
			record.setValue("IOR", iorVal);
		}
		
		renderAARectangle(record, "XB", flowMsr.getRect());
		renderAlarm(record, flowMsr.getQuantity(), flowMsr.getMsrInfo().getAlarmInfo());
		addDevice(flowMsr, record);
	}
	
	private void renderAABoxMeasurer(AABoxMeasurer boxMsr)
	{
		FDSRenderRecord record = newDevcRecord(boxMsr.getOutputPins());
		renderQuantity(record, boxMsr.getQuantity());
		renderAABox(record, "XB", boxMsr.getBox());
		renderAlarm(record, boxMsr.getQuantity(), boxMsr.getMsrInfo().getAlarmInfo());
		addDevice(boxMsr, record);
	}
	
	/**
	 * HVAC devices get a name-based record with only a quantity: no location, alarm or pin link.
	 */
	private void renderHvacDevice(HvacDevice hvacDev)
	{
		FDSRenderRecord record = newDevcRecord(hvacDev);
		renderQuantity(record, hvacDev.getQuantity());
		addDevice(hvacDev, record);
	}
	
	private void renderRestartFileDevice(FDSRenderRecord ctrlRec, RestartFileDevc restartDev)
	{
		ctrlRec.setValue("FUNCTION_TYPE", "RESTART");
	}
	
	private void renderKillDevice(FDSRenderRecord ctrlRec, KillDevice killDev)
	{
		ctrlRec.setValue("FUNCTION_TYPE", "KILL");
	}

	/**
	 * Decodes the packed trip flags into the two boolean DEVC fields.
	 */
	private void renderTripFlags(FDSRenderRecord devcRec, int tripFlags)
	{
		devcRec.setValue("INITIAL_STATE",
						 TripFlags.initiallyOn(tripFlags),
						 false);
		devcRec.setValue("LATCH",
						 TripFlags.latch(tripFlags),
						 false);
	}
	
	private void renderAlarm(FDSRenderRecord devcRec, IQuantity quant, AlarmInfo alarmInfo)
	{
		renderAlarm(devcRec, quant.get().unitType, alarmInfo);
	}

	/**
	 * The setpoint is converted to the SI unit of the quantity's unit type before writing; with no
	 * alarm, only INITIAL_STATE false is written.
	 */
	private void renderAlarm(FDSRenderRecord devcRec, int unitType, AlarmInfo alarmInfo)
	{
		if (alarmInfo != null)
		{
			devcRec.setValue("SETPOINT",
							 alarmInfo.setpoint.getValue(SIUS.unit(unitType)),
							 true);
			renderTripFlags(devcRec, alarmInfo.tripFlags);
		}
		else
		{
			renderDefDeviceProps(devcRec);
		}
	}
	
	/**
	 * Aspirators are queued in d_asps, not d_devices, so they are written after samplers and
	 * before other devices.
	 */
	private void renderAspirator(Aspirator asp)
	{
		FDSRenderRecord record = newDevcRecord(asp.getOutputPins());
		record.setValue("QUANTITY",
				  		"ASPIRATION");
		renderFreePointLoc(record, asp.getLocation());
		record.setValue("BYPASS_FLOWRATE",
						asp.getBypassFlowrate(),
						true);
		renderAlarm(record, asp.getQuantity(), asp.getMsrInfo().getAlarmInfo());
		d_asps.add(new Pair<IPyroObject, FDSRenderRecord>(asp, record));
		renderCustomFDSProps(record, asp);
	}
	
	/**
	 * Samplers always measure soot density. Each aspirator line that uses the sampler yields one
	 * record: the first line fills this record and each further line gets a clone with a fresh ID.
	 * For example, a sampler on lines of aspirators A1 and A2 gives two records whose DEVC_IDs
	 * point to A1 and A2.
	 */
	private void renderAspiratorSampler(AspiratorSampler sampler)
	{
		IQuantity quant = Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT"));
		
		FDSRenderRecord record = newDevcRecord(sampler.getOutputPins());
		renderQuantity(record, quant);
		renderFreePointLoc(record, sampler.getLocation());
		renderAlarm(record, quant, sampler.getMsrInfo().getAlarmInfo());
		d_aspSamplers.add(new Pair<IPyroObject, FDSRenderRecord>(sampler, record));
		renderCustomFDSProps(record, sampler);
		
		List<ReverseSamplerLine> reverseLines = d_aspSampAspMap.get(sampler);
		
		if (reverseLines != null)
		{
			assert !reverseLines.isEmpty();
			
			ReverseSamplerLine firstLine = reverseLines.get(0);
			
			// Uses the ID of the aspirator's first output pin, which exists because render handles
			// aspirators before samplers.
			record.setValue("DEVC_ID", d_pinConnections.getID(firstLine.d_aspirator.getOutputPins().get(0)));
			record.setValue("FLOWRATE", firstLine.d_line.d_flowrate, true);
			record.setValue("DELAY", firstLine.d_line.d_delay, true);
			
			//One extra sampler record per additional aspirator line:
			for (int i = 1; i < reverseLines.size(); ++i)
			{
				ReverseSamplerLine line = reverseLines.get(i);
				// Cloned after custom props were written, so the extra records carry them too.
				FDSRenderRecord newRecord = (FDSRenderRecord)record.clone();
				newRecord.setValue("ID", getNameMap().generateName("DEVC", sampler.getName()));
				newRecord.setValue("DEVC_ID", d_pinConnections.getID(line.d_aspirator.getOutputPins().get(0)));
				newRecord.setValue("FLOWRATE", line.d_line.d_flowrate, true);
				newRecord.setValue("DELAY", line.d_line.d_delay, true);
				d_aspSamplers.add(new Pair<IPyroObject, FDSRenderRecord>(sampler, newRecord));
			}
		}
	}
	
	/**
	 * The PROP is keyed on the thermocouple itself, so each thermocouple gets its own PROP named
	 * "<name> props".
	 */
	private void renderThemocouple(Thermocouple tcDev)
	{
		FDSRenderRecord prop = getPropRecord(p ->
		{
			p.setValue("BEAD_DIAMETER", tcDev.getBeadDiameter(), false);
			p.setValue("BEAD_EMISSIVITY", tcDev.getEmissivity(), false);
			p.setValue("BEAD_DENSITY", tcDev.getBeadDensity(), false);
			p.setValue("BEAD_SPECIFIC_HEAT", tcDev.getBeadSpecHeat(), false);
		}, tcDev, String.format(Intl.intl("%s props"), tcDev.getName()), tcDev);
		
		FDSRenderRecord record = newDevcRecord(tcDev.getOutputPins());
		renderPropRef(record, prop);
		// Fills the gas point fields into the existing record instead of building another.
		renderGasPointMeasurer(record, tcDev);
		addDevice(tcDev, record);
	}
	
	/**
	 * Clocks sit at the time location, not at a point of their own.
	 */
	private void renderClock(Clock clock)
	{
		FDSRenderRecord record = newDevcRecord(clock.getOutputPins());
		renderQuantity(record, clock.getQuantity());
		renderFreePointLoc(record, getTimeLoc());
		renderAlarm(record, clock.getQuantity(), clock.getMsrInfo().getAlarmInfo());
		addDevice(clock, record);
	}
	
	/**
	 * The overloads split the work: create the record, fill the fields, then queue. The fill-only
	 * form is reused by thermocouples and pre-action sprinklers.
	 */
	private void renderGasPointMeasurer(GasPointMeasurer gasPointMsr)
	{
		renderGasPointMeasurer(gasPointMsr, newDevcRecord(gasPointMsr.getOutputPins()));
	}
	
	private void renderGasPointMeasurer(GasPointMeasurer gasPointMsr, FDSRenderRecord record)
	{
		renderGasPointMeasurer(record, gasPointMsr);
		addDevice(gasPointMsr, record);
	}
	
	private void renderGasPointMeasurer(FDSRenderRecord record, GasPointMeasurer gasPointMsr)
	{
		renderQuantity(record, gasPointMsr.getQuantity());
		renderFreePointLoc(record, gasPointMsr.getLocation());
		renderAlarm(record, gasPointMsr.getQuantity(), gasPointMsr.getMsrInfo().getAlarmInfo());
	}
	
	private void renderGaugeHeatFluxMsr(GaugeHeatFluxMeasurer ghf)
	{
		FDSRenderRecord record = newDevcRecord(ghf.getOutputPins());
		FDSRenderRecord propRec = getPropRecord(p ->
		{
			// The gauge temperature is written only when set.
			if (ghf.getGaugeTemperature() != null)
				p.setValue("GAUGE_TEMPERATURE", ghf.getGaugeTemperature(), false);
			p.setValue("GAUGE_EMISSIVITY", ghf.getGaugeEmissivity(), false);
		}, ghf, String.format(Intl.intl("%s props"), ghf.getName()), ghf);
		renderPropRef(record, propRec);
		renderSolidPointMeasurer(record, ghf);
		addDevice(ghf, record);
	}
	
	private void renderInnerTempMsr(InnerTempMeasurer itm)
	{
		FDSRenderRecord record = newDevcRecord(itm.getOutputPins());
		record.setValue("DEPTH", itm.getDepth(), false);
		renderSolidPointMeasurer(record, itm);
		addDevice(itm, record);
	}
	
	private void renderSolidDensityMsr(SolidDensityMeasurer sdm)
	{
		FDSRenderRecord record = newDevcRecord(sdm.getOutputPins());
		record.setValue("DEPTH", sdm.getDepth(), false);
		renderSolidPointMeasurer(record, sdm);
		addDevice(sdm, record);
	}
	
	private void renderPressCoeffMsr(PressureCoeffMeasurer pcm)
	{
		FDSRenderRecord propRec = getPropRecord(p ->
		{
			p.setValue("CHARACTERISTIC_VELOCITY", pcm.getCharacteristicVel(), false);
		}, pcm, String.format(Intl.intl("%s props"), pcm.getName()), pcm);
		FDSRenderRecord record = newDevcRecord(pcm.getOutputPins());
		renderPropRef(record, propRec);
		renderSolidPointMeasurer(record, pcm);
		addDevice(pcm, record);
	}
	
	private void renderSolidPointMeasurer(FDSRenderRecord record, SolidPointMeasurer spm)
	{
		renderQuantity(record, spm.getQuantity());
		renderAttachedPointLoc(record, spm.getAttachedLocation());
		renderAlarm(record, spm.getQuantity(), spm.getMsrInfo().getAlarmInfo());
	}
	
	/**
	 * Depends on grids already visited in this pass; with none seen, a default FreePointLoc is
	 * used, otherwise the first grid's minimum corner.
	 */
	private FreePointLoc getTimeLoc()
	{
		if (d_grids.isEmpty())
		{
			return new FreePointLoc();
		}
		
		Grid grid = d_grids.get(0);
		UnitPoint3D p = grid.getMinPoint();
		
		return new FreePointLoc(p);
	}
	
	/**
	 * Only the timer's first output pin is used; a null record means no DEVC is queued for it.
	 */
	private void renderTimer(Timer timer)
	{
		FDSRenderRecord record = newDevcRecord(timer.getOutputPins().get(0));
		
		if (record == null)
			return;
		
		renderQuantity(record, Quantity.TIME.create());
		renderFreePointLoc(record, getTimeLoc());
		renderAlarm(record, Quantity.TIME.create(), timer.getAlarmInfo());
		addDevice(timer, record);
	}
	
	private void renderSmokeDetector(Map<String, Ramp> ramps,
									 Map<String, List<List<Double>>> tables,
									 SmokeDetector smokeDet)
	{
		// A detector with no custom PROP values shares the model's PROP with other such detectors
		// and with the standalone model render.
		FDSRenderRecord prop = renderSmokeLinkModel(smokeDet, smokeDet.getModel());
		FDSRenderRecord devc = newDevcRecord(smokeDet.getOutputPins());
		renderPropRef(devc, prop);
		renderFreePointLoc(devc, smokeDet.getLocation());
		renderTripFlags(devc, smokeDet.getTripFlags());
		addDevice(smokeDet, devc);
	}

	/**
	 * The QUANTITY is fixed and the model fields follow; dev only adds its custom PROP values.
	 */
	private FDSRenderRecord renderSmokeLinkModel(IDevice dev, SmokeLinkModel smokeLinkModel)
	{
		return getPropRecord(p ->
		{
			p.setValue("QUANTITY", "CHAMBER OBSCURATION");
			renderSmokeLinkModel(p, d_ramps, d_tables, smokeLinkModel);
		}, dev, smokeLinkModel);
	}
	
	private void renderSmokeLinkModel(FDSRenderRecord prop,
									  Map<String, Ramp> ramps,
									  Map<String, List<List<Double>>> tables,
									  SmokeLinkModel smokeLinkModel)
	{
		prop.setValue("ACTIVATION_OBSCURATION", smokeLinkModel.getActivationObscuration(), false);
		
		if (smokeLinkModel.getSmokeSpecies() != null)
		{
			prop.setValue("SPEC_ID", smokeLinkModel.getSmokeSpecies().getName());
		}
		
		// The spec subtype picks the parameter set; any other spec writes neither set.
		SmokeLinkModel.ISpec spec = smokeLinkModel.getSpec();
		
		if (spec instanceof SmokeLinkModel.Cleary)
		{
			SmokeLinkModel.Cleary cy = (SmokeLinkModel.Cleary)spec;
			
			prop.setValue("ALPHA_E", cy.d_eAlpha, true);
			prop.setValue("BETA_E", cy.d_eBeta, true);
			prop.setValue("ALPHA_C", cy.d_cAlpha, true);
			prop.setValue("BETA_C", cy.d_cBeta, true);
		}
		else if (spec instanceof SmokeLinkModel.Heskestad)
		{
			prop.setValue("LENGTH", ((SmokeLinkModel.Heskestad)spec).d_length, true);
		}
		
		renderCustomFDSProps(prop, smokeLinkModel);
	}
	
	private void renderHeatDetector(Map<String, Ramp> ramps,
									Map<String, List<List<Double>>> tables,
									HeatDetector heatDet)
	{
		FDSRenderRecord prop = renderHeatLinkModel(heatDet, heatDet.getModel());
		FDSRenderRecord devc = newDevcRecord(heatDet.getOutputPins());
		renderPropRef(devc, prop);
		renderFreePointLoc(devc, heatDet.getLocation());
		renderTripFlags(devc, heatDet.getTripFlags());
		addDevice(heatDet, devc);
	}
	
	private FDSRenderRecord renderHeatLinkModel(IDevice dev, HeatLinkModel heatLinkModel)
	{
		return getPropRecord(p ->
		{
			p.setValue("QUANTITY", "LINK TEMPERATURE");
			renderHeatLinkModel(p, d_ramps, d_tables, heatLinkModel);
		}, dev, heatLinkModel);
	}
	
	private void renderHeatLinkModel(FDSRenderRecord prop,
									 Map<String, Ramp> ramps,
									 Map<String, List<List<Double>>> tables,
									 HeatLinkModel heatLinkModel)
	{
		if (heatLinkModel.getInitialTemp() != null)
		{
			prop.setValue("INITIAL_TEMPERATURE", heatLinkModel.getInitialTemp(), false);
		}
		
		prop.setValue("ACTIVATION_TEMPERATURE", heatLinkModel.getActivationTemp(), true);
		prop.setValue("RTI", heatLinkModel.getRti(), false);
		
		renderCustomFDSProps(prop, heatLinkModel);
	}
	
	private void renderSprinklerLink(Map<String, Ramp> ramps,
									 Map<String, List<List<Double>>> tables,
									 SprinklerLink sprinklerLink)
	{
		renderSprinklerLink(ramps, tables, sprinklerLink, newDevcRecord(sprinklerLink.getOutputPins()));
	}
	
	/**
	 * The record is passed in so pre-action sprinklers can supply one tied to their own link pins.
	 */
	private void renderSprinklerLink(Map<String, Ramp> ramps,
									 Map<String, List<List<Double>>> tables,
									 SprinklerLink sprinklerLink,
									 FDSRenderRecord record)
	{
		renderPropRef(record, renderSprinklerLinkModel(sprinklerLink, sprinklerLink.getModel()));
		renderFreePointLoc(record, sprinklerLink.getLocation());
		renderTripFlags(record, sprinklerLink.getTripFlags());
		addDevice(sprinklerLink, record);
	}
	
	private void renderSprinkler(Map<String, Ramp> ramps,
								 Map<String, List<List<Double>>> tables,
								 Sprinkler sprinkler)
	{
		// A dry pipe switches the sprinkler to the pre-action path, which splits it into link,
		// nozzle and controls.
		if (sprinkler.getDryPipe() != null)
		{
			renderSprinklerPreAct(ramps, tables, sprinkler);
		}
		else
		{
			renderSprinklerSimple(ramps, tables, sprinkler);
		}
	}
	
	private void renderSprinklerSimple(Map<String, Ramp> ramps,
									   Map<String, List<List<Double>>> tables,
									   Sprinkler sprinkler)
	{
		FDSRenderRecord prop;
		Sprinkler.LinkModel lm = sprinkler.getLinkModel();
		SprayModel sprayModel = sprinkler.getSprayModel();
		
		// A traditional link merges link and spray fields into one PROP keyed on both objects. The
		// name is overridden only when both names match; otherwise getPropRecord joins them, as in
		// "L1_S1".
		if (lm instanceof Sprinkler.TraditionalModel)
		{
			Sprinkler.TraditionalModel tm = (Sprinkler.TraditionalModel)lm;
			
			prop = getPropRecord(pr ->
			{
				pr.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
				// Both sub-renders skip their own custom props (false) because the union of both
				// sets is written once below.
				renderSprinklerLinkModel(pr, ramps, tables, tm.d_link, false);
				renderSprayModel(pr, ramps, tables, sprayModel, false);
				renderCustomFDSProps(pr, CustomFDSProps.union(tm.d_link.getCustomFDSProps("PROP"),
															  sprayModel.getCustomFDSProps("PROP")));
			}, sprinkler, tm.d_link.getName().equals(sprayModel.getName()) ? sprayModel.getName() : null, tm.d_link, sprayModel);
		}
		else
		{
			prop = renderSprayModel(sprinkler, sprayModel);
		}
		
		FDSRenderRecord devc = newDevcRecord(sprinkler.getOutputPins());
		renderPropRef(devc, prop);
		renderFreePointLoc(devc, sprinkler.getLocation());
		// These come straight from the link model rather than from trip flags.
		devc.setValue("INITIAL_STATE", lm.d_initState, false);
		devc.setValue("LATCH", lm.d_latch, false);
		
		// A quantity-driven link measures the quantity directly on the DEVC, with the setpoint in
		// the quantity's SI unit.
		if (lm instanceof Sprinkler.QuantityModel)
		{
			Sprinkler.QuantityModel qm = (Sprinkler.QuantityModel)lm;
			
			renderQuantity(devc, qm.d_quantity);
			Unit<?> spType = SIUS.unit(qm.d_quantity.get().unitType);					
			devc.setValue("SETPOINT", qm.d_setPoint.getValue(spType), false);
		}
		
		addDevice(sprinkler, devc);
	}
	
	/**
	 * Copies only the custom record types the destination supports; any others are skipped.
	 */
	private void copyCustomRecords(ICustomFDSPropsContainer source, ICustomFDSPropsContainer dest)
	{
		Set<String> destSupportedRecs = new HashSet<>(dest.getCustomFDSTypes());
		
		for (String type : source.getCustomFDSTypes())
		{
			if (!destSupportedRecs.contains(type))
				continue;
			
			CustomFDSProps props = source.getCustomFDSProps(type);
			dest.setCustomFDSProps(type, props);
		}
	}
	
	/**
	 * Builds a link device (a SprinklerLink, or a gas measurer for a quantity model) and a nozzle,
	 * then a control chain: link alarm, optional latch, optional NOT, then into the pipe OR and an
	 * AND with the delayed pipe output, whose result drives the nozzle.
	 */
	private void renderSprinklerPreAct(Map<String, Ramp> ramps,
									   Map<String, List<List<Double>>> tables,
									   Sprinkler sprinkler)
	{
		Nozzle nozzle = new Nozzle(String.format(Intl.intl("%s_NOZZLE"), sprinkler.getName()),
								   sprinkler.getSprayModel(),
								   sprinkler.getLocation());
		
		Sprinkler.LinkModel lm = sprinkler.getLinkModel();
		
		// The link is named after the sprinkler plus its alarm pin, e.g. "S1_<pin name>".
		String linkName = String.format("%s_%s", sprinkler.getName(), sprinkler.getLinkAlarmPin().getName());
		
		IOutPin nzlInput = sprinkler.getLinkAlarmPin();
		IDevice sprinklerLink;
		
		if (lm instanceof Sprinkler.TraditionalModel)
		{
			SprinklerLinkModel linkModel = ((Sprinkler.TraditionalModel)lm).d_link;
			sprinklerLink = new SprinklerLink(linkName, linkModel, sprinkler.getLocation());
		}
		else
		{
			Sprinkler.QuantityModel qm = (Sprinkler.QuantityModel)lm;
			GasPointMeasurer gpm = new GasPointMeasurer(linkName, qm.d_quantity, sprinkler.getLocation());
			gpm.getMsrInfo().setAlarmInfo(new AlarmInfo(qm.d_setPoint));
			sprinklerLink = gpm;
		}
		
		// Whatever drives the sprinkler's freeze pin is reconnected to the link device's input.
		if (sprinklerLink instanceof IFreezable)
		{
			IFreezable freezable = (IFreezable)sprinklerLink;
			
			for (IOutPin pin : sprinkler.getFreezePin().getConnections())
			{
				assert freezable.getInputPin().canConnect(pin);
				freezable.getInputPin().connect(pin);
			}
		}
		
		copyCustomRecords(sprinkler, sprinklerLink);
		
		//Latch the sprinkler's alarm output pin if necessary:
		if (lm.d_latch)
		{
			// A latch wraps the link alarm when the link model latches, so the rest of the chain
			// sees the latched signal.
			LatchCtrl latch = new LatchCtrl();
			latch.setName(String.format(Intl.intl("%s_latch"), sprinklerLink.getName()));
			latch.getInputPin().connect(nzlInput);
			nzlInput = latch.getOutputPins().get(0);
			
			d_addedControls.add(latch);
		}
		
		//Invert the input pin if necessary:
		if (lm.d_initState)
		{
			// A NOT is applied when the link starts in the on state.
			NotOp not = new NotOp();
			not.setName(String.format(Intl.intl("%s_invert"), sprinklerLink.getName()));
			not.getInputPin().connect(nzlInput);
			nzlInput = not.getOutputPins().get(0);
			
			d_addedControls.add(not);
		}
		
		assert sprinkler.getDryPipe() != null;
		// Found only if the dry pipe was in the pre-pass of this same render call.
		DryPipeCtrl dryPipeCtrl = d_dryPipeCtrlMap.get(sprinkler.getDryPipe());
		
		//AND the sprinkler input with the drypipe controller:
		dryPipeCtrl.getInputPin().connect(nzlInput);
		
		// The nozzle opens on the AND of the delayed pipe output and this sprinkler's own signal.
		AndOp and = new AndOp();
		and.setName(String.format(Intl.intl("%s_input"), nozzle.getName()));
		and.getInputPin().connect(dryPipeCtrl.getOutputPins().get(0));
		and.getInputPin().connect(nzlInput);
		
		nozzle.getInputPin().connect(and.getOutputPins().get(0));
		
		d_addedControls.add(and);
		
		// The link and nozzle records below are queued under the sprinkler while it is on the
		// stack.
		pushNestedDevc(sprinkler);
		
		//Create the DEVC record for the sprinkler's link pins:
		FDSRenderRecord devcRec = newDevcRecord(Arrays.asList(sprinkler.getLinkAlarmPin(),
															  sprinkler.getLinkQuantityPin()), false);
		
		//Create the DEVC records for the nozzle and link:
		if (sprinklerLink instanceof SprinklerLink)
		{
			// The link record is tied to the sprinkler's link alarm and quantity pins.
			renderSprinklerLink(ramps, tables, (SprinklerLink)sprinklerLink, devcRec);
		}
		else
		{
			renderGasPointMeasurer((GasPointMeasurer)sprinklerLink, devcRec);
		}
		
		// The nozzle record is tied to the sprinkler's nozzle alarm pin.
		renderNozzle(ramps, tables, nozzle, newDevcRecord(Collections.singletonList(sprinkler.getNozzleAlarmPin()), false));
		
		popNestedDevc(sprinkler);
	}
	
	private void renderNozzle(Map<String, Ramp> ramps,
							  Map<String, List<List<Double>>> tables,
							  Nozzle nozzle)
	{
		renderNozzle(ramps, tables, nozzle, newDevcRecord(nozzle.getOutputPins()));
	}
	
	/**
	 * The nozzle's input decides how it is triggered. With no inputs it is a TIME device with
	 * setpoint 0. When a Timer drives it, the timer's setpoint and flags go straight onto the
	 * DEVC. Another device's output goes through a latch CTRL; a control output is resolved by pin
	 * connections.
	 */
	private void renderNozzle(Map<String, Ramp> ramps,
							  Map<String, List<List<Double>>> tables,
							  Nozzle nozzle,
							  FDSRenderRecord devcRec)
	{
		renderPropRef(devcRec, renderSprayModel(nozzle, nozzle.getSprayModel()));
		renderFreePointLoc(devcRec, nozzle.getLocation());
		
		//Check the status of the input connections:
		Set<IOutPin> set = PinConnectionRenderer.finalizeInputs(nozzle.getInputPin());
		
		if (!set.isEmpty())
		{
			renderDefDeviceProps(devcRec);
			
			// Only the first connected source is examined.
			IOutPin outPin = set.iterator().next();
			
			if (outPin.getAttachedSource() instanceof Timer)
			{
				//Render the control directly:
				Timer timer = (Timer)outPin.getAttachedSource();
				devcRec.setValue("QUANTITY", "TIME");
				// The timer's setpoint is written in seconds to match QUANTITY TIME.
				devcRec.setValue("SETPOINT", timer.getAlarmInfo().setpoint.getValue(SI.SECOND));
				renderTripFlags(devcRec, timer.getTripFlags());
				addDevice(nozzle, devcRec);
			}
			else
			{
				//General control input:
				devcRec.setValue("LATCH", false, false);
				devcRec.setValue("QUANTITY", "CONTROL");
				
				//If the pin comes from a device, route it through a latch control:
				if (outPin.getAttachedSource() instanceof IDevice)
				{
					//Create a latch:
					LatchCtrl latch = new LatchCtrl();
					latch.getInputPin().connect(outPin);
					
					// The latch is a CTRL with FUNCTION_TYPE ALL; its fields and the nozzle's
					// CTRL_ID are set only when the pair's Boolean is true.
					Pair<FDSRenderRecord, Boolean> ctrlResult = d_pinConnections.generateRecord("CTRL", "ID", latch.getOutputPins().get(0));
					
					//Render the control explicitly:
					if (ctrlResult.v2)
					{
						ctrlResult.v1.setValue("FUNCTION_TYPE", "ALL");
						ctrlResult.v1.setValue("LATCH", false, false);
						ctrlResult.v1.setValue("INITIAL_STATE", false, false);
						devcRec.setValue("CTRL_ID", ctrlResult.v1.getString("ID"));
					}
					
					// The latch's INPUT_ID is filled from the device that drives it.
					d_pinConnections.markForInputRetrieval(latch.getInputPin(), ctrlResult.v1, "INPUT_ID", "INPUT_ID");
					addDevice(nozzle, devcRec);
				}
				else
				{
					// CTRL_ID or DEVC_ID is filled depending on what drives the input; this branch
					// writes custom props directly and does not call addDevice.
					d_pinConnections.markForInputRetrieval(nozzle.getInputPin(), devcRec, "CTRL_ID", "DEVC_ID");
					renderCustomFDSProps(devcRec, nozzle);
				}
			}
		}
		else
		{
			// With nothing connected, the nozzle is a TIME device at setpoint 0.
			devcRec.setValue("QUANTITY", "TIME");
			devcRec.setValue("SETPOINT", 0.0);
			addDevice(nozzle, devcRec);
		}
	}
	
	private FDSRenderRecord renderSprinklerLinkModel(IDevice dev, SprinklerLinkModel sprinklerLinkModel)
	{
		return getPropRecord(p ->
		{
			p.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
			renderSprinklerLinkModel(p, d_ramps, d_tables, sprinklerLinkModel, true);
		}, dev, sprinklerLinkModel);
	}
	
	/**
	 * renderProps is false when the link shares a PROP with a spray model, so custom props are not
	 * written twice.
	 */
	private void renderSprinklerLinkModel(FDSRenderRecord prop,
										  Map<String, Ramp> ramps,
									 	  Map<String, List<List<Double>>> tables,
									 	  SprinklerLinkModel sprinklerLinkModel,
									 	  boolean renderProps)
	{
		if (sprinklerLinkModel.getInitialTemp() != null)
		{
			prop.setValue("INITIAL_TEMPERATURE", sprinklerLinkModel.getInitialTemp(), false);
		}
		
		prop.setValue("ACTIVATION_TEMPERATURE", sprinklerLinkModel.getActivationTemp(), true);
		prop.setValue("RTI", sprinklerLinkModel.getRti(), false);
		prop.setValue("C_FACTOR", sprinklerLinkModel.getCFactor(), false);
		
		if (renderProps)
		{
			renderCustomFDSProps(prop, sprinklerLinkModel);
		}
	}

	private FDSRenderRecord renderSprayModel(IDevice dev, SprayModel sprayModel)
	{
		return getPropRecord(prop -> renderSprayModel(prop, d_ramps, d_tables, sprayModel, true), dev, sprayModel);
	}
	
	private void renderSprayModel(FDSRenderRecord prop,
								  Map<String, Ramp> ramps,
								  Map<String, List<List<Double>>> tables,
								  SprayModel sprayModel,
								  boolean renderProps)
	{
		// Ramp and table IDs are derived from this PROP's ID, which getPropRecord sets before
		// calling the renderer.
		String id = (String)prop.get("ID");
		
		prop.setValue("PART_ID", getNameMap().getName(sprayModel.getParticle()));
		prop.setValue("OFFSET", sprayModel.getSprayOffset(), false);
		prop.setValue("PARTICLES_PER_SECOND", sprayModel.getDropsPerSecond(), false);
		
		renderFlowRate(prop, id, ramps, sprayModel.getFlowRate());
		renderJets(prop, id, tables, sprayModel.getJets());
		
		if (renderProps)
		{
			renderCustomFDSProps(prop, sprayModel);
		}
	}
	
	/**
	 * Handles three flow rate kinds; the varying kind adds a pressure ramp plus any of K_FACTOR,
	 * OPERATING_PRESSURE and FLOW_RATE that are set. Every kind then writes its time function as
	 * FLOW_RAMP or FLOW_TAU.
	 */
	private void renderFlowRate(FDSRenderRecord prop, String id, Map<String, Ramp> ramps, SprayModel.FlowRate flowRate)
	{
		if (flowRate instanceof SprayModel.ExplicitFlowRate)
		{
			prop.setValue("FLOW_RATE", ((SprayModel.ExplicitFlowRate)flowRate).d_rate);
		}
		else if (flowRate instanceof SprayModel.PressurizedFlowRate)
		{
			SprayModel.PressurizedFlowRate plowRate = (SprayModel.PressurizedFlowRate)flowRate;
			prop.setValue("K_FACTOR", plowRate.d_kFactor, true);
			prop.setValue("OPERATING_PRESSURE", plowRate.d_opPressure, true);
		}
		else if (flowRate instanceof SprayModel.VaryingFlowRate)
		{
			SprayModel.VaryingFlowRate vPlowRate = (SprayModel.VaryingFlowRate)flowRate;
			String rampID = RampRenderer.createID(getNameMap(), id, "PRESSURE_RAMP");
			ramps.put(rampID, vPlowRate.d_pressureRamp);
			prop.setValue("PRESSURE_RAMP", rampID, false);
			
			if (vPlowRate.d_kFactor != null)
			{
				prop.setValue("K_FACTOR", vPlowRate.d_kFactor, true);
			}
			
			if (vPlowRate.d_opPressure != null)
			{
				prop.setValue("OPERATING_PRESSURE", vPlowRate.d_opPressure, true);
			}
			
			if (vPlowRate.d_rate != null)
			{
				prop.setValue("FLOW_RATE", vPlowRate.d_rate, true);
			}
		}
		
		renderTimeFunc(prop,
					   getNameMap(),
					   ramps,
					   id,
					   flowRate.d_ramp,
					   "FLOW_RAMP",
					   "FLOW_TAU");
	}
	
	/**
	 * One jet is written inline; several jets become a table with one row per jet (four angles in
	 * degrees, then velocity and flow fraction), so three jets give three rows of six values. An
	 * empty list writes nothing.
	 */
	private void renderJets(FDSRenderRecord prop, String id, Map<String, List<List<Double>>> tables, List<SprayModel.Jet> jets)
	{
		if (jets.size() == 1)
		{
			SprayModel.Jet jet = jets.get(0);
			
			if (jet.d_velocity != null)
			{
				assert jet.d_orificeDiam == null;
				prop.setValue("PARTICLE_VELOCITY", jet.d_velocity, true);
			}
			else
			{
				assert jet.d_orificeDiam != null;
				prop.setValue("ORIFICE_DIAMETER", jet.d_orificeDiam, true);
			}
			
			FDSArray<UnitDouble> fdsArray = new FDSArray<>(FDS6Const.PROP_SPRAY_ANGLE_DIMENSIONS);
			
			// A conical spray uses only the latitude pair.
			if (jet.isConicalSpray())
			{
				fdsArray.set(0, jet.d_lat1, jet.d_lat2);
			}
			else
			{
				fdsArray.set(0, jet.d_lat1, jet.d_lat2, jet.d_long1, jet.d_long2);
			}
			
			prop.setValue("SPRAY_ANGLE", fdsArray);
		}
		else if (!jets.isEmpty())
		{
			//Create a table of values:
			String tableID = TableRenderer.createID(getNameMap(), id, "SPRAY_PATTERN_TABLE");
			List<List<Double>> tableRows = new ArrayList<>(jets.size());
			
			for (SprayModel.Jet jet : jets)
			{
				tableRows.add(Arrays.asList(jet.d_lat1.getValue(NonSI.DEGREE_ANGLE),
											jet.d_lat2.getValue(NonSI.DEGREE_ANGLE),
											jet.d_long1.getValue(NonSI.DEGREE_ANGLE),
											jet.d_long2.getValue(NonSI.DEGREE_ANGLE),
											jet.d_velocity.getValue(SIUS.unit(8)),
											(double)jet.d_flowFrac));
			}
			
			tables.put(tableID, tableRows);
			prop.setValue("SPRAY_PATTERN_TABLE", tableID);
		}
	}
	
	private void renderDefDeviceProps(FDSRenderRecord devc)
	{
		devc.setValue("INITIAL_STATE", false, false);
	}
	
	private void renderFreePointLoc(FDSRenderRecord record, FreePointLoc fpLoc)
	{
		renderLoc(record, "XYZ", fpLoc.d_location);
		Vector3d ori = fpLoc.d_orientation;
		// The orientation vector is written as a three-element array.
		FDSArray<Double> oriArray = new FDSArray<>(ori.x, ori.y, ori.z);
		record.setValue("ORIENTATION", oriArray, false);
		record.setValue("ROTATION", fpLoc.d_rotation, false);
	}
	
	private void renderAttachedPointLoc(FDSRenderRecord record, AttachedPointLoc attPLoc)
	{
		renderLoc(record, "XYZ", attPLoc.d_location);
		// The face normal is converted to an FDS IOR value.
		record.setValue("IOR", GeomUtil.toFDSVec(attPLoc.d_faceNormal), false);
		record.setValue("ROTATION", attPLoc.d_rotation, false);
	}
	
	private <T extends INamed> FDSRenderRecord getPropRecord(Consumer<FDSRenderRecord> renderer, IDevice customDev, T... objs)
	{
		return getPropRecord(renderer, customDev, null, objs);
	}
	
	/**
	 * When the key is already in d_propMap the stored record is returned and renderer is not run.
	 * On a miss, the ID is set before renderer runs so spray rendering can read it, then the
	 * device's custom props are added and the reverse entry is recorded.
	 */
	private <T extends INamed> FDSRenderRecord getPropRecord(Consumer<FDSRenderRecord> renderer, IDevice customDev, String overrideName, T... objs)
	{
		Map<String, String> customProps = Collections.emptyMap();
		
		// Only the device's PROP custom values take part in the key, so devices with different
		// PROP values get separate records.
		if (customDev != null &&
			customDev.getCustomFDSTypes().contains("PROP"))
		{
			customProps = customDev.getCustomFDSProps("PROP").getProps();
		}
		
		PropHasher<T> hasher = new PropHasher<T>(customProps, objs);
		return d_propMap.computeIfAbsent(hasher, k ->
		{
			FDSRenderRecord record = FDS6Const.newRenderRecord("PROP");
			String name = overrideName;
			
			if (name == null)
			{
				name = "";
				
				for (INamed obj : objs)
				{
					if (name.length() != 0)
					{
						name += "_";
					}
					
					name += obj.getName();
				}
			}
			
			record.setValue("ID", getNameMap().generateName("PROP", name));
			renderer.accept(record);
			
			if (customDev != null)
			{
				renderCustomFDSProps(record, customDev);
			}
			
			d_revPropMap.put(record, hasher);
			
			return record;
		});
	}
	
	/**
	 * Returns false for a record holding only its ID, or nothing, and no unknown props; e.g. {ID}
	 * alone gives false, and {ID, RTI} gives true.
	 */
	private boolean arePropsSet(FDSRenderRecord propRecord)
	{
		Map<String, Object> props = propRecord.getProperties();
		
		//Set when the record holds anything besides its ID:
		return !(propRecord.getUnknownProps().isEmpty() &&
				 (props.size() == 0 || (props.size() == 1 && props.keySet().iterator().next().equals("ID"))));
	}
	
	/**
	 * Links the DEVC to the PROP when it holds data; otherwise drops the empty PROP so it is never
	 * written.
	 */
	private void renderPropRef(FDSRenderRecord devc, FDSRenderRecord propRecord)
	{
		boolean renderProps = arePropsSet(propRecord);
		
		if (renderProps)
		{
			devc.setValue("PROP_ID", propRecord.get("ID"));
		}
		else
		{
			//Remove the empty prop record from the map:
			PropHasher hash = d_revPropMap.remove(propRecord);
			d_propMap.remove(hash);
		}
	}
}
