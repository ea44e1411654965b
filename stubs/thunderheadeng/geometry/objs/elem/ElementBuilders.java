/* Stand-in for the thunderheadeng geometry kernel: builders for the common elements. */
package thunderheadeng.geometry.objs.elem;

/** Builders for the common elements. */
public final class ElementBuilders
{
	private ElementBuilders()
	{
	}

	/** Crease flags, every edge a crease unless added otherwise. */
	public static ElementBuilder<Boolean> crease()
	{
		return new ElementBuilder<>(Elements.ALL_CREASE);
	}
}
