package eltabex.scratch;

import java.util.*;
import org.junit.Test;
import eltabex.*;
import eltabex.domain.tasks.*;
import eltabex.domain.geom.*;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.geom.*;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.*;
import org.jscience.physics.units.*;
import javax.vecmath.*;

public class ScratchTest {
	static Object call(Object d) throws Exception { var m = RotateDialog.class.getDeclaredMethod("taskTransform", Collection.class); m.setAccessible(true); return m.invoke(d, eltabex.mv.ViewFixture.field(d, "d_objs")); }
	@Test
	public void t() throws Exception {
		PyroMod mod = new EltaBex().getMediator();
		Obstruction o = new Obstruction("A", GeomNodeUtil.newNode(new AABoxGeom(new AABox(1, 1, 0, 2, 2, 1))), new Surface[] { mod.getDefaultSurface() });
		mod.getTaskManager().exec(new AddTask(mod.getObstructions(), o), "add");
		RotateTask t = new RotateTask(mod, Arrays.asList(o), 0, new UnitPoint3D(new Point3d(1,1,0), SI.METER), new Vector3d(0,0,1), new UnitDouble(90, NonSI.DEGREE_ANGLE));
		var x = t.getXFormForIteration(1);
		TranslateDialog d = new TranslateDialog(mod, Arrays.asList(o));
		((thunderheadeng.gui.ValueField<UnitDouble>) eltabex.mv.ViewFixture.field(d, "d_x")).setValue(new UnitDouble(2, SI.METER));
		System.out.println("DBG y " + ((thunderheadeng.gui.ValueField<UnitDouble>) eltabex.mv.ViewFixture.field(d, "d_y")).getValue());
		((thunderheadeng.gui.guiRadioButton) eltabex.mv.ViewFixture.field(d, "d_copyButton")).setSelected(true);
		((thunderheadeng.gui.guiIntField) eltabex.mv.ViewFixture.field(d, "d_numCopiesField")).setValue(3);
		System.out.println("DBG copies " + d.getNumCopies());
		var m = TranslateDialog.class.getDeclaredMethod("taskTransform", Collection.class); m.setAccessible(true);
		TransformTask tt = (TransformTask) m.invoke(d, Arrays.asList(o));
		for (int i = 1; i <= 3; i++) { var xx = tt.getXFormForIteration(i); System.out.println("DBG it " + i + " " + xx.getInfo().isAccepted(o.getGeom().getDOF()) + " " + xx.getInfo().xform); }
		System.out.println("DBG xform " + x + " info " + x.getInfo() + " dof " + o.getGeom().getDOF() + " acc " + x.getInfo().isAccepted(o.getGeom().getDOF()));
	}
}
