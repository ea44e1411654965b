/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: material attributes. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/**
 * The attributes of a material: per channel a colour, a texture and a fade, plus bump and normal
 * maps, shininess and option bits. They are saved to and loaded from a property file.
 */
public interface IMatAttrs extends Serializable
{
	/** An attribute, its default and how it is written as text. */
	class MatProp<T> extends IPropertySet.Prop<T>
	{
		private static final long serialVersionUID = 1L;

		private final Class<T> d_type;

		MatProp(String key, Class<T> type, T defVal)
		{
			super(key, defVal);
			d_type = type;
		}

		/** Writes value into props; textures are written as the name texNamer gives their image. */
		public void save(TeciProps props, Function<IImage, String> texNamer, T value)
		{
			if (value == null)
				return;
			String s;
			if (value instanceof Color)
				s = Integer.toHexString(((Color)value).getRGB());
			else if (value instanceof Texture)
				s = texNamer.apply(((Texture)value).image);
			else
				s = value.toString();
			props.set((String)key, s);
		}

		/** Reads the value from props, or null when absent; textures are loaded through loader. */
		T load(TeciProps props, Function<String, IImage> loader)
		{
			String s = props.getString((String)key, null);
			if (s == null || s.isEmpty())
				return null;
			Object v;
			if (d_type == Color.class)
				v = new Color(Integer.parseUnsignedInt(s, 16), true);
			else if (d_type == Texture.class)
				v = Texture.repeated(loader.apply(s), "uvset");
			else if (d_type == Double.class)
				v = Double.valueOf(s);
			else
				v = Integer.valueOf(s);
			return d_type.cast(v);
		}
	}

	MatProp<Color> AMBIENT_COLOR = new MatProp<>("ambient.color", Color.class, null);
	MatProp<Texture> AMBIENT_TEXTURE = new MatProp<>("ambient.tex", Texture.class, null);
	MatProp<Double> AMBIENT_FADE = new MatProp<>("ambient.fade", Double.class, 1.0);
	MatProp<Color> DIFFUSE_COLOR = new MatProp<>("diffuse.color", Color.class, Color.WHITE);
	MatProp<Texture> DIFFUSE_TEXTURE = new MatProp<>("diffuse.tex", Texture.class, null);
	MatProp<Double> DIFFUSE_FADE = new MatProp<>("diffuse.fade", Double.class, 1.0);
	MatProp<Color> SPECULAR_COLOR = new MatProp<>("specular.color", Color.class, Color.BLACK);
	MatProp<Texture> SPECULAR_TEXTURE = new MatProp<>("specular.tex", Texture.class, null);
	MatProp<Double> SPECULAR_FADE = new MatProp<>("specular.fade", Double.class, 1.0);
	MatProp<Color> EMISSIVE_COLOR = new MatProp<>("emissive.color", Color.class, null);
	MatProp<Texture> EMISSIVE_TEXTURE = new MatProp<>("emissive.tex", Texture.class, null);
	MatProp<Double> EMISSIVE_FADE = new MatProp<>("emissive.fade", Double.class, 1.0);
	MatProp<Color> OPACITY_COLOR = new MatProp<>("opacity.color", Color.class, null);
	MatProp<Texture> OPACITY_TEXTURE = new MatProp<>("opacity.tex", Texture.class, null);
	MatProp<Double> OPACITY_FADE = new MatProp<>("opacity.fade", Double.class, 1.0);
	MatProp<Color> REFLECTION_COLOR = new MatProp<>("reflection.color", Color.class, null);
	MatProp<Texture> REFLECTION_TEXTURE = new MatProp<>("reflection.tex", Texture.class, null);
	MatProp<Double> REFLECTION_FADE = new MatProp<>("reflection.fade", Double.class, 1.0);
	MatProp<Texture> BUMP = new MatProp<>("bump.tex", Texture.class, null);
	MatProp<Double> BUMP_SCALE = new MatProp<>("bump.scale", Double.class, 1.0);
	MatProp<Texture> NORMAL = new MatProp<>("normal.tex", Texture.class, null);
	MatProp<Double> SHININESS = new MatProp<>("shininess", Double.class, 0.0);
	MatProp<Integer> OPTIONS = new MatProp<>("options", Integer.class, 0);

	/** Every attribute, in the order they are saved. */
	MatProp<?>[] ALL = { AMBIENT_COLOR, AMBIENT_TEXTURE, AMBIENT_FADE, DIFFUSE_COLOR, DIFFUSE_TEXTURE, DIFFUSE_FADE,
		SPECULAR_COLOR, SPECULAR_TEXTURE, SPECULAR_FADE, EMISSIVE_COLOR, EMISSIVE_TEXTURE, EMISSIVE_FADE,
		OPACITY_COLOR, OPACITY_TEXTURE, OPACITY_FADE, REFLECTION_COLOR, REFLECTION_TEXTURE, REFLECTION_FADE,
		BUMP, BUMP_SCALE, NORMAL, SHININESS, OPTIONS };

	/** Returns the value of an attribute, or its default. */
	<T> T get(IPropertySet.Prop<T> prop);

	Color getColor(MatChannel channel);

	Texture getTexture(MatChannel channel);

	/** Returns the UV sets the textures use. */
	Set<String> getUVSets();

	/** Writes the attributes into props, textures as the names texNamer gives their images. */
	void save(TeciProps props, Function<IImage, String> texNamer);

	/** Reads attributes written by {@link #save}, loading texture images through loader. */
	static IMatAttrs load(TeciProps props, Function<String, IImage> loader)
	{
		MatAttrs attrs = new MatAttrs();
		for (MatProp<?> p : ALL)
			attrs = attrs.with(p, p.load(props, loader));
		return attrs;
	}
}
