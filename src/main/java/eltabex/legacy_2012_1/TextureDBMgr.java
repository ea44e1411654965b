package eltabex.legacy_2012_1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.filechooser.FileFilter;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.io.IOUtil;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;

import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.units.UnitDouble;

/**
 * Manages a texture database.
 */
public class TextureDBMgr {
    private static final long serialVersionUID = 1L;
    private static final String TEX_DIR_NAME = "textures";
    private static final String INFO_EXTN = ".xml";
    
    /** The texture database directory. */
    private File d_dbDir;
    
    /** The texture database. */
    private TextureDB d_db;
    
    /** 
     * Constructs a <code>TextureDBMgr</code> instance that manages a
     * texture database without a backing directory.
     */
    public TextureDBMgr() {
        this(null);
    }
    
    /**
     * Constructs a <code>TextureDBMgr</code> instance that manages the
     * texture database rooted at the specified directory.
     */
    public TextureDBMgr(File dbDir) {
        d_dbDir = dbDir;
        init();
    }
    
    /**
     * Initializes this texture database manager.
     */
    private void init() {
        d_db = new TextureDB();
        File texDir = getTexDir();
        if (texDir != null) {
            scanDir(texDir);
        }
    }
    
    /**
     * Gets the associated texture database.
     * @return the texture database
     */
    public TextureDB getDatabase() {
        return d_db;
    }
    
    /**
     * Gets the supported image file filters.
     * 
     * @return the filters
     */
    public FileFilter[] getFileFilters() {
        return new FileFilter[] {
                // All supported formats
                new ExampleFileFilter( 
                        new String[] { "bmp", "gif", "jpg", "jpeg", "png" },
                        "All Supported Formats" ),
                // Windows Bitmap
                new ExampleFileFilter( new String[] { "bmp" },
                        "Windows Bitmap" ),
                // Graphics Interchange Format
                new ExampleFileFilter( new String[] { "gif" },
                        "Graphics Interchange Format" ),
                // JPEG
                new ExampleFileFilter( new String[] { "jpg", "jpeg" },
                        "JPEG File Interchange Format" ),
                // Portable Network Graphics
                new ExampleFileFilter( new String[] { "png" },
                        "Portable Network Graphics" ),
        };
    }
    
    /**
     * Sets the database this manager stores, manages and manipulates.
     * <p>
     * If this manager is controlling a texture database, the newly specified
     * database shall be stored in directory of the real database.
     * 
     * @param db the new database
     */
    public void setTextureDB(TextureDB db) {
        if (db == d_db) {
            return;
        }
        // Re-scans the textures directory so d_db reflects what is on disk before merging; d_db is
        // still the old database here and is only replaced at the end.
        init();
        // Snapshot of the incoming names taken before the merge loop below adds names from disk,
        // so only textures that arrived with db are validated and cached.
        ArrayList<String> cur = new ArrayList<String>( db.names() );
        
        // include all content from the real database
        for (String n : d_db.names()) {
            Texture tex  = db.getTexture(n);
            TextureInfo info = db.getDefaultInfo(n);
            // Disk content fills only gaps; a texture or info already present in db is never
            // overwritten by the scanned copy.
            if (tex == null) {
                db.setTexture(n, d_db.getTexture(n));
            }
            if (info == null) {
                db.setDefaultInfo(n, d_db.getDefaultInfo(n));
            }
        }
        
        // check all new content to ensure the data is valid
        for (String n : cur) {
            Texture cachedTex = d_db.getTexture(n);
            Texture curTex  = db.getTexture(n);
            TextureInfo info = db.getDefaultInfo(n);
            assert curTex != null;
            
            // if necessary, create default info
            if( info == null ) {
                info = new TextureInfo(n);
                db.setDefaultInfo(n, info);
            }
            
            File texDir = getTexDir();
            
            // A texture with no file in the textures directory is written there under its own name
            // and reloaded from that file, so db refers to the cached copy afterward. If saving
            // fails, db keeps the in-memory image and no info file is written.
            if (texDir != null && cachedTex == null) {
                // the texture is not yet cached in the textures directory, cache it
                File imgFile = new File(texDir, n);
                if (curTex.getImage().save( imgFile.getAbsolutePath() )) {
                    // construct a texture with the cached image
                    Image img = Image.loadUncached( imgFile.getAbsolutePath() );
                    db.setTexture(n, new Texture(n, img));
                    store(texDir, n, info);
                }
            }
            
            // keep the cached texture if it matches the new in-memory image
            else if ((
                        cachedTex != null && !cachedTex.getImage().isCached() &&
                        curTex.getImage().isCached() && 
                        sudoCompare(cachedTex.getImage(), curTex.getImage())
                     ) ||
                     // or if the new texture is not valid
                     (cachedTex != null && !curTex.isValid()) 
                     ) {
                // An invalid incoming texture is also replaced by the scanned copy of the same
                // name, if one exists.
                db.setTexture(n, cachedTex);
            }
        }
        
        d_db = db;
    }
    
