/* Stand-in for the thunderheadeng geometry kernel: builds the element set of several runs of primitives. */
package thunderheadeng.geometry.objs.elem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point2d;

import thunderheadeng.util.IPropertySet;

/**
 * Joins the elements of runs of primitives: add the sources of a run, then close it with
 * {@link #next}; a run without some element gets that element's default.
 */
public class ElementsBuilder
{
	private final Map<Elements.ElemProp<?>, ElementBuilder<?>> d_fixed = new LinkedHashMap<>();
	private final Map<String, ElementBuilder<Point2d>> d_uv = new LinkedHashMap<>();
	private final Map<Elements.ElemProp<?>, IElemSource<?>> d_pendFixed = new LinkedHashMap<>();
	private final Map<String, IElemSource<Point2d>> d_pendUV = new LinkedHashMap<>();
	private int d_count;

	/** src gives prop for the current run. */
	public void add(Elements.ElemProp<?> prop, IElemSource<?> src, int count)
	{
		d_pendFixed.put(prop, src);
	}

	/** src gives UV set name for the current run. */
	public void addUV(String name, IElemSource<Point2d> src, int count)
	{
		d_pendUV.put(name, src);
	}

	/** Adds every element of elems as one run of count primitives. */
	public void add(IPropertySet elems, int count)
	{
		for (Elements.ElemProp<?> p : Elements.FIXED)
			add(p, elems.get(p), count);
		for (Map.Entry<String, IElemSource<Point2d>> e : Elements.uvs(elems).entrySet())
			addUV(e.getKey(), e.getValue(), count);
		next(count);
	}

	/** Adds primitives start to start + count - 1 of elems as one run. */
	public void addRange(IPropertySet elems, int start, int count)
	{
		add(Elements.subset(elems, start, count), count);
	}

	/** Closes the current run of count primitives. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void next(int count)
	{
		for (Map.Entry<Elements.ElemProp<?>, IElemSource<?>> e : d_pendFixed.entrySet())
			if (!d_fixed.containsKey(e.getKey()))
				d_fixed.put(e.getKey(), builder(Elements.NONE.get(e.getKey())));
		for (String name : d_pendUV.keySet())
			if (!d_uv.containsKey(name))
				d_uv.put(name, builder(Elements.NO_UV));
		for (Map.Entry<Elements.ElemProp<?>, ElementBuilder<?>> e : d_fixed.entrySet()) {
			IElemSource src = d_pendFixed.containsKey(e.getKey()) ? d_pendFixed.get(e.getKey()) : Elements.NONE.get(e.getKey());
			((ElementBuilder) e.getValue()).add(src, count);
		}
		for (Map.Entry<String, ElementBuilder<Point2d>> e : d_uv.entrySet())
			e.getValue().add(d_pendUV.getOrDefault(e.getKey(), Elements.NO_UV), count);
		d_count += count;
		d_pendFixed.clear();
		d_pendUV.clear();
	}

	/** A builder already holding the default for the runs so far. */
	private <T> ElementBuilder<T> builder(IElemSource<T> def)
	{
		ElementBuilder<T> b = new ElementBuilder<>(def);
		b.add(def, d_count);
		return b;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IPropertySet finish()
	{
		IPropertySet set = Elements.newElements();
		for (Map.Entry<Elements.ElemProp<?>, ElementBuilder<?>> e : d_fixed.entrySet())
			set.set((Elements.ElemProp) e.getKey(), e.getValue().finish());
		Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>();
		for (Map.Entry<String, ElementBuilder<Point2d>> e : d_uv.entrySet())
			uv.put(e.getKey(), e.getValue().finish());
		set.set(Elements.UV, uv);
		return set;
	}
}
