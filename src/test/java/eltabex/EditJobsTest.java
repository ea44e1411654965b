/*
 * Drives one running application through the actions, tasks and dialogs its users reach, then
 * checks the model, the undo history and the written FDS file. startApp builds the application
 * once on the event thread and keeps its mediator. Before every test, model lifts write protection
 * and reads TWO_BOXES afresh, so each test starts from the same model. Model changes run through
 * edt, which blocks until the event thread is done, so the asserts that follow see the result.
 */
package eltabex;

import static eltabex.FileJobsTest.*;
import static eltabex.JobsDialogs.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ExplodeTask;
import eltabex.domain.tasks.GroupGeomTask;
import eltabex.domain.tasks.SortByNameTask;
import eltabex.domain.tasks.TranslateTask;
import eltabex.geom.Geometry;
import eltabex.gui.DialogDriver;
import eltabex.gui.MouseSelectionLogic;
import eltabex.gui.actions.Actions;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDS;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IEventObserver;

/** The Edit jobs, each started where the program starts it. */
public class EditJobsTest
{
	/**
	 * FDS_TEXT supplies Box and the WOOD surface, and Box is listed first. This text adds Alpha
	 * and a STEEL surface that no obstruction uses, which enableForceWrite relies on.
	 */
	static final String TWO_BOXES = FDS_TEXT + "&OBST ID='Alpha', XB=0.6,0.8,0.6,0.8,0,0.2 /\n&SURF ID='STEEL' /\n";

	private static EltaBex s_app;
	private static PyroMod s_mod;

	@BeforeClass
	public static void startApp() throws Exception
	{
		// The application is built on the event thread, and invokeAndWait makes sure s_app is set
		// before s_mod is read from it.
		SwingUtilities.invokeAndWait(() -> s_app = new EltaBex(true));
		s_mod = s_app.getMediator();
	}

	@Before
	public void model() throws Exception
	{
		// Lifted before each test so that protection left by writeProtect, for instance after a
		// failed assert, cannot refuse later edits.
		edt(() -> s_mod.setWriteProtected(false, new byte[0]));
		read(s_mod, TWO_BOXES);
	}

	/**
	 * A linear search of the flattened obstruction tree by exact name; it returns null when no
	 * obstruction has the name.
	 */
	static Obstruction obst(String name)
	{
		for (Obstruction o : s_mod.getObstructions().flatten(Obstruction.class))
			if (o.getName().equals(name))
				return o;
		return null;
	}

	/**
	 * invokeAndWait wraps any exception thrown by r in InvocationTargetException, which the throws
	 * clause passes on so that the test fails.
	 */
	static void edt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	/** Undo puts a move back and redo does it again; a step also updates what depends on the changed object. */
	@Test
	public void undoRedo() throws Exception
	{
		Obstruction box = obst("Box");
		edt(() -> s_mod.getTaskManager().exec(new TranslateTask(s_mod, Arrays.asList(box), 0,
			new UnitPoint3D(new Point3d(1, 0, 0), Geometry.LU)), "Move"));
		// Box starts at x 0.2, as the undo check shows, so moving it by 1 along x gives 1.2.
		assertEquals(1.2, box.getBounds().getMinX(), 1e-9);
		edt(() -> s_mod.getTaskManager().undo());
		assertEquals(0.2, box.getBounds().getMinX(), 1e-9);
		edt(() -> s_mod.getTaskManager().redo());
		assertEquals(1.2, box.getBounds().getMinX(), 1e-9);

		Surface wood = s_mod.getSurfaceMgr().get("WOOD");
		List<Object> changed = new ArrayList<>();
		// Collects the objects reported changed in each event batch and leaves out selection
		// changes, so only the effects of the colour edit are recorded.
		IEventObserver obs = e -> changed.addAll(e.getEvents(IPyroObject.class).getChangedNotOfType(PyroMod.EVT_SEL));
		s_mod.getEvents().addObserver(obs);
		edt(() -> s_mod.getTaskManager().exec(new AUndoableTask() {
			public void run() { wood.setColor(Color.RED); }
			public void undo() { wood.setColor(Color.BLUE); }
		}, "Colour"));
		s_mod.getEvents().removeObserver(obs);
		// Box uses WOOD, so recolouring the surface must also report Box as changed.
		assertTrue(changed.toString(), changed.contains(box));
	}

