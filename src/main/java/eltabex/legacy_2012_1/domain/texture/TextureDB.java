package eltabex.legacy_2012_1.domain.texture;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The textures of a 2012.1 model by name, each with the size it covers by default.
 */
public class TextureDB implements Serializable
{
	static final long serialVersionUID = 1L;

	private final Map<String, Texture> d_textures = new LinkedHashMap<>();
	private final Map<String, TextureInfo> d_defaults = new LinkedHashMap<>();

	/** @return the names of the textures (with an image or default size) */
	public Set<String> names()
	{
		// Names with an image come first, then names with only a default size. Each name appears
		// once.
		Set<String> names = new LinkedHashSet<>(d_textures.keySet());
		names.addAll(d_defaults.keySet());
		return names;
	}

	public Texture getTexture(String name)
	{
		return d_textures.get(name);
	}

	public void setTexture(String name, Texture texture)
	{
		d_textures.put(name, texture);
	}

	/** Gives the texture (image and default size) another name. */
	public void rename(String name, String newName)
	{
		// Renaming onto a name already used replaces that texture.
		Texture tex = d_textures.remove(name);
		if (tex != null)
			d_textures.put(newName, tex);
		// The info carries its name, so a new one is made under the new name. The width and height
		// are shared.
		TextureInfo info = d_defaults.remove(name);
		if (info != null)
			d_defaults.put(newName, new TextureInfo(newName, info.getWidth(), info.getHeight()));
	}

	public TextureInfo getDefaultInfo(String name)
	{
		return d_defaults.get(name);
	}

	public void setDefaultInfo(String name, TextureInfo info)
	{
		d_defaults.put(name, info);
	}
}
