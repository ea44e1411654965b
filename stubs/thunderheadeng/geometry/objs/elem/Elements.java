/* Stand-in for the thunderheadeng geometry kernel: the element kinds of geometry and their sets. */
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * The elements geometry carries per primitive, kept in an {@link IPropertySet}: texture
 * coordinate sets (UV, by set name), crease flags per polygon edge (CREASE), facet orientation
 * (ORIENT) and vertex normals (NORMAL).
 */
public final class Elements
{
	/** Which winding makes a facet's front. */
	public enum Orient
	{
		CW, CCW;

		public boolean isCCW()
		{
			return this == CCW;
		}

		/** The other winding. */
		public Orient flip()
		{
			return this == CCW ? CW : CCW;
		}
	}

	/** An element kind: a property whose value is an element source of T. */
	public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>>
	{
		public final Class<T> type;

		public ElemProp(String key, Class<T> type, IElemSource<T> defVal)
		{
			super(key, defVal);
			this.type = type;
		}
	}

	/** The same value everywhere. */
	private static final class Const<T> implements IElemSource<T>
	{
		private static final long serialVersionUID = 1L;

		private final T d_value;
		private final String d_name;

		Const(T value, String name)
		{
			d_value = value;
			d_name = name;
		}

		@Override
		public T getElement(IPrimitive prim, int vert, Orient orient, IPrimProps props)
		{
			return d_value;
		}

		private Object readResolve()
		{
			return CONSTS.get(d_name);
		}
	}

	private static final Map<String, IElemSource<?>> CONSTS = new HashMap<>();

	private static <T> IElemSource<T> constant(T value, String name)
	{
		Const<T> c = new Const<>(value, name);
		CONSTS.put(name, c);
		return c;
	}

	/** The name of the default texture coordinate set. */
	public static final String DEFAULT_UV_SET = "teciuv0x193fa";

	public static final IElemSource<Point2d> NO_UV = constant(null, "NO_UV");
	public static final IElemSource<Boolean> ALL_CREASE = constant(Boolean.TRUE, "ALL_CREASE");
	public static final IElemSource<Orient> CW = constant(Orient.CW, "CW");
	public static final IElemSource<Orient> CCW = constant(Orient.CCW, "CCW");

	/** The face normal at each vertex of a polygon (reversed for a CW facet). */
	private static final class FaceNormal implements IElemSource<Vector3d>
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Vector3d getElement(IPrimitive prim, int vert, Orient orient, IPrimProps props)
		{
			if (!(prim instanceof IPolygon))
				return null;
			Vector3d n = ((IPolygon) prim).getNormal(true);
			if (orient == Orient.CW)
				n.negate();
			return n;
		}

