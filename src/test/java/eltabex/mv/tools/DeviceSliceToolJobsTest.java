package eltabex.mv.tools;

import static eltabex.gui.JobsFixture.fds;
import static eltabex.mv.ViewFixture.edt;
import static org.junit.Assert.*;

import java.awt.Component;

import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.domain.view.ViewMode;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ViewFixture;

import thunderheadeng.geometry.AABox;

/** Devices and planar slices drawn in the 3D view. */
public class DeviceSliceToolJobsTest
{
	private static ViewFixture f;

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		f = new ViewFixture();
	}

	@AfterClass
	public static void tearDownClass() throws Exception
	{
		f.dispose();
	}

	@Before
	public void setUp() throws Exception
	{
		edt(() -> {
			f.mod.resetModel(true);
			f.mv.setSketchGridSpacing(0.5);
			f.view(ViewMode.MV_2D, new AABox(0, 0, 0, 10, 10, 3));
		});
	}

	/**
	 * Presses Finish in the current tool's context menu, ignoring the mnemonic marker '&'. It does
	 * nothing if there is no such item.
	 */
	private static void finish()
	{
		MenuBuilder b = new MenuBuilder();
		((APyroTool) f.mv.getToolManager().getCurrentTool()).addContextMenuActions(b);
		for (Component c : b.buildPopupMenu().getComponents())
			if (c instanceof JMenuItem && "Finish".equals(((JMenuItem) c).getText().replace("&", "")))
				((JMenuItem) c).doClick();
	}

	/** A click of the New Device tool places the tool's device at the point, at the working height. */
	@Test
	public void drawDevice() throws Exception
	{
		edt(() -> {
			f.tool("New Device");
			f.click(2, 3, 0, 4, 3, 0);
		});
		String text = fds(f.mod);
		// z 1.375 is half of 2.75. The second device gets the suffix 01.
		assertTrue(text, text.contains("&DEVC ID='Device', QUANTITY='TEMPERATURE', XYZ=2.0000000E000,3.0000000E000,1.3750000E000/"));
		assertTrue(text, text.contains("&DEVC ID='Device01', QUANTITY='TEMPERATURE', XYZ=4.0000000E000,3.0000000E000,1.3750000E000/"));
	}

	/** The New Planar Slice tool adds a slice through a mesh; the same slice again is refused. */
	@Test
	public void drawSlice() throws Exception
	{
		edt(() -> {
			f.tool("New Mesh");
			f.click(0, 0, 0, 6, 6, 0);
			f.tool("New Planar Slice");
			f.click(3, 1, 0);
			finish();
		});
		String text = fds(f.mod);
		assertTrue(text, text.contains("&SLCF QUANTITY='TEMPERATURE', PBX=3.0000000E000/"));
		edt(() -> {
			f.tool("New Planar Slice");
			// The same slice again; the count below stays at 1.
			f.click(3, 1, 0);
			finish();
		});
		assertEquals(1, f.mod.getSlcfList().flatten().size());
	}
}
