/*
 * Edits one measurement statistic in a Swing panel: a read-only quantity description, a checkbox
 * for each statistic the quantity can output, and a card-switched geometry editor (box or whole
 * mesh, rectangle, or point), plus an advanced tab of custom properties. init copies a data object
 * into the widgets, and checkbox changes call updateGasGeomVis to pick the geometry card. save
 * copies the widgets back, building geometry from whichever card d_currentCard names. preview
 * calls save directly after validation, while commit defers save to a one-time task run by the
 * application task manager.
 */
package eltabex.gui.output;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.geom.Geometry;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.GridComboBox;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.Point3DPanel;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AOneTimeTask;

public class StatisticsPanel extends guiPanel implements IEditor<IMeasurementStat> {

	private final PyroMod d_model;

	private final guiTextField d_msrField;

	/**
	 * Keyed by output ID in insertion order, so the checkbox rows and the saved stats list both
	 * follow the order of the addStatCB calls; lookups by an ID that was never registered return
	 * null.
	 */
	private final LinkedHashMap<Integer, StatCB> d_stats;

	private final guiRadioButton d_boxRB, d_gridRB;

	private final GridComboBox d_gridCombo;

	private final AABoxGeomEditor d_boxPanel;

	private final AARectangleEditor d_rectPanel;

	private final Point3DPanel d_pointPanel;

	private final guiPanel d_geomPanel;

	private final CardLayout d_geomLayout;

	/**
	 * Records the card on show, since CardLayout offers no getter for it; save relies on it to
	 * decide which geometry to build.
	 */
	private String d_currentCard;

	private final CustomFDSPanel d_customProps;

	private final static String CARD_VOL = "CV";

	private final static String CARD_AREA = "CA";

	private final static String CARD_POINT = "CP";

