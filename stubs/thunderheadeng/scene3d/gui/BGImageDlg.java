/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the background image dialog. */
package thunderheadeng.scene3d.gui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.util.Pair;

/**
 * Chooses a background image and places it: the corner of the image at a point of the model, the
 * image width as a length of the model, a turn about the vertical and an opacity. No preview is
 * drawn.
 */
public class BGImageDlg
{
	/** The colours the preview would be drawn in. */
	public enum Colors { AXIS, AXIS_BOX, AXIS_TEXT, BACKGROUND, ORIGIN }

	/** Chooses and loads image files. */
	public interface IImageLoader
	{
		/** @return the chosen file, or null */
		File choose(Component parent, File selFile);

		/** @return the image and its placement, or a null placement to choose one */
		Pair<Image, BGImageXform> load(File file) throws IOException;
	}

	/** An image, its placement and its opacity (0 clear to 1 opaque). */
	public static class ImageInfo
	{
		public final Image<?, ?> image;
		public final BGImageXform xform;
		public final float opacity;

		public ImageInfo(Image<?, ?> image, BGImageXform xform, float opacity)
		{
			this.image = image;
			this.xform = xform;
			this.opacity = opacity;
		}
	}

	private BGImageDlg()
	{
	}

	/**
	 * Lets the user choose and place an image.
	 *
	 * @param unit the length unit the placement is shown in
	 * @param current the image placed now, or null
	 * @return the image as placed, or null when cancelled or none is chosen
	 */
	public static ImageInfo editImage(Frame parent, Component view, ColorMgr colorMgr, Map<Colors, Object> colors,
		IImageLoader loader, Unit unit, IntermediateGraphicsXfer xfer, ImageInfo current)
	{
		Image<?, ?>[] image = { current != null ? current.image : null };
		BGImageXform old = current != null ? current.xform : null;
		double toModel = unit.getConverterTo(SI.METER).convert(1);
		JSpinner x = spinner(old != null ? old.anchorModel.x / toModel : 0, -1e9, 1e9);
		JSpinner y = spinner(old != null ? old.anchorModel.y / toModel : 0, -1e9, 1e9);
		JSpinner width = spinner(old != null ? old.distABModel / toModel : 10, 1e-9, 1e9);
		JSpinner angle = spinner(old != null ? Math.toDegrees(old.abAngle) : 0, -360, 360);
		JSpinner opacity = spinner(current != null ? current.opacity : 1, 0, 1);
		JLabel file = new JLabel(image[0] != null ? Intl.intl("(current image)") : Intl.intl("(none)"));
		JButton browse = new JButton(Intl.intl("Browse..."));
		browse.addActionListener(e -> {
			File f = loader.choose(view, null);
			if (f == null)
				return;
			try
			{
				image[0] = (Image<?, ?>)(Object)loader.load(f).v1;
				file.setText(f.getName());
			}
			catch (IOException ex)
			{
				JOptionPane.showMessageDialog(parent, ex.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
			}
		});

		JPanel p = new JPanel(new GridLayout(0, 2, 6, 4));
		p.add(browse);
		p.add(file);
		String u = " (" + unit + ")";
		addRow(p, Intl.intl("Corner X") + u, x);
		addRow(p, Intl.intl("Corner Y") + u, y);
		addRow(p, Intl.intl("Image width") + u, width);
		addRow(p, Intl.intl("Rotation (deg)"), angle);
		addRow(p, Intl.intl("Opacity (0-1)"), opacity);
		if (JOptionPane.showConfirmDialog(parent, p, Intl.intl("Background Image"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
			|| image[0] == null)
			return null;

		double z = old != null ? old.anchorModel.z : 0;
		double pixels = image[0].toBufferedImage().getWidth();
		BGImageXform xform = new BGImageXform(new Point2d(0, 0), new Point3d(value(x) * toModel, value(y) * toModel, z),
			new Point2d(0, 0), new Point2d(pixels, 0), value(width) * toModel, Math.toRadians(value(angle)));
		return new ImageInfo(image[0], xform, (float)value(opacity));
	}

	private static JSpinner spinner(double value, double min, double max)
	{
		return new JSpinner(new SpinnerNumberModel(Math.max(min, Math.min(max, value)), min, max, 0.1));
	}

	private static double value(JSpinner s)
	{
		return ((Number)s.getValue()).doubleValue();
	}

	private static void addRow(JPanel p, String label, Component c)
	{
		p.add(new JLabel(label));
		p.add(c);
	}
}
