package eltabex.mv.tools;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import javax.vecmath.Point3d;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.view.ViewMode;
import eltabex.mv.ModelView;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;

public class ScratchGeomTest {
	@Test
	public void mesh() throws Exception {
		EltaBex app = new EltaBex();
		PyroMod mod = app.getMediator();
		ModelView mv = new ModelView(mod, app.getColorManager());
		Component c = mv.getRenderComponent();
		c.setSize(800, 600);
		mv.setMode(ViewMode.MV_2D);
		java.awt.EventQueue.invokeAndWait(() -> {});
		System.out.println("cam " + mv.getMainView().getCamera() + " " + mv.getMainView().getCamera().getPosition() + " " + mv.getMainView().getCamera().getViewVector());
		ToolManager tm = mv.getToolManager();
		for (Tool t : tm.getTools())
			if ("New Mesh".equals(tm.getProps(t).name))
				tm.setCurrentTool(t);
		System.out.println("grids before " + mod.getGridManager().flatten().size());
		APyroTool tool = (APyroTool) tm.getCurrentTool();
		System.out.println("tool " + tool + " view " + tool.getView());
		tool.getClickHistory().addListener((h, p) -> System.out.println("added " + p.p + " " + p.committed + " n=" + h.size()));
		click(mv, c, 0, 0);
		System.out.println("p1 " + (tool.getP1() == null ? null : tool.getP1().pts[0]));
		click(mv, c, 2, 3);
		System.out.println("grids after " + mod.getGridManager().flatten());
	}

	static void click(ModelView mv, Component c, double x, double y) {
		Point3d s = mv.getMainView().worldToScreen(new Point3d(x, y, 0));
		System.out.println("screen " + s);
		long t = System.currentTimeMillis();
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, t, 0, (int) Math.round(s.x), (int) Math.round(s.y), 0, false, MouseEvent.NOBUTTON));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, (int) Math.round(s.x), (int) Math.round(s.y), 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, (int) Math.round(s.x), (int) Math.round(s.y), 1, false, MouseEvent.BUTTON1));
	}
}