	/**
	 * Copy and paste of the selection adds a selected copy, undone as one step, that uses the model's own
	 * surface; a pasted surface whose name is taken is renamed.
	 */
	@Test
	public void copyPaste() throws Exception
	{
		edt(() -> {
			// Copy and paste run in one event-thread task, each called with a null ActionEvent.
			s_mod.getSelectionModel().setSelection(obst("Box"));
			Actions.getCopyAction().actionPerformed(null);
			Actions.getPasteAction().actionPerformed(null);
		});
		// The paste appends the copy after the existing obstructions.
		assertEquals("[Box, Alpha, Box]", names(s_mod, Obstruction.class));
		// Paste leaves the copy as the selection, so the first member of the selection is the new
		// obstruction.
		Object copy = s_mod.getSelectionModel().getSelection().iterator().next();
		assertTrue(copy instanceof Obstruction && copy != obst("Box"));
		assertSame(s_mod.getSurfaceMgr().get("WOOD"), ((Obstruction) copy).getSurfaces()[0]);
		// No WOOD01 means the copy shares WOOD rather than bringing along a renamed surface.
		assertNull(s_mod.getSurfaceMgr().get("WOOD01"));
		// One undo removes the whole paste.
		edt(() -> s_mod.getTaskManager().undo());
		assertEquals("[Box, Alpha]", names(s_mod, Obstruction.class));

		edt(() -> {
			s_mod.getSelectionModel().setSelection(s_mod.getSurfaceMgr().get("STEEL"));
			Actions.getCopyAction().actionPerformed(null);
			Actions.getPasteAction().actionPerformed(null);
		});
		// Pasting STEEL itself makes a copy that takes the next free name, STEEL01.
		assertNotNull(s_mod.getSurfaceMgr().get("STEEL01"));
	}

	/** An object pasted into another model uses that model's predefined surfaces, not copies of them. */
	@Test
	public void pasteIntoOtherModel() throws Exception
	{
		read(s_mod, FDS_TEXT + "&OBST ID='Crate', XB=0,1,0,1,0,1, SURF_ID='INERT' /\n");
		edt(() -> {
			s_mod.getSelectionModel().setSelection(obst("Crate"));
			Actions.getCopyAction().actionPerformed(null);
		});
		// Reading replaces the model, but the clipboard still holds Crate, so the paste that
		// follows comes from another model.
		read(s_mod, FDS_TEXT);
		edt(() -> Actions.getPasteAction().actionPerformed(null));
		assertSame(s_mod.getSurfaceMgr().get(PredefSurf.INERT), obst("Crate").getSurfaces()[0]);
		assertNull(s_mod.getSurfaceMgr().get("INERT01"));
	}

