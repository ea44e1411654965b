package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.renderers.PinConnectionRenderer;

import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * FDS6 Parser for connecting signal pins after the records of an input file have been read.
 *
 */
public class PinConnParser extends AFDS6Parser {

	/** Holds a mapping of input pins that need to be connected to the string names of the output pins
	 * that can be connected to them.
	 *
	 */
	public static class InputRetrieval {

		/** Record that this <code>InputRetrieval</code> was created by.
		 *
		 */
		public final FDSParseRecord rec;

		/** Input pin that needs to be connected.
		 *
		 */
		public final IInPin inPin;

		/** String IDs of output pins that should be connected to the input pin.
		 *
		 */
		public final List<String> inputIDs;

		/** Constructs a new <code>InputRetrieval</code>, saving the given parameters.
		 *
		 * @param rec - Parse record that is creating the object.
		 * @param inPin - Input pin to connect.
		 * @param inputIDs - IDs of pins that can be connected.
		 */
		public InputRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inputIDs) {
			this.rec = rec;
			this.inPin = inPin;
			this.inputIDs = inputIDs;
		}
	}

	/** Maps the ID of output pins to all of the pins that generate the signal.
	 */
	private final Map<String, List<IOutPin> > d_idPinMap;

	/** List of input pins that needs to be connected to 1 or more output pins.
	 *
	 */
	private final List<InputRetrieval> d_retrievalList;

	/** Maps output pins to their assigned FDS Names.
	 *
	 */
	private final Map<IOutPin, String> d_outPinCtrlNameMap;

	/** Constructs a new FDS6 parser for connecting control pins.
	 *
	 * @param fdsParsingInfo - Parsing info block being used to transfer information between parsors.
	 */
	public PinConnParser(FDS6ParsingInfo fdsParsingInfo) {
		super(fdsParsingInfo);

		d_idPinMap = new HashMap<>();
		d_retrievalList = new ArrayList<>();
		// Identity map, so two distinct pins that compare equal each keep their own name; a pin
		// registered twice keeps only the last name.
		d_outPinCtrlNameMap = new LinkedIdentityHashMap();

		// Output names are collected up front from existing devices so inputs read from the file
		// can connect to them in the later process pass.
		for (PyroMod mod : fdsParsingInfo.getSourceContainers()) {
			for (IDevice device : mod.getDevices().flatten()) {
				if (device instanceof LayerMeasurer) {
					LayerMeasurer measurer = (LayerMeasurer)device;

					// A layer measurer's three outputs are registered under derived names rather
					// than the device name, since all three share one device.
					addMsrInfoNames(measurer.getHeightInfo());
					addMsrInfoNames(measurer.getLowerTempInfo());
					addMsrInfoNames(measurer.getUpperTempInfo());
				} else if (device instanceof ISignalSource) {
					ISignalSource signalSrc = (ISignalSource)device;

					for (IOutPin pin : signalSrc.getOutputPins()) {
						// Every output pin of a signal source shares the device name, so one name
						// can map to several pins; the connect pass picks the first compatible
						// one.
						addOutputName(pin, device.getName());
					}
				}
			}
		}
	}

	private void addMsrInfoNames(MeasureOutInfo msrInf) {
		String fdsName;

		List<IOutPin> pinList;

		pinList = msrInf.getPins();

		// A measure info with no pins registers nothing, so no derived name exists for it and
		// inputs naming it fail later.
		if (pinList.isEmpty()) {
			return;
		}

		// All pins of the info get one shared name, built from the whole pin array by the renderer
		// so import and export agree.
		fdsName = PinConnectionRenderer.getOutPinName(
				pinList.toArray(new IOutPin[pinList.size()]), "", false);

		for (IOutPin pin : pinList) {
			addOutputName(pin, fdsName);
		}
	}

	/**
	 * Gets a List of all of the missing inputs that have been detected.
	 * These can be used later to assign devices to inputs.
	 *
	 * @return A immutable list of all missing inputs.
	 */
	public List<InputRetrieval> getRetrievals() {
		return Collections.unmodifiableList(d_retrievalList);
	}

	/** Gets the map of output pins to the control name IDs assigned to them.
	 *
	 * @return Map of output pins to control names.
	 */
	public Map<IOutPin, String> getPinFDSNameMap() {
		// Returns the live map, not a copy; changes made by the caller are seen by this parser.
		return d_outPinCtrlNameMap;
	}

	/**
	 * Determines whether an output for the provided name is already know to exist.
	 *
	 * @param name - Name to look up.
	 * @return <code>true</code> if pins have been registered under the name.
	 */
	public boolean outputNameExists(String name) {
		return d_idPinMap.containsKey(name);
	}

	/**
	 * Adds a name to the list of known control outputs onto the given pin.  The pin is always added to the
	 * pins registered under the name.
	 *
	 * @param ctrlPin - Pin that belongs to the given name.
	 * @param name - Name to associate with the pin.
	 * @return Always <code>true</code>.
	 */
	public boolean addOutputName(IOutPin ctrlPin, String name) {
		List<IOutPin> pinList;

		// Duplicate names are not rejected: later pins are appended to the existing list, and
		// order of registration decides which pin is tried first.
		pinList = d_idPinMap.get(name);
		if (pinList == null) {
			pinList = new ArrayList<>();
			d_idPinMap.put(name, pinList);
		}

		d_outPinCtrlNameMap.put(ctrlPin, name);

		pinList.add(ctrlPin);

		return true;
	}

	/**
	 * Gets any pins that were assigned to the given name by addOutputName, or null if there are none.
	 *
	 * @param ctrlName Control identifier.
	 * @return Pins assigned to the specified name.
	 */
	public List<IOutPin> getPins(String ctrlName) {
		// Null, not an empty list, when nothing is registered under the name.
		return d_idPinMap.get(ctrlName);
	}

	/**
	 * Marks an input, given the provided FDS IDs, for later connection after all FDS sections have been processed.
	 *
	 * @param rec - Parsing record notifying the parser that this is needed.
	 */
	public void markInputForRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inIds) {
		// A null ID list becomes empty, so process() leaves that input unconnected without error.
		if (inIds == null) {
			inIds = new ArrayList<>(0);
		}

		// Connection is deferred because the output named by an input may be declared later in the
		// file.
		d_retrievalList.add(new InputRetrieval(rec, inPin, inIds));
	}

	/* (non-Javadoc)
	 * @see eltabex.io.fds.v6.parsers.AFDS6Parser#getRecordTypes(java.util.Set)
	 */
	@Override
	public void getRecordTypes(Set<String> denormalizeList) {
		denormalizeList.add("CTRL");
		denormalizeList.add("DEVC");
		denormalizeList.add("OBST");
		denormalizeList.add("VENT");
		denormalizeList.add("HOLE");
	}

	/* (non-Javadoc)
	 * @see eltabex.io.fds.v6.parsers.AFDS6Parser#getUnsupportedFields(java.lang.String, java.util.Map)
	 */
	@Override
	public void getUnsupportedFields(String recType, Map<String, String> unsupportedFields) {
		// No unsupported fields.
	}

	/* (non-Javadoc)
	 * @see eltabex.io.fds.v6.parsers.AFDS6Parser#process(eltabex.io.fds.FDSParseRecord)
	 */
	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// PinConnParser will process input retrievals in its process(Collection<FDSParseRecord>, Collection<FDSParseRecord>) call.
		return false;
	}

	/* (non-Javadoc)
	 * @see eltabex.io.fds.v6.parsers.AFDS6Parser#process(java.util.Collection, java.util.Collection)
	 */
	@Override
	public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> denormalizedRecs) throws FDSRecordFormatException {
		FDSParseRecord rec;

		boolean connected;

		List<IOutPin> inPins;

		for (InputRetrieval inpRetr : d_retrievalList) {
			rec = inpRetr.rec;

			for (String id : inpRetr.inputIDs) {
				inPins = d_idPinMap.get(id);
				// Any unknown ID aborts the whole import at the first failure; earlier retrievals
				// stay connected.
				if (inPins == null) {
					// ERROR:  Cannot find input.
					throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find control input: %s"),
							id));
				}

				connected = false;
				for (IOutPin pin : inPins) {
					// Only the first pin under the name that accepts this input is connected; the
					// rest are not tried.
					if (inpRetr.inPin.canConnect(pin)) {
						inpRetr.inPin.connect(pin);
						connected = true;
						break;
					}
				}

				// The name exists but none of its pins fit this input, a different error from an
				// unknown name.
				if (!connected) {
					// ERROR: Could not connect the output listed in the input.
					throw new FDSRecordFormatException(rec, String.format(Intl.intl("Invalid input, %s."),
							id));
				}
			}
		}
	}
}
