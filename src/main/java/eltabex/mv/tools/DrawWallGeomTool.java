/*
 * Builds a preview multi-segment wall through every clicked point and publishes it as geometry id
 * 0. It finishes on Enter, on the Finish menu action, when a single segment is dragged out, or
 * when a committed point equals the first point. Each point, alignment change and finish calls
 * update, which removes the old preview before firing the new one and then repaints. The Close
 * action appends a committed copy of the first point so that the path ends where it began. The
 * alignment cycles on toggle and can also be set from the context menu.
 */
package eltabex.mv.tools;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;

import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;

/**
 * Tool for drawing a simple multi-segment wall.
 */
public class DrawWallGeomTool extends ADrawTool implements MouseHistory.IListener
{

	/**
	 * Current preview wall; null until the history holds at least two points.
	 */
	private WallGeom d_wall;

	/**
	 * Constructs the instance with an initial wall alignment.
	 * 
	 * @param toolController tools controller
	 * @param drawProps draw props for the tool 
	 */
	public DrawWallGeomTool(IToolController toolController, DrawProps drawProps)
	{
	    super(toolController, drawProps, DrawProps.GeomSpace.S3D);
        
        addToggleListener(new IToggleListener()
        {
            public void toolToggled(IPyroTool tool)
            {
                // No repaint is needed here because setAlignment calls update, which repaints.
                incrementAlignment();
            }
        });
	}

	public Class getGeomType()
	{
		return WallGeom.class;
	}

	/* --------------------------------------------------------------------- *
	 * Tool mouse & keyboard handling
	 * --------------------------------------------------------------------- */

	public void pointAdded(MouseHistory history, MouseHistory.Point point)
	{
	    // The preview is rebuilt first so that the finish checks below see a d_wall that reflects
	    // this point.
	    update();
	
		// A committed drag with exactly two points in the history yields a single straight wall,
		// which is finished at once; other commits finish only if the path has closed.
		if(point.committed && point.dragged &&
		   history.getHistory().size() == 2 && d_wall != null)
		{
			finish();
		}
		else if(point.committed)
		{
			finishIfClosed();
		}
	}
	
    /* --------------------------------------------------------------------- *
     * Popup actions
     * --------------------------------------------------------------------- */
	
	@Override
	protected void addContextMenuActions(MenuBuilder menu)
	{
	    
		// Finish needs at least one committed segment.
		if(getClickHistory().committedSize() >= 2)
			menu.add(new FinishAction());
		
		// Closing needs at least three committed points, so the loop encloses something.
		if(getClickHistory().committedSize() >= 3)
			menu.add(new CloseAction());
		
		menu.addSeparator();
		
		// wall modes
		menu.addMutuallyExclusive(
          new AlignmentAction(Intl.intl("Align wall to left"), WallGeom.Alignment.LEFT),
          new AlignmentAction(Intl.intl("Align wall to right"), WallGeom.Alignment.RIGHT),
          new AlignmentAction(Intl.intl("Align wall to center"), WallGeom.Alignment.CENTER)
        );
		super.addContextMenuActions(menu);
	}
    
    /* --------------------------------------------------------------------- *
     * Implementation
     * --------------------------------------------------------------------- */

    private void finishIfClosed()
    {
        Deque<MouseHistory.Point> points = getClickHistory().getHistory();
        // With fewer than three points, a first point equal to the last could only form a
        // zero-length path.
        if(points.size() < 3) return;
        MouseHistory.Point first = points.peekFirst();
        MouseHistory.Point last  = points.peekLast();
        // The path is closed only when the first and last points are equal under Point.equals.
        if(first.equals(last))
            finish();
    }

    public void finish()
    {
        // The points are finalized before update so that the final wall, and the validity reported
        // by fireFinish, match the finished history.
        getClickHistory().finalizePoints();
        update();
        fireFinish(d_wall != null);
        super.finish();
    }

    public void reset()
    {
        fireRemove(0);
        d_wall = null;
        super.reset();
    }

