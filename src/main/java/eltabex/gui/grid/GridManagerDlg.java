/*
 * A modal dialog that lists all meshes, flattened, and edits the selected one. Its three actions
 * are New, Rename and the third entry; their enabled state depends on whether init has supplied a
 * mesh list and whether a mesh is selected. The inner GridEditor fills its fields from the
 * selected mesh. A spinner in it moves the mesh within the list, and a label reports how the mesh
 * aligns with the others. Adding, reordering and applying edits go through the domain's
 * TaskManager, so each can be undone.
 */
package eltabex.gui.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.util.GeomUtil;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.TaskManager;

public class GridManagerDlg extends ManagerDlg<Grid, GridList> {
	private final Action[] d_actions;
	private final IEditor d_editor = new GridEditor();
	private GridList d_mgr;

	public GridManagerDlg(JFrame parent) {
		super(parent, Intl.intl("Edit Meshes"), true);
		// updateActions and init reach these actions by position, so the order New, Rename, third
		// entry must stay as it is.
		d_actions = new Action[] { new NewAction(), new RenameAction<>(this, Intl.intl("mesh")), new DeleteAction() };
		d_mgr = null;
		updateActions();
	}

	/**
	 * Meshes inside nested composites appear in one flat list, and the spinner positions count in
	 * this same flat order.
	 */
	@Override
	protected Collection<? extends Grid> getModelColl(GridList mgr) {
		return mgr.flatten();
	}

	@Override
	public void valueChanged(ListSelectionEvent ev) {
		super.valueChanged(ev);
		updateActions();
	}

	private class NewAction extends guiAction {
		public NewAction() {
			super(Intl.intl("New"));
		}

		public void actionPerformed(ActionEvent ev) {
			if (!preSave()) {
				return;
			}

			PyroMod domain = (PyroMod) d_mgr.getDomain();
			boolean done = false;
			// Cell edge length in metres used to size the first mesh.
			double cellLen = 0.25;

			// on failure, retry with a coarser cell size
			while (!done) {
				done = true;

				// A fresh name dialog is shown on every pass, so a retry asks the user again.
				NewDlg dlg = new NewDlg<>(d_mgr, Grid.class, Intl.intl("mesh"));

				try {
					if (dlg.doModal() == 1) {
						Grid grid = null;
						// Only the first mesh is fitted to the model geometry; later meshes get
						// the fixed default below.
						if (d_mgr.flatten().isEmpty()) {
							AABox gb = GeomUtil.getBounds(domain.getAllGeom());
							// The fit is skipped when the bounds are invalid or any extent is 0.01
							// or less, which avoids a degenerate mesh.
							if (gb.isValid() && gb.getWidth() > 0.01 && gb.getDepth() > 0.01 && gb.getHeight() > 0.01) {
								// Bounds are widened outward to whole metres, e.g. x from 0.3..4.2
								// becomes 0..5.
								AABox gbOut = new AABox(new Point3d(Math.floor(gb.getMinX()), Math.floor(gb.getMinY()),
										Math.floor(gb.getMinZ())),
										new Point3d(Math.ceil(gb.getMaxX()), Math.ceil(gb.getMaxY()), Math.ceil(gb.getMaxZ())));

								// Cells per axis: a 5 m width at 0.25 m gives 20, and the count is
								// never below 1.
								int nx = Math.max((int) Math.round(gbOut.getWidth() / cellLen), 1);
								int ny = Math.max((int) Math.round(gbOut.getDepth() / cellLen), 1);
								int nz = Math.max((int) Math.round(gbOut.getHeight() / cellLen), 1);
								grid = new Grid(dlg.getName(), new UnitPoint3D(gbOut.getMin(), SI.METER),
										new UnitPoint3D(gbOut.getMax(), SI.METER), nx, ny, nz);
							}
						}

						if (grid == null) {
							// The default is a 10 x 10 x 3 m box with 40 x 40 x 12 cells, which is
							// 0.25 m cells.
							grid = new Grid(dlg.getName(), new UnitPoint3D(new Point3d(0.0, 0.0, 0.0), SI.METER),
									new UnitPoint3D(new Point3d(10.0, 10.0, 3.0), SI.METER), 40, 40, 12);
						}

						try {
							((TaskManager) domain.getTaskManager()).exec(new AddTask<>(d_mgr, grid), Intl.intl("New Mesh"));
							getList().updateModelView(d_mgr);
							getList().select(grid);
							updateActions();
						} catch (Throwable t) {
							((TaskManager) domain.getTaskManager()).undo();
							throw t;
						}
					}
				} catch (Throwable t) {
					// Any throwable from the dialog, mesh construction or add grows the cell size
					// by 1.5 and loops: 0.25, then 0.375, then 0.5625.
					done = false;
					cellLen *= 1.5;
				}
			}
		}
	}

