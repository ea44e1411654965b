/*
 * Drives the device and control dialogs of a fresh model, or imports FDS input into it, then
 * checks the FDS text the model writes or the links between its controls and devices. The dialogs
 * are filled by lambdas given in the order the dialogs open, with fields reached by their field
 * names, so renaming a dialog field breaks these tests. Controls made in the controls editor are
 * built by control, which commits a panel into a new ControlBridge. Imports and control edits go
 * through edt.
 */
package eltabex.gui.devices;

import static eltabex.gui.JobsFixture.answer;
import static eltabex.gui.JobsFixture.edt;
import static eltabex.gui.JobsFixture.fds;
import static eltabex.gui.JobsFixture.find;
import static eltabex.gui.JobsFixture.get;
import static eltabex.gui.JobsFixture.ok;
import static eltabex.gui.JobsFixture.press;
import static eltabex.gui.JobsFixture.type;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Before;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.actions.Actions;
import eltabex.gui.controls.ControlDesc;
import eltabex.gui.controls.ControlPnl;
import eltabex.gui.controls.ControlSelPnl;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;

/** Devices, device models, dry pipes and activation controls. */
public class DevicesJobsTest
{
	/**
	 * The model under test; each test gets its own, so devices and controls from one test never
	 * reach another.
	 */
	private PyroMod d_mod;

	@Before
	public void setUp()
	{
		d_mod = new EltaBex().getMediator();
	}

	/** The New Thermocouple dialog adds a device at the typed location with its alarm setpoint. */
	@Test
	public void newDevice() throws Exception
	{
		// The first lambda fills the thermocouple dialog: name, location panel, then the alarm
		// panel.
		answer(() -> Actions.getNewDeviceAction("New Thermocouple...", Thermocouple.class).actionPerformed(null), w -> {
			Object pnl = get(w, "d_pnl");
			type(get(pnl, "d_namePnl"), "d_nameFld", "TC1");
			Object loc = get(get(pnl, "d_geomEditor"), "d_locPanel");
			type(loc, "d_xLoc", "1");
			type(loc, "d_yLoc", "2");
			type(loc, "d_zLoc", "1.5");
			Object alarm = get(pnl, "d_alarmPanel");
			((AbstractButton) get(alarm, "d_enableAlarmCB")).doClick();
			type(alarm, "d_setpointFld", "68");
			ok(w);
		});
		String text = fds(d_mod);
		// Numbers are written in FDS's exponent form: 1.5 as 1.5000000E000 and 68 as
		// 6.8000000E001.
		assertTrue(text, text.contains("&DEVC ID='TC1', QUANTITY='THERMOCOUPLE', XYZ=1.0000000E000,2.0000000E000,1.5000000E000, "
			+ "SETPOINT=6.8000000E001/"));
		// a second device may not take the name
		answer(() -> Actions.getNewDeviceAction("New Thermocouple...", Thermocouple.class).actionPerformed(null), w -> {
			type(get(get(w, "d_pnl"), "d_namePnl"), "d_nameFld", "TC1");
			// validateData returning false shows the repeated name is refused; the dialog is then
			// left through button 8, and the count below shows no second device was added.
			assertFalse(((guiDialog) w).validateData(false, false));
			((guiDialog) w).getButton(8).doClick();
		});
		// One device remains after the refused dialog.
		assertEquals(1, d_mod.getDevices().flatten().size());
		// a new simulation control may write a restart file instead of ending the run
		answer(() -> Actions.getNewDeviceAction("New Simulation Control...", ASimCtrlDevice.class).actionPerformed(null), w -> {
			type(get(get(w, "d_pnl"), "d_namePnl"), "d_nameFld", "Save");
			JComboBox<?> action = get(get(get(w, "d_pnl"), "d_editor"), "d_typeCB");
			assertTrue(action.isEnabled());
			// Index 1 of the action combo is the choice that the assertion below expects to be
			// written as FUNCTION_TYPE='RESTART'.
			action.setSelectedIndex(1);
			ok(w);
		});
		assertTrue(fds(d_mod), fds(d_mod).contains("&CTRL ID='Save', LATCH=.FALSE., FUNCTION_TYPE='RESTART'/"));
		// an aspiration detector takes a sampler ticked in its table, with the delay typed there
		d_mod.getTaskManager().exec(new AddTask<>(d_mod.getDevices(), new AspiratorSampler("S1", new FreePointLoc())), "add");
		answer(() -> Actions.getNewDeviceAction("New Aspiration Detector...", Aspirator.class).actionPerformed(null), w -> {
			type(get(get(w, "d_pnl"), "d_namePnl"), "d_nameFld", "Asp");
			JTable samplers = get(get(get(get(w, "d_pnl"), "d_editor"), "d_samplerPanel"), "d_table");
			// Each cell is edited and then stopCellEditing is called so the value reaches the
			// table model as a user's edit would; column 0 is the tick box, column 2 the delay.
			samplers.editCellAt(0, 0);
			((AbstractButton) samplers.getEditorComponent()).setSelected(true);
			samplers.getCellEditor().stopCellEditing();
			samplers.editCellAt(0, 2);
			((JTextField) samplers.getEditorComponent()).setText("5");
			samplers.getCellEditor().stopCellEditing();
			ok(w);
		});
		// The written line ties the sampler to the detector through DEVC_ID='Asp' with the typed
		// delay of 5 and a zero flow rate.
		assertTrue(fds(d_mod), fds(d_mod).contains("DEVC_ID='Asp', FLOWRATE=0.0000000E000, DELAY=5.0000000E000/"));
	}

