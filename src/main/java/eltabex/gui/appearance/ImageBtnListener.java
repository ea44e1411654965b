/*
 * Lets the user replace the image on an ImageBtn: an action from such a button opens a file
 * chooser at its current image file, loads the chosen file and, when a different image comes back,
 * puts it on the button and marks it modified.
 */
package eltabex.gui.appearance;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.SwingUtilities;

import eltabex.EltaBex;
import eltabex.domain.appearance.MaterialDB;

import thunderheadeng.gui.ImageBtn;
import thunderheadeng.image.IImage;

public class ImageBtnListener implements ActionListener {

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src instanceof ImageBtn)
			chooseNewImage((ImageBtn) src);
	}

	public boolean chooseNewImage(ImageBtn btn) {
		IImage image = btn.getImage();
		// Only an existing file seeds the chooser; otherwise it opens with null.
		File f =
			(image != null && new File(image.getFilename()).exists()
				? new File(image.getFilename())
				: null);
		f =
			EltaBex.getFilenames().getOpenFile(
				SwingUtilities.getWindowAncestor(btn),
				f,
				EltaBex
					.getApp()
					.getMediator()
					.getAppearances()
					.getFileFilters());
		if (f == null)
			return false;
		IImage loaded = MaterialDB.loadImage(f.getAbsolutePath());
		if (loaded == null)
			return false;
		// This is a reference comparison, so getting back the very image already shown leaves the
		// button unmodified but still returns true.
		if (loaded != btn.getImage()) {
			btn.setImage(loaded);
			btn.setModified(true);
		}
		return true;
	}

}