	public void updateActions() {
		d_actions[0].setEnabled(d_mgr != null);
		// Rename and the third action need both a list and a selected row.
		d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	}

	/**
	 * The list is stored before super.init so that the actions and editor refer to it.
	 */
	public void init(GridList grids, Grid grid) {
		d_mgr = grids;
		((RenameAction) d_actions[1]).init(d_mgr);
		super.init(d_mgr, d_editor, d_actions, grid);
		updateActions();
	}

	/**
	 * Returns the smallest cell edge over the three axes, measured in bbMax's unit; e.g. 10 m / 40
	 * cells = 0.25 and 3 m / 12 cells = 0.25, giving 0.25.
	 */
	private double getSmallCellLen(UnitPoint3D bbMin, UnitPoint3D bbMax, int nx, int ny, int nz) {
		return Math.min((bbMax.x(bbMax.getUnit()) - bbMin.x(bbMax.getUnit())) / nx,
				Math.min((bbMax.y(bbMax.getUnit()) - bbMin.y(bbMax.getUnit())) / ny,
						(bbMax.z(bbMax.getUnit()) - bbMin.z(bbMax.getUnit())) / nz));
	}

	/**
	 * Editor for a single mesh. The geometry comes from the GridPanel, and the description, color
	 * and advanced settings are kept in the surrounding controls.
	 */
	public class GridEditor implements IEditor<Grid>, ChangeListener {

