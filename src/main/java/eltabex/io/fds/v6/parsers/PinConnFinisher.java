/*
 * After controls are finished, rewires logic connections so that logic signals reach non-control
 * objects through ControlBridge controls. It walks the input retrievals queued on the shared
 * PinConnParser. Each logic output feeding a non-control logic input gets one bridge, shared by
 * all such inputs. A second pass adds bridges for named logic outputs not yet seen whose source is
 * not a device, or is a Timer. Each bridge is named from the FDS name registered for the pin and
 * is added to the container's controls and to the parse result.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.IFDSRecordParser;

public class PinConnFinisher implements IFDSRecordParser
{
	private final FDSParsingInfo d_pi;
	private final PinConnParser d_pinConns;
	private final ControlParser d_ctrlParser;
	
	public PinConnFinisher(FDSParsingInfo pi, PinConnParser pinConns, ControlParser ctrlParser)
	{
		d_pi = pi;
		d_pinConns = pinConns;
		d_ctrlParser = ctrlParser;
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("CTRL");
	}
	@Override
	public void getUnsupportedFields(String type, Map<String, String> fields) {}

	@Override
	public void process(Collection<FDSParseRecord> typeRecs, Collection<FDSParseRecord> allRecs)
			throws FDSRecordFormatException
	{
		// Control parsing is completed first, so the connections walked below are final.
		d_ctrlParser.finish();
		
		// Keyed by pin identity. A null value is a placeholder marking a logic output already seen
		// feeding a control or non-logic input, which keeps the second loop from bridging it.
		Map<ILogicOutPin, ControlBridge> bridges = new IdentityHashMap<>();
		// route logic inputs of non-control objects through control bridges
		for (PinConnParser.InputRetrieval r : d_pinConns.getRetrievals())
		{
			Set<IOutPin> connected = r.inPin.getConnections();
			if (!(r.inPin.getAttachedSink() instanceof IControl) &&
				r.inPin instanceof ILogicInPin)
			{
				// The set is copied first, since the loop disconnects pins while walking them.
				List<IOutPin> connectedList = new ArrayList<>(connected);
				for (IOutPin oldConn : connectedList)
				{
					// check if we've already added a bridge
					ControlBridge bridge = bridges.get(oldConn);
					if (bridge == null)
					{
						// if not, then add a bridge
						bridge = addBridge((ILogicOutPin)oldConn, d_pinConns.getPinFDSNameMap().get(oldConn));
						assert oldConn instanceof ILogicOutPin;
						bridges.put((ILogicOutPin)oldConn, bridge);
					}
					
					// disconnect input from old parent and reconnect to new ControlBridge
					r.inPin.disconnect(oldConn);
					// The input is reconnected to the bridge's first output, replacing its direct
					// link to the old output.
					r.inPin.connect(bridge.getOutputPins().get(0));
				}
			}
			else
			{
				// add placeholders for all other parent pins so that we know not to create
				// extra control bridges
				for (IOutPin outPin : connected)
				{
					if (outPin instanceof ILogicOutPin)
						if (!bridges.containsKey(outPin))
							bridges.put((ILogicOutPin)outPin, null);
				}
			}
		}
		// add bridges for any non-device (or timer) outpins that have not been added yet
		for (Map.Entry<IOutPin, String> e : d_pinConns.getPinFDSNameMap().entrySet())
		{
			IOutPin pin = e.getKey();
			String name = e.getValue();
			
			// Skips every pin already bridged or marked as a placeholder. Device outputs are
			// skipped too, except when the device is a Timer.
			if (pin instanceof ILogicOutPin && !bridges.containsKey(pin) && 
				(!(pin.getAttachedSource() instanceof IDevice) || pin.getAttachedSource() instanceof Timer))
			{
				ControlBridge bridge = addBridge((ILogicOutPin)pin, name);
				bridges.put((ILogicOutPin)pin, bridge);
			}
		}
	}
	
	@Override
	public void postProcess() throws FDSRecordFormatException {}

	/**
	 * Connects the bridge input to the original output and registers the bridge as a control and
	 * as an extracted object.
	 */
	private ControlBridge addBridge(ILogicOutPin oldParent, String baseName)
	{
		ControlBridge bridge = new ControlBridge(getBridgeName(oldParent, baseName));
		assert bridge.getInputPin().isCompatible(oldParent);
		bridge.getInputPin().connect(oldParent);
		d_pi.getContainer().getControls().add(bridge);
		d_pi.getParseResult().extractedObjs.add(bridge);
		return bridge;
	}
	/**
	 * The base name is used alone only when the source has exactly one logic output. Otherwise the
	 * pin name is appended. For example, base "D1" on a source with two logic outputs and pin name
	 * "OUT" gives "D1->OUT".
	 */
	private String getBridgeName(ILogicOutPin parent, String base)
	{
		int numLogicOut = 0;
		for (IOutPin pin : parent.getAttachedSource().getOutputPins())
			if (pin instanceof ILogicOutPin) numLogicOut++;
		if (numLogicOut == 1) return base;
		else return base + "->" + parent.getName();
	}
}