	/** The heat detector's Edit... button opens the link models, where a new model is made and then chosen. */
	@Test
	public void heatLinkModel() throws Exception
	{
		answer(() -> Actions.getNewDeviceAction("New Heat Detector...", HeatDetector.class).actionPerformed(null), w -> {
			// Edit... opens the link models, handled by the second and third lambdas; Link1 is
			// looked up after this press, so it must already exist once press returns.
			press(w, "Edit...");
			Object pnl = get(w, "d_pnl");
			type(get(pnl, "d_namePnl"), "d_nameFld", "HD1");
			((JComboBox<?>) get(get(get(pnl, "d_editor"), "d_dataPanel"), "d_linkCombo"))
				.setSelectedItem(d_mod.getHeatLinkModels().get("Link1"));
			ok(w);
		}, w -> {
			press(w, "New...");
			// The new model's activation temperature 57 and RTI 80 are checked below as
			// 5.7000000E001 and 8.0000000E001.
			Object ed = ((ManagerDlg<?, ?>) w).getEditor();
			type(ed, "d_activTemp", "57");
			type(ed, "d_respTimeInd", "80");
			ok(w);
		}, w -> {
			// The third lambda names the model that the manager's New... made.
			type(w, "d_name", "Link1");
			ok(w);
		});
		String text = fds(d_mod);
		assertTrue(text, text.contains("&PROP ID='Link1',"));
		assertTrue(text, text.contains("ACTIVATION_TEMPERATURE=5.7000000E001,"));
		assertTrue(text, text.contains("RTI=8.0000000E001/"));
		assertTrue(text, text.contains("&DEVC ID='HD1', PROP_ID='Link1',"));
	}