	/** Deleting asks first; a required surface becomes the default one, a slice of a deleted species goes too, an
	 * HVAC filter drops the species with its loading, a reaction's fuel cannot go, a predefined surface stays; undo
	 * brings all back. */
	@Test
	public void delete() throws Exception
	{
		read(s_mod, TWO_BOXES + "&SPEC ID='PROPANE' /\n&SPEC ID='WATER VAPOR' /\n&REAC FUEL='PROPANE' /\n"
			+ "&SLCF PBY=0.5, QUANTITY='VOLUME FRACTION', SPEC_ID='WATER VAPOR' /\n");
		Surface wood = s_mod.getSurfaceMgr().get("WOOD");
		// the filter's lists as the HVAC editor stores them
		HvacFilter filter = new HvacFilter("Filter");
		List<ExSpec> specs = Arrays.asList(s_mod.getExSpecList().get("WATER VAPOR"));
		List<UnitDouble> loading = Arrays.asList(new UnitDouble(2, SI.KILOGRAM));
		filter.setProp("SPEC_ID", specs);
		filter.setProp("EFFICIENCY", Arrays.asList(new UnitDouble(0.5, Unit.ONE)));
		filter.setProp("LOADING", loading);
		filter.setProp("LOADING_MULTIPLIER", Arrays.asList(new UnitDouble(1, Unit.ONE)));
		// The filter is added as a task, so it is part of the model before the deletes run.
		edt(() -> s_mod.getTaskManager().exec(new AddTask(s_mod.getHvacList(), filter), "Add"));
		StringBuilder msg = new StringBuilder();
		// Three deletes, each confirmed with OK: WOOD together with INERT, then WATER VAPOR, then
		// PROPANE. The text of every dialog is kept in msg.
		answer(() -> {
			s_mod.getSelectionModel().setSelection(wood, s_mod.getSurfaceMgr().get(PredefSurf.INERT));
			Actions.getDeleteAction().actionPerformed(null);
			s_mod.getSelectionModel().setSelection(s_mod.getExSpecList().get("WATER VAPOR"));
			Actions.getDeleteAction().actionPerformed(null);
			s_mod.getSelectionModel().setSelection(s_mod.getExSpecList().get("PROPANE"));
			Actions.getDeleteAction().actionPerformed(null);
		}, note(msg, "OK"), note(msg, "OK"), note(msg, "OK"));
		// The confirmation lists Box as a user of WOOD.
		assertTrue(msg.toString(), msg.toString().contains(":\nBox\nDelete anyway?"));
		assertTrue(msg.toString(), msg.toString().contains("PROPANE cannot be deleted"));
		assertNull(s_mod.getSurfaceMgr().get("WOOD"));
		assertNotNull(s_mod.getSurfaceMgr().get(PredefSurf.INERT));
		assertArrayEquals(new Surface[] { s_mod.getDefaultSurface() }, obst("Box").getSurfaces());
		assertTrue(s_mod.getSlcfList().flatten().isEmpty());
		assertEquals(Collections.emptyList(), filter.getProp("SPEC_ID"));
		assertEquals(Collections.emptyList(), filter.getProp("EFFICIENCY"));
		assertNotNull(s_mod.getExSpecList().get("PROPANE"));
		// Two undos restore everything because the refused PROPANE delete added no step. The first
		// undo puts back WATER VAPOR with its slice and filter entries, and the second puts back
		// WOOD.
		edt(() -> {
			s_mod.getTaskManager().undo();
			s_mod.getTaskManager().undo();
		});
		assertEquals(1, s_mod.getSlcfList().flatten().size());
		assertSame(wood, obst("Box").getSurfaces()[0]);
		assertEquals(specs, filter.getProp("SPEC_ID"));
		assertEquals(loading, filter.getProp("LOADING"));

		// an imported filter drops the species too
		read(s_mod, TWO_BOXES + "&SPEC ID='WATER VAPOR' /\n&HVAC ID='F1', TYPE_ID='FILTER', SPEC_ID='WATER VAPOR', EFFICIENCY=0.5 /\n");
		// The text of this dialog is not checked, so press is given no buffer.
		answer(() -> {
			s_mod.getSelectionModel().setSelection(s_mod.getExSpecList().get("WATER VAPOR"));
			Actions.getDeleteAction().actionPerformed(null);
		}, press("OK"));
		assertEquals(Collections.emptyList(), s_mod.getHvacList().get("F1").getProp("SPEC_ID"));

		// a particle's surface is dropped from the particle
		read(s_mod, TWO_BOXES + "&PART ID='Drops', SURF_ID='STEEL' /\n");
		Particle drops = s_mod.getPartList().get("Drops");
		Surface steel = s_mod.getSurfaceMgr().get("STEEL");
		assertSame(steel, drops.getSurface());
		// msg still holds the earlier dialog texts, but only the model is checked after this.
		answer(() -> {
			s_mod.getSelectionModel().setSelection(steel);
			Actions.getDeleteAction().actionPerformed(null);
		}, note(msg, "OK"));
		assertNull(s_mod.getSurfaceMgr().get("STEEL"));
		assertNull(drops.getSurface());
		edt(() -> s_mod.getTaskManager().undo());
		assertSame(steel, drops.getSurface());
	}