    @Override
    protected boolean getSnapToWorkingPlane()
    {
        // Clicked points are not snapped onto the working plane.
        return false;
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        // Repainting is paused so that the key handling and any finish produce a single repaint at
        // resume.
        pauseRepaint();
        super.keyPressed(e);
        switch(e.getKeyCode())
        {
        // Enter finishes with whatever has been drawn; with fewer than two points d_wall is null
        // and the finish is reported invalid.
        case KeyEvent.VK_ENTER:
            finish();
            e.consume();
            break;
        }
        resumeRepaint(true);
    }

    /* --------------------------------------------------------------------- *
     * Wall Styles
     * --------------------------------------------------------------------- */
    
    private WallGeom.Alignment d_alignment = WallGeom.Alignment.LEFT;
    
    /**
     * Increments the wall alignment and then updates the wall. Alignment cycles
     * through the values provided by {@link WallGeom.Alignment}.
     */
    protected void incrementAlignment()
    {
        WallGeom.Alignment align = WallGeom.Alignment.LEFT;
        
        // Cycles LEFT to RIGHT to CENTER and back to LEFT; CENTER matches no case and keeps the
        // default.
        switch(d_alignment)
        {
        case LEFT: align = WallGeom.Alignment.RIGHT; break;
        case RIGHT: align = WallGeom.Alignment.CENTER; break;
        // left is default
        }
        
        setAlignment(align);
    }

    /**
     * Sets the alignment (and updates the outline).
     * 
     * @param align
     */
    protected void setAlignment(WallGeom.Alignment align)
    {
        d_alignment = align;
        update();
    }

    /* --------------------------------------------------------------------- *
     * Wall preview
     * --------------------------------------------------------------------- */

    private void update()
    {
        // The old preview is removed first, so that a history that dropped below two points leaves
        // no stale wall.
        if(d_wall != null)
        {
            fireRemove(0);
            d_wall = null;
        }

        // size() here counts all points, not just committed ones.
        if(getClickHistory().size() >= 2)
        {
            WallGeom wall = newWall(getClickHistory().getAllPoints());
            d_wall = wall;
            
            fireUpdate(0, GeomNodeUtil.newNode(wall), null);
        }
        
        updateStatusMessage();
        repaintSurface();
    }
    
    @SuppressWarnings("boxing")
    private WallGeom newWall(Collection<Point3d> points)
    {
        DrawProps props = getProps();
        
        ICurve curve = null;
        Iterator<Point3d> iter = points.iterator();
        // update only calls this with two or more points: exactly two make a LineSeg and more make
        // a PolyLine, with duplicates kept.
        if(points.size() == 2)
            curve = new LineSeg(iter.next(), iter.next());
        else
            curve = new PolyLine(points.toArray(new Point3d[points.size()]));
                
        // The thickness is made positive via abs; the height comes from the props unchanged.
        return new WallGeom(curve,
                d_alignment,
                Math.abs(props.get(DrawProps.THICKNESS).getValue(Geometry.LU)),
                props.get(DrawProps.HEIGHT).getValue(Geometry.LU)
        );
    }

    @SuppressWarnings("serial")
    protected class AlignmentAction extends BooleanAction
    {
        private final WallGeom.Alignment d_alignment;
        public AlignmentAction(String title, WallGeom.Alignment alignment)
        {
            // The inner field shadows the tool's own alignment, so DrawWallGeomTool.this is needed
            // to set the initial checked state.
            super(title, (alignment == DrawWallGeomTool.this.d_alignment));
            d_alignment = alignment;
        }
        
        @Override
        protected void stateChanged()
        {
            // Only selection applies an alignment; deselection by a sibling action is ignored.
            if(isSelected()) setAlignment(d_alignment);
        }
    }

	@SuppressWarnings("serial")
    protected class FinishAction extends guiAction
	{
        public FinishAction()
        {
			super(Intl.intl("&Finish"));
		}
		
        public void actionPerformed(ActionEvent e)
        {
			finish();
		}
	}

	@SuppressWarnings("serial")
    protected class CloseAction extends guiAction
    {
        public CloseAction()
        {
            super(Intl.intl("&Close"));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // The first point's snapped position is re-added as committed, so the wall's last
            // point returns to its start.
            MouseHistory.Point point = getClickHistory().getHistory().getFirst();
            getClickHistory().addPoint(point.snap, true);
        }
    }
}
