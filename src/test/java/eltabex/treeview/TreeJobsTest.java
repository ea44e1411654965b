/*
 * Tests the model tree view against a fresh model: setUp adds two box obstructions, an empty group
 * and one 10×20×30 mesh through the task manager, then each test drives the tree or the model and
 * checks the other side. Selection, expand and collapse, F2 renaming with undo, the right-click
 * menu, drag-and-drop into the group and the mesh label are each covered. Tree objects are looked
 * up through path(), which asks the tree model for an object's current TreePath. Swing calls are
 * wrapped in edt(...), and most assertions read the state after it returns.
 */
package eltabex.treeview;

import static eltabex.mv.ViewFixture.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.jscience.physics.units.SI;
import org.junit.Before;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitPoint3D;

/**
 * The model tree: nodes, selection both ways, auto-expand, F2 rename, context menu,
 * drag-and-drop, mesh cell counts.
 */
public class TreeJobsTest {
	private PyroMod d_mod;
	private PyroTreeView d_tree;
	private Obstruction d_a, d_b;
	private ModelComposite d_group;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new mediator, so renames, drops and selections from one test do not
		// carry into the next.
		d_mod = new EltaBex().getMediator();
		d_a = new Obstruction("A", GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))), new Surface[] { d_mod.getDefaultSurface() });
		d_b = new Obstruction("B", GeomNodeUtil.newNode(new AABoxGeom(new AABox(2, 0, 0, 3, 1, 1))), new Surface[] { d_mod.getDefaultSurface() });
		d_group = new ModelComposite("G");
		edt(() -> {
			d_tree = new PyroTreeView(d_mod);
			d_tree.setSize(400, 800);
			// All three objects go in as one undoable task labelled "add"; the group starts empty
			// so the drop test can fill it.
			d_mod.getTaskManager().exec(new AddTask(d_mod.getObstructions(), d_a, d_b, d_group), "add");
			// The cell counts 10, 20 and 30 give 6000 cells, the number meshNodesShowCellCounts
			// expects in the label.
			d_mod.getTaskManager().exec(new AddTask(d_mod.getGridManager(),
					new Grid("MESH", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(1, 1, 1, SI.METER), 10, 20, 30)), "add");
		});
	}

	/**
	 * The path is asked for anew on each call, so after a drop it reflects the object's new
	 * parent.
	 */
	private TreePath path(Object obj) {
		return ((PyroTreeModel) d_tree.getModel()).pathForObject(obj);
	}

	@Test
	public void selectionBothWaysAndAutoExpand() throws Exception {
		edt(() -> {
			assertTrue("auto-expand starts on", d_tree.getAutoExpandButton().isSelected());
			// Selecting in the model must select the row and, with auto-expand on, expand its
			// parents so the row is visible.
			d_mod.getSelectionModel().setSelection(Arrays.asList(d_b));
		});
		assertTrue(d_tree.isPathSelected(path(d_b)));
		assertTrue(d_tree.isVisible(path(d_b)));
		edt(() -> d_tree.setSelectionPath(path(d_a)));
		assertEquals(Arrays.asList(d_a), new ArrayList<>(d_mod.getSelectionModel().getSelection()));
		edt(() -> d_tree.getCollapseAllButton().doClick());
		assertFalse(d_tree.isVisible(path(d_a)));
		edt(() -> d_tree.getExpandAllButton().doClick());
		assertTrue(d_tree.isVisible(path(d_a)));
	}

	@Test
	public void renameWithF2AndContextMenu() throws Exception {
		edt(() -> {
			d_tree.expandAll(d_tree.getModel().getRoot());
			d_tree.setSelectionPath(path(d_a));
			// Starting the rename on the selected row opens an editor whose text field find() then
			// locates among the tree's child components.
			d_tree.getRenameAction().actionPerformed(null);
			JTextField fld = find(d_tree);
			fld.setText("Door");
			// Stopping the edit commits the name, and the undo that follows shows the rename went
			// through the task manager.
			d_tree.stopEditing();
		});
		assertEquals("Door", d_a.getName());
		edt(() -> d_mod.getTaskManager().undo());
		assertEquals("A", d_a.getName());

		Rectangle row = d_tree.getPathBounds(path(d_b));
		// A one-slot array lets the lambda hand the menu back, since it cannot assign a local
		// variable.
		JPopupMenu[] menu = { null };
		// The press is 2 pixels inside B's row, flagged as a popup trigger with button 3, and the
		// test then expects B to become the selection.
		edt(() -> menu[0] = d_tree.getContextMenu(new MouseEvent(d_tree, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 2, row.y + 2, 1, true,
				MouseEvent.BUTTON3)));
		assertEquals(Arrays.asList(d_b), new ArrayList<>(d_mod.getSelectionModel().getSelection()));
		boolean delete = false;
		for (Component c : menu[0].getComponents())
			delete |= c instanceof JMenuItem && "Delete".equals(((JMenuItem) c).getText());
		assertTrue(delete);
	}

	/**
	 * Depth-first search for the first JTextField below the container; null if there is none.
	 */
	private static JTextField find(java.awt.Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField)
				return (JTextField) child;
			if (child instanceof java.awt.Container && find((java.awt.Container) child) != null)
				return find((java.awt.Container) child);
		}
		return null;
	}

	@Test
	public void dragAndDropIntoGroup() throws Exception {
		PyroTreeModel model = (PyroTreeModel) d_tree.getModel();
		PyroTreeModel.DragPacket packet = (PyroTreeModel.DragPacket) model.preparePacket(Arrays.asList(path(d_a)));
		assertTrue(model.canDrop(packet, d_group));
		assertFalse("a mesh cannot take obstructions", model.canDrop(packet, d_mod.getGridManager()));
		// Index 0 puts A first among the group's children.
		edt(() -> model.drop(packet, d_group, 0));
		assertSame(d_group, d_a.getParent());
		assertNotNull(path(d_a));
		assertEquals(d_group, path(d_a).getParentPath().getLastPathComponent());
	}

	@Test
	public void meshNodesShowCellCounts() {
		Grid mesh = d_mod.getGridManager().flatten().iterator().next();
		// The expected count is formatted with the default locale, so in a US locale the label
		// reads "MESH (6,000)".
		assertEquals("MESH (" + java.text.NumberFormat.getNumberInstance().format(6000) + ")",
				TVEntryPoints.ep(mesh).getDisplayName(mesh));
	}
}
