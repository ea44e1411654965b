/* Stand-in for the thunderheadeng Swing toolkit: a button that shows an image. */
package thunderheadeng.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;

/** Button showing a thumbnail of its image; observers hear each time it is marked modified (a new image). */
public class ImageBtn extends javax.swing.JButton implements Modifiable, IObservable
{
	private static final int THUMB = 48;

	private final ObservableProxy d_helper = new ObservableProxy(this);
	private IImage d_image;
	private boolean d_modified;

	public IImage getImage()
	{
		return d_image;
	}

	public void setImage(IImage image)
	{
		d_image = image;
		BufferedImage img = image == null ? null : image.toBufferedImage();
		setIcon(img == null ? null : new ImageIcon(img.getScaledInstance(THUMB, THUMB, Image.SCALE_SMOOTH)));
	}

	@Override
	public void addObserver(IObserver obs, boolean notifyNow)
	{
		d_helper.addObserver(obs, notifyNow);
	}

	@Override
	public void deleteObserver(IObserver obs)
	{
		d_helper.deleteObserver(obs);
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
		if (modified)
			d_helper.setChanged(true);
	}
}
