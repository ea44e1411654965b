/*
 * Collects the name and base for a new boundary-condition material. The constructor fills a
 * template combo from the manager, a type combo with a solid and a liquid starter material, and a
 * generated default name. When the manager holds materials, two radio buttons choose between type
 * and template; otherwise only the type combo is shown and the template combo is disabled. After
 * doModal returns, the caller reads getName and getBaseMat, while validateData rejects names that
 * are already registered or empty.
 */
package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.gui.comboboxes.MaterialComboBox;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

/**
 * A dialog for defining a new material.
 * Serves to collect the required information to make a new material.
 */

public class NewMaterialDlg extends guiDialog {

	private MaterialManager d_matMgr = null;
	private guiTextField d_name = null;
	private guiComboBox<Material> d_baseMat = null;
	private guiComboBox<Material> d_surfType = null;

	public NewMaterialDlg(Window w, MaterialManager mgr, Material defType) {
		super(w, Intl.intl("New Material"), 9);

		d_matMgr = mgr;
		d_baseMat = new MaterialComboBox(d_matMgr);
		// Preselects the material passed in, so the caller's current selection becomes the default
		// template.
		if (defType != null)
			d_baseMat.setSelectedItem(defType);

		d_surfType = new guiComboBox<Material>();
		// An empty manager leaves nothing to copy, so the template combo starts disabled.
		d_baseMat.setEnabled(!d_matMgr.flatten().isEmpty());
		d_surfType.setRenderer(this.new typeCBRenderer());
		// The starter entries are fresh materials named by the panel's type labels, and getBaseMat
		// may return one of them as the base to copy.
		d_surfType.addItem(
			new Material(
				MaterialPanel.SOLID,
				new SolidPyrolysis(),
				new ThermalProps()));
		d_surfType.addItem(
			new Material(
				MaterialPanel.LIQUID,
				new LiquidPyrolysis(),
				new ThermalProps()));

		// The default name comes from the domain's name registry for materials.
		d_name = new guiTextField(generateUniqueName());

		//do layout
		guiPanel p = getDialogPane();
		p.setLayout(new GridBagLayout());
		// n is the grid row, and each field call post-increments it, so a label and its field
		// share a row and the next pair goes one row down.
		int n = 0;
		GridBagUtil.add(
			p,
			new guiLabel(Intl.intl("Material Name") + ":"),
			0,
			n,
			1,
			1,
			0,
			0,
			6,
			12,
			0,
			0.0,
			0.0,
			17);
		GridBagUtil.add(p, d_name, 1, n++, 1, 1, 0, 0, 6, 0);
		if (!d_matMgr.flatten().isEmpty()) {
			guiRadioButton type =
				new guiRadioButton(Intl.intl("Material Type") + ":");
			GridBagUtil.add(
				p,
				type,
				0,
				n,
				1,
				1,
				0,
				0,
				6,
				12,
				0,
				0.0,
				0.0,
				17);
			GridBagUtil.add(p, d_surfType, 1, n++, 1, 1, 0, 0, 6, 0);
			guiRadioButton template =
				new guiRadioButton(Intl.intl("Template Material") + ":");
			GridBagUtil.add(
				p,
				template,
				0,
				n,
				1,
				1,
				0,
				0,
				6,
				12,
				0,
				0.0,
				0.0,
				17);
			GridBagUtil.add(p, d_baseMat, 1, n++, 1, 1, 0, 0, 6, 0);
			// Each radio is linked to its combo through LinkStatus, and the ButtonGroup keeps only
			// one radio selected; the type radio starts selected.
			LinkStatus.link(type, new Component[] { d_surfType });
			LinkStatus.link(template, new Component[] { d_baseMat });
			ButtonGroup grp = new ButtonGroup();
			grp.add(type);
			grp.add(template);
			type.setSelected(true);
		} else {
			//force to basic type material
			GridBagUtil.add(
				p,
				new guiLabel(Intl.intl("Material Type") + ":"),
				0,
				n,
				1,
				1,
				0,
				0,
				6,
				12,
				0,
				0.0,
				0.0,
				17);
			GridBagUtil.add(p, d_surfType, 1, n++, 1, 1, 0, 0, 6, 0);
			// With the template combo disabled, getBaseMat falls through to the selected starter
			// type.
			d_baseMat.setEnabled(false);
		}
	}

	//renderer for the material type combo box
	protected class typeCBRenderer extends DefaultListCellRenderer {
		private Font d_normalFont = new Font("Sans Serif", Font.BOLD, 11);

		public typeCBRenderer() {
		}

		public Component getListCellRendererComponent(
			JList list,
			Object o,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {
			super.getListCellRendererComponent(
				list,
				o,
				index,
				isSelected,
				cellHasFocus);
			// Null entries keep the default rendering from the superclass call, and other entries
			// show their material name in the bold font.
			if ((Material) o == null)
				return this;
			setText(((Material) o).getName());
			setFont(d_normalFont);
			return this;
		}
	}

	/**
	 * Require a valid name, non-dependent stuff in subclass.
	 */
	public boolean validateData(boolean all, boolean doErrorMsg) {
		if (!super.validateData(all, doErrorMsg))
			return false;
		// The duplicate check runs before the empty check. Either failure shows a message,
		// requests focus and returns false.
		if (nameInUse(d_name.getText())) {
			showMessageBox(
				Intl.intl("Material name already in use.")
					+ "\n"
					+ Intl.intl("Each material must have a unique name."));
			requestFocusHack();
			return false;
		}
		if (d_name.getText().length() < 1) {
			showMessageBox(Intl.intl("You must name the material."));
			requestFocusHack();
			return false;
		}

		return true;
	}

	/**
	 * No overriding necessary unless you need custom behavior in addition
	 * to base class behavior.
	 */
	public int doModal() {
		return super.doModal();
	}

	// getters/setters

	public String getName() {
		return d_name.getValue();
	}

	/**
	 * Returns null if (for some reason) there is no choice.
	 */
	public Material getBaseMat() {
		// For example, when materials exist and the template combo is enabled, its selection wins;
		// when there are none it is disabled and the starter type is returned. The result is null
		// only when both combos are disabled.
		if (d_baseMat.isEnabled())
			return (Material) d_baseMat.getSelectedItem();
		//else if template isnt an option, there is only one
		else if (d_surfType.isEnabled())
			return (Material) d_surfType.getSelectedItem();
		return null;
	}

	// helper fns

	private String generateUniqueName() {
		// The manager's domain is cast to PyroMod to reach its per-class name registry, and a
		// domain of another type would throw ClassCastException.
		return ((PyroMod) d_matMgr.getDomain())
			.getNames(Material.class)
			.generateName();
	}

	private boolean nameInUse(String name) {
		return ((PyroMod) d_matMgr.getDomain())
			.getNames(Material.class)
			.isRegistered(name);
	}

}
