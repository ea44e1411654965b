/*
 * MaterialDB is a composite of Materials that tags each member as local, existing only in the
 * model, or permanent, backed by an XML properties file in the textures directory under the
 * database directory. scan replaces the members with permanent materials loaded from that
 * directory. importToDB copies a local material's images there, saves its properties and turns it
 * permanent. remove can delete a permanent material's properties file. Serialization writes only
 * local materials and those the owning PyroMod reports as in use. The identity map d_materials
 * must stay in step with the composite's members.
 */
package eltabex.domain.appearance;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theTimer;

public class MaterialDB extends Composite<Material> {

	//==================================
	// static members
	//==================================

	static final long serialVersionUID = 68132489912485147L;
	
	/**
	 * Options value passed to ImageManager.getImage when loading texture images.
	 */
	public static final int FS_OPTIONS = 3;

	public static final String TEX_DIR_NAME = "textures";
	private static final String INFO_EXTN = "xml";
	
	private static enum Version {
		VERSION_0000;

		public static Version curr() {return values()[values().length-1];}
	}
	
	//==================================
	// instance members
	//==================================
			
	private transient File d_dbDir;
	/**
	 * Per-material local/permanent flag, keyed by identity so materials with equal content stay
	 * separate entries.
	 */
	private transient Map<Material, Entry> d_materials;
		
	//==================================
	// constructors
	//==================================
	
	public MaterialDB() {
		this(null);
	}

	public MaterialDB(File dir) {
		super(Intl.intl("Appearances"), Material.class);
		d_dbDir = dir;
		d_materials = new LinkedIdentityHashMap<Material, Entry>();
	}
	
	public void setDBDir(File dir) {
		d_dbDir = dir;
	}
	
	public File getDBDir() {
		return d_dbDir;
	}
	
	/**
	 * Starts by dropping our own local materials, so any content match found below can only be a
	 * permanent one. Each local material of db then either replaces a content-equal permanent
	 * material, and the db instance takes its place as permanent, or is added as a new local
	 * material.
	 */
	public void loadFrom(MaterialDB db) {
		reset();
		if(db.flatten().isEmpty())
			return;
		
		// build a map of our appearances
		Map<HashMaterial, Material> map = new HashMap<HashMaterial, Material>();
		for(Material mat : flatten()) {
			map.put(new HashMaterial(mat), mat);
		}
		
		// overwrite existing apps with db apps
		for(Material mat : db.flatten()) {
			if(!db.isLocal(mat)) continue; // ignore files that aren't local
			HashMaterial hkey = new HashMaterial(mat);
			Material mat1 = map.get(hkey);
			if(mat1 != null) {
				remove(mat1, false);
				add(mat, false);
			} else {
				add(mat, true);
			}
		}
	}
	
	protected void removeLocal() {
		// Collected first so nothing is removed while flatten() is being iterated.
		List<Material> toRemove = new ArrayList<Material>();
		for(Material mat : flatten()) {
			if(isLocal(mat))
				toRemove.add(mat);
		}
		for(Material app : toRemove) {
			remove(app, false);
		}
	}
	
	@Override
	protected boolean getSerializeMembersEnabled() {
		return false;
	}

	//==================================
	// Load/Save
	//==================================

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(Version.curr().ordinal());
		
		// save the local apps and all the apps that pyromod thinks are still in use
		Set<Material> inuse = Collections.emptySet();
		if(getDomain() != null) {
			inuse = ((PyroMod) getDomain()).getInUseAppearances();
		}
		List<Material> toWrite = new ArrayList<Material>();
		for(Material mat : flatten()) {
			if(isLocal(mat) || inuse.contains(mat)) {
				toWrite.add(mat);
			}
		}
		out.writeObject(toWrite);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readInt();
		
		// Transient fields are not restored by deserialization, so the map must exist before add
		// is called.
		d_materials = new LinkedIdentityHashMap<Material, Entry>();
		
