/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the 3D view panel. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * The panel of the 3D view: a plain panel of the size it is given, with the layers it would draw.
 * Like the native view, it takes the keyboard focus when clicked, so that the tools get the keys.
 */
public class RenderComponent extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** The holder of the layers a surface is drawn with. */
	public static class RootPanel
	{
		private OverlayLayout d_layout;

		public void setLayoutManager(OverlayLayout layout)
		{
			d_layout = layout;
		}

		public OverlayLayout getLayoutManager()
		{
			return d_layout;
		}
	}

	private final RootPanel d_root = new RootPanel();
	private int d_pauses;

	public RenderComponent()
	{
		setFocusable(true);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
			}
		});
	}

	public RootPanel getRootPanel()
	{
		return d_root;
	}

	/** Holds repainting until {@link #resumeRender()}. */
	public void pauseRender()
	{
		d_pauses++;
	}

	public void resumeRender()
	{
		if (d_pauses > 0 && --d_pauses == 0)
			repaint();
	}

	@Override
	public void repaint()
	{
		if (d_pauses == 0)
			super.repaint();
	}
}
