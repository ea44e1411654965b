/*
 * Moves the camera in response to mouse drags, taking each event's pixel change from the previous
 * event and either panning or orbiting. Left plus Alt pans along y, left plus Ctrl pans along both
 * x and z, and any other left drag orbits. mousePressed has to run before drags because it seeds
 * the previous location. Nothing is drawn, and the drag cursor is shown only while dragging.
 */
package eltabex.mv.tools;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;

public class SmokeViewNavigationFunc extends AToolFunction<CursorTool>
{
	//X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X
	public static final Cursor CURSOR = guiUtil.createTeciCursor(
			"Drag", "DRAG.gif", 15, 15);

	// =======================================================================
	@Override
	public boolean isDrawable(CursorTool tool)
	{
		return false;
	}
	// -----------------------------------------------------------------------
	@Override
	public Cursor getCursor(CursorTool tool)
	{
		return tool.isDragging() ? CURSOR : null;
	}
	// -----------------------------------------------------------------------
	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_lastMouseLocation = e.getPoint();
	}
	// -----------------------------------------------------------------------
	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e)
	{
		int dx = e.getX() - d_lastMouseLocation.x;
		int dy = e.getY() - d_lastMouseLocation.y;
		int leftCtrlMask = MouseEvent.BUTTON1_DOWN_MASK + MouseEvent.CTRL_DOWN_MASK;
		int leftAltMask = MouseEvent.BUTTON1_DOWN_MASK + MouseEvent.ALT_DOWN_MASK;
		int leftMask = MouseEvent.BUTTON1_DOWN_MASK;
		// A mask matches only when all of its bits are down, so holding both Alt and Ctrl with the
		// left button pans along all three axes.
		boolean panY = (e.getModifiersEx() & leftAltMask) == leftAltMask;
		boolean panZ = (e.getModifiersEx() & leftCtrlMask) == leftCtrlMask;
		boolean panX = panZ;
		boolean pan = (panY | panZ | panX);
		boolean tangent = !pan && (e.getModifiersEx() & leftMask) == leftMask;
			
		Camera cam = tool.getView().getCamera();
		if (pan)
		{
			// scale pan to scene
			double sx = dx * 0.1;
			double sy = dy * -0.1;
          if (panY){
        	cam.translateEye(0.0,sy,0.0, true);
          }
          if (panZ){
          	cam.translateEye(0.0,0.0,-sy, true);
          }
          if (panX){
        	cam.translateEye(sx,0.0,0.0, true);
          }
		}

		if (tangent)
		{
			// Orbits use raw pixel counts, first about the camera's local (0,0,-1) axis mapped
			// through its local transform, then about the x axis.
			double rx = dx;
			double ry = -dy;
			cam.getRightVector().normalize();
			
			Matrix3d tq=cam.getLocalTransformRHR();
			Vector3d lr=new Vector3d(new Vector3d(0,0,-1));
			tq.transform(lr);
			
			cam.orbit(rx,lr.x,lr.y,lr.z);
			cam.orbit(ry,1,0,0);
		}
		tool.repaintSurface();
		// Storing this location makes the next drag's delta incremental rather than measured from
		// the press.
		d_lastMouseLocation = e.getPoint();
	}
	// -----------------------------------------------------------------------
	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
	}
	// -----------------------------------------------------------------------
	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e)
	{
	}
	// -----------------------------------------------------------------------
	private Point d_lastMouseLocation;
	private double d_rotX = 0.0;
	private double d_rotZ = 0.0;
}
