package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.IControl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class PinConnectionRenderer extends AFDS6Renderer {
	// nested classes ---------------------------------------------------------
	/**
	 * Nested private class storing an input pin together with the record it
	 * belongs to, so that its connected IDs can be filled in later. They are
	 * stored in order of input pin rendering.
	 */
	private static class InputRetrieval {
		public final IInPin pin;
		public final FDSRenderRecord rec;
		public final String ctrlInputKey;
		public final String devcInputKey;

		public InputRetrieval (IInPin ipin, FDSRenderRecord rr, 
			String ctrlKey, String devcKey) {
			pin = ipin;
			rec = rr;
			ctrlInputKey = ctrlKey;
			devcInputKey = devcKey;
		}
	}

	/**
	 * Nested private class storing the record generated for an output pin.
	 * The map which contains this does not need to be stored in order of
	 * output pin rendering.
	 */
	private static class OutputRetrieval {
		public final FDSRenderRecord rec;
		public final String recType;
		public final String id;

		public OutputRetrieval (FDSRenderRecord rr, String rt, String id) {
			rec = rr;
			recType = rt;
			this.id = id;
		}
	}

	// instance fields --------------------------------------------------------
	private final FDSNameMap d_nameMap;

	/**
	 * Keyed by every pin passed to one generateRecord call, so several pins of one source share a
	 * single OutputRetrieval and resolve to the same ID.
	 */
	private final Map<IOutPin, OutputRetrieval> d_outPinMap = new HashMap<>();
	/**
	 * Kept as a list so records are rendered in the order markForInputRetrieval was called; it is
	 * emptied after each renderConnections pass.
	 */
	private final List<InputRetrieval> d_inPinRetrievals = new ArrayList<>();

	public PinConnectionRenderer (FDSNameMap nameMap) {
		d_nameMap = nameMap;
	}

	// [ IFDSRecordRenderer implementation ]
	@Override
	public void getPyroTypes (Set<Class<? extends IPyroObject>> classes) {
		classes.add(IPyroObject.class);
	}

	@Override
	public boolean markDependency (DepSnapshot snapshot, IPyroObject obj, boolean first) {
		// Only the first marking of an object counts as a dependency; repeat visits report false.
		return first;
	}

	@Override
	public boolean render (IFDSRecordRenderer renderer, 
		Collection<? extends IPyroObject> pyroObjects) {
		// Passing null makes each record render against its input pin's sink object rather than
		// one shared object.
		return renderConnections(renderer, null);
	}

	// instance methods specific to pin renderer ----------------------------------------
	public Pair<FDSRenderRecord, Boolean> generateRecord (String recType, String key, 
		IOutPin ... pins) {
		return generateRecord(recType, key, false, pins);
	}

	public Pair<FDSRenderRecord, Boolean> generateRecord (String recType, String key, 
		boolean forceSuffix, IOutPin ... pins) {
		assert (recType.equals("CTRL") || recType.equals("DEVC"));
		assert (pins.length > 0);
		// this record has already been created.
		OutputRetrieval res = d_outPinMap.get(pins[0]);
		if (res != null) {
			return new Pair<FDSRenderRecord, Boolean>(res.rec, false);
		}

		ISignalSource src = pins[0].getAttachedSource();
		String srcName = PinConnectionRenderer.getOutPinName(pins, recType, forceSuffix);
		// The name map turns the source name into the record ID, so two records never have to pass
		// the same srcName through unchanged.
		String recName = d_nameMap.generateName(recType, srcName);

		FDSRenderRecord rec = FDS6Const.newRenderRecord(recType);
		rec.setValue(key, recName);

		res = new OutputRetrieval(rec, recType, recName);

		for (IOutPin pin : pins) {
			// all pins must belong to the same source object.
			assert(pin.getAttachedSource() == src);
			d_outPinMap.put(pin, res);
		}
		// The Boolean is true only when a new record was built here, telling the caller it still
		// has to fill and render it.
		return new Pair<>(rec, true);
	}

	public String getID (IOutPin pin) {
		// Returns null for a pin with no generated record, so callers can tell a missing ID apart
		// from a real one.
		if (!d_outPinMap.containsKey(pin)) {
			return null;
		}
		return d_outPinMap.get(pin).id;
	}

	/**
	 * Mark a CTRL/DEVC input for pin retrieval.
	 * 
	 * @param pin
	 *            an input pin, ultimately connected to a CTRL.
	 * @param rec
	 *            the CTRL/DEVC record that encapsulates this pin.
	 * @param ctrlInputKey
	 *            the key that will reference the input data if a CTRL source
	 *            exists. Note that sometimes this can also be a DEVC.
	 * @param devcInputKey
	 *            the key that will reference the input data if a DEVC source
	 *            exists. If the source does not exist, the input will be
	 *            omitted.
	 */
	public void markForInputRetrieval (IInPin pin, FDSRenderRecord rec, 
		String ctrlInputKey, String devcInputKey) {
		InputRetrieval ir = new InputRetrieval(pin, rec, ctrlInputKey, devcInputKey);
		d_inPinRetrievals.add(ir);
	}

	public boolean renderConnections (IFDSRecordRenderer renderer, IPyroObject pyro) {
		for (InputRetrieval ir : d_inPinRetrievals) {
			// get the list of CTRL pins connected to this input.
			List<OutputRetrieval> outRecs = getConnectedPinRecords(ir.pin);
			// connect this input to all connected CTRLs/DEVCs.
			if (outRecs.size() > 1) {
				// in order for this to be 'safely cast', both keys
				// must be equal (ie. the field is a *list*).
				assert (ir.ctrlInputKey.equals(ir.devcInputKey));
				List<String> recIDs = getConnectedIDs(outRecs);
				// Several sources are always written as a list of IDs, deduplicated in first-seen
				// order.
				ir.rec.setValue(ir.ctrlInputKey, recIDs);
			}
			// attach the 1 available CTRL/DEVC as a single input.
			else if (outRecs.size() == 1) {
				OutputRetrieval outRec = outRecs.iterator().next();
				// A single source picks the key by its record type, since CTRL and DEVC inputs can
				// live in different fields.
				String key = outRec.recType.equals("CTRL") ? 
					ir.ctrlInputKey : ir.devcInputKey;
				// if the current field is a list field, then
				// the simple ID must be wrapped in a list before it can
				// be successfully added.
				Object val;
				if (ir.rec.getSpec().fields.get(key) instanceof FDSRecordSpec.ListFld) {
					// A list field given a bare ID would not match its spec, so the single ID is
					// wrapped as a one-element list.
					val = Arrays.asList(outRec.id);
				}
				else {
					val = outRec.id;
				}
				ir.rec.setValue(key, val);
			}
			// With no sources at all the record is still rendered, just without an input field.
			IPyroObject source = pyro == null ? ir.pin.getAttachedSink() : pyro;
			renderer.render(ir.rec, source);
		}
		// Returns whether anything was pending, and clears the queue so the same inputs are not
		// rendered twice.
		boolean hadRec = !d_inPinRetrievals.isEmpty();
		d_inPinRetrievals.clear();
		return hadRec;
	}

	/**
	 * This method takes a list of OutputRetrieval objects and strips the
	 * stored ID out of them. The ID list is guaranteed to be unique.
	 * 
	 * @param outRecList
	 *            the filtered list of OutputRetrieval objects.
	 * @return the list of IDs stored in the OutputRetrieval objects
	 *         corresponding to connected input pins, minus duplicates
	 */
	private List<String> getConnectedIDs (List<OutputRetrieval> outRecList) {
		// LinkedHashSet drops repeated IDs from pins sharing one record while keeping the order of
		// first appearance.
		Set<String> recIDs = new LinkedHashSet<>(outRecList.size());
		for (OutputRetrieval outRec : outRecList) {
			recIDs.add(outRec.id);
		}
		return new ArrayList<>(recIDs);
	}

	// retrieves a list of CTRLs/DEVCs connected to the provided pin.
	private List<OutputRetrieval> getConnectedPinRecords (IInPin pin) {
		Set<IOutPin> outPins = finalizeInputs(pin);
		List<OutputRetrieval> outRecs = new ArrayList<>(outPins.size());
		for (IOutPin outPin : outPins) {
			// only pins that have a generated record are returned.
			OutputRetrieval out = d_outPinMap.get(outPin);
			// Pins whose source produced no CTRL/DEVC record are silently dropped, so the input
			// may end up with fewer IDs than connections.
			if (out != null) {
				outRecs.add(out);
			}
		}
		return outRecs;
	}

	// Recursive method which follows a connected IOutPin, built
	// to correct for *nesting*, ie. a situation when an input uses
	// a wire control, which in turn uses another control.
	public static Set<IOutPin> finalizeInputs (IInPin pin) {
		// An identity set keeps insertion order and treats equal-but-distinct pin objects as
		// separate entries.
		LinkedIdentityHashSet<IOutPin> outPins = new LinkedIdentityHashSet<>();
		finalizeInputs(pin, outPins);
		return outPins;
	}

	public static void finalizeInputs (IInPin pin, Set<IOutPin> outPins) {
		// exit condition for recursion:
		// not a wire or not compatible
		Collection<IOutPin> pinConnections = pin.getConnections();
		for (IOutPin out : pinConnections) {
			// Anything that is not a wire control is a real source and ends this branch of the
			// recursion.
			if (!(out.getAttachedSource() instanceof IControl) || !((IControl)out.getAttachedSource()).isWire()) {
				outPins.add(out);
				continue;
			}
			IControl ctrl = (IControl)out.getAttachedSource();
			boolean continueFinalizing = false;
			Collection<IOutPin> connections = ctrl.getInputPin().getConnections();
			for (IOutPin conout : connections) {
				// A wire is only followed if at least one of its own inputs is compatible with the
				// original pin; otherwise the wire and everything behind it are dropped.
				if (pin.isCompatible(conout)) {
					continueFinalizing = true;
					break;
				}
			}
			if (!continueFinalizing) {
				continue;
			}
			// recursion
			finalizeInputs(ctrl.getInputPin(), outPins);
		}
	}

	// controls how to generate the ID name in FDS for control names.
	public static String getOutPinName (IOutPin[] srcPins, 
		String defName, boolean forceSuffix) {
		ISignalSource src = srcPins[0].getAttachedSource();
		String srcName = defName;
		// Unnamed sources fall back to defName, which generateRecord passes as the record type,
		// such as "CTRL".
		if (src instanceof INamed) {
			srcName = ((INamed)src).getName();
		}
		// if the source has more output pins than given, or a suffix is forced, append the
		// pin name to the source name. This clarifies that there are multiple control signals
		// output by some single structure like a Sensor or PID
		if (src.getOutputPins().size() > srcPins.length || forceSuffix) {
			// For example a sensor named S1 with two outputs, rendering only pin T, gives "S1->T".
			srcName += "->" + srcPins[0].getName();
		}
		return srcName;
	}
}