	/** The sprinkler's New... button makes a dry pipe, which the sprinkler then uses. */
	@Test
	public void dryPipe() throws Exception
	{
		answer(() -> Actions.getNewDeviceAction("New Sprinkler...", Sprinkler.class).actionPerformed(null), w -> {
			// As with the heat detector, the dry pipe DP1 is made by the second lambda before the
			// combo selects it by name.
			press(w, "New...");
			Object pnl = get(w, "d_pnl");
			Object data = get(get(pnl, "d_editor"), "d_sprinklerDataPanel");
			JComboBox<?> pipes = get(data, "d_dryPipeCombo");
			pipes.setSelectedItem(d_mod.getDevices().get("DP1"));
			((JComboBox<?>) get(get(data, "d_linkModPnl"), "d_linkCombo")).setSelectedIndex(0);
			type(get(pnl, "d_namePnl"), "d_nameFld", "SPK1");
			ok(w);
		}, w -> {
			type(get(get(w, "d_pnl"), "d_namePnl"), "d_nameFld", "DP1");
			type(get(get(w, "d_pnl"), "d_editor"), "d_delayFld", "30");
			ok(w);
		});
		String text = fds(d_mod);
		// The dry pipe's 30 s delay becomes a TIME_DELAY control named after the pipe.
		assertTrue(text, text.contains("&CTRL ID='DP1_delay', FUNCTION_TYPE='TIME_DELAY', DELAY=3.0000000E001,"));
		// The nozzle's input control is an ALL of the pipe delay and the link latch, so the spray
		// starts only once both are true.
		assertTrue(text, text.contains("&CTRL ID='SPK1_NOZZLE_input', FUNCTION_TYPE='ALL', LATCH=.FALSE., INPUT_ID='DP1_delay','SPK1_LINK_latch'/"));
	}

	/** A spray model read from FDS input keeps FDS's instant flow start when FLOW_TAU is not given. */
	@Test
	public void importedSprayModel() throws Exception
	{
		File f = File.createTempFile("spray", ".fds");
		String link = "QUANTITY='SPRINKLER LINK TEMPERATURE', PART_ID='Water', FLOW_RATE=60";
		Files.write(f.toPath(), ("&MESH IJK=10,10,10, XB=0,1,0,1,0,1/\n&PART ID='Water', SPEC_ID='WATER VAPOR'/\n&PROP ID='Spray', " + link
			+ "/\n&PROP ID='Slow', " + link + ", FLOW_TAU=2/\n&DEVC ID='S1', PROP_ID='Spray', XYZ=0,0,1/\n"
			+ "&DEVC ID='S2', PROP_ID='Slow', XYZ=1,0,1/\n").getBytes());
		edt(() -> d_mod.readFDS6File(f.getPath(), true));
		String text = fds(d_mod);
		// The text is cut from the Spray PROP to its first '/', so the FLOW_TAU of the Slow PROP
		// is not seen by the first check.
		String spray = text.substring(text.indexOf("&PROP ID='Spray'"));
		assertFalse(text, spray.substring(0, spray.indexOf('/')).contains("FLOW_TAU"));
		assertTrue(text, text.contains("FLOW_TAU=2.0000000E000"));
	}

	/** Clicks the link with the given href in the control statement of the dialog. */
	private static void clickLink(Window w, String href)
	{
		// The control statement is the editor pane holding an HTML document; its links stand for
		// the parts of the statement.
		JEditorPane ed = find(w, JEditorPane.class, e -> e.getDocument() instanceof HTMLDocument);
		HTMLDocument doc = (HTMLDocument) ed.getDocument();
		// Every anchor whose href equals the given one gets an ACTIVATED event carrying the href
		// as description and the element at the anchor's start, as a mouse click would.
		for (HTMLDocument.Iterator it = doc.getIterator(HTML.Tag.A); it.isValid(); it.next())
			if (href.equals(it.getAttributes().getAttribute(HTML.Attribute.HREF)))
				ed.fireHyperlinkUpdate(new HyperlinkEvent(ed, HyperlinkEvent.EventType.ACTIVATED, null, href,
					doc.getCharacterElement(it.getStartOffset())));
	}

