/*
 * Edits a layer measuring device that can report layer height, lower temperature and upper
 * temperature. Each quantity gets an OutputInfo row: a checkbox enabling it and an alarm panel
 * shown only while the box is checked. load pushes the device's three MeasureOutInfo records into
 * the rows. save writes the three checkbox states through setMeasures and then each row's alarm
 * settings. Geometry is a line segment, there is no top-level alarm panel, and validation always
 * passes.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import eltabex.Intl;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.LineSegEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;

public class LayerMsrEditor extends ADevcEditor<LayerMeasurer> {

	private final LayerInfoDataPanel d_dataPanel = new LayerInfoDataPanel();

	public LayerMsrEditor() {
		// Loading a fresh device makes the rows start from that device's default measure states.
		load(new LayerMeasurer(Intl.intl("LAYER")));
	}

	@Override
	public String getDesc() {
		return Intl.intl("Layer Zoning Device");
	}

	@Override
	public String getDefName() {
		return Intl.intl("LAYER");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new LineSegEditor();
	}

	@Override
	public AlarmInfoPanel createAlarmPanel() {
		return null;
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}
	
	@Override
	public boolean validateData(Component parent, LayerMeasurer device,
			boolean showMessage, boolean takeFocus) {
		return true;
	}

	@Override
	public LayerMeasurer create() {
		// The empty name is left to be filled in by whoever uses the created device.
		return new LayerMeasurer("");
	}

	@Override
	public void load(LayerMeasurer device) {
		d_dataPanel.d_heightInfo.load(device.getHeightInfo());
		d_dataPanel.d_lowerTempInfo.load(device.getLowerTempInfo());
		d_dataPanel.d_upperTempInfo.load(device.getUpperTempInfo());
	}

	@Override
	public void save(LayerMeasurer device) {

		// The arguments go in the order height, lower, upper, which differs from the on-screen
		// order of height, upper, lower.
		device.setMeasures(d_dataPanel.d_heightInfo.d_enabled.isSelected(),
				d_dataPanel.d_lowerTempInfo.d_enabled.isSelected(),
				d_dataPanel.d_upperTempInfo.d_enabled.isSelected());
		
		// Alarm settings are saved for all three rows even when a row is unchecked, so a hidden
		// panel's current contents are still written.
		device.getHeightInfo().setAlarmInfo(
				d_dataPanel.d_heightInfo.d_alarmPanel.save());
		
		device.getLowerTempInfo().setAlarmInfo(
				d_dataPanel.d_lowerTempInfo.d_alarmPanel.save());
		
		device.getUpperTempInfo().setAlarmInfo(
				d_dataPanel.d_upperTempInfo.d_alarmPanel.save());

	}

	public class LayerInfoDataPanel extends guiPanel {

		private final OutputInfo d_heightInfo;
		private final OutputInfo d_lowerTempInfo;
		private final OutputInfo d_upperTempInfo;

		public LayerInfoDataPanel() {

			setLayout(new GridBagLayout());

			d_heightInfo = new OutputInfo(Intl.intl("Measure Layer Height"),
					Quantity.LAYER_HEIGHT.create());
			d_upperTempInfo = new OutputInfo(
					Intl.intl("Measure Upper Temperature"),
					Quantity.UPPER_TEMPERATURE.create());
			d_lowerTempInfo = new OutputInfo(
					Intl.intl("Measure Lower Temperature"),
					Quantity.LOWER_TEMPERATURE.create());

			// Rows are stacked height, upper temperature, lower temperature in grid rows 1 to 3.
			GridBagUtil.add(this, d_heightInfo, 0, 1, 2, 1, 0, 0, 6, 12, 0,
					0.0, 0.0, 17);
			GridBagUtil.add(this, d_upperTempInfo, 0, 2, 2, 1, 0, 0, 6, 12, 0,
					0.0, 0.0, 17);
			GridBagUtil.add(this, d_lowerTempInfo, 0, 3, 2, 1, 0, 0, 0, 12, 0,
					0.0, 0.0, 17);
			
			GridBagUtil.addGlue(this);
			
		}

		private class OutputInfo extends guiPanel {

			private final guiCheckBox d_enabled;
			private final AlarmInfoPanel d_alarmPanel;
			/**
			 * Kept so load can pass the same quantity the alarm panel was built with.
			 */
			private final IQuantity d_msr;

			public OutputInfo(String msrText, IQuantity msr) {

				super(new GridBagLayout());

				d_msr = msr;

				d_enabled = new guiCheckBox(msrText);
				d_alarmPanel = new AlarmInfoPanel(msr, 1);
				d_alarmPanel.setVisible(false);

				d_enabled.addItemListener(new ItemListener() {

					public void itemStateChanged(ItemEvent e) {

						// Showing or hiding the alarm panel changes the row's size, so the
						// enclosing window is repacked.
						d_alarmPanel.setVisible(d_enabled.isSelected());
						PyroGuiUtil.pack(OutputInfo.this);

					}

				});

				LinkStatus.link(d_enabled, new Component[] { d_alarmPanel });
				GridBagUtil
						.add(this, d_enabled, 0, 1, 1, 1, 0, 0, 6, 0, 0, 0, 0,
								17);
				GridBagUtil.add(this, d_alarmPanel, 0, 2, 1, 1, 0, 18, 0, 0, 0,
						0, 0, 17);
				GridBagUtil.addGlue(this);

			}

			/**
			 * When the measure is disabled, the alarm panel is not reloaded and keeps whatever it
			 * held before.
			 */
			private void load(MeasureOutInfo i) {

				d_enabled.setSelected(i.isEnabled());
				if (i.isEnabled())
					d_alarmPanel.load(d_msr, i.getAlarmInfo());

			}

		}

	}

}
