/* Stand-in for the thunderheadeng geometry kernel: a curve of straight pieces. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** A curve of straight pieces between its vertices. */
public interface ILinearCurve extends ICurve
{
	int getNumVerts();

	Point3d getVert(int ix);

	/** Drags vertex ix of a linear curve. */
	class Handle implements IHandle
	{
		private final ILinearCurve d_orig;
		private final int d_ix;
		private ILinearCurve d_current;

		public Handle(ILinearCurve geom, int ix)
		{
			d_orig = geom;
			d_current = geom;
			d_ix = ix;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Handle && ((Handle) o).d_ix == d_ix && ((Handle) o).d_orig.equals(d_orig);
		}

		@Override
		public int hashCode()
		{
			return d_orig.hashCode() * 31 + d_ix;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(d_current.getVert(d_ix)));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d start)
		{
			return null;
		}

		@Override
		public void begin(Point3d start, ISnapConstraint constraint)
		{
			d_current = d_orig;
		}

		/** The segment geom with its ends at sp and ep, where end ix was dragged. */
		protected LineSeg newGeom(LineSeg geom, int ix, Point3d sp, Point3d ep) throws Exception
		{
			return new LineSeg(sp, ep);
		}

		@Override
		public Object modify(Point3d p) throws Exception
		{
			Point3d np = new Point3d(p);
			if (d_orig instanceof LineSeg) {
				LineSeg s = (LineSeg) d_orig;
				d_current = newGeom(s, d_ix, d_ix == 0 ? np : s.p1, d_ix == 1 ? np : s.p2);
			} else {
				List<Point3d> pts = new ArrayList<>();
				for (int i = 0; i < d_orig.getNumVerts(); i++)
					pts.add(i == d_ix ? np : d_orig.getVert(i));
				PolyLine line = new PolyLine(pts.toArray(new Point3d[pts.size()]));
				d_current = d_orig.isClosed() ? new ClosedLinearCurve(line) : line;
			}
			return d_current;
		}

		@Override
		public Object end()
		{
			return d_current;
		}
	}
}
