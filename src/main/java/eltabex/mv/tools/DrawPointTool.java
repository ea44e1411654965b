/*
 * Places a single point. Each point added to the click history replaces d_point and previews it at
 * index 0, and a committed click finishes the tool at once. The value editor accepts a typed x,y,z
 * location. finish reports success only when a point exists, and reset clears both the preview and
 * the point.
 */
package eltabex.mv.tools;

import eltabex.Intl;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;

public class DrawPointTool extends ADrawTool
{
	private Point d_point;

	public DrawPointTool(final IToolController tool_ctrl, final DrawProps props)
	{
		super(tool_ctrl, props, DrawProps.GeomSpace.S0D);
		d_point = null;
	}

	public Class<? extends IGeom> getGeomType() { return Point.class; }

	protected void initValueEditor(final ValueEditor value_editor)
	{
		ValueEditorUtil.configureLocation(value_editor, Intl.intl("Location (x,y,z)"));
	}

	public void finish()
	{
		fireFinish(d_point != null);
		super.finish();
	}

	public void reset()
	{
		fireRemove(0);
		d_point = null;

		super.reset();
	}

	public void pointAdded(final MouseHistory hist, final MouseHistory.Point p)
	{
		d_point = new Point(p.p);

		fireUpdate(0, GeomNodeUtil.newNode(d_point), null);

		if(p.committed) finish();
		repaintSurface();
	}
}
