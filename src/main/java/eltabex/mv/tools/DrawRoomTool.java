/*
 * Builds a closed rectangular wall loop from the first two clicked points and publishes it as
 * preview geometry id 0 through fireUpdate or fireRemove. Each added point and each alignment
 * change rebuilds the wall via updateRoom, which reads the click history afresh, so the preview
 * always reflects the current points and alignment. Once two points are committed the tool
 * finishes and reports whether a wall could be built. Thickness and height are read from the draw
 * props every time the wall is rebuilt.
 */
package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;

/**
 * Tool to draw a rectangular room of walls from two corner points. The room
 * is finished once two points have been committed. Wall thickness and height
 * are taken from the draw props.
 */
public class DrawRoomTool extends ADrawTool
{
    public DrawRoomTool(IToolController toolController, DrawProps drawProps)
    {
        super(toolController, drawProps, DrawProps.GeomSpace.S3D);
        // Toggling cycles the alignment, then repaints explicitly, because setAlignment only
        // rebuilds the geometry and does not repaint.
        addToggleListener(new IToggleListener()
        {
            public void toolToggled(IPyroTool tool)
            {
                incrementAlignment();
                repaintSurface();
            }
        });
    }
    
    /**
     * Last wall built by updateRoom; null while there are fewer than two points or the corners are
     * degenerate, and finish reports validity from it.
     */
    private WallGeom d_wall = null;

    public Class getGeomType()
    {
        return WallGeom.class;
    }

    protected void initValueEditor(ValueEditor vEdit)
    {
        ValueEditorUtil.configureLocation(vEdit, Intl.intl("First Point (x,y,z)"));
        ValueEditorUtil.configureOffset(vEdit, null, Intl.intl("Dimensions (L,W,H)"),
                                        Intl.intl("Second Point (x,y,z)"));
    }

    protected void addContextMenuActions(MenuBuilder menu)
    {
        // The actions are created each time the menu is built, so each one's initial checked state
        // matches the alignment at that moment.
        menu.addMutuallyExclusive(
                new AlignmentAction(Intl.intl("Align wall to left"), WallGeom.Alignment.LEFT),
                new AlignmentAction(Intl.intl("Align wall to right"), WallGeom.Alignment.RIGHT),
                new AlignmentAction(Intl.intl("Align wall to center"), WallGeom.Alignment.CENTER)
                                 );
        super.addContextMenuActions(menu);
    }

    /*
     * Wall Modes
     */
    
    private WallGeom.Alignment d_alignment = WallGeom.Alignment.LEFT;
    
    /**
     * Increments the wall alignment and then updates the wall. Alignment cycles
     * through the values provided by {@link WallGeom.Alignment}.
     */
    protected void incrementAlignment()
    {
        WallGeom.Alignment align = WallGeom.Alignment.LEFT;
        
        // Cycles LEFT to RIGHT to CENTER and back to LEFT; CENTER matches no case and keeps the
        // LEFT default.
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
        // With fewer than two points this only fires a remove for id 0, which is harmless.
        updateRoom();
    }

    public void pointAdded(MouseHistory history, MouseHistory.Point point)
    {
        updateRoom();

        // Finish runs after updateRoom so that d_wall, which finish reads, already reflects this
        // point.
        if(history.committedSize() >= 2) finish();
        
        repaintSurface();
    }
    
    private void updateRoom()
    {
        // Only the first two points are used; any later points are ignored.
        List<Point3d> points = getClickHistory().getAllPoints();
        
        d_wall = (points.size() < 2 ? null : constructGeom(
                points.get(0), points.get(1)));
        if(d_wall != null)
            fireUpdate(0, GeomNodeUtil.newNode(d_wall), null);
        else
            fireRemove(0);
    }

    @SuppressWarnings("boxing")
    private WallGeom constructGeom(Point3d p1, Point3d p2)
    {
        // Corners sharing an x or a y give a rectangle with no area, e.g. (0,0) and (0,5), so no
        // wall is made and the preview is removed.
        if(p1.x == p2.x || p1.y == p2.y) return null;
        
        DrawProps props = getProps();
        
        // Every corner takes the first point's z; e.g. p1=(0,0,2) and p2=(4,3,7) give corners
        // (0,0,2),(4,0,2),(4,3,2),(0,3,2), so the second point's z is ignored.
        double height = p1.z;
        
        // The fifth point repeats the first so the polyline closes the loop.
        ICurve curve = newCurve(
            new Point3d(p1.x, p1.y, height),
            new Point3d(p2.x, p1.y, height),
            new Point3d(p2.x, p2.y, height),
            new Point3d(p1.x, p2.y, height),
            new Point3d(p1.x, p1.y,height)
        );
                
        // The absolute value keeps the thickness positive even if the prop is negative; height is
        // passed as it is.
        return new WallGeom(curve,
                d_alignment,
                Math.abs(props.get(DrawProps.THICKNESS).getValue(Geometry.LU)),
                props.get(DrawProps.HEIGHT).getValue(Geometry.LU)
        );
    }
    
    private static ICurve newCurve(Point3d... pts)
    {
        // Duplicate points are dropped first, and a LineSeg is used if only two remain, otherwise
        // a PolyLine.
        pts = Util3D.deleteDupPoints(0, false, pts);
        
        return (pts.length == 2 ? new LineSeg(pts[0], pts[1]) : new PolyLine(pts));
    }

    @Override
    public void finish()
    {
        // Listeners learn whether a wall exists before the base class finishes.
        fireFinish(d_wall != null);
        super.finish();
    }

    @Override
    public void reset()
    {
        // The preview is removed and the wall cleared before the base reset.
        fireRemove(0);
        d_wall = null;
        super.reset();
    }
    
    @SuppressWarnings("serial")
    protected class AlignmentAction extends BooleanAction
    {
        private final WallGeom.Alignment d_alignment;
        public AlignmentAction(String title, WallGeom.Alignment alignment)
        {
            // The inner field shadows the tool's own alignment, so the outer one is reached via
            // DrawRoomTool.this to set the initial checked state.
            super(title, (alignment == DrawRoomTool.this.d_alignment));
            d_alignment = alignment;
        }

        @Override
        protected void stateChanged()
        {
            // Only selection applies an alignment; deselection, which happens when another action
            // in the group is chosen, does nothing.
            if(isSelected()) setAlignment(d_alignment);
        }
    }
    
}