		private Object readResolve()
		{
			return FACE_NORMAL;
		}
	}

	private static final IElemSource<Vector3d> FACE_NORMAL = new FaceNormal();

	/** The texture coordinate sets: a Map from set name to IElemSource of Point2d (raw, as callers cast it either way). */
	@SuppressWarnings("rawtypes")
	public static final IPropertySet.Prop<Map> UV = new IPropertySet.Prop<>("uv", Collections.emptyMap());
	public static final ElemProp<Boolean> CREASE = new ElemProp<>("crease", Boolean.class, ALL_CREASE);
	public static final ElemProp<Orient> ORIENT = new ElemProp<>("orient", Orient.class, CCW);
	public static final ElemProp<Vector3d> NORMAL = new ElemProp<>("normal", Vector3d.class, FACE_NORMAL);

	/** The element kinds other than texture coordinates. */
	public static final List<ElemProp<?>> FIXED = Collections.unmodifiableList(Arrays.<ElemProp<?>>asList(CREASE, ORIENT, NORMAL));

	/** No elements: every kind at its default. */
	public static final IPropertySet NONE = newElements();

	private Elements()
	{
	}

	public static IPropertySet newElements()
	{
		return new PropertySet();
	}

	/**
	 * A set from key-value pairs: an element kind (or UV) with its value, or a UV set name with
	 * its source.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IPropertySet newElements(Object... keysAndValues)
	{
		IPropertySet set = newElements();
		Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			Object k = keysAndValues[i], v = keysAndValues[i + 1];
			if (k instanceof String)
				uv.put((String) k, (IElemSource<Point2d>) v);
			else if (k == UV)
				uv.putAll((Map<String, IElemSource<Point2d>>) v);
			else
				set.set((IPropertySet.Prop) k, v);
		}
		set.set(UV, uv);
		return set;
	}

	/** A changeable copy of elems. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IPropertySet copyOf(IPropertySet elems)
	{
		IPropertySet set = newElements();
		for (ElemProp<?> p : FIXED)
			set.set((ElemProp) p, elems.get(p));
		set.set(UV, new LinkedHashMap<>(uvs(elems)));
		return set;
	}

	/** The texture coordinate sets of elems. */
	@SuppressWarnings("unchecked")
	public static Map<String, IElemSource<Point2d>> uvs(IPropertySet elems)
	{
		return elems.get(UV);
	}

	/** elems, done changing. */
	public static IPropertySet finalizeElements(IPropertySet elems)
	{
		return elems;
	}

	/** A copy of elems with prop set to value. */
	public static <T> IPropertySet replace(IPropertySet elems, IPropertySet.Prop<T> prop, T value)
	{
		IPropertySet set = copyOf(elems);
		set.set(prop, value);
		return set;
	}

	/**
	 * The elements of geometry moved by xform: unchanged, since transforms keep each face's
	 * winding with its normal and generated values follow the moved geometry.
	 */
	public static IPropertySet transform(IPropertySet elems, TransformInfo xform)
	{
		return elems;
	}

	/** Moves elems in place with xform; see {@link #transform}. */
	public static void transformEq(IPropertySet elems, TransformInfo xform)
	{
	}

	/** Elements written by older versions, in today's form (already the same here). */
	public static IPropertySet fixLegacy(IPropertySet elems)
	{
		return elems;
	}

	/** The elements of primitives start to start + count - 1. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IPropertySet subset(IPropertySet elems, int start, int count)
	{
		IPropertySet set = newElements();
		for (ElemProp<?> p : FIXED)
			set.set((ElemProp) p, elems.get(p).subset(start, count));
		Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>();
		for (Map.Entry<String, IElemSource<Point2d>> e : uvs(elems).entrySet())
			uv.put(e.getKey(), e.getValue().subset(start, count));
		set.set(UV, uv);
		return set;
	}

	/** The elements of primitive prim. */
	public static IPropertySet getPrimElements(IPropertySet elems, int prim)
	{
		return subset(elems, prim, 1);
	}

	/** The sources of primitives start to start + count - 1 of src, one per primitive; src itself when it already is that (unless copy). */
	public static <T> ElementFlattened<T> decompress(IElemSource<T> src, int start, int count, boolean copy)
	{
		if (!copy && start == 0 && src instanceof ElementFlattened && src.getNumPrims() == count)
			return (ElementFlattened<T>) src;
		return ElementFlattened.of(src, start, count);
	}

	/**
	 * src with the source of each of its count primitives replaced by fn(base + i, old source);
	 * src itself when nothing changes.
	 */
	public static <T> IElemSource<T> mapPrims(IElemSource<T> src, int count, int base,
		BiFunction<Integer, IElemSource<T>, IElemSource<T>> fn)
	{
		ElementBuilder<T> b = new ElementBuilder<>(src);
		boolean same = true;
		for (int i = 0; i < count; i++) {
			IElemSource<T> old = src.getPrimSource(i), s = fn.apply(base + i, old);
			same &= s == old;
			b.add(s, 1);
		}
		return same ? src : b.finish();
	}

	/** Receives runs of faces: the faces, the index of the first, and whether they are flat polygons. */
	public interface IPolyProcessor
	{
		void process(List<IFace> faces, int base, boolean planar);
	}

	/** Hands the faces among prims to proc in runs of flat polygons and of other faces; other primitives are skipped but counted. */
	public static void processPolys(List<? extends IGeom> prims, IPolyProcessor proc)
	{
		List<IFace> run = new ArrayList<>();
		int base = 0;
		Boolean planar = null;
		for (int i = 0; i <= prims.size(); i++) {
			IGeom g = i < prims.size() ? prims.get(i) : null;
			Boolean p = g instanceof IFace ? (Boolean) (g instanceof IPolygon) : null;
			if (!run.isEmpty() && p != planar) {
				proc.process(new ArrayList<>(run), base, planar);
				run.clear();
			}
			if (p != null) {
				if (run.isEmpty())
					base = i;
				run.add((IFace) g);
			}
			planar = p;
		}
	}

	/** The number of vertices of a primitive (all loops of a polygon). */
	public static int numVerts(IPrimitive prim)
	{
		if (prim instanceof IPolygon) {
			IPolygon p = (IPolygon) prim;
			int n = 0;
			for (int i = 0; i < p.getNumLoops(); i++)
				n += p.getNumPoints(i);
			return n;
		}
		if (prim instanceof ILinearCurve)
			return ((ILinearCurve) prim).getNumVerts();
		return 1;
	}

	/** Vertex v of a primitive, counting a polygon's loops one after another. */
	public static Point3d vertex(IPrimitive prim, int v)
	{
		if (prim instanceof IPolygon) {
			IPolygon p = (IPolygon) prim;
			for (int i = 0; i < p.getNumLoops(); v -= p.getNumPoints(i++))
				if (v < p.getNumPoints(i))
					return p.getPoint(i, v);
			return null;
		}
		if (prim instanceof ILinearCurve)
			return ((ILinearCurve) prim).getVert(v);
		return prim instanceof Point ? ((Point) prim).loc : null;
	}

	/**
	 * Crease flags for the faces of geom (per polygon edge, edge i running from vertex i): an edge
	 * is a crease unless another face shares it with the same properties and a normal within 30
	 * degrees. {@link #ALL_CREASE} when every edge is.
	 */
	@SuppressWarnings("unchecked")
	public static IElemSource<Boolean> generateCreasesFromFacets(IGeom geom, IPropsSrc props, IElemSource<Orient> orients)
	{
		List<IPrimitive> prims = GeomUtil.explodeToTypes(geom, 7);
		Map<List<Point3d>, List<Integer>> edgeFaces = new HashMap<>();
		Vector3d[] normals = new Vector3d[prims.size()];
		for (int f = 0; f < prims.size(); f++) {
			if (!(prims.get(f) instanceof IPolygon))
				continue;
			IPolygon p = (IPolygon) prims.get(f);
			normals[f] = p.getNormal(true);
			if (orients != null && orients.getPrimElement(f) == Orient.CW)
				normals[f].negate();
			for (List<Point3d> e : edges(p))
				edgeFaces.computeIfAbsent(key(e), k -> new ArrayList<>()).add(f);
		}
		double cos = Math.cos(Math.toRadians(30));
		boolean all = true;
		IElemSource<Boolean>[] out = new IElemSource[prims.size()];
		for (int f = 0; f < prims.size(); f++) {
			if (normals[f] == null) {
				out[f] = ALL_CREASE;
				continue;
			}
			List<Boolean> flags = new ArrayList<>();
			for (List<Point3d> e : edges((IPolygon) prims.get(f))) {
				boolean crease = true;
				for (int g : edgeFaces.get(key(e)))
					if (g != f && normals[f].dot(normals[g]) >= cos
						&& (props == null || props.get(f).equals(props.get(g))))
						crease = false;
				flags.add(crease);
				all &= crease;
			}
			out[f] = new ElementPoly<>(flags.toArray(new Boolean[flags.size()]));
		}
		return all ? ALL_CREASE : new ElementFlattened<>(out);
	}

	private static List<List<Point3d>> edges(IPolygon p)
	{
		List<List<Point3d>> e = new ArrayList<>();
		for (int l = 0; l < p.getNumLoops(); l++)
			for (int i = 0, n = p.getNumPoints(l); i < n; i++)
				e.add(Arrays.asList(p.getPoint(l, i), p.getPoint(l, (i + 1) % n)));
		return e;
	}

	/** The same key for an edge either way round. */
	private static List<Point3d> key(List<Point3d> e)
	{
		Point3d a = e.get(0), b = e.get(1);
		boolean swap = a.x > b.x || (a.x == b.x && (a.y > b.y || (a.y == b.y && a.z > b.z)));
		return swap ? Arrays.asList(b, a) : e;
	}
}
