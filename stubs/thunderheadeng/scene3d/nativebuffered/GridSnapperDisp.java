/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the snap grid display. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/**
 * The unbounded sketch grid with its spacing.
 */
public class GridSnapperDisp extends Object3D implements IRenderable
{
	private double d_spacing;
	private boolean d_lines = true, d_points = true;
	private Color d_lineColor = Color.GRAY, d_pointColor = Color.LIGHT_GRAY;

	public GridSnapperDisp(double spacing)
	{
		d_spacing = spacing;
	}

	public double getSpacing()
	{
		return d_spacing;
	}

	public void setSpacing(double spacing)
	{
		d_spacing = spacing;
	}

	/** Shows or hides the grid lines and the grid points. */
	public void setVisibility(boolean lines, boolean points)
	{
		d_lines = lines;
		d_points = points;
	}

	public void setColors(Color lines, Color points)
	{
		d_lineColor = lines;
		d_pointColor = points;
	}
}
