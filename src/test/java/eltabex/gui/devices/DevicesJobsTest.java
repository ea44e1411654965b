package eltabex.gui.devices;

import static eltabex.gui.JobsFixture.answer;
import static eltabex.gui.JobsFixture.fds;
import static eltabex.gui.JobsFixture.find;
import static eltabex.gui.JobsFixture.get;
import static eltabex.gui.JobsFixture.ok;
import static eltabex.gui.JobsFixture.press;
import static eltabex.gui.JobsFixture.type;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Before;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.gui.ManagerDlg;
import eltabex.gui.actions.Actions;
import eltabex.gui.controls.ControlSelPnl;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;

/** Jobs D1-D5 of JOBS.md: devices, device models, dry pipes and activation controls. */
public class DevicesJobsTest
{
	private PyroMod d_mod;

	@Before
	public void setUp()
	{
		d_mod = new EltaBex().getMediator();
	}

	/** D1: the New Thermocouple dialog adds a device at the typed location with its alarm setpoint. */
	@Test
	public void newDevice() throws Exception
	{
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
		assertTrue(text, text.contains("&DEVC ID='TC1', QUANTITY='THERMOCOUPLE', XYZ=1.0000000E000,2.0000000E000,1.5000000E000, "
			+ "SETPOINT=6.8000000E001/"));
		// a second device may not take the name
		answer(() -> Actions.getNewDeviceAction("New Thermocouple...", Thermocouple.class).actionPerformed(null), w -> {
			type(get(get(w, "d_pnl"), "d_namePnl"), "d_nameFld", "TC1");
			assertFalse(((guiDialog) w).validateData(false, false));
			((guiDialog) w).getButton(8).doClick();
		});
		assertEquals(1, d_mod.getDevices().flatten().size());
	}

	/** D3: the heat detector's Edit... button opens the link models, where a new model is made and then chosen. */
	@Test
	public void heatLinkModel() throws Exception
	{
		answer(() -> Actions.getNewDeviceAction("New Heat Detector...", HeatDetector.class).actionPerformed(null), w -> {
			press(w, "Edit...");
			Object pnl = get(w, "d_pnl");
			type(get(pnl, "d_namePnl"), "d_nameFld", "HD1");
			((JComboBox<?>) get(get(get(pnl, "d_editor"), "d_dataPanel"), "d_linkCombo"))
				.setSelectedItem(d_mod.getHeatLinkModels().get("Link1"));
			ok(w);
		}, w -> {
			press(w, "New...");
			Object ed = ((ManagerDlg<?, ?>) w).getEditor();
			type(ed, "d_activTemp", "57");
			type(ed, "d_respTimeInd", "80");
			ok(w);
		}, w -> {
			type(w, "d_name", "Link1");
			ok(w);
		});
		String text = fds(d_mod);
		assertTrue(text, text.contains("&PROP ID='Link1',"));
		assertTrue(text, text.contains("ACTIVATION_TEMPERATURE=5.7000000E001,"));
		assertTrue(text, text.contains("RTI=8.0000000E001/"));
		assertTrue(text, text.contains("&DEVC ID='HD1', PROP_ID='Link1',"));
	}

	/** D4: the sprinkler's New... button makes a dry pipe, which the sprinkler then uses. */
	@Test
	public void dryPipe() throws Exception
	{
		answer(() -> Actions.getNewDeviceAction("New Sprinkler...", Sprinkler.class).actionPerformed(null), w -> {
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
		assertTrue(text, text.contains("&CTRL ID='DP1_delay', FUNCTION_TYPE='TIME_DELAY', DELAY=3.0000000E001,"));
		assertTrue(text, text.contains("&CTRL ID='SPK1_NOZZLE_input', FUNCTION_TYPE='ALL', LATCH=.FALSE., INPUT_ID='DP1_delay','SPK1_LINK_latch'/"));
	}

	/** Clicks the link with the given href in the control statement of the dialog. */
	private static void clickLink(Window w, String href)
	{
		JEditorPane ed = find(w, JEditorPane.class, e -> e.getDocument() instanceof HTMLDocument);
		HTMLDocument doc = (HTMLDocument) ed.getDocument();
		for (HTMLDocument.Iterator it = doc.getIterator(HTML.Tag.A); it.isValid(); it.next())
			if (href.equals(it.getAttributes().getAttribute(HTML.Attribute.HREF)))
				ed.fireHyperlinkUpdate(new HyperlinkEvent(ed, HyperlinkEvent.EventType.ACTIVATED, null, href,
					doc.getCharacterElement(it.getStartOffset())));
	}

	/** D5: the nozzle's activation selector makes a new control, "activate at 30 s", and the nozzle uses it. */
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
			clickLink(w, "T");
			ValueField<?> t = null;
			for (Window p : Window.getWindows())
				if (p.isShowing() && p != w && find(p, ValueField.class, f -> true) != null)
					t = find(p, ValueField.class, f -> true);
			t.setText("30");
			t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			ok(w);
		});
		assertNotNull(d_mod.getControls().get("Open30"));
		String text = fds(d_mod);
		assertTrue(text, text.contains("&DEVC ID='NZ1', PROP_ID='Water Spray', XYZ=0.0000000E000,0.0000000E000,0.0000000E000, "
			+ "QUANTITY='TIME', SETPOINT=3.0000000E001/"));
	}
}
