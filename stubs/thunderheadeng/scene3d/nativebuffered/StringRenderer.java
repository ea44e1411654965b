/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: draws strings. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;

/**
 * A label: a string placed at a point of an object, in a style, shown or hidden.
 */
public class StringRenderer implements IDisplayable
{
	/** Where the string lies against its point. */
	public enum Offset { CENTER }

	private String d_string = "";
	private Color d_color;
	private Offset d_offset;
	private Point3d d_location;
	private Object3D d_parent;
	private TextRenderer d_renderer;
	private boolean d_visible = true;

	public void setString(String s)
	{
		d_string = s;
	}

	public String getString()
	{
		return d_string;
	}

	/** @param color the colour of the string, or null for the renderer's */
	public void setColor(Color color)
	{
		d_color = color;
	}

	public void setOffset(Offset offset)
	{
		d_offset = offset;
	}

	/** Places the string at a point, local to an object. */
	public void setLocation(Point3d location, Object3D parent)
	{
		d_location = new Point3d(location);
		d_parent = parent;
	}

	public void setRenderer(TextRenderer renderer)
	{
		d_renderer = renderer;
	}

	public void setVisible(boolean visible)
	{
		d_visible = visible;
	}

	public boolean isVisible()
	{
		return d_visible;
	}

	public void dispose()
	{
	}
}