	/** Rename (refused for a name in use), sort by name, reorder by drag and drop, explode a combined object into a group. */
	@Test
	public void renameReorder() throws Exception
	{
		Obstruction box = obst("Box");
		// setName trims the name, so " Crate " becomes Crate.
		edt(() -> TVEntryPoints.ep(box).setName(s_mod, box, " Crate "));
		assertEquals("Crate", box.getName());
		StringBuilder msg = new StringBuilder();
		Surface wood = s_mod.getSurfaceMgr().get("WOOD");
		// Renaming WOOD to the taken name STEEL is refused with a message, and WOOD keeps its
		// name.
		answer(() -> TVEntryPoints.ep(wood).setName(s_mod, wood, "STEEL"), note(msg, "OK"));
		assertEquals("WOOD", wood.getName());
		assertTrue(msg.toString(), msg.toString().contains("already in use"));

		edt(() -> s_mod.getTaskManager().exec(new SortByNameTask(s_mod.getObstructions()), "Sort"));
		assertEquals("[Alpha, Crate]", names(s_mod, Obstruction.class));
		// Dropping Box, now named Crate, at index 0 of the obstruction list moves it first, so
		// [Alpha, Crate] becomes [Crate, Alpha].
		edt(() -> s_mod.getTaskManager().exec(TVEntryPoints.ep(s_mod.getObstructions())
			.drop(s_mod, s_mod.getObstructions(), 0, Arrays.asList(box)), "Drop"));
		assertEquals("[Crate, Alpha]", names(s_mod, Obstruction.class));
		edt(() -> s_mod.getTaskManager().undo());
		assertEquals("[Alpha, Crate]", names(s_mod, Obstruction.class));

		// Combining both obstructions leaves one, named Alpha. Exploding it gives back two Alpha
		// obstructions inside a group.
		edt(() -> s_mod.getTaskManager().exec(new GroupGeomTask(s_mod, s_mod.getObstructions().flatten(Obstruction.class),
			GroupGeomTask.ConvertType.OBSTRUCTION), "Combine"));
		assertEquals("[Alpha]", names(s_mod, Obstruction.class));
		edt(() -> s_mod.getTaskManager().exec(new ExplodeTask(s_mod, s_mod.getObstructions().flatten(Obstruction.class)), "Explode"));
		assertEquals("[Alpha, Alpha]", names(s_mod, Obstruction.class));
		assertTrue(s_mod.getObstructions().getMembers().iterator().next() instanceof ModelComposite);
	}

	/** Clicks select, control-click adds, a double click opens the editor of the selection. */
	@Test
	public void select() throws Exception
	{
		MouseSelectionLogic logic = new MouseSelectionLogic(s_mod, new JPanel());
		JPanel src = new JPanel();
		StringBuilder msg = new StringBuilder();
		answer(() -> {
			// The MouseEvent arguments are source, id, time, modifiers, x, y, click count, popup
			// trigger and button. This first event is a plain single click on Box.
			logic.handleSelectionSingle(new MouseEvent(src, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1), null, obst("Box"));
			// Control with a click count of 2 adds Alpha and, as a double click, opens the
			// properties dialog, which is answered with Cancel.
			logic.handleSelectionSingle(new MouseEvent(src, MouseEvent.MOUSE_CLICKED, 0, InputEvent.CTRL_DOWN_MASK, 1, 1, 2, false, MouseEvent.BUTTON1), null, obst("Alpha"));
		}, note(msg, "Cancel"));
		assertEquals(2, s_mod.getSelectionModel().getSelection().size());
		assertTrue(msg.toString(), msg.toString().startsWith("Obstruction Properties\n"));
		assertSame(Actions.getEditNodeAction(), Actions.getDefaultAction(s_mod));

		// a list's node opens the editor of its records
		msg.setLength(0);
		answer(() -> {
			// Selects the list of surfaces itself, not one of its records.
			s_mod.getSelectionModel().setSelection(Collections.singleton(s_mod.getSurfaceMgr()));
			Actions.getDefaultAction(s_mod).actionPerformed(null);
		}, note(msg, "Cancel"));
		assertTrue(msg.toString(), msg.toString().startsWith("Edit Surfaces\n"));
	}

