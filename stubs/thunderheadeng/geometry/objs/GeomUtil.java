/* Stand-in for the thunderheadeng geometry kernel: geometry helpers. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** Explodes, groups and decomposes geometry. */
public class GeomUtil
{
	protected GeomUtil()
	{
	}

	/** The parts of geom that are of one of types, exploding whatever is not (parts of no type that cannot explode are dropped). */
	@SuppressWarnings("unchecked")
	public static <T> List<T> explode(IGeom geom, Class<?>... types)
	{
		List<Object> out = new ArrayList<>();
		explodeInto(geom, types, out);
		return (List<T>) out;
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> explode(Collection<? extends IGeom> geoms, Class<?>... types)
	{
		List<Object> out = new ArrayList<>();
		for (IGeom g : geoms)
			explodeInto(g, types, out);
		return (List<T>) out;
	}

	private static void explodeInto(IGeom geom, Class<?>[] types, List<Object> out)
	{
		for (Class<?> t : types)
			if (t.isInstance(geom)) {
				out.add(geom);
				return;
			}
		if (geom.canExplode())
			for (IGeom g : geom.explode(new ArrayList<>()))
				explodeInto(g, types, out);
	}

	/** The primitives of geom of the types in the mask ({@link IGeom#FACES}...), in primitive order. */
	public static List<IPrimitive> explodeToTypes(IGeom geom, int types)
	{
		List<IPrimitive> out = new ArrayList<>();
		for (IPrimitive p : GeomUtil.<IPrimitive>explode(geom, IPrimitive.class))
			if (p.getNumPrims(types) > 0)
				out.add(p);
		return out;
	}

	/** geom with its groups opened up, down to the first pieces that are not groups. */
	public static List<IGeom> flatten(IGeom geom)
	{
		if (!(geom instanceof GeomGroup))
			return Collections.singletonList(geom);
		List<IGeom> out = new ArrayList<>();
		for (IGeom g : ((GeomGroup) geom).children)
			out.addAll(flatten(g));
		return out;
	}

	/** One geometry of all of geoms; a single geometry is returned as it is. */
	public static IGeom group(Collection<? extends IGeom> geoms)
	{
		return geoms.size() == 1 ? geoms.iterator().next() : new GeomGroup(geoms);
	}

	public static IGeom group(IGeom... geoms)
	{
		return group(Arrays.asList(geoms));
	}

	/** Triangles covering face. */
	public static List<IPolygon> getTriangles(double error, IFace face)
	{
		List<IPolygon> out = new ArrayList<>();
		Mesh m = face.triangulate(error);
		for (IGeom g : m.explode(new ArrayList<>()))
			out.add((IPolygon) g);
		return out;
	}

	/** Each edge of geom's polygons once, with the faces that share it. */
	public static List<Pair<ICurve, List<IFace>>> getFaceOutlines(IGeom geom)
	{
		Map<List<Point3d>, Pair<ICurve, List<IFace>>> edges = new LinkedHashMap<>();
		for (IPolygon p : GeomUtil.<IPolygon>explode(geom, IPolygon.class)) {
			for (int l = 0; l < p.getNumLoops(); l++) {
				for (int i = 0, n = p.getNumPoints(l); i < n; i++) {
					Point3d a = p.getPoint(l, i), b = p.getPoint(l, (i + 1) % n);
					List<Point3d> key = Arrays.asList(a, b), rev = Arrays.asList(b, a);
					Pair<ICurve, List<IFace>> e = edges.containsKey(rev) ? edges.get(rev) : edges.get(key);
					if (e == null)
						edges.put(key, e = new Pair<>(new LineSeg(a, b), new ArrayList<>()));
					e.v2.add(p);
				}
			}
		}
		return new ArrayList<>(edges.values());
	}

	/**
	 * Splits m, taken as translate * rotate * scale, into its translation, rotation and scale
	 * (a mirror shows as a negative x scale). The rotation is not given when the remaining matrix
	 * is not a rotation (a shear).
	 */
	public static void decompose(Matrix4d m, Consumer<Point3d> loc, Consumer<AxisAngle4d> rot, Consumer<Point3d> scale)
	{
		loc.accept(new Point3d(m.m03, m.m13, m.m23));
		Matrix3d a = new Matrix3d();
		m.getRotationScale(a);
		Vector3d[] cols = new Vector3d[3];
		double[] s = new double[3];
		for (int j = 0; j < 3; j++) {
			double[] c = new double[3];
			a.getColumn(j, c);
			cols[j] = new Vector3d(c);
			s[j] = cols[j].length();
		}
		if (a.determinant() < 0)
			s[0] = -s[0];
		scale.accept(new Point3d(s));
		Matrix3d r = new Matrix3d();
		for (int j = 0; j < 3; j++) {
			Vector3d c = new Vector3d(cols[j]);
			if (s[j] != 0)
				c.scale(1 / s[j]);
			r.setColumn(j, c);
		}
		Matrix3d rtr = new Matrix3d();
		rtr.mulTransposeLeft(r, r);
		Matrix3d id = new Matrix3d();
		id.setIdentity();
		if (!rtr.epsilonEquals(id, 1e-6))
			return;
		AxisAngle4d aa = new AxisAngle4d();
		aa.set(r);
		rot.accept(aa);
	}
}
