package eltabex.gui.output;

import static eltabex.gui.JobsFixture.answer;
import static eltabex.gui.JobsFixture.fds;
import static eltabex.gui.JobsFixture.find;
import static eltabex.gui.JobsFixture.get;
import static eltabex.gui.JobsFixture.ok;
import static eltabex.gui.JobsFixture.type;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

import org.jscience.physics.units.SI;
import org.junit.Before;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.actions.Actions;

import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/** Slices, boundary and Plot3D quantities, statistics, isosurfaces and profiles. */
public class OutputJobsTest
{
	private PyroMod d_mod;

	@Before
	public void setUp()
	{
		// A new EltaBex per test gives each test its own mediator, so slices, boundaries and
		// statistics from one test never show up in another test's FDS text.
		d_mod = new EltaBex().getMediator();
	}

	/** A slice row entered in the slice dialog is written as SLCF; a duplicate row is refused with a message. */
	@Test
	public void slices() throws Exception
	{
		StringBuilder msg = new StringBuilder();
		answer(() -> new SlcfDialog(null).doModal(), w -> {
			TableModel rows = ((guiTable) get(w, "table")).getModel();
			// Both rows get the same values: Z at 1.5 m, temperature, vector on. Because the rows
			// are identical, the first ok is refused.
			for (int r = 0; r < 2; r++) {
				rows.setValueAt("Z", r, 0);
				rows.setValueAt(new UnitDouble(1.5, SI.METER), r, 1);
				rows.setValueAt(Quantity.TEMPERATURE.create(), r, 2);
				rows.setValueAt("YES", r, 3);
			}
			// This ok is refused as a duplicate. The dialog stays open, and the message window
			// goes to the last handler.
			ok(w);
			// Moving row 1 to the X axis makes the rows differ, so this ok is accepted and both
			// slices are written.
			rows.setValueAt("X", 1, 0);
			ok(w);
		}, w -> {
			// This handler takes the window raised by the refused ok and keeps its JOptionPane
			// message for the assertion below.
			msg.append(find(w, JOptionPane.class, p -> true).getMessage());
			w.dispose();
		});
		// The shown message is also the failure text, so a refusal with other wording shows what
		// it said.
		assertTrue(msg.toString(), msg.toString().contains("Duplicate values"));
		String text = fds(d_mod);
		// The 1.5 m position is written in the seven digit exponent form, 1.5 -> 1.5000000E000,
		// under PBZ or PBX by the row's axis.
		assertTrue(text, text.contains("&SLCF QUANTITY='TEMPERATURE', PBZ=1.5000000E000, VECTOR=.TRUE./"));
		assertTrue(text, text.contains("&SLCF QUANTITY='TEMPERATURE', PBX=1.5000000E000, VECTOR=.TRUE./"));

		// Properties on a slice in the tree opens the dialog with that slice's row chosen
		int[] row = { -1 };
		answer(() -> {
			// The flattened list's second slice is the X slice from table row 1, which is why row
			// 1 must come up chosen.
			d_mod.getSelectionModel().setSelection(new ArrayList<Slice>(d_mod.getSlcfList().flatten()).get(1));
			Actions.editSelectedNode();
		}, w -> {
			row[0] = ((guiTable) get(w, "table")).getSelectedRow();
			w.dispose();
		});
		assertEquals(1, row[0]);
	}

