/* Stand-in for the thunderheadeng geometry kernel: a node of a geometry tree. */
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/** A geometry tree node with its own geometry, elements, transform and children. */
public class GeomNode implements IGeomNode
{
	private static final long serialVersionUID = 1L;

	private final ITransform d_xform;
	private final IGeom d_geom;
	private final IPropertySet d_elems;
	private final List<IGeomNode> d_children;

	public GeomNode(ITransform xform, IGeom geom, IPropertySet elems, Collection<? extends IGeomNode> children)
	{
		d_xform = xform;
		d_geom = geom;
		d_elems = elems;
		d_children = Collections.unmodifiableList(new ArrayList<>(children));
	}

	/** A node like this one with the given parts. */
	protected IGeomNode with(ITransform xform, IGeom geom, IPropertySet elems, List<IGeomNode> children)
	{
		return GeomNodeUtil.newNode(xform, geom, elems, children);
	}

	@Override
	public IGeom getLocalGeom()
	{
		return d_geom;
	}

	@Override
	public ITransform getLocalTransform()
	{
		return d_xform;
	}

	@Override
	public IPropertySet getLocalElements()
	{
		return d_elems;
	}

	@Override
	public List<IGeomNode> getChildren()
	{
		return d_children;
	}

	@Override
	public boolean isLeaf()
	{
		return d_children.isEmpty();
	}

	@Override
	public <T> IElemSource<T> getElements(Elements.ElemProp<T> prop)
	{
		if (isLeaf())
			return d_elems.get(prop);
		return flatten().getLocalElements().get(prop);
	}

	@Override
	public int getNumPrims(int types)
	{
		int n = d_geom.getNumPrims(types);
		for (IGeomNode c : d_children)
			n += c.getNumPrims(types);
		return n;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		for (Pair<TransformInfo, IGeom> p : quickFlatten(0))
			p.v1.getBounds(p.v2, box);
		return box;
	}

	@Override
	public IDOF getDOF()
	{
		List<IDOF> dofs = new ArrayList<>();
		dofs.add(d_geom.getDOF());
		for (IGeomNode c : d_children)
			dofs.add(c.getDOF());
		return IDOF.group(dofs);
	}

	@Override
	public IGeomNode flatten()
	{
		if (isLeaf() && d_xform.isIdentity())
			return this;
		List<IGeom> geoms = new ArrayList<>();
		ElementsBuilder eb = new ElementsBuilder();
		flattenInto(TransformUtil.IDENTITY, geoms, eb);
		IGeom g = geoms.size() == 1 ? geoms.get(0) : new GeomGroup(geoms);
		return GeomNodeUtil.newNode(g, eb.finish());
	}

	private void flattenInto(ITransform parent, List<IGeom> geoms, ElementsBuilder eb)
	{
		ITransform xf = parent.concatenate(d_xform);
		TransformInfo info = xf.getInfo();
		int n = d_geom.getNumPrims(7);
		if (d_geom != EmptyGeom.INSTANCE) {
			geoms.add(d_geom.transform(info, 0));
			eb.add(Elements.transform(d_elems, info), n);
		}
		for (IGeomNode c : d_children) {
			if (c instanceof GeomNode)
				((GeomNode) c).flattenInto(xf, geoms, eb);
			else {
				IGeomNode f = c.transform(info).flatten();
				geoms.add(f.getLocalGeom());
				eb.add(f.getLocalElements(), f.getLocalGeom().getNumPrims(7));
			}
		}
	}

	@Override
	public IGeomNode flatten(int hints)
	{
		return flatten();
	}

	@Override
	public List<Pair<TransformInfo, IGeom>> quickFlatten(int hints)
	{
		List<Pair<TransformInfo, IGeom>> out = new ArrayList<>();
		quickFlatten(TransformUtil.IDENTITY, out);
		return out;
	}

	private void quickFlatten(ITransform parent, List<Pair<TransformInfo, IGeom>> out)
	{
		ITransform xf = parent.concatenate(d_xform);
		TransformInfo info = xf.getInfo();
		for (IGeom g : GeomUtil.flatten(d_geom))
			if (g != EmptyGeom.INSTANCE)
				out.add(new Pair<>(info, g));
		for (IGeomNode c : d_children) {
			if (c instanceof GeomNode)
				((GeomNode) c).quickFlatten(xf, out);
			else
				for (Pair<TransformInfo, IGeom> p : c.quickFlatten(0))
					out.add(new Pair<>(xf.concatenate(p.v1.xform).getInfo(), p.v2));
		}
	}

	@Override
	public IGeomNode transform(TransformInfo xform)
	{
		if (xform.isIdentity())
			return this;
		return with(xform.xform.concatenate(d_xform), d_geom, d_elems, d_children);
	}

	@Override
	public IGeomNode quickTransform(TransformInfo xform)
	{
		return transform(xform);
	}