		public GridEditor() {
			d_tabs = new JTabbedPane();
			d_tabs.addTab(Intl.intl("Properties"), d_panel);
			d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
			d_editorPanel = new guiPanel(new GridBagLayout());

			d_fyi = new guiTextField();
			d_spinner = new JSpinner();
			d_spinner.addChangeListener(this);
			d_spinner.setPreferredSize(new JButton("M").getPreferredSize());
			guiLabel spinLabel = new guiLabel(Intl.intl("Order / Priority") + ":");

			d_colorCB = new guiCheckBox(Intl.intl("Specify Color:"));
			d_colorBtn = new ColorButton(1);
			d_colorBtn.addObserver(d_editorPanel.getComm());

			guiLabel alignment = new guiLabel(Intl.intl("Mesh Alignment Test:"));
			d_alignQ = new guiLabel();
			d_alignQ.setFont(d_alignQ.getFont().deriveFont(java.awt.Font.BOLD));

			int row = 0;

			guiLabel fyi = new guiLabel(Intl.intl("Description:"));
			GridBagUtil.add(d_editorPanel, fyi, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_editorPanel, d_fyi, 1, row, 5, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
					GridBagConstraints.WEST);
			++row;

			GridBagUtil.add(d_editorPanel, spinLabel, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_editorPanel, d_spinner, 1, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			++row;

			GridBagUtil.add(d_editorPanel, d_colorCB, 0, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_editorPanel, d_colorBtn, 1, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			++row;

			GridBagUtil.add(d_editorPanel, alignment, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_editorPanel, d_alignQ, 1, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			++row;

			GridBagUtil.add(d_editorPanel, d_tabs, 0, row++, 3, 1, 0, 0, 6, 12, 1, 1.0, 1.0, GridBagConstraints.WEST);

			LinkStatus.link(d_colorCB, new Component[] { d_colorBtn });
			// With null, the editor starts disabled and empty until a mesh is selected.
			init(null);
		}

		public void init(Grid grid) {
			d_editorPanel.setEnabled(grid != null);

			d_panel.setValues(grid);
			// The description is cleared first, so a null mesh leaves no stale text.
			d_fyi.setText("");

			if (grid != null) {
				d_fyi.setText(grid.getFYI());
				updateSpinner(grid);
				Color color = grid.getColor();
				d_colorCB.setSelected(color != null);
				if (color != null) {
					d_colorBtn.setColor(color);
				}
				updateAlignmentQuality(grid);
				d_advancedPanel.load(Collections.singleton(grid));
			}

			d_editorPanel.setModified(false);
			getGridPanel().giveFocus();
		}

		/**
		 * Returns null when validation fails. Otherwise it writes the editor values straight into
		 * the given mesh without going through the TaskManager.
		 */
		public Grid preview(Grid grid) {
			if (!validateData(false, false)) {
				return null;
			}

			saveGrid(grid);
			return grid;
		}

		private void updateAlignmentQuality(Grid grid) {
			if (!grid.isEnabled()) {
				d_alignQ.setForeground(new Color(100, 100, 100));
				d_alignQ.setText(Intl.intl("Mesh Disabled, Test Skipped"));
				d_alignQ.setToolTipText("");
				return;
			}

			// The selected mesh is tested against the whole flattened list.
			Validator.Alignment alignment = Validator.getValidity(new ArrayList(d_mgr.flatten()), grid);
			if (alignment.isValid()) {
				d_alignQ.setForeground(new Color(0x00, 0x7C, 0x24));
				d_alignQ.setText(Intl.intl("Passed"));
				d_alignQ.setToolTipText("");
			} else {
				// Meshes that only touch and meshes that overlap while unaligned are reported
				// together under one heading.
				List<Grid> remaining = new ArrayList<>(alignment.unalignedTouch);
				remaining.addAll(alignment.unalignedOverlap);

				// the label lists only the first few names, the tooltip lists all of them
				String txt = Intl.intl("Failed: ");
				// With overlaps A, B, C and D, the label reads "A,B,..." and the tooltip reads
				// "A,B,C,D".
				int maxCt = 2;
				String tip = "";
				if (!alignment.alignedOverlap.isEmpty()) {
					String temp = "";
					String temp2 = "";
					for (int i = 0; i < alignment.alignedOverlap.size(); ++i) {
						String stmp = "";
						if (i != 0) {
							stmp += ",";
						}

						String stmp2 = stmp + alignment.alignedOverlap.get(i).getName();
						temp2 += stmp2;
						if (i < maxCt) {
							temp += stmp2;
						} else if (i == maxCt) {
							temp += ",...";
						}
					}

					txt = txt + String.format(Intl.intl("Overlaps with %s"), temp);
					tip = tip + String.format(Intl.intl("Overlaps with %s"), temp2);
				}

				if (!remaining.isEmpty()) {
					String temp = "";
					String temp2 = "";
					for (int i = 0; i < remaining.size(); ++i) {
						String stmp = "";
						if (i != 0) {
							stmp += ",";
						}

						String stmp2 = stmp + remaining.get(i).getName();
						temp2 += stmp2;
						if (i < maxCt) {
							temp += stmp2;
						} else if (i == maxCt) {
							temp += ",...";
						}
					}

					// Two spaced sections are separated by spacing only when both are present.
					if (!alignment.alignedOverlap.isEmpty()) {
						txt += "    ";
						tip += "    ";
					}
					txt = txt + String.format(Intl.intl("Unaligned with %s"), temp);
					tip = tip + String.format(Intl.intl("Unaligned with %s"), temp2);
				}

				// Orange marks a failure, green a pass and grey a disabled mesh.
				d_alignQ.setForeground(new Color(0xD9, 0x80, 0x0D));
				d_alignQ.setText(txt);
				d_alignQ.setToolTipText(tip);
			}
		}

		private void updateSpinner(Grid grid) {
			// The mesh must be in the list: a missing mesh gives value 0, which is below lo = 1,
			// and SpinnerNumberModel rejects it.
			int ix = Util.indexOf(d_mgr.flatten(), grid);
			int value = ix + 1;
			// The range is one step around the current 1-based position, clamped to 1..size; e.g.
			// with 5 meshes and index 2, value 3 gets range 2..4.
			int lo = Math.max(1, value - 1);
			int hi = Math.min(d_mgr.flatten().size(), value + 1);
			// A step of -1 makes the spinner's next value the lower position.
			d_spinner.setModel(new SpinnerNumberModel(value, lo, hi, -1));
		}

		public boolean isModified() {
			return d_editorPanel.isModified();
		}

		/**
		 * Builds a temporary mesh from the panel's geometry plus the name, description, color and
		 * advanced settings. It then copies that onto inoutGrid by running the imprint task
		 * directly, so nothing is recorded for undo.
		 */
		public void saveGrid(Grid inoutGrid) {
			Grid tmpGrid = d_panel.getGrid();
			tmpGrid.setName(inoutGrid.getName());
			tmpGrid.setFYI(d_fyi.getText());
			tmpGrid.setColor(d_colorCB.isSelected() ? d_colorBtn.getColor() : null);
			d_advancedPanel.save(Collections.singleton(tmpGrid));
			inoutGrid.taskImprint(tmpGrid).run();
		}

		public Grid commit(Grid grid) {
			assert grid != null;
			Grid oldGrid = grid;
			// Edits are gathered into a copy first, so the real mesh changes only through the
			// undoable imprint task below.
			Grid newGrid = new Grid(oldGrid.getName());
			saveGrid(newGrid);
			((PyroMod) (d_mgr.getDomain())).getTaskManager().exec(oldGrid.taskImprint(newGrid), Intl.intl("Apply Mesh Changes"));

			d_editorPanel.setModified(false);
			// Alignment is tested again because the applied edits may have moved or resized the
			// mesh.
			updateAlignmentQuality(oldGrid);
			return oldGrid;
		}

		public guiPanel getEditorPanel() {
			return d_editorPanel;
		}

		public void stateChanged(ChangeEvent e) {
			// The spinner shows a 1-based position, so it is converted to a 0-based index.
			int nDesiredIx = ((Integer) d_spinner.getValue()).intValue() - 1;
			Grid item = getList().getItem(getList().getSelectedIx());
			TaskManager taskMan = ((PyroMod) d_mgr.getDomain()).getTaskManager();
			int ct = 0;
			Grid prev = null;

			// find the mesh the selected one should follow, skipping the selected mesh itself
			for (Iterator<Grid> i = d_mgr.flatten().iterator(); i.hasNext() && ct < nDesiredIx;) {
				Grid curr = i.next();

				if (curr != item) {
					prev = curr;
					++ct;
				}
			}

			// With A,B,C,D, C selected and index 1, prev is A, and C is placed after A in A's
			// parent, giving A,C,B,D. With index 0, prev stays null and the mesh goes to the front
			// of the list.
			Composite parent = prev == null ? d_mgr : (Composite) prev.getParent();
			int index = prev == null ? 0 : parent.indexOf(prev) + 1;
			taskMan.exec(new ReorderObjectsTask(parent, index, item), Intl.intl("Reorder Meshes"));
			d_edix = nDesiredIx;

			// The list, the spinner range around the new position and the alignment text are
			// refreshed after the move.
			getList().updateModelView(d_mgr);
			updateSpinner(item);
			updateAlignmentQuality(item);
		}

		public void addObserver(Observer o) {
			d_editorPanel.addObserver(o);
		}

		public void removeObserver(Observer o) {
			d_editorPanel.removeObserver(o);
		}

		public GridPanel getGridPanel() {
			return d_panel;
		}

		private final JTabbedPane d_tabs;
		private final guiPanel d_editorPanel;
		private final guiTextField d_fyi;
		private final JSpinner d_spinner;
		private final guiCheckBox d_colorCB;
		private final ColorButton d_colorBtn;
		/**
		 * Geometry editor whose values are loaded by setValues and read back by getGrid.
		 */
		private final GridPanel d_panel = new GridPanel(0, 1);
		private final guiLabel d_alignQ;
		private final CustomFDSPanel d_advancedPanel = new CustomFDSPanel(6);
	}

	@Override
	public void update(Observable obj, Object hint) {
		super.update(obj, hint);
	}
}
