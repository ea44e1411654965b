/*
 * Drives the model object dialog and the translate, rotate and mirror dialogs end to end against a
 * model taken from a new application mediator. Objects enter the model as AddTask runs on the task
 * manager on the event thread. Dialogs are opened by the actions or by building them directly.
 * ViewFixture.answer then finds the first modal dialog, runs an edit closure that reaches private
 * widgets by reflection, and presses OK or Cancel. Each test then checks the model objects' names,
 * descriptions, surfaces, node types and bounding boxes.
 */
package eltabex.gui.geom;

import static eltabex.mv.ViewFixture.answer;
import static eltabex.mv.ViewFixture.addBox;
import static eltabex.mv.ViewFixture.edt;
import static eltabex.mv.ViewFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.Before;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Actions;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.Polygon;
import thunderheadeng.geometry.objs.elem.ElementPoly;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

/**
 * The object dialog through the commands that open it and its OK button, and the
 * numeric transform dialogs.
 */
public class ObjectDialogJobsTest {
	/**
	 * Replaced in setUp before each test, so no test sees objects, surfaces or selection left by
	 * another.
	 */
	private PyroMod d_mod;

	@Before
	public void setUp() {
		d_mod = new EltaBex().getMediator();
	}

	/**
	 * Bounding box of the object's geometry in a new AABox; throws ClassCastException for an
	 * object that is not an IPyroGeomSrc.
	 */
	private static AABox box(Object o) {
		return ((IPyroGeomSrc) o).getGeom().getBoundingBox(new AABox());
	}

	/** Edits the selection with the object dialog, as Properties... does. */
	private void edit(DlgEdit edit, IPyroObject... sel) throws Exception {
		// The selection must be set, and its events run, before the action starts, because
		// editSelectedNode works on the current selection.
		edt(() -> d_mod.getSelectionModel().setSelection(Arrays.asList(sel)));
		// The cast assumes the first modal dialog the action shows is the object dialog.
		answer("OK", dlg -> edit.edit((ModelObjectDialog) dlg), Actions::editSelectedNode);
	}

	/**
	 * Gives the closure the dialog as a ModelObjectDialog, and lets it throw the checked
	 * exceptions of the reflective field access.
	 */
	private interface DlgEdit {
		void edit(ModelObjectDialog dlg) throws Exception;
	}

	/**
	 * Looks the widget up by field name through the class and its superclasses; the field must
	 * hold a guiTextField.
	 */
	private static void text(Object dlg, String fld, String text) throws Exception {
		((guiTextField) field(dlg, fld)).setText(text);
	}