	/** Moves the transform into the geometry of a leaf when the geometry stays of its kind (a box turned a quarter stays a box). */
	@Override
	public IGeomNode bakeIfRecommended()
	{
		if (!isLeaf() || d_xform.isIdentity())
			return this;
		TransformInfo info = d_xform.getInfo();
		IGeom baked = d_geom.transform(info, 0);
		if (baked.getClass() != d_geom.getClass())
			return this;
		return with(TransformUtil.IDENTITY, baked, Elements.transform(d_elems, info), d_children);
	}

	@Override
	public IGeomNode prune()
	{
		List<IGeomNode> kept = new ArrayList<>();
		for (IGeomNode c : d_children) {
			IGeomNode p = c.prune();
			if (p.getNumPrims(7) > 0 || !p.getChildren().isEmpty())
				kept.add(p);
		}
		return kept.equals(d_children) ? this : with(d_xform, d_geom, d_elems, kept);
	}

	@Override
	public IGeomNode applyLocalGeom(IGeom geom)
	{
		return with(d_xform, geom, d_elems, d_children);
	}

	@Override
	public IGeomNode applyLocalElements(IPropertySet elements)
	{
		return with(d_xform, d_geom, elements, d_children);
	}

	@Override
	public IGeomNode applyLocalTransform(ITransform xform)
	{
		return with(xform, d_geom, d_elems, d_children);
	}

	/** Computes a node's new elements from its old ones, the index of its first primitive and its primitive count. */
	private interface ElemFn
	{
		IPropertySet apply(IPropertySet elems, int base, int count);
	}

	private IGeomNode mapElements(ElemFn fn, int[] base)
	{
		int n = d_geom.getNumPrims(7);
		IPropertySet e = fn.apply(d_elems, base[0], n);
		base[0] += n;
		List<IGeomNode> kids = new ArrayList<>();
		boolean same = e == d_elems;
		for (IGeomNode c : d_children) {
			IGeomNode k = c instanceof GeomNode ? ((GeomNode) c).mapElements(fn, base) : c;
			same &= k == c;
			kids.add(k);
		}
		return same ? this : with(d_xform, d_geom, e, kids);
	}

	@Override
	public <T> IGeomNode applyElements(Elements.ElemProp<T> prop, BiFunction<Integer, IElemSource<T>, IElemSource<T>> fn)
	{
		return mapElements((e, base, n) -> {
			IElemSource<T> old = e.get(prop), src = Elements.mapPrims(old, n, base, fn);
			return src == old ? e : Elements.replace(e, prop, src);
		}, new int[1]);
	}

	@Override
	public IGeomNode applyUVElements(String uvSet, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> fn)
	{
		return applyUVElements((set, prim, orig) -> set.equals(uvSet) ? fn.apply(prim, orig) : orig);
	}

	@Override
	public IGeomNode applyUVElements(IUVMapper fn)
	{
		return mapElements((e, base, n) -> {
			Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>(Elements.uvs(e));
			boolean same = true;
			for (Map.Entry<String, IElemSource<Point2d>> en : uv.entrySet()) {
				String set = en.getKey();
				IElemSource<Point2d> old = en.getValue();
				IElemSource<Point2d> src = Elements.mapPrims(old, n, base, (i, s) -> fn.map(set, i, s));
				same &= src == old;
				en.setValue(src);
			}
			return same ? e : Elements.replace(e, Elements.UV, uv);
		}, new int[1]);
	}

	@Override
	public <T> IGeomNode applyUniformProp(IPropertySet.Prop<T> prop, T value)
	{
		return mapElements((e, base, n) -> Elements.replace(e, prop, value), new int[1]);
	}

	/** Every UV set (or, with none, the default set) generated by mapper. */
	@Override
	public IGeomNode initUVElements(IElemSource<Point2d> mapper)
	{
		return mapElements((e, base, n) -> {
			Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>();
			for (String set : Elements.uvs(e).keySet())
				uv.put(set, mapper);
			if (uv.isEmpty())
				uv.put(Elements.DEFAULT_UV_SET, mapper);
			return Elements.replace(e, Elements.UV, uv);
		}, new int[1]);
	}

	@Override
	public IGeomNode applyDefaultUVElements(Supplier<IElemSource<Point2d>> mapper)
	{
		return mapElements((e, base, n) -> Elements.uvs(e).isEmpty()
			? Elements.replace(e, Elements.UV, Collections.singletonMap(Elements.DEFAULT_UV_SET, mapper.get())) : e, new int[1]);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
		for (Pair<TransformInfo, IGeom> p : quickFlatten(0))
			p.v2.transform(p.v1, 0).find(test, result);
	}

	@Override
	public Iterator<Map<String, IElemSource<Point2d>>> flatUVIterator()
	{
		List<Map<String, IElemSource<Point2d>>> maps = new ArrayList<>();
		mapElements((e, base, n) -> {
			maps.add(Elements.uvs(e));
			return e;
		}, new int[1]);
		return maps.iterator();
	}

	@Override
	public String toString()
	{
		return "GeomNode[" + d_geom + ", " + d_children.size() + " children]";
	}
}
