/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: material attributes. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/**
 * Immutable material attributes; the apply methods return a changed copy.
 */
public class MatAttrs implements IMatAttrs
{
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Object> d_values;

	MatAttrs()
	{
		d_values = new LinkedHashMap<>();
	}

	private MatAttrs(MatAttrs src)
	{
		d_values = new LinkedHashMap<>(src.d_values);
	}

	/**
	 * @param diffuse the diffuse colour
	 * @param texture the diffuse texture, or null
	 * @param fade how much of the texture shows over the colour
	 */
	public MatAttrs(Color diffuse, Texture texture, double fade)
	{
		this();
		d_values.put((String)DIFFUSE_COLOR.key, diffuse);
		if (texture != null)
			d_values.put((String)DIFFUSE_TEXTURE.key, texture);
		d_values.put((String)DIFFUSE_FADE.key, fade);
	}

	/** Returns a copy with the attribute set, or removed when value is null. */
	MatAttrs with(IPropertySet.Prop<?> prop, Object value)
	{
		MatAttrs m = new MatAttrs(this);
		if (value == null)
			m.d_values.remove(String.valueOf(prop.key));
		else
			m.d_values.put(String.valueOf(prop.key), value);
		return m;
	}

	public MatAttrs applyColor(MatChannel channel, Color color)
	{
		return with(prop(channel, "color"), color);
	}

	public MatAttrs applyTexture(MatChannel channel, Texture texture)
	{
		return with(prop(channel, "tex"), texture);
	}

	private static IPropertySet.Prop<?> prop(MatChannel channel, String what)
	{
		for (MatProp<?> p : ALL)
			if (p.key.equals(channel.d_key + "." + what))
				return p;
		throw new IllegalArgumentException(channel.name());
	}

	@SuppressWarnings("unchecked")
	public <T> T get(IPropertySet.Prop<T> prop)
	{
		Object v = d_values.get(String.valueOf(prop.key));
		return v != null ? (T)v : prop.defVal;
	}

	public Color getColor(MatChannel channel)
	{
		return (Color)get(prop(channel, "color"));
	}

	public Texture getTexture(MatChannel channel)
	{
		return (Texture)get(prop(channel, "tex"));
	}

	public Set<String> getUVSets()
	{
		Set<String> sets = new TreeSet<>();
		for (Object v : d_values.values())
			if (v instanceof Texture)
				sets.add(((Texture)v).uvSet);
		return sets;
	}

	@SuppressWarnings("unchecked")
	public void save(TeciProps props, Function<IImage, String> texNamer)
	{
		for (MatProp<?> p : ALL)
			((MatProp<Object>)p).save(props, texNamer, get(p));
	}

	/** Returns a copy with every texture replaced through f. */
	MatAttrs mapTextures(Function<Texture, Texture> f)
	{
		MatAttrs m = new MatAttrs(this);
		for (Map.Entry<String, Object> e : m.d_values.entrySet())
			if (e.getValue() instanceof Texture)
				e.setValue(f.apply((Texture)e.getValue()));
		return m;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof MatAttrs && d_values.equals(((MatAttrs)o).d_values);
	}

	@Override
	public int hashCode()
	{
		return d_values.hashCode();
	}
}
