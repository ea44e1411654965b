/*
 * Holds an ordered, unmodifiable list of 2012.1 geometry pieces and answers each query by walking
 * the children. Bounds accumulate into one box, counts sum, picks and searches visit every child
 * in order, and box intersection stops at the first child that hits. Optimize and transform
 * rebuild the group from the children's results; optimize keeps this group when no child changed.
 * Conversion turns each child through the dictionary and splits the results into plain geometry
 * and placed nodes.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** A group of pieces of 2012.1 geometry. */
public class GeomGroup implements IGeom
{
	static final long serialVersionUID = 1L;

	public final List<IGeom> children;

	public GeomGroup(Collection<? extends IGeom> children)
	{
		// The list is copied before wrapping, so later changes to the caller's collection do not
		// reach the group; the children themselves are shared.
		this.children = Collections.unmodifiableList(new ArrayList<IGeom>(children));
	}

	/**
	 * @return the current group of the converted children; a node holding it when some children
	 *         convert to placed nodes, which become its child nodes
	 */
	@Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict)
	{
		List<thunderheadeng.geometry.objs.IGeom> geoms = new ArrayList<>();
		List<IGeomNode> nodes = new ArrayList<>();
		for (IGeom child : children) {
			// Each child is looked up through the dictionary, which yields its converted form.
			Object c = dict.get(child);
			if (c instanceof IGeomNode)
				nodes.add((IGeomNode) c);
			else
				geoms.add((thunderheadeng.geometry.objs.IGeom) c);
		}
		thunderheadeng.geometry.objs.GeomGroup group = new thunderheadeng.geometry.objs.GeomGroup(geoms);
		// For example, if the children convert to geometry A and node N, the result is a node at
		// the identity transform with group(A) as its geometry, no elements, and N as its child
		// node. With no nodes the plain group is returned.
		return nodes.isEmpty() ? group : GeomNodeUtil.newNode(TransformUtil.IDENTITY, group, Elements.NONE, nodes);
	}

	@Override
	public GeomGroup optimize(IPointOptimizer optimizer)
	{
		List<IGeom> opt = new ArrayList<IGeom>(children.size());
		boolean same = true;
		for (IGeom g : children) {
			IGeom o = g.optimize(optimizer);
			// The identity check keeps same true only while every child returned itself.
			same &= o == g;
			opt.add(o);
		}
		return same ? this : new GeomGroup(opt);
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		// Every child grows the same box, so it ends up holding them all; an empty group returns
		// the box unchanged.
		for (IGeom g : children)
			g.getBoundingBox(box);
		return box;
	}

	@Override
	public IDOF getDOF()
	{
		List<IDOF> dofs = new ArrayList<IDOF>();
		for (IGeom g : children)
			dofs.add(g.getDOF());
		return IDOF.group(dofs);
	}

	@Override
	public IGeom transform(Matrix4d xform, XformOp op)
	{
		List<IGeom> moved = new ArrayList<IGeom>(children.size());
		for (IGeom g : children)
			moved.add(g.transform(xform, op));
		// A new group is built even when no child moved.
		return new GeomGroup(moved);
	}

	/** True when the group holds one child, and that child is an axis-aligned block. */
	@Override
	public boolean isAxisAlignedBlock(Matrix4d xform)
	{
		return children.size() == 1 && children.get(0).isAxisAlignedBlock(xform);
	}

	/** A shell unless every child bounds a solid. */
	@Override
	public boolean isShell()
	{
		for (IGeom g : children)
			if (g.isShell())
				return true;
		// This line is reached only when no child is a shell, so an empty group counts as a shell.
		return children.isEmpty();
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
	public int getNumPrims(int recursionsLeft)
	{
		int n = 0;
		// recursionsLeft is passed to the children unchanged rather than decremented here.
		for (IGeom g : children)
			n += g.getNumPrims(recursionsLeft);
		return n;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> set)
	{
		// Only the direct children are added; nested groups are not exploded further.
		set.addAll(children);
		return set;
	}

	@Override
	public boolean intersectsBox(Object tag, IIsectFilter filter, ConvexHull box)
	{
		for (IGeom g : children)
			if (g.intersectsBox(tag, filter, box))
				return true;
		return false;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object tag, Point3d p1, Point3d p2, Vector3d dir,
		ITest<AABox> test)
	{
		for (IGeom g : children)
			g.pickPoints(isects, filter, tag, p1, p2, dir, test);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
		for (IGeom g : children)
			g.find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		for (IGeom g : children)
			g.getAll(result);
	}
}
