/*
 * Edits one HeatLinkModel in two tabs. The Properties tab holds a read-only ID, a description, an
 * optional initial temperature, an activation temperature and a response time index. The Advanced
 * tab holds a CustomFDSPanel. init copies a model into the fields and save copies the fields back.
 * commit runs save as a one-time task on the mediator's task manager and then clears the modified
 * flag. preview writes straight into the given model. The panel starts disabled, and init enables
 * it only for a non-null model.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.gui.CustomFDSPanel;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiConstUnitDoubleField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;

public class HeatLinkModelPanel extends guiPanel implements
		IEditor<HeatLinkModel> {

	private final HeatLinkModelMgr d_heatLMMgr;
	private final UnitSystem d_currentUS;

	private final guiCheckBox d_initTempCB;
	private final ValueField<UnitDouble> d_initTemp;
	private final ValueField<UnitDouble> d_activTemp;
	private final guiConstUnitDoubleField d_respTimeInd;
	private final guiTextField d_name;
	private final guiTextField d_fyi;
	private final CustomFDSPanel d_customPnl = new CustomFDSPanel(6);
	private final guiDialog d_parent;

	public HeatLinkModelPanel(guiDialog parent) {

		EltaBex app = EltaBex.getApp();
		d_heatLMMgr = app.getMediator().getHeatLinkModels();
		d_currentUS = app.getUnitSystem();
		d_parent = parent;

		d_name = new guiTextField();
		// The ID is display-only; save never writes the name back.
		d_name.setEditable(false);
		d_fyi = new guiTextField();

		setLayout(new GridBagLayout());

		d_initTempCB = new guiCheckBox(Intl.intl("Initial Temperature") + ":");
		d_initTemp = ValueFields.udFld(UnitSystem.getSource(1));
		d_activTemp = ValueFields.udFld(UnitSystem.getSource(1));
		d_respTimeInd = new guiConstUnitDoubleField(UnitSystem.getSource(3)
				.getUnit());

		guiLabel actTempLbl = new guiLabel(Intl.intl("Activation Temperature")
				+ ":");
		guiLabel RTILbl = new guiLabel(Intl.intl("Response Time Index") + ":");
		guiLabel RTIUnitLbl = new guiLabel(d_respTimeInd.getUnit().toString());

		guiPanel dataPnl = new guiPanel(new GridBagLayout());
		int rowIx = 0;

		GridBagUtil.add(dataPnl, new guiLabel(Intl.intl("Heat Detector Model ID") + ":"),
				0, rowIx, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(dataPnl, d_name, 1, rowIx++, 3, 1, 0, 0, 6, 1, 2,
				1.0, 0.0, 17);

		GridBagUtil.add(dataPnl, new guiLabel(Intl.intl("Description") + ":"),
				0, rowIx, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(dataPnl, d_fyi, 1, rowIx++, 3, 1, 0, 0, 6, 1, 2,
				1.0, 0.0, 17);

		GridBagUtil.add(dataPnl, d_initTempCB, 0, rowIx, 1, 1, 0, 0, 6, 12, 0,
				0.0, 0.0, 17);
		GridBagUtil.add(dataPnl, d_initTemp, 1, rowIx++, 1, 1, 0, 0, 6, 12, 0,
				0.0, 0.0, 17);

		GridBagUtil.add(dataPnl, actTempLbl, 0, rowIx, 1, 1, 0, 0, 6, 12, 0,
				0.0, 0.0, 17);
		GridBagUtil.add(dataPnl, d_activTemp, 1, rowIx++, 1, 1, 0, 0, 6, 12, 0,
				0.0, 0.0, 17);

		GridBagUtil.add(dataPnl, RTILbl, 0, rowIx, 1, 1, 0, 0, 6, 12, 0,
				0.0, 0.0, 17);
		GridBagUtil.add(dataPnl, d_respTimeInd, 1, rowIx, 1, 1, 0, 0, 6, 12, 0,
				0.0, 0.0, 17);
		GridBagUtil.add(dataPnl, RTIUnitLbl, 2, rowIx++, 1, 1, 0, 0, 6, 12, 0,
				0.0, 0.0, 17);

		GridBagUtil.addGlue(dataPnl);
		// Ties the initial temperature field to the state of its checkbox.
		LinkStatus.link(d_initTempCB, new Component[] { d_initTemp });

		dataPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(Intl.intl("Properties"), dataPnl);
		tabs.addTab(Intl.intl("Advanced"), d_customPnl);
		// Replaces the grid bag layout set earlier, so the tab pane fills the whole panel.
		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);

		// Loading a blank-named model fills the fields with defaults. The panel is then disabled
		// and marked unmodified, so nothing counts as an edit until init is called with a real
		// model.
		init(new HeatLinkModel(""));
		setEnabled(false);
		setModified(false);

	}

	@Override
	public HeatLinkModel commit(final HeatLinkModel mdl) {

		// The anonymous task captures the final mdl, so the task manager saves into the same
		// instance that commit returns.
		AOneTimeTask save = new AOneTimeTask() {

			public void run() {

				save(mdl);

			}

		};

		EltaBex.getApp().getMediator().getTaskManager()
				.exec(save, Intl.intl("Edit Heat Detector Model"));

		// Cleared only after exec, so the editor stops reporting unsaved changes once the save
		// task has run.
		setModified(false);
		return mdl;

	}

	private void save(HeatLinkModel mdl) {

		mdl.setFYI(d_fyi.getText());

		// initTemp stays null when the box is unchecked, and setInitialTemp then receives null.
		// init maps that null back to an unchecked box.
		UnitDouble initTemp = null;
		if (d_initTempCB.isSelected())
			initTemp = d_initTemp.getValue();

		mdl.setActivationTemp((d_activTemp.getValue()));
		mdl.setRti((d_respTimeInd.getValue()));
		mdl.setInitialTemp(initTemp);

		// The Advanced tab writes its own values into the same model after the property fields.
		d_customPnl.save(mdl);

	}

	@Override
	public guiPanel getEditorPanel() {

		return this;

	}

	public void init(HeatLinkModel mdl) {

		// A null model disables the panel and leaves the fields as they were, but the modified
		// flag is still cleared below.
		setEnabled(mdl != null);

		if (mdl != null) {

			d_name.setText(mdl.getName());
			d_fyi.setText(mdl.getFYI());
			if (mdl.getInitialTemp() != null) {
				d_initTempCB.setSelected(true);
				d_initTemp.setValue(mdl.getInitialTemp());
			} else {
				d_initTempCB.setSelected(false);
				// With no stored initial temperature, the field shows 20 °C and the box is
				// cleared. Because save ignores the field while it is unchecked, this default is
				// written only if the user checks the box.
				d_initTemp.setValue(new UnitDouble(20.0, SI.CELSIUS));
			}
			
			d_activTemp.setValue(mdl.getActivationTemp());
			d_respTimeInd.setValue(mdl.getRti());
			d_customPnl.load(mdl);

		}

		setModified(false);

	}

	@Override
	public HeatLinkModel preview(HeatLinkModel k) {

		// Writes the current field values into k directly, with no task and no change to the
		// modified flag.
		save(k);
		return k;

	}

}
