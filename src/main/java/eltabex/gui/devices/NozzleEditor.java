/*
 * Edits a nozzle, whose only data is a spray model picked from a combo box filled with the
 * domain's spray models. create builds an unnamed nozzle using the current selection. load selects
 * the nozzle's spray model, and save writes the selection back. The Edit button opens the selected
 * model through Actions.editSprayModel. If nothing is selected afterwards while the combo still
 * has items, the first liquid-type model is picked. Geometry is edited as a free point.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class NozzleEditor extends ADevcEditor<Nozzle> {

	private final NozzleDataPanel d_dataPanel;

	public NozzleEditor(PyroMod domain) {
		d_dataPanel = new NozzleDataPanel(domain);
	}

	@Override
	public String getDesc() {
		return Intl.intl("Nozzle");
	}

	@Override
	public String getDefName() {
		return Intl.intl("NOZZLE");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

	@Override
	public boolean validateData(Component parent, Nozzle device, boolean showMessage,
			boolean takeFocus) {
		// Always passes here; a missing spray model is caught by NozzleDataPanel.validateData.
		return true;
	}

	@Override
	public Nozzle create() {
		// The spray model is whatever the combo shows, and is null when nothing is selected.
		return new Nozzle("", d_dataPanel.getSprayModel());
	}

	@Override
	public void load(Nozzle device) {
		d_dataPanel.setSprayModel(device);
	}

	@Override
	public void save(Nozzle device) {
		device.setSprayModel(d_dataPanel.getSprayModel());
	}

	public class NozzleDataPanel extends guiPanel {

		private final SprayModelComboBox d_sprayCombo;

		public NozzleDataPanel(PyroMod domain) {

			setLayout(new GridBagLayout());

			d_sprayCombo = new SprayModelComboBox(domain.getSprayModels());
			// Pins the minimum width to the preferred size so the grid bag layout cannot squeeze
			// the combo narrower than its contents.
			d_sprayCombo.setMinimumSize(d_sprayCombo.getPreferredSize());

			JButton editSprayBtn = new JButton(Intl.intl("Edit") + "...");
			editSprayBtn.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {

					Actions.editSprayModel((SprayModel) d_sprayCombo
							.getSelectedItem());
					
					// Editing can leave the combo without a selection. The first liquid model is
					// then reselected, but only if any items remain.
					if (d_sprayCombo.getSelectedItem() == null
							&& d_sprayCombo.getItemCount() > 0) {
						d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
					}
					
				}

			});

			// A new editor starts on the first liquid-type spray model.
			d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
			
			GridBagHelper helper = new GridBagHelper(this);
			helper.addRow(Intl.intl("Spray Type:"), d_sprayCombo, editSprayBtn);
			helper.finalizeRows();

		}

		public SprayModel getSprayModel() {
			return (SprayModel) d_sprayCombo.getSelectedItem();
		}

		public void setSprayModel(Nozzle noz) {
			d_sprayCombo.setSelectedItem(noz.getSprayModel());
		}
		
		public boolean validateData(boolean showWarning, boolean takeFocus) {

			if (!super.validateData(showWarning, takeFocus))
				return false;

			// A null selection means no spray model is chosen, and the panel is reported invalid.
			if (d_sprayCombo.getSelectedItem() == null) {

				if (showWarning)
					guiDialog.showInvalidEntryMessage(this,
							Intl.intl("Please choose a spray type."));

				if (takeFocus)
					d_sprayCombo.requestFocus();

				return false;
			}
			
			return true;
		}


	}

}
