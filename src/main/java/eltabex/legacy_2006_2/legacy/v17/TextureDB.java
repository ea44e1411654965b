package eltabex.legacy_2006_2.legacy.v17;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import eltabex.io.IOUtil;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.nativebuffered.Image;

public class TextureDB implements Serializable {
	private static final long serialVersionUID = 1;

	private static final String TEX_DIR_NAME = "textures";

	private Map<String, TextureInfo> d_texmap = new HashMap<String, TextureInfo>();
	
	private Map<String, Image> d_nativeImageMap = new HashMap<String,Image>();

	/**
	 * Construct a new database
	 */
	public TextureDB(File rootDir) {
		File texDir = new File(rootDir, TEX_DIR_NAME);
		// If something that is not a directory holds the name, it is deleted first so mkdir can
		// create the directory in its place.
		if(!(texDir.isDirectory())) {
			if(texDir.exists()) {
				texDir.delete();
			}
			texDir.mkdir();
		}

		this.refresh(rootDir);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {	
		
		// Only the texture map is rebuilt here; the native image map stays as the field
		// initializer set it. Each entry goes through put, so entries without an image are dropped
		// and lower origins lose to higher ones.
		d_texmap = new HashMap<String, TextureInfo>();
		// Read all objects from the stream
		int nItems = in.readInt();
		for (int i = 0; i < nItems; i++) {
			TextureInfo ti = (TextureInfo) in.readObject();
			put(ti.getFileName(), ti);
		}
	}
	
	public Set<String> keys() {
		return d_texmap.keySet();
	}

	public TextureInfo get(String fname) {
		return (TextureInfo) d_texmap.get(fname);
	}

	/**
	 * Inserts or overwrites a texture info object as long as a conflicting
	 * object does not exist with a higher origin.
	 */
	public boolean put(String fname, TextureInfo ti) {
		TextureInfo oldTi = (TextureInfo) d_texmap.get(fname);
		if (oldTi != null) {
			// A strictly higher existing origin wins; an equal origin is overwritten, so reloading
			// a file at origin 0 replaces the earlier entry.
			if (oldTi.getOrigin() > ti.getOrigin()) return false;
		}
		// A texture with no image is never stored, yet true is still returned, so true means "not
		// outranked" rather than "stored".
		if (ti.getImage() != null) {
			d_texmap.put(fname, ti);
		}
		return true;
	}

	/**
	 * Check to see if a texture info for the given filename is in the database.
	 * Note: this method is for checking to see if a filename is in use - not
	 * necessarily to see if the associated textureinfo has been loaded
	 */
	public boolean containsKey(String fname) {
		return d_texmap.containsKey(fname);
	}

	public void refresh(File rootDir) {
		loadDefaults(rootDir);
	}

	public Runnable loader(final File rootDir) {
		return new Runnable() {
			public void run() {
				loadDefaults(rootDir);
			}
		};
	}

	/**
	 * Copy the image into the texture folder as a jpg and add it to the
	 * database.
	 * 
	 * @param rootDir
	 * @param srcFile
	 * @throws IOException
	 */
	public void copyIn(File rootDir, File srcFile) throws IOException {
		File texDir = new File(rootDir, TEX_DIR_NAME);
		String destName = srcFile.getName();
		if (!destName.toLowerCase().endsWith("jpg")) {
			destName = destName + ".jpg";
		}
		File destFile = new File(texDir, destName);
		// The copy keeps the source file name, with ".jpg" appended when that name does not
		// already end in "jpg", so a later load finds it.
		BufferedImage bi = ImageIO.read(srcFile);
		bi = makeSafe(bi);
		if (!ImageIO.write(bi, "jpg", destFile)) {
			throw new IOException("No jpg writer for image: " + srcFile);
		}
		TextureInfo ti = new TextureInfo(destFile.getName(), bi, 0);
		put(ti.getFileName(), ti);
	}

	/**
	 * Load all jpg textures in the texture directory
	 */
	public void loadDefaults(File rootDir) {
		File texDir = new File(rootDir, TEX_DIR_NAME);
		List<?> file = IOUtil.listFiles(texDir, new FilenameFilter() {
			public boolean accept(File f, String s) {
				s = s.toLowerCase();
				// The match is on the suffix alone without a dot, case-insensitive, so "x.JPG" and
				// a name ending in "ajpg" both pass.
				return (s.endsWith("jpg"));
			}
		});
		TextureInfo ti;
		for (int i = 0; i < file.size(); i++) {
			try {
				ti = createFromFile((File) file.get(i), 0);
				put(ti.getFileName(), ti);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draw the image into a new buffer of the same size and type.
	 * 
	 * @param bi
	 * @return the copied image
	 */
	public static BufferedImage makeSafe(BufferedImage bi) {
		// The copy has the same size as the source and the same image type unless that type is
		// custom; drawing into it detaches the result from the decoder's own buffer.
		int type = bi.getType();
		if (type == BufferedImage.TYPE_CUSTOM) {
			type = bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB
					: BufferedImage.TYPE_INT_RGB;
		}
		BufferedImage biOut = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
		Graphics2D g = (Graphics2D) biOut.createGraphics();
		g.drawImage(bi, null, 0, 0);
		g.dispose();
		return biOut;
	}

	private TextureInfo createFromFile(File f, int origin) throws IOException {
		BufferedImage bi = ImageIO.read(f);
		if (bi == null) {
			throw new IOException("Cannot decode image: " + f);
		}
		bi = makeSafe(bi);
		TextureInfo ti = new TextureInfo(f.getName(), bi, origin);
		return ti;
	}
}
