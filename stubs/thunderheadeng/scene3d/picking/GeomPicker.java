/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: picks model objects under the mouse. */
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.TaskProgress;

/**
 * Picks what lies under a mouse point: the ray from the camera through the point is tested
 * against the pickables of the root, vertices and edges counting within a tolerance in pixels.
 * Hits are ordered by kind of geometry, closeness to the mouse, then the root's preference; a
 * vertex or edge that a face of an occluding object hides from the camera is dropped (but for
 * handles, which are drawn over the model).
 */
public class GeomPicker
{
	/** Whether a pick snaps to points (vertices first) or selects objects (faces first). */
	public enum Mode { SNAP, PICK }

	/** Accepts everything but volumes. */
	public static final IIsectFilter ACCEPT_ALL = new DefaultFilter(GeomType.VERTEX, GeomType.EDGE, GeomType.FACE, GeomType.FACE_EDGE, GeomType.FACE_VERTEX);

	private static final IIsectFilter FACES = new DefaultFilter(GeomType.FACE);

	private static final GeomType[] SNAP_ORDER = { GeomType.VERTEX, GeomType.FACE_VERTEX, GeomType.EDGE, GeomType.FACE_EDGE, GeomType.FACE, GeomType.VOLUME };
	private static final GeomType[] PICK_ORDER = { GeomType.VERTEX, GeomType.EDGE, GeomType.FACE, GeomType.FACE_EDGE, GeomType.FACE_VERTEX, GeomType.VOLUME };

	private final IPickRoot d_root;
	private final View d_view;

	public GeomPicker(IPickRoot root, View view)
	{
		d_root = root;
		d_view = view;
	}

	public Collection<IsectInfo> pick(TaskProgress progress, Mode mode, Point2d point, double tolPx)
	{
		return pick(progress, mode, point, tolPx, ACCEPT_ALL);
	}

	/**
	 * Finds the hits under point, best first.
	 *
	 * @param tolPx how far (in pixels) a vertex or edge may lie from the point
	 */
	public Collection<IsectInfo> pick(TaskProgress progress, Mode mode, Point2d point, double tolPx, IIsectFilter filter)
	{
		IPickSession session = d_root.beginPicking();
		Point3d p1 = d_view.screenToWorld(new Point3d(point.x, point.y, 0));
		Point3d p2 = d_view.screenToWorld(new Point3d(point.x, point.y, 1));
		Vector3d dir = Util3D.vectorN(p1, p2);
		ITest<AABox> test = tolPx > 0 ? frustum(point.x - tolPx, point.y - tolPx, point.x + tolPx, point.y + tolPx) : new LineSegRTreeTest(p1, p2);
		List<IsectInfo> hits = new ArrayList<>();
		IPickConfig[] configs = session.getPickConfigs();
		for (IPickConfig config : configs)
		{
			IIsectFilter f = visibility(session, config, filter);
			IIsectCollector col = new Collector(progress, config.getClippingRegion(), point, tolPx, p1, f, hits);
			session.find(config, test, (pickable, c) -> session.pickPoints(pickable, col, f, p1, p2, dir, test));
		}
		// handles are drawn over the model, so nothing hides them
		hits.removeIf(hit -> hit.searchType != GeomType.FACE && !(hit.obj instanceof IHandle) && session.isOcclusionTarget(hit.obj)
			&& isHidden(session, configs, hit.isectPoint));
		GeomType[] order = mode == Mode.SNAP ? SNAP_ORDER : PICK_ORDER;
		hits.sort(Comparator.<IsectInfo>comparingInt(h -> rank(order, h.searchType)).thenComparing(h -> h.prox)
			.thenComparing((a, b) -> a.obj == b.obj ? 0 : session.compare(a.obj, b.obj)));
		return hits;
	}

	/** @return whether a face of an occluding object lies between the near plane and p */
	private boolean isHidden(IPickSession session, IPickConfig[] configs, Point3d p)
	{
		Point3d s = d_view.worldToScreen(p);
		s.z = 0;
		Point3d start = d_view.screenToWorld(s);
		Vector3d dir = Util3D.vectorN(start, p);
		double tol = 1e-6 * Math.max(1, start.distance(p));
		boolean[] hidden = { false };
		IIsectCollector col = new IIsectCollector()
		{
			public TaskProgress getProgress()
			{
				return null;
			}

			public void addNonFace(Object obj, Point3d pt, GeomType type)
			{
			}

			public void addInfinite(Object obj, Point3d pt, GeomType type, IPrimitive prim)
			{
			}

			public void addFace(Object obj, Point3d pt, Supplier<IFace> prim, Supplier<Vector3d> normal, IPrimProps props)
			{
				if (pt.distance(p) > tol && session.isOcclusionSource(obj))
					hidden[0] = true;
			}
		};
		ITest<AABox> test = new LineSegRTreeTest(start, p);
		for (IPickConfig config : configs)
		{
			IIsectFilter f = visibility(session, config, FACES);
			session.find(config, test, (pickable, c) -> {
				if (!hidden[0])
					session.pickPoints(pickable, col, f, start, p, dir, test);
			});
		}
		return hidden[0];
	}