    /**
     * We cannot store a texture such that it can be uniquely id'd by filename
     * alone so we try our best to make sure the single texture object does
     * not err on the side of clobbering another cached image. Images are
     * compared by size only.
     * 
     * @return true if identical
     */
    private static boolean sudoCompare(Image a, Image b) {
        // Weak match: size() returns 0 on any read failure, so two unreadable images compare as
        // equal.
        return size(a) == size(b);
    }
    
    private static long size(Image img) {
        // A cached image is measured by its buffer capacity and an uncached one by its file
        // length, so the two values are comparable only when the buffer holds the raw file bytes.
        if( img.isCached() ) return img.getBuffer().capacity();
        File f = new File(img.getFilename());
        FileInputStream in;
        try {
            in = new FileInputStream(f);
            try {
                return in.getChannel().size();
            }
            finally {
                if( in != null ) in.close();
            }
        }
        catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Gets the textures directory.
     * 
     * @return the textures directory
     */
    public File getTexDir() {
        if (d_dbDir == null) return null;
        File texDir = new File(d_dbDir, TEX_DIR_NAME);
        // A plain file named "textures" is deleted so a directory can take its place. The results
        // of delete and mkdir are ignored, so the returned path may still not be a directory.
        if (!texDir.isDirectory()) {
            if( texDir.exists() ) texDir.delete();
            texDir.mkdir();
        }
        return texDir;
    }
    
    public void setDefaultInfo(String name, TextureInfo defInfo) {
        d_db.setDefaultInfo(name, defInfo);
        File texDir = getTexDir();
        if (texDir != null) store(texDir, name);
    }
    
    public boolean contains(File imgFile) {
        // Matches on file name only, so images with the same name in different folders count as
        // the same texture.
        return d_db.names().contains(imgFile.getName());
    }
    
    /**
     * Caches an external image file to the internal texture database
     * directory.
     * 
     * @param file the file to be cached
     * @return the default texture information
     * @throws IOException if the source could not be cached
     */
    public TextureInfo addToDB(File file) throws IOException {
        // do not cache duplicates
        String texName = file.getName();
        // The file name is the texture key; an image with a name already in the database is not
        // loaded again and keeps its existing info.
        if (d_db.names().contains( texName )) {
            return d_db.getDefaultInfo(texName);
        }
        
        Image img = null;
        if (getTexDir() != null) {
            // build the name of the cache file
            File cacheFile = new File(getTexDir(), texName);
            // try to cache the image
            Image tmp = Image.load(file.getAbsolutePath());
            // The source is copied into the textures directory and the texture is then built from
            // that copy, so it no longer depends on the original file.
            if (tmp != null && tmp.save(cacheFile.getAbsolutePath())) {
                // construct a texture with the cached image
                img = Image.loadUncached(cacheFile.getAbsolutePath());
            } else {
                // caching failed, load the uncached version
                img = Image.loadUncached(file.getAbsolutePath());
            }
        } else {
            // caching not supported, load the uncached version
            img = Image.loadUncached(file.getAbsolutePath());
        }
        
        // -- generate default texture info
        // scale the image so its larger dimension is 1 meter
        final int wid = img.getWidth();
        final int ht = img.getHeight();
        final UnitDouble width;
        final UnitDouble height;
        // Default size puts the longer side at 1 m and keeps the aspect ratio, e.g. 800x400 px
        // gives 1 m by 0.5 m. A square image gives 1 m by 1 m.
        if (wid > ht) {
            width = new UnitDouble(1, SI.METER);
            height = new UnitDouble((double)ht/(double)wid, SI.METER);
        }
        else if (ht > wid) {
            width = new UnitDouble((double)wid/(double)ht, SI.METER);
            height = new UnitDouble(1, SI.METER);
        }
        else {
            width = new UnitDouble(1, SI.METER);
            height = new UnitDouble(1, SI.METER);
        }
        TextureInfo defInfo = new TextureInfo(texName, width, height);
        Texture tex = new Texture(texName, img);
        d_db.setTexture(texName, tex);
        // Goes through setDefaultInfo so the info file is also written when a textures directory
        // exists.
        setDefaultInfo(texName, defInfo);
        return defInfo;
    }
    
    /**
     * Gets the database file corresponding to the specified texture.
     * 
     * @param name the name of the texture
     * @return the file (possibly null)
     */
    private File getTexFile(String name) {
        File texDir = getTexDir();
        return texDir == null ? null : new File(texDir, name);
    }
    
    /**
     * Gets the properties file corresponding to the specified texture.
     * 
     * @param name the name of the texture
     * @return the properties file (possibly null)
     */
    private File getPropsFile(String name) {
        File texDir = getTexDir();
        
        if( texDir == null ) return null;
        
        return getPropsFile(texDir, name);
    }
    
    private static File getPropsFile(File adjacentTo, String name) {
        String propsName = name + INFO_EXTN;
        return new File(adjacentTo, propsName);
    }
    
    /**
     * Stores the default texture information associated with the specified
     * texture.
     * 
     * @param texDir the textures directory
     * @param name the texture name
     */
    private void store(File texDir, String name) {
        // Throws if the texture has no default info.
        store( texDir, name, d_db.getDefaultInfo(name) );
    }
    
    private static void store(File texDir, String name, TextureInfo info) {
        System.out.print("storing defaults for \""+name+"\"...");
        TexturePrefs props = new TexturePrefs();
        UnitDouble width = info.getWidth();
        UnitDouble height = info.getHeight();
        // Height is written in the width's unit, so a mixed-unit pair is stored in one consistent
        // unit.
        Unit u = width.getUnit();
        // Throws IllegalArgumentException for any unit except metres or feet; only IOException is
        // caught below.
        props.setLenUnit( width.getUnit() );
        props.setProperty( TexturePrefs.KEY_WID, Double.toString(width.getValue(u)) );
        props.setProperty( TexturePrefs.KEY_HT, Double.toString(height.getValue(u)) );
        try {
            File propsFile = getPropsFile(texDir, name);
            // If storeToXML throws, the stream is not closed.
            FileOutputStream out = new FileOutputStream(propsFile);
            props.storeToXML( out, name );
            out.close();
            System.out.println("done");
        }
        catch( IOException ex ) {
            System.out.println("failed");
            ex.printStackTrace();
        }
    }
    
    public FilenameFilter getFilenameFilter() {
        final FileFilter[] filters = getFileFilters();
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                for( FileFilter filter : filters ) {
                    if( filter.accept(f) ) return true;
                }
                return false;
            }
        };
    }
    
    /** 
     * Scans a directory in search of cached images and their texture
     * information.
     * 
     * @param dir the directory
     */
    private void scanDir(File dir) {
        // use the filename filter to find images
        List<File> files = IOUtil.listFiles(dir, getFilenameFilter());
        String[] filenames = new String[files.size()];
        
        // Each image becomes a texture named by its file name; its info comes from "<name>.xml"
        // next to it when that file exists and loads.
        for (int i = 0; i < files.size(); ++i) {
            // create a TextureInfo object for the current image
            String filenames_i = files.get(i).getAbsolutePath();
            filenames[i] = files.get(i).getName();
            String texName = files.get(i).getName();
            Texture tex = new Texture(texName, 
                    Image.loadUncached(filenames_i));
            
            // obtain associated properties
            File propFile = new File(dir, filenames[i] + INFO_EXTN);
            
            // need to load a texture information record?
            if (propFile.exists()) {
                TexturePrefs props = new TexturePrefs();
                try {
                    // This input stream is never closed.
                    props.loadFromXML(new FileInputStream(propFile));
                } catch (IOException ex) {
                    ex.printStackTrace();
                    props = null;
                }
                
                // induct record into database
                if (props != null) {
                    TextureInfo info = new TextureInfo(texName);
                    // Null when length_unit is absent or unrecognised, which then gives UnitDouble
                    // instances with a null unit.
                    Unit lenUnit = props.getLenUnit();
                    // A missing width or height defaults to 1.0, but a value that is present and
                    // not numeric throws NumberFormatException, which is not caught here.
                    double wid = props.getDouble(TexturePrefs.KEY_WID, 1.0);
                    double ht = props.getDouble(TexturePrefs.KEY_HT, 1.0);
                    info.setWidth(new UnitDouble(wid,lenUnit));
                    info.setHeight(new UnitDouble(ht,lenUnit));
                    d_db.setTexture(texName, tex);
                    d_db.setDefaultInfo(texName, info);
                }
            }
            
            // image only?
            if (!d_db.names().contains(texName)) {
                TextureInfo info = new TextureInfo(texName);
                d_db.setTexture(texName, tex);
                setDefaultInfo(texName, info);
            }
        }
    }
    
    
    /**
     * Manages texture information.
     */
    private static class TexturePrefs extends Properties {
        /**
         * Stored in the info file as the text of these integers; changing them makes info files
         * written earlier unreadable.
         */
        public static final int 
            UNIT_METERS = 0,
            UNIT_FEET   = 1;
        
        private static final String
            KEY_WID     = "width",
            KEY_HT      = "height",
            KEY_UNITS   = "length_unit";
        
        /**
         * Gets a double-precision floating point value stored for the
         * specified key.
         * 
         * @param key the key
         * @param defValue the default value to return should the specified
         *                 key not exist
         * @return the value
         */
        public double getDouble(String key, double defValue) {
            if( getProperty(key) != null ) {
                return Double.parseDouble( getProperty(key) );
            }
            return defValue;
        }
        
        public void setLenUnit(Unit u) {
            Unit meters = SI.METER;
            Unit feet = NonSI.FOOT;
            if( meters.equals(u) ) {
                setProperty( KEY_UNITS, Integer.toString(UNIT_METERS) );
            }
            else if( feet.equals(u) ) {
                setProperty( KEY_UNITS, Integer.toString(UNIT_FEET) );
            }
            else {
                throw new IllegalArgumentException( u.toString() );
            }
        }
        
        public Unit getLenUnit() {
            String units = getProperty( KEY_UNITS );
            if( units != null && 
                units.equals(Integer.toString(UNIT_METERS)) ) {
                return SI.METER;
            }
            if( units!=null &&
                units.equals(Integer.toString(UNIT_FEET)) ) {
                return NonSI.FOOT;
            }
            return null;
        }
    }

}