	/** The nozzle's activation selector makes a new control, "activate at 30 s", and the nozzle uses it. */
	@Test
	public void activationControl() throws Exception
	{
		answer(() -> Actions.getNewDeviceAction("New Nozzle...", Nozzle.class).actionPerformed(null), w -> {
			Object pnl = get(w, "d_pnl");
			((JComboBox<?>) ((ControlSelPnl) get(pnl, "d_eventPanel")).getComboBox()).setSelectedItem(ControlSelPnl.NEW_ENTRY);
			type(get(pnl, "d_namePnl"), "d_nameFld", "NZ1");
			ok(w);
		}, w -> {
			type(w, "d_name", "Open30");
			ok(w);
		}, w -> {
			// Clicking T opens a window with a value field; the loop keeps the last showing window
			// other than the control dialog that holds one.
			clickLink(w, "T");
			ValueField<?> t = null;
			for (Window p : Window.getWindows())
				if (p.isShowing() && p != w && find(p, ValueField.class, f -> true) != null)
					t = find(p, ValueField.class, f -> true);
			t.setText("30");
			// Enter commits the typed 30 to the field.
			t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			ok(w);
		});
		assertNotNull(d_mod.getControls().get("Open30"));
		String text = fds(d_mod);
		// The control "activate at 30 s" is written into the nozzle's own DEVC as QUANTITY='TIME'
		// with SETPOINT 30.
		assertTrue(text, text.contains("&DEVC ID='NZ1', PROP_ID='Water Spray', XYZ=0.0000000E000,0.0000000E000,0.0000000E000, "
			+ "QUANTITY='TIME', SETPOINT=3.0000000E001/"));
	}

	/** Makes a control in the controls editor: Door uses it, activated as the detectors deactivate, combined by logic. */
	private void control(String name, String door, int logic, int n, String... detectors)
	{
		// The control is added through the task manager before the panel edits it, so commit
		// changes a control already in the model.
		ControlBridge ctrl = new ControlBridge(name);
		d_mod.getTaskManager().exec(new AddTask<>(d_mod.getControls(), ctrl), "New Control");
		ControlPnl pnl = new ControlPnl();
		pnl.init(ctrl);
		ControlDesc desc = get(get(pnl, "d_statementPnl"), "d_desc");
		// Each control activates its sink from device inputs; logic and n set the combining rule,
		// such as at least n of the inputs.
		desc.setData(ControlDesc.ACTION_ACTIVATE, ControlDesc.INPUT_DEVICE);
		desc.setLogicType(logic);
		desc.setN(n);
		// With false, the sources count as active when the detectors deactivate, which makes their
		// outputs inverted.
		desc.setSourceActivates(false);
		List<ILogicOutPin> pins = new ArrayList<>();
		// Only the logic output pins of each named device become sources; other pins are skipped.
		for (String d : detectors)
			for (Object pin : ((ISignalSource) d_mod.getDevices().get(d)).getOutputPins())
				if (pin instanceof ILogicOutPin)
					pins.add((ILogicOutPin) pin);
		desc.setSources(pins);
		// Each obstruction with the door's name replaces the sink set, so with several matches the
		// last one is used.
		for (Obstruction o : d_mod.getObstructions().flatten(Obstruction.class))
			if (o.getName().equals(door))
				desc.setSinks(Collections.singleton((ISignalSink) o));
		pnl.commit(ctrl);
	}

	/** "at least 2 of" three deactivating detectors keeps its three inputs when another control already inverts two of them; an imported timer keeps its ID. */
	@Test
	public void countControlOfInvertedDetectors() throws Exception
	{
		File f = File.createTempFile("ctrl", ".fds");
		Files.write(f.toPath(), ("&PROP ID='Link', QUANTITY='LINK TEMPERATURE', ACTIVATION_TEMPERATURE=74 /\n"
			+ "&PROP ID='Smoke', QUANTITY='CHAMBER OBSCURATION' /\n&DEVC ID='HD1', PROP_ID='Link', XYZ=0.5,0.5,0.9 /\n"
			+ "&DEVC ID='SD1', PROP_ID='Smoke', XYZ=0.3,0.5,0.9 /\n&DEVC ID='SL1', QUANTITY='TEMPERATURE', SETPOINT=100, XYZ=0.7,0.5,0.9 /\n"
			+ "&OBST ID='Door1', XB=0,0.1,0.4,0.6,0,0.5 /\n&OBST ID='Door2', XB=0.9,1,0.4,0.6,0,0.5 /\n"
			+ "&DEVC ID='Tm', QUANTITY='TIME', SETPOINT=30, XYZ=0,0,0 /\n&OBST ID='Door3', XB=0.4,0.6,0,0.1,0,0.5, DEVC_ID='Tm' /\n").getBytes());
		edt(() -> {
			d_mod.readFDS6File(f.getPath(), true);
			// The first control already inverts HD1 and SL1; the count control below shares those
			// two detectors and adds SD1.
			control("OrNotCtl", "Door1", ControlDesc.LOGIC_OR, 1, "HD1", "SL1");
			control("SumCtl", "Door2", ControlDesc.LOGIC_GE, 2, "HD1", "SD1", "SL1");
		});
		String text = fds(d_mod);
		// The count control keeps three inputs, each an inverter, rather than losing the two
		// already inverted by the first control.
		assertTrue(text, text.contains("FUNCTION_TYPE='AT_LEAST', N=2, LATCH=.FALSE., INPUT_ID='invert3','invert4','invert5'/"));
		// a timer keeps its ID
		assertTrue(text, text.contains("DEVC_ID='Tm'/"));
	}

