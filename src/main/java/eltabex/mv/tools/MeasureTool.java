/*
 * Measures distances between points clicked in the 3D view. Each new point from the click history
 * goes to pointAdded, which refreshes a floating hover window and either redraws green segments
 * between all points or, once two committed points end in a drag, offers to copy the distance and
 * finishes the tool. The hover window is created on first use, attached while the tool is active
 * and detached when it is deactivated. Copied text converts the distance between the two length
 * units supplied by the model view.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.gui.MenuBuilder;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HoverWindow;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.UnitDouble;

public class MeasureTool extends ADrawTool {

	private MeasureWindow d_popupWindow;
	
	public MeasureTool(
			IToolController controller,
			DrawProps drawProps
		) {
		super(controller, drawProps, DrawProps.GeomSpace.S1D);
		setSnapInfo(SnapMode.ANY, null);
		// Repeated points are kept, so a segment can have zero length; its distance is then 0 and
		// no copy prompt appears.
		getClickHistory().setDuplicatesAllowed(true);
	}
	
	@Override
	protected boolean getSnapToWorkingPlane() {
		return false;
	}
	
	protected MeasureWindow getPopupWindow() {
		// Built on first use, so getAttachedComponent is read when the window is first needed
		// rather than in the constructor.
		if (d_popupWindow == null) d_popupWindow = new MeasureWindow();
		return d_popupWindow;
	}
	
	@Override
	public Class<? extends IGeom> getGeomType() {
		return IGeom.class;
	}

	@Override
	protected void initValueEditor(ValueEditor valueEditor) {
		//don't allow values for this tool
	}
	
	@Override
	public void activate() {
		super.activate();
		// The window is attached only after the base tool is active, and detach at deactivation
		// runs before the base teardown.
		getPopupWindow().attach();
	}
	
	@Override
	public void deactivate() {
		getPopupWindow().detach();
		super.deactivate();
	}
	
	@Override
	public Point3d getAngledSnapBasis() {
		// Angled snapping is measured from the last committed click.
		return getClickHistory().getLastCommitted();
	}
	
	public void pointAdded(MouseHistory history, MouseHistory.Point point) {
		getPopupWindow().update(history);
		// A press at A, drag and release at B commits exactly two points and ends the measurement;
		// clicks without a drag keep extending the polyline.
		if (point.committed && point.dragged && history.committedSize() == 2) {
			//committed a finished measurement

			//get length
			double dist = getLastSegDist(getClickHistory().getCommittedPoints());
			// A zero distance skips the dialog but the tool still finishes below, whatever the
			// answer.
			if (dist > 0) {
				if (JOptionPane.showConfirmDialog(
					SwingUtilities.getWindowAncestor(getAttachedComponent()),
					Intl.intl("Would you like to copy the distance to the clipboard?"),
					Intl.intl("Copy to Clipboard?"), JOptionPane.YES_NO_OPTION)
					== JOptionPane.YES_OPTION) {
					copyToClipboard(dist);
				}
			}
			
			
			finish();
		}
		else {
			updateDisplay();
			repaintSurface();
		}
	}
	
	protected void updateDisplay() {
		//add measure display
		List<IGeom> geoms = new ArrayList<IGeom>();
		PropsBuilder props = new PropsBuilder();
		
		// One shared style is added once per segment, keeping props in the same order as geoms.
		IPrimProps.Edge edgeProp = new IPrimProps.Edge(Color.GREEN, 3, IPrimProps.DEF_STIPPLE, 0);
		
		List<Point3d> pts = getClickHistory().getAllPoints();
		
		// n points give n-1 segments; with zero or one point the group is empty.
		for (int i = 0; i < pts.size() - 1; i++) {
			Point3d a = pts.get(i);
			Point3d b = pts.get(i + 1);
			geoms.add(new LineSeg(a, b));
			props.add(edgeProp);
		}
		
		fireUpdate(0, GeomNodeUtil.newNode(GeomUtil.group(geoms)), props.finalizeProps());
	}
	
	@Override
	protected void addContextMenuActions(MenuBuilder builder) {
		super.addContextMenuActions(builder);
		
		List<Point3d> pts = getClickHistory().getAllPoints();
		
		double lastSegDist = getLastSegDist(pts);
		double totalDist = getTotalDist(pts);
		if (totalDist > 0) {
			//copy distance to clipboard
			String text;
			// Points at 0, 3 and 7 along a line give last 4 and total 7, so the label says total;
			// either way the total is what gets copied.
			if (totalDist > lastSegDist) {
				text = Intl.intl("Copy total distance to clipboard");
			}
			else {
				text = Intl.intl("Copy distance to clipboard");
			}
			builder.add(new CopyAction(text, totalDist));
		}
		
		// The separator is added even when no copy action was added.
		builder.addSeparator();
	}
	
	private class CopyAction extends guiAction {

		/**
		 * Captured when the menu is built, not when the action runs.
		 */
		private final double d_dist;
		
		public CopyAction(String text, double dist) {
			super(text);
			d_dist = dist;
		}
		
		//on action, copy distance to clipboard and exit tool
		public void actionPerformed(ActionEvent e) {
			copyToClipboard(d_dist);
			// Copying from the menu also ends the tool.
			finish();
		}
	}
	
	private void copyToClipboard(double dist) {
		//try to copy to clipboard
		try {
			// The value is converted from the first unit to the second, and the second unit's name
			// follows after a space.
			Unit[] out = getModelView().getLengthUnits();
			
			//convert dist to output units
			double distInUnits = UnitDouble.convert(dist, out[0], out[1]);
			
			//make string
			String outText = Double.toString(distInUnits) + " " + out[1].toString();
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				new StringSelection(outText), null);
			
		}
		catch (Exception e) {
			//whatever, just don't crash then
			System.err.println("[23498f] Could not copy to clipboard");
			// Any failure is only logged, so the tool keeps running.
			e.printStackTrace();
		}
	}
	
	public double getLastSegDist(List<Point3d> pts) {
		double last = 0;
		// Fewer than two points gives 0.
		if (pts.size() >= 2) {
			Point3d one = pts.get(pts.size() - 1);
			Point3d two = pts.get(pts.size() - 2);
			last = two.distance(one);
		}
		return last;
	}
	
	public double getTotalDist(List<Point3d> pts) {
		double total = 0;
		// Sums consecutive gaps: (0,0,0), (3,0,0), (3,4,0) gives 3 + 4 = 7.
		for (int i = 0; i < pts.size() - 1; i++) {
			total += pts.get(i).distance(pts.get(i + 1));
		}
		return total;
	}
	
	//measurement window
	private class MeasureWindow extends HoverWindow {
		public MeasureWindow() {
			super(getAttachedComponent());
		}
		
		public void update(MouseHistory history) {
			//get points
			List<Point3d> pts = history.getAllPoints();
			
			// No points: the window is hidden and left unchanged.
			if (pts.isEmpty()) {
				setVisible(false);
				return;
			}
			
			//lay out values
			getContentPane().removeAll();
			List<String> rows = new ArrayList<String>();
			
			Point3d last = pts.get(pts.size() - 1);
			
			rows.add(String.format(Intl.intl("<b>Location:</b> %s"), MeasureTool.this.toString(last)));
			
			// Two points show a plain distance; three or more show the current segment and a total
			// row.
			if (pts.size() > 1) {
				double dist = getLastSegDist(pts);
				if (pts.size() > 2) {
					rows.add(String.format(
						Intl.intl("<b>Current Segment Distance:</b> %s"), MeasureTool.this.toString(dist)));
				}
				else {
					rows.add(String.format(
						Intl.intl("<b>Distance:</b> %s"), MeasureTool.this.toString(dist)));
				}
			}
			
			if (pts.size() > 2) {
				double total = getTotalDist(pts);
				rows.add(String.format(
					Intl.intl("<b>Total Distance:</b> %s"), MeasureTool.this.toString(total)));
			}
			
			GridBagHelper grid = new GridBagHelper(getContentPane());
			grid.d_rowSpace = 1;
			
			//add rows
			for (String row : rows) {
				// Wrapping in html lets the bold tags in the localized text render in the row
				// label.
				final String html = "<html>" + row + "</html>";
				grid.addRow(html, 0);
			}
			grid.finalizeRows();
			
			//show
			pack();
			setVisible(true);
			repaint();
		}
	}
}
