/*
 * Collects the name and base for a new boundary-condition surface. The constructor builds a
 * template combo that keeps only user-defined surfaces, a type combo of eight fresh surfaces (one
 * per surface kind), and a generated default name. Radio buttons choose between type and template
 * only when user surfaces exist. After doModal returns, the caller reads getName and getBaseMat,
 * while validateData rejects a name that is already registered or empty.
 */
package eltabex.gui.boundcond;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.gui.comboboxes.SurfaceComboBox;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

/**
 * A dialog for defining a new surface.
 * Serves to collect the required information to make a new surface.
 */

public class NewSurfaceDlg extends guiDialog {

	private SurfaceManager d_surfMgr = null;
	private guiTextField d_name = null;
	private guiComboBox<Surface> d_baseMat = null;
	private guiComboBox<Surface> d_surfType = null;

	public NewSurfaceDlg(Window w, SurfaceManager mgr, Surface defType) {
		super(w, Intl.intl("New Surface"), 9);
		d_surfMgr = mgr;
		// The loop below removes predefined surfaces from this combo, so only user surfaces remain
		// as templates.
		d_baseMat = getSurfCombo(d_surfMgr, defType);
		boolean userSurfs = false;
		// userSurfs turns true at the first non-predefined surface and decides both the template
		// combo's enabled state and the layout branch. For example, a manager holding only
		// predefined surfaces leaves it false and the template combo empty and disabled.
		for (Surface surf : d_surfMgr.flatten()) {
			if (surf.isPredefined())
				d_baseMat.removeItem(surf);
			else
				userSurfs = true;
		}

		// The manager must hold the inert predefined surface, because its colour is read for the
		// basic type entry.
		Surface inert = d_surfMgr.get(PredefSurf.INERT);
		d_surfType = new guiComboBox<Surface>();
		d_baseMat.setEnabled(userSurfs);
		d_surfType.setRenderer(this.new typeCBRenderer());
		// Each entry is a fresh surface named by the panel's type label, with its own display
		// colour and a default descriptor of that kind, and getBaseMat may return one as the base
		// to copy.
		d_surfType.addItem(
			new Surface(
				SurfacePanel.BASIC,
				inert.getColor(),
				null,
				Surface.newBasicDesc()));
		d_surfType.addItem(
			new Surface(
				SurfacePanel.BURNER,
				new Color(1f, 0f, 0f),
				null,
				new BurnerSurfDesc()));
		d_surfType.addItem(
			new Surface(
				SurfacePanel.GENERAL,
				new Color(1, 0.4f, 0),
				null,
				new GeneralSurfDesc()));
		d_surfType.addItem(
			new Surface(
				SurfacePanel.CONSTANT_TEMP,
				new Color(1, 0.4f, 0),
				null,
				new ConstantTempSurfDesc()));
		d_surfType.addItem(
			new Surface(
				SurfacePanel.SUPPLY,
				new Color(0.1f, 0.8f, 0.1f),
				null,
				new BlowerSurfDesc()));
		d_surfType.addItem(
			new Surface(
				SurfacePanel.EXHAUST,
				new Color(0.1f, 0.5f, 0.1f),
				null,
				new InFlowSurfDesc()));
		d_surfType.addItem(
			new Surface(
				SurfacePanel.LAYERED,
				new Color(146, 202, 166),
				null,
				new LayeredSurfDesc()));
		// The leak descriptor starts with a zone path whose two ends are null.
		d_surfType.addItem(
			new Surface(
				SurfacePanel.LEAK,
				new Color(127, 221, 255),
				null,
				new LeakSurfDesc(new ZonePath(null, null))));

		d_name = new guiTextField(generateUniqueName());

		//do layout
		guiPanel p = getDialogPane();
		p.setLayout(new GridBagLayout());
		// n is the grid row, and each field call post-increments it, so a label and its field
		// share a row.
		int n = 0;
		GridBagUtil.add(
			p,
			new guiLabel(Intl.intl("Surface Name") + ":"),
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
		// The radios appear only when a user surface can serve as a template.
		if (userSurfs) {
			guiRadioButton type =
				new guiRadioButton(Intl.intl("Surface Type") + ":");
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
				new guiRadioButton(Intl.intl("Template Surface") + ":");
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
			// Each radio is linked to its combo through LinkStatus, and the ButtonGroup keeps one
			// selected; the type radio starts selected.
			LinkStatus.link(template, new Component[] { d_baseMat });
			LinkStatus.link(type, new Component[] { d_surfType });
			ButtonGroup grp = new ButtonGroup();
			grp.add(type);
			grp.add(template);
			type.setSelected(true);
		} else {
			// Here only the type combo is shown under a plain label, and the template combo stays
			// disabled from the earlier setEnabled call, so getBaseMat returns the type selection.
			GridBagUtil.add(
				p,
				new guiLabel(Intl.intl("Surface Type") + ":"),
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
		}
	}

	//renderer for the surface type combo box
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

			// Null entries keep the superclass rendering, and other entries show their surface
			// name in the bold font.
			if ((Surface) o == null)
				return this;
			setText(((Surface) o).getName());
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
		// The duplicate check runs before the empty check, and each failure shows a message,
		// requests focus and returns false.
		if (nameInUse(d_name.getText())) {
			showMessageBox(
				Intl.intl("Surface name already in use.")
					+ "\n"
					+ Intl.intl("Each surface must have a unique name."));
			requestFocusHack();
			return false;
		}
		if (d_name.getText().length() < 1) {
			showMessageBox(Intl.intl("You must name the surface."));
			requestFocusHack();
			return false;
		}

		return true;
	}

	/**
	 * Build a sensible combo box for this situation.
	 */
	private guiComboBox<Surface> getSurfCombo(
		SurfaceManager mgr,
		Surface selection) {
		// The selection is passed to SurfaceComboBox, so the caller's surface becomes the default
		// template.
		return new SurfaceComboBox(mgr, selection);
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
	public Surface getBaseMat() {
		// The template selection wins while its combo is enabled; otherwise the type selection is
		// returned, and the result is null only if both combos are disabled.
		if (d_baseMat.isEnabled())
			return (Surface) d_baseMat.getSelectedItem();
		//else if template isnt an option, there is only one
		else if (d_surfType.isEnabled())
			return (Surface) d_surfType.getSelectedItem();
		return null;
	}

	// helper fns

	private String generateUniqueName() {
		// The domain is cast to PyroMod to reach its name registry for surfaces.
		return ((PyroMod) d_surfMgr.getDomain())
			.getNames(Surface.class)
			.generateName();
	}

	private boolean nameInUse(String name) {
		return ((PyroMod) d_surfMgr.getDomain())
			.getNames(Surface.class)
			.isRegistered(name);
	}

}