	/** An inverter and a time delay fed by a latching detector latch too, and so does the AND of the two. */
	@Test
	public void latchThroughInverterAndDelay() throws Exception
	{
		File f = File.createTempFile("latch", ".fds");
		Files.write(f.toPath(), ("&PROP ID='Link', QUANTITY='LINK TEMPERATURE', ACTIVATION_TEMPERATURE=74 /\n"
			+ "&DEVC ID='HD1', PROP_ID='Link', XYZ=0.5,0.5,0.9, LATCH=.TRUE. /\n"
			+ "&CTRL ID='inv', FUNCTION_TYPE='ALL', INPUT_ID='HD1', INITIAL_STATE=.TRUE., LATCH=.FALSE. /\n"
			+ "&CTRL ID='td', FUNCTION_TYPE='TIME_DELAY', DELAY=5, INPUT_ID='HD1', LATCH=.FALSE. /\n"
			+ "&CTRL ID='both', FUNCTION_TYPE='ALL', INPUT_ID='inv','td', LATCH=.FALSE. /\n"
			+ "&OBST ID='Door', XB=0,0.1,0.4,0.6,0,0.5, CTRL_ID='both' /\n").getBytes());
		edt(() -> d_mod.readFDS6File(f.getPath(), true));
		ControlBridge both = d_mod.getControls().get("both");
		// The single input of both leads to the AND control; each input of that control must
		// report that it latches, since HD1 latches.
		IControl and = (IControl) both.getInputPin().getConnections().iterator().next().getAttachedSource();
		for (IOutPin in : and.getInputPin().getConnections())
			assertTrue(in.getAttachedSource().getClass().getSimpleName(), ((ILogicOutPin) in).latches());
		assertTrue(((ILogicOutPin) both.getOutputPins().get(0)).latches());
	}

	/** The activation panel's control statement lists what the control drives: the doors, not the control itself. */
	@Test
	public void controlSinks() throws Exception
	{
		File f = File.createTempFile("sinks", ".fds");
		Files.write(f.toPath(), ("&PROP ID='Link', QUANTITY='LINK TEMPERATURE', ACTIVATION_TEMPERATURE=74 /\n"
			+ "&DEVC ID='HD1', PROP_ID='Link', XYZ=0.5,0.5,0.9 /\n&CTRL ID='c1', FUNCTION_TYPE='ANY', INPUT_ID='HD1' /\n"
			+ "&OBST ID='Door1', XB=0,0.1,0.4,0.6,0,0.5, CTRL_ID='c1' /\n&OBST ID='Door2', XB=0.5,0.6,0.4,0.6,0,0.5, CTRL_ID='c1' /\n").getBytes());
		edt(() -> d_mod.readFDS6File(f.getPath(), true));
		ControlBridge c1 = d_mod.getControls().get("c1");
		List<String> names = new ArrayList<>();
		// The dependents of c1 that are signal sinks are gathered and sorted, so the check holds
		// whatever order they are found in, and c1 itself must not be among them.
		for (ISignalSink s : d_mod.getDependencies(c1).findAllDependents(ISignalSink.class, c1))
			names.add(((INamed) s).getName());
		Collections.sort(names);
		assertEquals(Arrays.asList("Door1", "Door2"), names);
	}
}
