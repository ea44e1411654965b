/* Stand-in for the thunderheadeng geometry kernel: a group of geometry. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Several pieces of geometry taken as one; its primitives are its children's, in order. */
public class GeomGroup extends AGeom
{
	private static final long serialVersionUID = 1L;

	public final List<IGeom> children;

	public GeomGroup(Collection<? extends IGeom> children)
	{
		this.children = Collections.unmodifiableList(new ArrayList<>(children));
	}

	public GeomGroup(IGeom... children)
	{
		this(Arrays.asList(children));
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		result.addAll(children);
		return result;
	}

	@Override
	public GeomGroup optimize(IPointOptimizer optimizer)
	{
		List<IGeom> opt = new ArrayList<>(children.size());
		boolean same = true;
		for (IGeom g : children) {
			IGeom o = g.optimize(optimizer);
			same &= o == g;
			opt.add(o);
		}
		return same ? this : new GeomGroup(opt);
	}

	@Override
	public IGeom transform(TransformInfo xform, int hints)
	{
		return xform.isIdentity() ? this : new GeomGroup(transformParts(xform));
	}

	/** A shell unless every child bounds a solid. */
	@Override
	public boolean isShell()
	{
		for (IGeom g : children)
			if (g.isShell())
				return true;
		return children.isEmpty();
	}

	@Override
	public IDOF getDOF()
	{
		List<IDOF> dofs = new ArrayList<>();
		for (IGeom g : children)
			dofs.add(g.getDOF());
		return IDOF.group(dofs);
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == GeomGroup.class && ((GeomGroup) o).children.equals(children);
	}

	@Override
	public int hashCode()
	{
		return children.hashCode();
	}
}
