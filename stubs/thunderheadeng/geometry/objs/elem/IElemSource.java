/* Stand-in for the thunderheadeng geometry kernel: per-primitive, per-vertex element values. */
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;

/**
 * Element values (texture coordinates, crease flags, orientations...) of a run of primitives. A
 * source either holds values for a fixed number of primitives, or is unbounded and gives every
 * primitive the same source (which may compute values from the primitive, as a texture
 * coordinate generator does). Implementers give {@link #getElement}; the rest has defaults for an
 * unbounded source.
 */
public interface IElemSource<T> extends Serializable
{
	/**
	 * The value at vertex vert (see {@link Elements#vertex}) of prim, taken as one primitive of
	 * this source; orient and props are that primitive's (any may be null when not known).
	 */
	T getElement(IPrimitive prim, int vert, Elements.Orient orient, IPrimProps props);

	default boolean isUnbounded()
	{
		return true;
	}

	/** How many primitives the source holds; -1 when unbounded. */
	default int getNumPrims()
	{
		return -1;
	}

	/** The source of primitive prim alone. */
	default IElemSource<T> getPrimSource(int prim)
	{
		return this;
	}

	/** The one value of primitive prim, for elements that have one per primitive. */
	default T getPrimElement(int prim)
	{
		return getPrimSource(prim).getElement(null, 0, null, null);
	}

	/** The sources of primitives start to start + count - 1, renumbered from 0. */
	default IElemSource<T> subset(int start, int count)
	{
		return this;
	}

	/** The per-primitive sources in order (endless for an unbounded source). */
	default Iterator<IElemSource<T>> getPrimIterator()
	{
		return new Iterator<IElemSource<T>>()
		{
			private int d_i;

			@Override
			public boolean hasNext()
			{
				return isUnbounded() || d_i < getNumPrims();
			}

			@Override
			public IElemSource<T> next()
			{
				return getPrimSource(d_i++);
			}
		};
	}

	/** The values at every vertex of every primitive of prims, as type. */
	default <NT> ElementMesh<NT> generate(Class<NT> type, List<? extends IPrimitive> prims,
		IElemSource<Elements.Orient> orients, IPropsSrc props)
	{
		List<NT> vals = new ArrayList<>();
		int[] starts = new int[prims.size() + 1];
		for (int i = 0; i < prims.size(); i++) {
			IPrimitive prim = prims.get(i);
			IElemSource<T> src = getPrimSource(i);
			Elements.Orient o = orients == null ? null : orients.getPrimElement(i);
			IPrimProps p = props == null ? null : props.get(i);
			int n = Elements.numVerts(prim);
			for (int v = 0; v < n; v++)
				vals.add(type.cast(src.getElement(prim, v, o, p)));
			starts[i + 1] = vals.size();
		}
		return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, type, vals, starts);
	}

	/** As the four-argument generate; vertCount is the caller's vertex count, and all is reserved. */
	default <NT> ElementMesh<NT> generate(Class<NT> type, List<? extends IPrimitive> prims,
		IElemSource<Elements.Orient> orients, IPropsSrc props, int vertCount, boolean all)
	{
		return generate(type, prims, orients, props);
	}

	/** The values at the vertices of each primitive of mesh. */
	default <NT> ElementMesh<NT> generate(Class<NT> type, Mesh mesh, IElemSource<Elements.Orient> orients, IPropsSrc props)
	{
		List<IPrimitive> prims = new ArrayList<>();
		mesh.explode(new ArrayList<>()).forEach(g -> prims.add((IPrimitive) g));
		return generate(type, prims, orients, props);
	}

	/**
	 * The values of one face at the corners of its triangles tris (each corner taking the value of
	 * the face vertex at the same place).
	 */
	default <NT> ElementMesh<NT> generate(Class<NT> type, IFace face, Elements.Orient orient, Mesh tris, IPrimProps props)
	{
		List<NT> vals = new ArrayList<>();
		int n = Elements.numVerts(face);
		for (int ix : tris.indices) {
			Point3d p = tris.vertices[ix];
			int v = 0;
			while (v < n - 1 && !Elements.vertex(face, v).equals(p))
				v++;
			vals.add(type.cast(getElement(face, v, orient, props)));
		}
		return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, type, vals, new int[] { 0, vals.size() });
	}
}