	public StatisticsPanel(PyroMod model) {

		d_model = model;

		d_msrField = new guiTextField();
		d_msrField.setEnabled(false);
		d_msrField.setColumns(30);

		d_gridRB = new guiRadioButton(Intl.intl("Record in an entire mesh:"));
		d_boxRB = new guiRadioButton(Intl.intl("Record in a volume:"));
		d_gridCombo = new GridComboBox(model.getGridManager());
		d_boxPanel = new AABoxGeomEditor(false, true);

		// geometry panels
		final TitleSeparator sep = new TitleSeparator(Intl.intl("Recording Area"));

		d_rectPanel = new AARectangleEditor(false);

		d_pointPanel = new Point3DPanel(Intl.intl("Recording Location"));

		// button groups
		new guiButtonGroup(new AbstractButton[] { d_gridRB, d_boxRB });

		// links
		LinkStatus.link(d_gridRB, new Component[] { d_gridCombo });
		LinkStatus.link(d_boxRB, new Component[] { d_boxPanel });

		// add stats to list
		d_stats = new LinkedHashMap<Integer, StatCB>();
		// Each ID is a distinct power of two, from 65536 (2^16) up to 16777216 (2^24); the same
		// number is the map key, the value checked by QuantityUtil.canOutputAll and the value
		// written into the saved stats list.
		addStatCB(Intl.intl("Minimum"), 65536);
		addStatCB(Intl.intl("Maximum"), 131072);
		addStatCB(Intl.intl("Mean"), 262144);
		addStatCB(Intl.intl("Volume Mean"), 524288);
		addStatCB(Intl.intl("Mass Mean"), 1048576);
		addStatCB(Intl.intl("Volume Integral"), 2097152);
		addStatCB(Intl.intl("Area Integral"), 4194304);
		addStatCB(Intl.intl("Surface Integral"), 8388608);
		addStatCB(Intl.intl("Time Integral"), 16777216);

		// first panel
		final guiLabel colLabel = new guiLabel(Intl.intl("Quantity:"));
		final TitleSeparator ts1 = new TitleSeparator(Intl.intl("Statistics"));

		guiPanel panel1 = new guiPanel(new GridBagLayout());

		int gridy = 0;
		GridBagUtil.add(panel1, colLabel, 0, ++gridy, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel1, d_msrField, 1, gridy, 1, 1, 0, 0, 6, GridBagConstraints.NONE,
				GridBagConstraints.HORIZONTAL, 1, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel1, ts1, 0, ++gridy, 10, 1, 0, 0, 6, GridBagConstraints.NONE,
				GridBagConstraints.HORIZONTAL, 1, 0.0, GridBagConstraints.WEST);
		// Label and field take row 1 and the separator row 2, so the nine checkboxes fill rows 3
		// to 11 and the geometry panel added later lands on row 12.
		for (final StatCB cb : d_stats.values()) {
			GridBagUtil.add(panel1, cb, 0, ++gridy, 2, 1, 0, 12, 6, GridBagConstraints.NONE,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}

		// volume panel: box or entire mesh
		final guiPanel bPanel = new guiPanel(new GridBagLayout());
		int row = 0;
		GridBagUtil.add(bPanel, d_boxRB, 0, row++, 10, 1, 0, 0, 6, GridBagConstraints.NONE,
				GridBagConstraints.HORIZONTAL, 1, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(bPanel, d_boxPanel, 0, row++, 10, 1, 0, 12, 6,
				GridBagConstraints.NONE, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		// The mesh radio button and the combo share one row so the combo sits to the right of the
		// button.
		GridBagUtil.add(bPanel, d_gridRB, 0, row, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(bPanel, d_gridCombo, 1, row++, 10, 1, 0, 0, 0, GridBagConstraints.NONE,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.addGlue(bPanel);

		// area panel
		final guiPanel rPanel = new guiPanel(new GridBagLayout());
		row = 0;
		GridBagUtil.add(rPanel, sep, 0, row++, 10, 1, 0, 0, 6, GridBagConstraints.NONE,
				GridBagConstraints.HORIZONTAL, 1, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(rPanel, d_rectPanel, 0, row++, 10, 1, 0, 12, 0, GridBagConstraints.NONE,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.addGlue(rPanel);

		if (d_pointPanel.getLayout() instanceof GridBagLayout) {
			GridBagUtil.addGlue(d_pointPanel);
		}

		// layer the panels
		d_geomLayout = new CardLayout();
		d_geomPanel = new guiPanel(d_geomLayout);
		d_geomPanel.add(bPanel, CARD_VOL);
		// Each card is both added to the panel and registered with the layout under the same name,
		// which is the name later passed to show().
		d_geomLayout.addLayoutComponent(bPanel, CARD_VOL);
		d_geomPanel.add(rPanel, CARD_AREA);
		d_geomLayout.addLayoutComponent(rPanel, CARD_AREA);
		d_geomPanel.add(d_pointPanel, CARD_POINT);
		d_geomLayout.addLayoutComponent(d_pointPanel, CARD_POINT);
		// Matches the initial state where neither Time Integral nor Area Integral is checked.
		d_currentCard = CARD_VOL;

		// default settings
		d_boxRB.setSelected(true);

		GridBagUtil.add(panel1, d_geomPanel, 0, ++gridy, 10, 1, 0, 0, 0, GridBagConstraints.NONE,
				GridBagConstraints.HORIZONTAL, 1.0, 1.0, GridBagConstraints.WEST);

		GridBagUtil.addGlue(panel1);

		// custom properties panel
		d_customProps = new CustomFDSPanel(3 * 2);

		// main panel
		panel1.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JTabbedPane jtp = new JTabbedPane();
		jtp.addTab(Intl.intl("Properties"), panel1);
		jtp.addTab(Intl.intl("Advanced"), d_customProps);
		setLayout(new BorderLayout());
		add(jtp, BorderLayout.CENTER);
		jtp.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(panel1, d_customProps));

		// load
		init(null);
	}

	@Override
	public IMeasurementStat preview(IMeasurementStat dataObj) {
		// On failed validation the object is left untouched; on success it is written directly,
		// not through the task manager as commit does.
		if (!validateData(false, false)) {
			return null;
		}
		save(dataObj);
		return dataObj;
	}

	private void addStatCB(String name, int stat) {
		final StatCB cb = new StatCB(name, stat);
		d_stats.put(Integer.valueOf(stat), cb);
		// Every toggle re-runs the card selection, so the geometry editor tracks the checked
		// statistics live.
		cb.addItemListener(d_cbList);
	}

	private final ItemListener d_cbList = new ItemListener() {

		@Override
		public void itemStateChanged(ItemEvent event) {
			updateGasGeomVis();
		}

	};

	private void updateGasGeomVis() {
		// Time Integral wins over Area Integral: with both checked the point card shows; with only
		// Area Integral the rectangle; with neither the volume card.
		final boolean v1 = d_stats.get(Integer.valueOf(16777216)).isSelected();
		final boolean v2 = d_stats.get(Integer.valueOf(4194304)).isSelected();
		if (v1) {
			// show point selector
			d_geomLayout.show(d_geomPanel, CARD_POINT);
			d_currentCard = CARD_POINT;
		} else {
			if (v2) {
				// show rectangle
				d_geomLayout.show(d_geomPanel, CARD_AREA);
				d_currentCard = CARD_AREA;
			} else {
				// show box or grid
				d_geomLayout.show(d_geomPanel, CARD_VOL);
				d_currentCard = CARD_VOL;
			}
		}

		// disable grid if user has no grids
		d_gridRB.setEnabled(!d_model.getGridManager().flatten().isEmpty());
		if (!d_gridRB.isEnabled()) {
			d_gridRB.setToolTipText(Intl.intl("There are no meshes currently in the model."));
		}
	}

	private static class StatCB extends guiCheckBox {

		public final int outputID;

		public StatCB(String label, int outputID) {
			super(label);
			this.outputID = outputID;
		}

	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public void init(IMeasurementStat dataObj) {
		// With no object the whole panel is disabled and the quantity stays null, which keeps
		// every checkbox visible below.
		setEnabled(dataObj != null);
		final IQuantity quantity = (dataObj != null) ? dataObj.getQuantity() : null;

		// name
		d_msrField.setEnabled(false);
		d_msrField.setValue("");

		// stats
		for (final StatCB cb : d_stats.values()) {
			// Statistics the quantity cannot output are hidden; save skips hidden boxes even if
			// they were left selected.
			cb.setVisible((quantity != null) ? QuantityUtil.canOutputAll(quantity.get(), cb.outputID) : true);
			cb.setSelected(false);
		}

		if (dataObj != null) {
			d_msrField.setValue(dataObj.getQuantity().getDescription());

			// Each stored ID must be one of the nine registered IDs; any other value gives a null
			// lookup and a NullPointerException.
			for (final Integer i : dataObj.getStats()) {
				d_stats.get(i).setSelected(true);
			}
			// Run after the checkboxes are set so the shown card matches the stored statistics
			// before the geometry is loaded into it.
			updateGasGeomVis();

			// geometry
			IGeom box = dataObj.getGeom().flatten().getLocalGeom();
			if (box instanceof AARectangle) {
				assert d_rectPanel.isVisible();
				d_rectPanel.load((AARectangle) box);
			} else if (box instanceof AABoxGeom) {
				assert d_boxPanel.isVisible();
				d_boxPanel.load((AABoxGeom) box);
				// Only the volume card has a box/mesh choice, so only these two branches set a
				// radio button.
				d_boxRB.setSelected(true);
			} else if (box instanceof StatGeom.GridGeom) {
				assert d_boxPanel.isVisible();
				d_gridCombo.setSelectedItem(((StatGeom.GridGeom) box).grid);
				d_gridRB.setSelected(true);
			} else if (box instanceof Point) {
				assert d_pointPanel.isVisible();
				final Point pt = (Point) box;
				d_pointPanel.load(new UnitPoint3D(pt.loc, Geometry.LU));
			}

			// custom props
			d_customProps.load(dataObj);
		}

		// finished
		setModified(false);
	}

	@Override
	public IMeasurementStat commit(final IMeasurementStat dataObj) {

		// save data in a task
		final AOneTimeTask task = new AOneTimeTask() {

			@Override
			public void run() {
				save(dataObj);
			}

		};

		// commit data
		EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Edit Statistic"));
		setModified(false);

		// done
		return dataObj;
	}

	private void save(IMeasurementStat dataObj) {
		// stats
		List<Integer> stats = new ArrayList<Integer>(d_stats.size());
		for (final StatCB cb : d_stats.values()) {
			// Only visible and selected boxes count, in map order; checking Minimum and Mean gives
			// [65536, 262144].
			if (cb.isVisible() && cb.isSelected()) {
				stats.add(Integer.valueOf(cb.outputID));
			}
		}
		dataObj.setStats(stats);

		// geometry
		IGeom localGeom = null;
		// Reference comparison works because d_currentCard is only ever assigned one of the three
		// constant strings.
		if (d_currentCard == CARD_POINT) {
			final UnitPoint3D pt = d_pointPanel.save();
			localGeom = new Point(pt.getPoint3dValue(Geometry.LU));
		} else if (d_currentCard == CARD_AREA) {
			localGeom = d_rectPanel.saveData();
		} else if (d_currentCard == CARD_VOL) {
			// With the box radio selected the box editor supplies the shape; otherwise the grid
			// selected in the combo is wrapped in a GridGeom.
			if (d_boxRB.isSelected()) {
				localGeom = d_boxPanel.save();
			} else {
				Grid gasGrid = (Grid) d_gridCombo.getSelectedItem();
				localGeom = new StatGeom.GridGeom(gasGrid);
			}
		}
		// The local shape is wrapped in a geometry node before storing, which init undoes with
		// flatten().getLocalGeom().
		dataObj.setGeom(GeomNodeUtil.newNode(localGeom));

		// custom props
		d_customProps.save(dataObj);
	}

}
