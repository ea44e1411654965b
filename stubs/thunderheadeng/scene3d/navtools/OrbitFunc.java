/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the orbit navigation. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Vector3d;

import thunderheadeng.gui.guiUtil;

/**
 * Orbit tool function: clicking the mouse and dragging orbits the camera.
 */
public class OrbitFunc extends AToolFunction<CursorTool> {
	public static final Cursor CURSOR = guiUtil.createTeciCursor("Orbit", "orbit32.png", 16-1, 16-1);
	public static final Icon ICON = guiUtil.loadTeciIcon("orbit16.png");
	
	private Vector3d lastVec; // from center of viewport to last mouse event
	
	@Override
	public Cursor getCursor( CursorTool tool ) { return tool.isDragging() ? CURSOR : null; }

	@Override
	public boolean isDrawable( CursorTool tool ) { return false; }

	/**
	 * Projects the mouse onto a sphere of radius width/2.5 centred on the viewport. For a 500x400
	 * surface r is 200, and (250,200) maps to (0,0,200); points at or beyond r get z=0.
	 */
	private void turnMEIntoVec( CursorTool tool, MouseEvent me, Vector3d ptAroundView ) {
		Vector3d w = ptAroundView;
		
		w.x = me.getX() - tool.getView().getSurface().getWidth()  * 0.5;
		w.y = -(me.getY() - tool.getView().getSurface().getHeight() * 0.5);			// inverted y axis
		final double r = tool.getView().getSurface().getWidth() / 2.5;	// magic 2.5
		final double r2 = r*r;
		double zsq = r2 - w.x*w.x - w.y*w.y;
		if (zsq <= 0) w.z = 0.0;
		else w.z = Math.sqrt( zsq );
	}
	
	public void mousePressed(CursorTool t, MouseEvent me) {
		
	}

	public void mouseReleased(CursorTool t, MouseEvent me) {
		lastVec = null;
	}

	public void mouseMoved(CursorTool t, MouseEvent me) {
		// nothing
	}
	
	public void mouseDragged(CursorTool t, MouseEvent me) {
		
		if (lastVec == null) {
			lastVec = new Vector3d();
			turnMEIntoVec(t,me,lastVec);
		}
		
		Vector3d newVec = new Vector3d();
		Vector3d axis = new Vector3d();
		turnMEIntoVec(t,me,newVec);

		Vector3d diff = new Vector3d();
		diff.sub( newVec, lastVec );
		
		axis.cross( lastVec, newVec );
		// Small moves leave lastVec unchanged, so they accumulate until large enough. The first
		// drag event always stops here since lastVec equals newVec.
		if (axis.length() < 0.1) return;	// if parallel, just take no action
		
		// This ratio is the sine of the angle, so asin gives 0 to 90 degrees and direction comes
		// from the axis.
		double cosTheta = axis.length() / (lastVec.length() * newVec.length());
		
		
		// clamp into the domain of asin
		if (cosTheta > 1.0)	cosTheta = 1.0;
		else if (cosTheta < -1.0) cosTheta = -1.0;
		double thetaDeg = Math.asin( cosTheta ) * 180.0 / Math.PI;

		axis.normalize();
		// A 2 degree sweep orbits the camera -3 degrees.
		t.getView().getCamera().orbit( -1.5 * thetaDeg, axis.x, axis.y, axis.z );
		
		lastVec.set( newVec );
		t.repaintSurface();
	}
}
