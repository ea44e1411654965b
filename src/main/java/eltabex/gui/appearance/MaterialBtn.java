package eltabex.gui.appearance;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.appearance.Material;
import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;

/**
 * Button that shows an appearance material and lets the user pick another one.
 */
public class MaterialBtn
	extends JButton
	implements Modifiable, IObservable, ActionListener {

	private final boolean d_allowNull;
	private final ObservableProxy d_helper;
	private boolean d_modified;
	/**
	 * Held weakly, so the button does not keep a material alive; getMaterial may return null once
	 * it has been collected.
	 */
	private WeakReference<Material> d_material;
	private boolean d_multiple;

	/**
	 * Constructor takes a flag whether the NULL material is allowed.
	 */
	public MaterialBtn(boolean allowsNull) {
		super(Intl.intl("<multiple>"));
		// The button is sized with the "<multiple>" text and side margins of 3, then the text is
		// cleared, so the width stays fixed when switching modes.
		Insets margin = this.getMargin();
		this.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
		this.setPreferredSize(this.getPreferredSize());
		this.setText("");
		d_allowNull = allowsNull;
		PyroGuiUtil.initButton(this, (Material) null);
		d_helper = new ObservableProxy(this);
		d_modified = false;
		d_material = new WeakReference<Material>(null);
		d_multiple = false;
		this.addActionListener(this);
	}

	/**
	 * From IObservable.
	 */
	public void addObserver(IObserver obs, boolean notifyNow) {
		d_helper.addObserver(obs, notifyNow);
	}
	/**
	 * From IObservable.
	 */
	public void deleteObserver(IObserver obs) {
		d_helper.deleteObserver(obs);
	}

	/**
	 * From Modifiable.
	 */
	public boolean isModified() {
		return d_modified;
	}
	/**
	 * From Modifiable.
	 */
	public void setModified(boolean flag) {
		if (d_modified == flag)
			return;
		d_modified = flag;
		// Only the change to modified notifies observers; clearing the flag stays silent.
		if (d_modified)
			d_helper.setChanged(true);
	}

	/**
	 * Return the material, or null if none is set or there are
	 * multiple materials set.
	 */
	public Material getMaterial() {
		return d_material.get();
	}

	/**
	 * Set the material shown, switching to that material from
	 * multiple mode or another material.
	 */
	public void setMaterial(Material mat) {
		set(mat, false);
	}

	/**
	 * Return the multiple state.
	 */
	public boolean isMultiple() {
		return d_multiple;
	}

	/**
	 * Set to multiple mode, switching from material mode or another
	 * multiple set.
	 */
	public void setMultiple() {
		set(null, true);
	}

	/**
	 * Programmatic changes reset the modified flag to false; actionPerformed sets it back to true
	 * after a user pick.
	 */
	private void set(Material mat, boolean multiple) {
		if (!isDifferent(mat, multiple))
			return;
		d_material = new WeakReference<Material>(mat);
		d_multiple = multiple;
		//redo tool tip
		updateInfo();
		setModified(false);
		repaint();
	}

	private boolean isDifferent(Material mat, boolean multiple) {
		// Multiple mode has no material, so it differs only when not already multiple; a material
		// differs if we were multiple or the reference changed.
		if (multiple)
			return !d_multiple;
		else
			return d_multiple || getMaterial() != mat;
	}

	/**
	 * ActionListener interface.  Shows a MaterialDlg, then updates
	 * as according to result.
	 */
	public void actionPerformed(ActionEvent e) {
		PyroMod mod = (PyroMod) EltaBex.getApp().getMediator();
		Material defMat = d_material.get();
		MaterialDlg md =
			new MaterialDlg(
				EltaBex.getApp().getActiveFrame(),
				Intl.intl("Pick an Appearance"),
				mod.getAppearances(),
				defMat,
				d_allowNull);
		// Any result but 1 counts as cancelled and leaves the button unchanged.
		if (md.doModal() != 1)
			return;
		//get chosen material
		Material entry = md.getSelectedEntry();
		if (isDifferent(entry, false)) {
			setMaterial(entry);
			setModified(true);
		}
	}

	/**
	 * Update the GUI to the current set of data.
	 */
	protected void updateInfo() {
		if (isMultiple()) {
			setText(Intl.intl("<multiple>"));
			setToolTipText(null);
		} else {
			setText("");
			PyroGuiUtil.initButton(this, d_material.get());
		}
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// In multiple mode only the "<multiple>" text is drawn, with no material swatch.
		if (d_multiple)
			return;
		if (g == null)
			return;
		Graphics clipped = g.create();
		Dimension size = getSize();
		Insets insets = getInsets();
		// The smaller of the left and bottom insets is used on all four sides, so the swatch stays
		// inside the border.
		int inset = Math.min(insets.left, insets.bottom);
		clipped.setClip(inset, inset, size.width - 2 * inset, size.height - 2 * inset);
		PyroGuiUtil.paintComponent(this, clipped, getMaterial());
		clipped.dispose();
	}

}