	@Test
	public void editObstructionsAndAddHole() throws Exception {
		Obstruction a = addBox(d_mod, "A", 0, 0, 0, 1, 1, 1), b = addBox(d_mod, "B", 2, 0, 0, 3, 1, 1);
		Surface red = new Surface("RED");
		edt(() -> d_mod.getTaskManager().exec(new AddTask(d_mod.getSurfaceMgr(), red), "add"));
		// A one-element array, because the closure can only capture effectively final locals but
		// must hand a value back out.
		boolean[] boundsEnabled = { true };
		edit(dlg -> {
			text(dlg, "d_desc", "walls");
			// Read inside the closure, since the dialog is disposed once answer returns.
			boundsEnabled[0] = ((java.awt.Component) field(field(dlg, "d_boundsPanel"), "d_maxX")).isEnabled();
			// Choosing d_allSame and then RED in d_allFaces asks for one surface on every face of
			// each selected obstruction.
			Object surfs = field(field(dlg, "d_objEditor"), "d_surfPnl");
			((guiRadioButton) field(surfs, "d_allSame")).setSelected(true);
			((javax.swing.JComboBox<?>) field(surfs, "d_allFaces")).setSelectedItem(red);
		}, a, b);
		assertFalse("the bounding box is shown read-only", boundsEnabled[0]);
		for (Obstruction o : Arrays.asList(a, b)) {
			assertEquals("walls", o.getDesc());
			// Collapsing the faces into a set gives exactly [RED] only if every face of the
			// obstruction now uses RED.
			assertEquals(Arrays.asList(red), new ArrayList<>(new java.util.HashSet<>(Arrays.asList(o.getSurfaces()))));
		}

		// The hole starts as the unit box; setting d_maxX to 0.5 in the geometry editor should
		// shrink it to a maximum x of 0.5.
		Hole hole = new Hole("Hole", GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))));
		answer("OK", dlg -> {
			text(dlg, "d_id", "Door");
			((ValueField<UnitDouble>) field(field(dlg, "d_geomEditor"), "d_maxX")).setValue(new UnitDouble(0.5, SI.METER));
		}, () -> Actions.addModelObject(hole));
		assertTrue(d_mod.getObstructions().getMembers().contains(hole));
		assertEquals("Door", hole.getName());
		assertEquals(0.5, box(hole).getMax().x, 1e-9);

		// imported texture coordinates stay while "Use Imported Texture Coordinates" stays checked
		Map<String, IElemSource<Point2d>> imported = Collections.singletonMap("uv",
				new ElementPoly<>(new Point2d[] { new Point2d(0, 0), new Point2d(1, 0), new Point2d(1, 1), new Point2d(0, 1) }));
		// Set on the event thread before the dialog opens. The edit below changes only the
		// description, and the map must come back equal.
		edt(() -> ISurfObj.texMapperProp.set(a, imported));
		edit(dlg -> text(dlg, "d_desc", "crate"), a);
		assertEquals("crate", a.getDesc());
		assertEquals(imported, ISurfObj.texMapperProp.get(a));
	}

	@Test
	public void editGroupOfObstructions() throws Exception {
		// The group holds one obstruction, so the description typed for the group can be checked
		// on its member as well.
		ModelComposite group = new ModelComposite("G");
		Obstruction a = new Obstruction("A", GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))),
				new Surface[] { d_mod.getDefaultSurface() });
		group.addAll(Arrays.asList(a));
		edt(() -> d_mod.getTaskManager().exec(new AddTask(d_mod.getObstructions(), group), "add"));
		edit(dlg -> text(dlg, "d_desc", "walls"), group);
		assertEquals("walls", group.getDesc());
		assertEquals("walls", a.getDesc());
	}

	@Test
	public void validationRefusesNameClash() throws Exception {
		Vent v1 = new Vent("V1", d_mod.getDefaultSurface()), v2 = new Vent("V2", d_mod.getDefaultSurface());
		edt(() -> d_mod.getTaskManager().exec(new AddTask(d_mod.getObstructions(), v1, v2), "add"));
		// Built without being shown, so validateData can be called directly. Each call returns
		// false for a name already used by V1 and for an empty name, and true for the unused name
		// V3.
		ModelObjectDialog dlg = new ModelObjectDialog(null, d_mod, Arrays.asList(v2), d_mod.getObstructions(), ModelObjectDialog.EDIT);
		text(dlg, "d_id", "V1");
		assertFalse(dlg.validateData(false, false));
		text(dlg, "d_id", "");
		assertFalse(dlg.validateData(false, false));
		text(dlg, "d_id", "V3");
		assertTrue(dlg.validateData(false, false));
	}

	@Test
	public void addVent() throws Exception {
		Vent vent = new Vent("Vent", d_mod.getDefaultSurface());
		// Taken from the surface manager so that assertSame can check the vent holds this very
		// instance.
		Surface open = d_mod.getSurfaceMgr().get(PredefSurf.OPEN);
		answer("OK", dlg -> {
			text(dlg, "d_id", "Door");
			((javax.swing.JComboBox<?>) field(field(dlg, "d_objEditor"), "d_surfCB")).setSelectedItem(open);
		}, () -> Actions.addModelObject(vent));
		assertTrue(d_mod.getObstructions().getMembers().contains(vent));
		assertEquals("Door", vent.getName());
		assertSame(open, vent.getSurface());
	}

	@Test
	public void initRegionAndHvacNode() throws Exception {
		// Ticking d_tempCB and entering 400 K in d_tempFld must give the region a temperature of
		// 400 K.
		InitRegion init = new InitRegion("Init", new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1)));
		answer("OK", dlg -> {
			Object ed = field(dlg, "d_objEditor");
			((guiMultiStateCheckBox) field(ed, "d_tempCB")).setSelected(true);
			((ValueField<UnitDouble>) field(ed, "d_tempFld")).setValue(new UnitDouble(400, SI.KELVIN));
		}, () -> Actions.addModelObject(init));
		assertEquals(400, init.getTemperature().getValue(SI.KELVIN), 1e-9);

		HvacNode node = new HvacNode("N1");
		edt(() -> d_mod.getTaskManager().exec(new AddTask(d_mod.getObstructions(), node), "add"));
		edit(dlg -> {
			text(dlg, "d_id", "Inlet");
			((guiRadioButton) field(field(dlg, "d_objEditor"), "d_ambientBtn")).setSelected(true);
		}, node);
		assertEquals("Inlet", node.getName());
		assertEquals(HvacNode.NodeType.AMBIENT, node.getNodeType());
	}

	@Test
	public void slabsExtrudedAlongTheirOwnNormals() throws Exception {
		Obstruction[] slabs = new Obstruction[2];
		// The first triangle lies in the z = 0 plane and the second in the y = 0 plane. Their
		// normals differ, while both slabs start with the same (1, 1, 1) extrusion.
		Point3d[][] corners = { { new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0) },
				{ new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 0, 1) } };
		for (int i = 0; i < 2; i++)
			slabs[i] = new Obstruction("S" + i, GeomNodeUtil.newNode(new ExtrudedPoly(new Polygon(corners[i]), new Vector3d(1, 1, 1))),
					new Surface[] { d_mod.getDefaultSurface() });
		edt(() -> d_mod.getTaskManager().exec(new AddTask(d_mod.getObstructions(), slabs), "add"));
		// With d_normalRB chosen and a distance of 0.5 m, each slab's extrusion should become its
		// own polygon normal scaled to 0.5. For the first slab that is 0.5 along the z axis, not a
		// shared vector.
		edit(dlg -> {
			Object normal = field(field(dlg, "d_geomEditor"), "d_normalPnl");
			((guiRadioButton) field(normal, "d_normalRB")).setSelected(true);
			((ValueField<UnitDouble>) field(normal, "d_distFld")).setValue(new UnitDouble(0.5, SI.METER));
		}, slabs);
		for (Obstruction slab : slabs) {
			ExtrudedPoly geom = (ExtrudedPoly) slab.getGeom().getLocalGeom();
			Vector3d want = new Vector3d(geom.poly.getNormal(true));
			want.scale(0.5);
			assertTrue(slab.getName() + ": " + geom.extrusion, want.epsilonEquals(geom.extrusion, 1e-9));
		}
	}

	@Test
	public void transformDialogs() throws Exception {
		// The box spans x 1 to 2 and y 1 to 2; the rotate and mirror checks below start from it.
		Obstruction a = addBox(d_mod, "A", 1, 1, 0, 2, 2, 1);
		List<Obstruction> sel = Arrays.asList(a);
		boolean[] onlyX = { false };
		// Validation is checked inside the dialog with only X filled in; Cancel then leaves the
		// box unmoved.
		answer("Cancel", dlg -> {
			((ValueField<UnitDouble>) field(dlg, "d_x")).setValue(new UnitDouble(2, SI.METER));
			onlyX[0] = ((TranslateDialog) dlg).validateData(false, true);
		}, () -> new TranslateDialog(d_mod, sel).doModal());
		assertTrue("a move typed in X alone is valid: Y and Z start at 0", onlyX[0]);
		// Three copies 2 m apart in x start at x = 3, 5 and 7. The original stays at 1, giving 4
		// obstructions, and the test expects the copy at 7 last in flatten order.
		answer("OK", dlg -> {
			for (String fld : new String[] { "d_x", "d_y", "d_z" })
				((ValueField<UnitDouble>) field(dlg, fld)).setValue(new UnitDouble(fld.equals("d_x") ? 2 : 0, SI.METER));
			((guiRadioButton) field(dlg, "d_copyButton")).setSelected(true);
			((thunderheadeng.gui.guiIntField) field(dlg, "d_numCopiesField")).setValue(3);
		}, () -> new TranslateDialog(d_mod, sel).doModal());
		List<IPyroObject> all = new ArrayList<>(d_mod.getObstructions().flatten(Obstruction.class));
		assertEquals(4, all.size());
		assertEquals(7, box(all.get(3)).getMin().x, 1e-9);
		assertEquals(1, box(a).getMin().x, 1e-9);

		// Rotating 90 degrees about z around (1, 1) maps (x, y) to (1 - (y - 1), 1 + (x - 1)). The
		// box x 1..2, y 1..2 therefore becomes x 0..1, y 1..2.
		answer("OK", dlg -> {
			((ValueField<UnitDouble>) field(dlg, "d_bx")).setValue(new UnitDouble(1, SI.METER));
			((ValueField<UnitDouble>) field(dlg, "d_by")).setValue(new UnitDouble(1, SI.METER));
			((guiRadioButton) field(dlg, "d_az")).setSelected(true);
			((ValueField<UnitDouble>) field(dlg, "d_angle")).setValue(new UnitDouble(90, NonSI.DEGREE_ANGLE));
		}, () -> new RotateDialog(d_mod, sel).doModal());
		assertEquals("AABox[(0.0, 1.0, 0.0) - (1.0, 2.0, 1.0)]", box(a).toString());

		// Mirroring across the plane x = -1 maps x to -2 - x, so the box x 0..1 becomes x -3..-2,
		// giving a minimum of -3.
		answer("OK", dlg -> {
			((thunderheadeng.gui.guiCheckBox) field(dlg, "d_cbX")).setSelected(true);
			((ValueField<UnitDouble>) field(dlg, "d_valueX")).setValue(new UnitDouble(-1, SI.METER));
		}, () -> new MirrorDialog(d_mod, sel).doModal());
		assertEquals(-3, box(a).getMin().x, 1e-9);

		// Given a radius, the vent is round; the translate below only moves it, and the radius
		// must stay 0.5 m.
		Vent round = new Vent("Round", d_mod.getDefaultSurface());
		round.setRadius(new UnitDouble(0.5, SI.METER));
		edt(() -> d_mod.getTaskManager().exec(new AddTask(d_mod.getObstructions(), round), "add"));
		answer("OK", dlg -> ((ValueField<UnitDouble>) field(dlg, "d_x")).setValue(new UnitDouble(2, SI.METER)),
				() -> new TranslateDialog(d_mod, Arrays.asList(round)).doModal());
		assertEquals("a moved round vent stays round", new UnitDouble(0.5, SI.METER), round.getRadius());
	}
}
