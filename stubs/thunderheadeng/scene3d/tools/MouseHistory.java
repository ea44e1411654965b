/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the clicks of a drawing tool. */
package thunderheadeng.scene3d.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * The points a drawing tool has been given: committed points (clicks) and at most one
 * uncommitted point after them (where the mouse hovers), which the next point replaces.
 */
public class MouseHistory
{
	/** Told of each point added. */
	public interface IListener
	{
		void pointAdded(MouseHistory history, Point point);
	}

	/** A point of the history; two points are equal when they lie at the same place. */
	public static class Point
	{
		public final Point3d p;
		public final boolean committed;
		/** whether the point was placed by dragging the mouse */
		public final boolean dragged;
		public final CursorTool.SnapInfo snap;

		Point(CursorTool.SnapInfo snap, boolean committed, boolean dragged)
		{
			this.p = new Point3d(snap.pts[0]);
			this.committed = committed;
			this.dragged = dragged;
			this.snap = snap;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Point && p.equals(((Point)o).p);
		}

		@Override
		public int hashCode()
		{
			return p.hashCode();
		}
	}

	private final Deque<Point> d_points = new ArrayDeque<>();
	private final List<IListener> d_listeners = new ArrayList<>();
	private boolean d_duplicatesAllowed;

	public void addListener(IListener listener)
	{
		d_listeners.add(listener);
	}

	public void addPoint(CursorTool.SnapInfo snap, boolean committed)
	{
		addPoint(snap, committed, false);
	}

	/** @param allowed whether a point may be committed where the last committed one lies */
	public void setDuplicatesAllowed(boolean allowed)
	{
		d_duplicatesAllowed = allowed;
	}

	/**
	 * Adds a point in place of the uncommitted one, then tells the listeners. A committed point at
	 * the place of the last committed one is dropped unless duplicates are allowed.
	 */
	public void addPoint(CursorTool.SnapInfo snap, boolean committed, boolean dragged)
	{
		dropUncommitted();
		Point pt = new Point(snap, committed, dragged);
		if (committed && !d_duplicatesAllowed && pt.equals(getLastCommittedPoint()))
			return;
		d_points.addLast(pt);
		for (IListener l : new ArrayList<>(d_listeners))
			l.pointAdded(this, pt);
	}

	/** Drops the uncommitted point, leaving only the committed ones. */
	public void finalizePoints()
	{
		dropUncommitted();
	}

	private void dropUncommitted()
	{
		if (!d_points.isEmpty() && !d_points.peekLast().committed)
			d_points.removeLast();
	}

	public void clear()
	{
		d_points.clear();
	}

	public Deque<Point> getHistory()
	{
		return d_points;
	}

	public int size()
	{
		return d_points.size();
	}

	public int committedSize()
	{
		return (int)d_points.stream().filter(p -> p.committed).count();
	}

	public List<Point3d> getAllPoints()
	{
		List<Point3d> pts = new ArrayList<>();
		for (Point p : d_points)
			pts.add(p.p);
		return pts;
	}

	public List<Point3d> getCommittedPoints()
	{
		List<Point3d> pts = new ArrayList<>();
		for (Point p : d_points)
			if (p.committed)
				pts.add(p.p);
		return pts;
	}

	/** @return the last committed point, or null */
	public Point getLastCommittedPoint()
	{
		Point last = null;
		for (Point p : d_points)
			if (p.committed)
				last = p;
		return last;
	}

	/** @return the place of the last committed point, or null */
	public Point3d getLastCommitted()
	{
		Point p = getLastCommittedPoint();
		return p != null ? p.p : null;
	}
}
