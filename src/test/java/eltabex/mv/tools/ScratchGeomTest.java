package eltabex.mv.tools;

import static org.junit.Assert.*;

import java.util.*;
import java.awt.event.*;
import javax.swing.*;
import javax.vecmath.*;
import org.junit.Test;

import eltabex.mv.ViewFixture;
import eltabex.domain.*;
import eltabex.domain.geom.*;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.MenuBuilder;
import eltabex.domain.view.ViewMode;
import thunderheadeng.geometry.AABox;

public class ScratchGeomTest {
	static void dump(ViewFixture f, String what) {
		System.out.println("== " + what + ": sel " + f.mod.getSelectionModel().getSelection());
		for (Object o : f.mod.getAllGeom()) System.out.println("   " + o.getClass().getSimpleName() + " " + o + " " + ((eltabex.domain.IPyroGeomSrc) o).getGeom().getBoundingBox(new thunderheadeng.geometry.AABox())
		  + (o instanceof ISurfObj ? " " + Arrays.toString(((ISurfObj) o).getSurfaces()) : ""));
	}
	static void step(ViewFixture f, String n, ViewFixture.Step s) {
		try {
			ViewFixture.edt(s);
			ViewFixture.edt(() -> dump(f, n));
		} catch (Throwable t) { System.out.println("== " + n + " threw"); t.printStackTrace(System.out); }
	}
	static void menu(APyroTool t, String item) {
		MenuBuilder b = new MenuBuilder();
		t.addContextMenuActions(b);
		for (java.awt.Component c : b.buildPopupMenu().getComponents())
			if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) { ((JMenuItem) c).doClick(); return; }
		throw new IllegalArgumentException(item);
	}

	@Test
	public void tools() throws Exception {
		ViewFixture f = new ViewFixture();
		step(f, "mesh", () -> { f.tool("New Mesh"); f.click(0, 0, 0, 6, 6, 0); });
		step(f, "block", () -> { f.tool("New Block"); f.click(1.2, 1.2, 0); });
		step(f, "split", () -> { f.mod.getSelectionModel().setSelection(new ArrayList<>(f.mod.getGridManager().flatten())); 
			APyroTool t = (APyroTool) f.tool("Split Meshes"); f.click(3, 1, 0, 1, 4, 0); menu(t, "Finish"); });
		Surface s = new Surface("RED");
		step(f, "paint", () -> { f.mod.getSurfaceMgr().add(s); APyroTool t = (APyroTool) f.tool("Surface Painter"); t.getProps().set(DrawProps.SURFACE, s); f.click(1.1, 1.1, 1); });
		step(f, "undo", () -> { f.mod.getTaskManager().undo(); });
		step(f, "pick", () -> { APyroTool t = (APyroTool) f.tool("Surface Picker"); f.click(1.1, 1.1, 1); System.out.println("props " + f.mv.getDrawProps()); });
		step(f, "3d", () -> { f.view(ViewMode.MV_3D, new AABox(0, 0, 0, 6, 6, 3)); System.out.println(f.mv.getMainView().getCamera().getPosition()+ " " + f.mv.getMainView().getCamera().getViewVector()); });
		step(f, "3d wall", () -> { f.tool("New Wall"); f.click(2, 2, 0, 5, 2, 0); f.comp.dispatchEvent(new KeyEvent(f.comp, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')); });
		step(f, "3d block", () -> { f.tool("New Block"); f.click(4.1, 4.1, 0); });
		step(f, "3d vent", () -> { f.tool("New Vent"); f.click(2, 2, 1, 5, 2, 1); });
	}
}