	/** Gauge heat flux ticked in the boundary dialog is written with its gauge temperature; Plot3D takes at most 5 quantities. */
	@Test
	public void boundaryAndPlot3d() throws Exception
	{
		answer(() -> {
			BoundariesDlg dlg = new BoundariesDlg(null, d_mod);
			// Values are saved only when doModal returns 1, which the ok in the handler brings
			// about.
			if (dlg.doModal() == 1)
				d_mod.getTaskManager().exec(dlg.taskSaveValues(), "Save Boundary Quantities");
		}, w -> {
			((BoundariesDlg) w).selectQuantities(new HashSet<>(Arrays.asList(Quantity.GAUGE_HEAT_FLUX.create(),
				Quantity.WALL_TEMPERATURE.create())));
			// 30 is written as GAUGE_TEMPERATURE=3.0000000E001 on a PROP that the gauge heat flux
			// BNDF names by PROP_ID. Wall temperature is written with no PROP.
			type(w, "d_gaugeTempFld", "30");
			ok(w);
		});
		StringBuilder msg = new StringBuilder();
		answer(() -> {
			// The 5 is the quantity limit that the first ok below runs into.
			Plot3dDlg dlg = new Plot3dDlg(null, "Plot3D Data", d_mod.getPlot3d(), 5, PyroPrefs.LastPl3dDlgSizeX,
				PyroPrefs.LastPl3dDlgSizeY);
			if (dlg.doModal() == 1)
				d_mod.getTaskManager().exec(dlg.taskSaveValues(), "Save Plot3D Data");
		}, w -> {
			((AbstractButton) get(w, "d_enable")).setSelected(true);
			// 20 is written as DT_PL3D=2.0000000E001.
			type(w, "d_intervalFd", "20");
			guiTable t = ((Plot3dDlg) w).getQuantitiesTable();
			// Ticks rows 0 to 5, which is six quantities and one over the limit, so the next ok is
			// refused.
			for (int r = 0; r < t.getRowCount(); r++)
				t.setValueAt(r < 6, r, 0);
			ok(w);
			// Unticking row 5 leaves five rows, and these are the species written as
			// PLOT3D_SPEC_ID.
			t.setValueAt(Boolean.FALSE, 5, 0);
			ok(w);
		}, w -> {
			msg.append(find(w, JOptionPane.class, p -> true).getMessage());
			w.dispose();
		});
		assertEquals("Please choose no more than 5 quantities.", msg.toString());
		String text = fds(d_mod);
		assertTrue(text, text.contains("&BNDF QUANTITY='GAUGE HEAT FLUX', PROP_ID='BNDF_PROP'/"));
		assertTrue(text, text.contains("&PROP GAUGE_TEMPERATURE=3.0000000E001, ID='BNDF_PROP'/"));
		assertTrue(text, text.contains("&BNDF QUANTITY='WALL TEMPERATURE'/"));
		assertTrue(text, text.contains("DT_PL3D=2.0000000E001"));
		assertTrue(text, text.contains("PLOT3D_SPEC_ID='AIR','NITROGEN','OXYGEN','CARBON DIOXIDE','WATER VAPOR'/"));
	}

	/** Reads FDS input text into the model, as the FDS import does. */
	private void read(String text) throws Exception
	{
		File f = File.createTempFile("jobs", ".fds");
		// The file is removed only when the JVM ends, so every read call leaves its file until
		// then.
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		d_mod.readFDS6File(f.getPath(), true);
	}

	/** A statistic read from FDS input is edited in the statistics dialog: ticking Maximum adds a DEVC. */
	@Test
	public void statistics() throws Exception
	{
		// Ticking Maximum beside the MEAN read here also renames the original DEVC: it comes back
		// as avgT_MEAN next to the new avgT_MAX.
		read("&MESH IJK=10,10,10, XB=0,1,0,1,0,1/\n&DEVC ID='avgT', QUANTITY='TEMPERATURE', XB=0,1,0,1,0,1, STATISTICS='MEAN'/\n");
		answer(() -> Actions.editStatistics(null), w -> {
			find(w, AbstractButton.class, b -> "Maximum".equals(b.getText())).doClick();
			ok(w);
		});
		String text = fds(d_mod);
		assertTrue(text, text.contains("&DEVC ID='avgT_MAX', QUANTITY='TEMPERATURE', STATISTICS='MAX', XB="));
		assertTrue(text, text.contains("&DEVC ID='avgT_MEAN', QUANTITY='TEMPERATURE', STATISTICS='MEAN', XB="));

		// Properties on the tree's Statistics node opens the statistics dialog
		answer(() -> {
			// Nothing is asserted here. The handler only closes whatever dialog this node opens.
			d_mod.getSelectionModel().setSelection(d_mod.getMsrStatMgr());
			Actions.editSelectedNode();
		}, w -> w.dispose());
	}

	/** Isosurfaces and solid profiles read from FDS input are written back. */
	@Test
	public void isosurfacesAndProfiles() throws Exception
	{
		read("&MESH IJK=10,10,10, XB=0,1,0,1,0,1/\n&OBST XB=0.2,0.4,0.2,0.4,0,0.5/\n"
			+ "&ISOF QUANTITY='TEMPERATURE', VALUE(1)=100, VALUE(2)=300/\n"
			+ "&PROF ID='wallT', XYZ=0.4,0.3,0.25, QUANTITY='TEMPERATURE', IOR=1/\n");
		String text = fds(d_mod);
		// VALUE(1) and VALUE(2), given one index at a time, are written back as one list:
		// VALUE=1.0000000E002,3.0000000E002.
		assertTrue(text, text.contains("&ISOF QUANTITY='TEMPERATURE', VALUE=1.0000000E002,3.0000000E002/"));
		// 0.4 is written as 4.0000000E-001, while IOR=1 stays an integer.
		assertTrue(text, text.contains("&PROF ID='wallT', QUANTITY='TEMPERATURE', XYZ=4.0000000E-001,3.0000000E-001,2.5000000E-001, IOR=1/"));
	}
}