	private static int rank(GeomType[] order, GeomType type)
	{
		for (int i = 0; i < order.length; i++)
			if (order[i] == type)
				return i;
		return order.length;
	}

	public Collection<Object> pickBox(Point2d min, Point2d max)
	{
		return pickBox(min, max, ACCEPT_ALL);
	}

	/** Finds the objects inside or across the screen rectangle from min to max. */
	public Collection<Object> pickBox(Point2d min, Point2d max, IIsectFilter filter)
	{
		IPickSession session = d_root.beginPicking();
		ConvexHull box = frustum(Math.min(min.x, max.x), Math.min(min.y, max.y), Math.max(min.x, max.x), Math.max(min.y, max.y));
		Collection<Object> objs = new IdentityHashSet<>();
		for (IPickConfig config : session.getPickConfigs())
		{
			IIsectFilter f = visibility(session, config, filter);
			ConvexHull hull = box.intersect(config.getClippingRegion(), false);
			session.find(config, hull, (pickable, c) -> {
				if (c == Containment.INSIDE)
					pickable.getAll(objs::add, f);
				else
					session.pickBox(pickable, (obj, type) -> objs.add(obj), f, hull);
			});
		}
		return objs;
	}

	/** The region the screen rectangle sees between the near and far planes. */
	private ConvexHull frustum(double x0, double y0, double x1, double y1)
	{
		return d_view.getFrustum(x0, y0, x1, y1).toConvexHull();
	}

	/** The filter as the session sees it: hidden objects and the faces of wireframe ones are not picked. */
	private static IIsectFilter visibility(IPickSession session, IPickConfig config, IIsectFilter base)
	{
		return new IIsectFilter()
		{
			public boolean acceptPickObjType(Class type)
			{
				return base.acceptPickObjType(type);
			}

			public boolean acceptPickObject(Object obj)
			{
				return base.acceptPickObject(obj) && session.isVisible(config, obj);
			}

			public boolean acceptGeomType(Object obj, GeomType type)
			{
				return !(type == GeomType.FACE && session.isWireframe(config, obj)) && base.acceptGeomType(obj, type);
			}

			public boolean acceptIntersection(IsectInfo isect)
			{
				return base.acceptIntersection(isect);
			}
		};
	}

	/** Turns the points the pickables report into hits near the mouse. */
	private class Collector implements IIsectCollector
	{
		private final TaskProgress d_progress;
		private final ConvexHull d_clip;
		private final Point2d d_mouse;
		private final double d_tolSq;
		private final Point3d d_rayStart;
		private final IIsectFilter d_filter;
		private final List<IsectInfo> d_hits;

		Collector(TaskProgress progress, ConvexHull clip, Point2d mouse, double tolPx, Point3d rayStart, IIsectFilter filter, List<IsectInfo> hits)
		{
			d_progress = progress;
			d_clip = clip;
			d_mouse = mouse;
			d_tolSq = Math.max(tolPx * tolPx, 1.0);
			d_rayStart = rayStart;
			d_filter = filter;
			d_hits = hits;
		}

		public TaskProgress getProgress()
		{
			return d_progress;
		}

		public void addNonFace(Object obj, Point3d pt, GeomType type)
		{
			add(obj, pt, type, null, null, false);
		}

		public void addInfinite(Object obj, Point3d pt, GeomType type, IPrimitive prim)
		{
			add(obj, pt, type, prim == null ? null : () -> prim, null, true);
		}

		public void addFace(Object obj, Point3d pt, Supplier<IFace> prim, Supplier<Vector3d> normal, IPrimProps props)
		{
			add(obj, pt, GeomType.FACE, prim, props, false);
		}

		private void add(Object obj, Point3d pt, GeomType type, Supplier<? extends IPrimitive> prim, IPrimProps props, boolean infinite)
		{
			if (!infinite && !d_clip.contains(pt, 1e-9))
				return;
			Point3d s = d_view.worldToScreen(pt);
			if (!infinite && (s.z < 0 || s.z > 1))
				return;
			double dx = s.x - d_mouse.x, dy = s.y - d_mouse.y;
			double dSq = dx * dx + dy * dy;
			if (type != GeomType.FACE && dSq > d_tolSq)
				return;
			IsectInfo isect = new IsectInfo(type, obj, new Point3d(pt), prim, props, new RayPointProx(d_rayStart.distance(pt), type == GeomType.FACE ? 0 : dSq));
			if (d_filter.acceptGeomType(obj, type) && d_filter.acceptIntersection(isect))
				d_hits.add(isect);
		}
	}
}
