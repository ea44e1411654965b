package eltabex.legacy_2006_2;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import eltabex.legacy_2006_2.domain.Texture;
import eltabex.legacy_2006_2.domain.TextureInfo;

/**
 * The textures of a 2006.2 model: each image (kept as its file's bytes) with the size it covers by
 * default.
 */
public class TextureDB implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Both maps hold the same names, and names() reads only d_infos. Every path here therefore
	 * puts a texture in both maps or in neither.
	 */
	private final Map<String, TextureInfo> d_infos = new LinkedHashMap<>();
	private final Map<String, byte[]> d_images = new LinkedHashMap<>();

	/** @return the database of a file before version 17 */
	public static TextureDB fromLegacy(eltabex.legacy_2006_2.legacy.v17.TextureDB legacy)
	{
		TextureDB db = new TextureDB();
		for (String name : legacy.keys()) {
			BufferedImage img = legacy.get(name).getImage();
			// A legacy texture without an image is dropped and gets no entry in either map.
			if (img == null)
				continue;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Legacy images are re-encoded, so the bytes stored for them are always PNG file
				// bytes.
				ImageIO.write(img, "png", out);
				db.d_images.put(name, out.toByteArray());
				db.d_infos.put(name, new TextureInfo(name));
			} catch (IOException e) {
				// an image that cannot be encoded is left out
			}
		}
		return db;
	}

	public Set<String> names()
	{
		// This is the key view in the order the textures were added.
		return d_infos.keySet();
	}

	/** @return the size the texture covers by default, null if the database has no such texture */
	public TextureInfo getDefaultInfo(String name)
	{
		return d_infos.get(name);
	}

	/** @return the texture and its image, null if the database has none or the image cannot be read */
	public Texture getTexture(String name)
	{
		byte[] bytes = d_images.get(name);
		if (bytes == null)
			return null;
		try {
			// The bytes are decoded again on every call. A null from ImageIO means no reader
			// accepted them.
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			return img != null ? new Texture(name, img) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** @return the bytes of the texture's image file, null if none */
	public byte[] getImageBytes(String name)
	{
		return d_images.get(name);
	}

	/**
	 * Adds the image file as a texture named after the file (a texture of that name is kept).
	 *
	 * @return the texture's default size (1 m by 1 m)
	 */
	public TextureInfo addToDB(File file) throws IOException
	{
		String name = file.getName();
		// A texture of the same name that is already present is kept, and the file is not read at
		// all.
		if (!d_infos.containsKey(name)) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			// The bytes are decoded once only to check that some ImageIO reader accepts them. They
			// are stored only if it does.
			if (ImageIO.read(new ByteArrayInputStream(bytes)) == null)
				throw new IOException("Not an image: " + file);
			d_images.put(name, bytes);
			d_infos.put(name, new TextureInfo(name));
		}
		return d_infos.get(name);
	}
}