		Collection<Material> mats = (Collection<Material>) in.readObject();
		for(Material mat : mats) {
			add(mat);
		}
	}
	
	//========
	
	public File getTexDir() {
		// Returns null when no database directory is set; otherwise creates the directory, first
		// deleting a plain file of the same name.
		if(d_dbDir == null)
			return null;
		File texDir = new File(d_dbDir, TEX_DIR_NAME);
		if(!texDir.isDirectory()) {
			if(texDir.exists())
				texDir.delete();
			texDir.mkdir();
		}
		return texDir;
	}

	public FilenameFilter getPropFilenameFilter() {
		final ExampleFileFilter fileFilter = new ExampleFileFilter(INFO_EXTN);
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				// Accepts only regular files with the xml extension, so subdirectories and texture
				// images are skipped.
				return file.isFile() && fileFilter.accept(file);
			}
		};
	}

	public void scan() {
		File texDir = getTexDir();
		scanDir(texDir);
	}
	
	private void scanDir(File dir) {
		System.out.printf("Scanning materials...");
		System.out.flush();
		theTimer timer = new theTimer();
		
		// remove all existing apps
		removeAll(new ArrayList<Material>(d_materials.keySet()), false);

		// search db directory
		FilenameFilter filter = getPropFilenameFilter();
		File[] files = dir.listFiles(filter);
		// A missing or unreadable directory yields null and leaves the database empty.
		if(files == null) return;
		for(File propsFile : files) {
			// load app and properties
			try {
				Material mat = loadDBMat(propsFile);
				add(mat, false);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		System.out.printf("done (%g sec)%n", timer.curr());
	}
	
	protected Material loadDBMat(File propsFilename) throws IOException {
		if(!propsFilename.exists()) return null;
		return Material.load(propsFilename.getParentFile(), propsFilename.getName());
	}

	protected void saveDBMat(Material mat) throws IOException {
		File propsFilename = getDBPropsFile(mat);
		mat.save(propsFilename.getParentFile(), propsFilename.getName());
	}
	
	public static IImage cacheImage(IImage image) {
		return image.cacheImage();
	}
	
	/**
	 * Local materials have no file, so only permanent ones are written.
	 */
	public void updateFile(Material app) throws IOException {
		if(isPermanent(app)) {
			saveDBMat(app);
		}
	}

	/**
	 * Both isLocal and isPermanent return false for a material that is not in the database.
	 */
	public boolean isLocal(Material app) {
		Entry entry = d_materials.get(app);
		return entry != null && entry.local;
	}

	public boolean isPermanent(Material app) {
		Entry entry = d_materials.get(app);
		return entry != null && !entry.local;
	}
	
	private File getDBPropsFile(Material app) {
		// Properties files live beside the images, as <dbDir>/textures/<name>.xml.
		return getPropsFile(d_dbDir, TEX_DIR_NAME, app.getName());
	}
	
	private static File getPropsFile(File dir, String dirName, String filename) {
		File texDir = new File(dir, dirName);
		return new File(texDir, filename + '.' + INFO_EXTN);
	}
	
    public String[] getFileFilters() {
    	// Alternating extension and description pairs.
    	return new String[] {
    		"bmp", "Windows Bitmap",
    		"gif", "Graphics Interchange Format",
    		"jpg", "JPEG File Interchange Format",
    		"jpeg", "JPEG File Interchange Format",
    		"png", "Portable Network Graphics",
    	};
    }

	//==================================
	// database management
	//==================================
	
	@Override
	public boolean add(IPyroObject obj) {
		if(!(obj instanceof Material)) return false;
		return add((Material) obj, true);
	}

	protected boolean add(Material app, boolean local) {
		boolean ok = super.add(app);
		if(ok) {
			// The flag is recorded only when the composite accepted the material.
			d_materials.put(app, new Entry(local));
		}
		return ok;
	}
	
	/**
	 * @throws IOException if copying the images fails
	 * @throws IOException if saving the props fails
	 */
	public boolean importToDB(Material app) throws Exception {
		// Only local materials can be imported; anything else returns false.
		if(!isLocal(app)) return false;

		List<IImage> images = app.getImages();
		List<IImage> newImages = new ArrayList<>(images.size());
		for(IImage tex : images) {
			boolean copy=true;
			File texFile = new File(tex.getFilename());
			File newTexFile = new File(getTexDir(), texFile.getName());
			// An identical image already in the database is reused; a different one with the same
			// name gets a fresh numbered name instead of being overwritten.
			if(newTexFile.exists()) {
				if(loadImage(newTexFile.getAbsolutePath()).makeHashable().equals(tex)) {
					copy = false;
				} else {
					newTexFile = findNewFilename(newTexFile);
				}
			}
			if(copy) {
				System.out.print("Copying image to db: \"" + newTexFile.getName() + "\"...");
				boolean save=tex.save(newTexFile.getAbsolutePath(), 1);
				if(!save) throw new IOException(String.format(Intl.intl("Could not save image to %s."),
						newTexFile.getAbsolutePath()));
				System.out.println("done");
			}

			// Reloaded from the database copy so the material references files inside the
			// database.
			newImages.add(loadImage(newTexFile.getAbsolutePath()));
		}
		// newImages follows getImages order, so each image returns to its original channel.
		app.setImages(newImages);
		
		File newPropsFilename = getDBPropsFile(app);
		// Avoids overwriting another material's properties: the material is renamed to match the
		// new unused file name.
		if(newPropsFilename.exists()) {
			newPropsFilename = findNewFilename(newPropsFilename);
			app.setName(FilenameManager.splitFilename(newPropsFilename.getName())[0]);
		}
		saveDBMat(app);
		
		// make non-local (inefficient, but easy)
		remove(app, false);
		add(app, false);
		return true;
	}
	
	public static IImage loadImage(String filename) {
		return ImageManager.getImage(filename, FS_OPTIONS, 0);
	}
	
	/**
	 * Strips a trailing numeric suffix and counts up from it until an unused name is found. For
	 * example, "brick.png" becomes "brick_1.png"; "brick_3.png" tries "brick_3" and then
	 * "brick_4". In "my_tex.png" the "tex" part is not a number, so the result is "my_tex_1.png".
	 */
	private static File findNewFilename(File filename) {
		File parent = filename.getParentFile();
		String[] split = FilenameManager.splitFilename(filename.getName());
		int idx=split[0].lastIndexOf('_');
		int i=1;
		if(idx > 0) {
			String is = split[0].substring(idx+1);
			try {
				i=Integer.parseInt(is);
				split[0]=split[0].substring(0, idx); 
			} catch(NumberFormatException errorIgnored) {
			}
		}
		while(filename.exists()) {
			String newName = split[0] + "_" + Integer.toString(i++) + '.' + split[1];
			filename = new File(parent, newName);
		}
		return filename;
	}

	@Override
	public boolean remove(IPyroObject obj) {
		if(!(obj instanceof Material)) return false;
		return remove((Material) obj, true);
	}

	public boolean remove(Material app, boolean deleteFile) {
		// Updates are paused while both collections change and resumed in finally, even on early
		// returns.
		pauseUpdates();
		try {
			boolean ok = super.remove(app);
			if(!ok) return false;
			Entry entry = d_materials.remove(app);
			if(entry == null) return true;

			// Local materials have no file, and only the properties file is deleted; texture
			// images stay in the directory.
			if(entry.local || !deleteFile) return true;
			
			File propsFilename = getDBPropsFile(app);
			List<File> toDelete = new ArrayList<File>();
			toDelete.add(propsFilename);
			
			for(File file : toDelete) {
				file.delete(); // ignore errors here
			}
			return true;
		} finally {
			resumeUpdates();
		}
	}

	public void removeAll(Collection<? extends Material> apps, boolean deleteFile) {
		for(Material app : apps) {
			remove(app, deleteFile);
		}
	}
	
	public void reset() {
		// Permanent materials are kept; only local ones are removed.
		removeLocal();
	}

	//==================================
	// inner types
	//==================================
	
	private static class Entry {
		/**
		 * True for materials that exist only in the model, false for those backed by a properties
		 * file.
		 */
		public boolean local;

		public Entry(boolean local) {
			this.local = local;
		}
	}
}