	/** A disabled object is left out of the FDS file, a hidden one written invisible; an unused surface is written only when forced. */
	@Test
	public void enableForceWrite() throws Exception
	{
		File f = File.createTempFile("edit", ".fds");
		FDS.newRenderer(s_mod).renderFile(f, s_app.getFDSRenderProps());
		// STEEL is unused, so it is not written until forced.
		assertTrue(text(f).contains("'Alpha'"));
		assertFalse(text(f).contains("'STEEL'"));
		// Box is hidden, Alpha disabled and STEEL forced; the second render below checks each
		// change.
		edt(() -> {
			obst("Box").setVisible(false);
			obst("Alpha").setEnabled(false);
			s_mod.getSurfaceMgr().get("STEEL").setForceWrite(true);
		});
		FDS.newRenderer(s_mod).renderFile(f, s_app.getFDSRenderProps());
		assertFalse(text(f).contains("'Alpha'"));
		assertTrue(text(f).contains("&SURF ID='STEEL'"));
		assertTrue(text(f), text(f).contains("COLOR='INVISIBLE'"));
	}

	/** A write-protected model refuses changes and undo, but an FDS import still replaces it. */
	@Test
	public void writeProtect() throws Exception
	{
		Obstruction box = obst("Box");
		edt(() -> s_mod.setWriteProtected(true, new byte[] { 1 }));
		// Rename and undo are each refused with a dialog answered OK, so the name stays Box and
		// protection stays on.
		answer(() -> TVEntryPoints.ep(box).setName(s_mod, box, "Crate"), press("OK"));
		assertEquals("Box", box.getName());
		answer(() -> s_mod.getTaskManager().undo(), press("OK"));
		assertTrue(s_mod.isWriteProtected());
		String fn = temp("in.fds", "&OBST ID='Other', XB=0,1,0,1,0,1 /\n").getPath();
		// The import runs as a task, yet it replaces the protected model and leaves only Other.
		answer(() -> s_mod.getTaskManager().exec(new ImportFDSFile(s_app, s_mod, fn), "Import", PyroTaskManager.OPT_RESET_CAMERA), press("OK"));
		assertEquals("[Other]", names(s_mod, Obstruction.class));

		// File > Write Protection takes the password typed as it opens, and lifts the protection for it
		edt(() -> s_mod.setWriteProtected(false, new byte[0]));
		// First menu call: the password field has the focus when the dialog opens, so typing into
		// the focus owner sets protection with pw.
		DialogDriver.menu(s_app.getMainFrame(), "File", "Write Protection...", (Consumer<Window>) w -> {
			Component f = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (f instanceof JPasswordField)
				((JPasswordField) f).setText("pw");
			DialogDriver.press(w, "OK");
		});
		// The second call finds the field by type, enters the same password and lifts protection;
		// the text it returns serves as the assert message.
		String said = DialogDriver.menu(s_app.getMainFrame(), "File", "Write Protection...", (Consumer<Window>) w -> {
			DialogDriver.find(w, JPasswordField.class).setText("pw");
			DialogDriver.press(w, "OK");
		});
		assertFalse(said, s_mod.isWriteProtected());
	}
}
