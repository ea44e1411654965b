/* Stand-in for the thunderheadeng image layer: images shared by file name. */
package thunderheadeng.image;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import thunderheadeng.io.FileSystem;

/**
 * Loads images by file name and shares one image per file, read again when the file changed on
 * disk since.
 */
public final class ImageManager
{
    private ImageManager() {}

    private static final Map<String, Entry> s_images = new HashMap<>();

    private static final class Entry
    {
        final IImage img;
        final long stamp;

        Entry(IImage img, String filename)
        {
            this.img = img;
            this.stamp = stamp(filename);
        }
    }

    /** When and how big the file was last changed; 0 if it is not there. */
    private static long stamp(String filename)
    {
        File f = new File(filename);
        return f.lastModified() * 31 + f.length();
    }

    /** Makes img the image handed out for the file name. */
    public static synchronized void registerImage(String filename, IImage img) { s_images.put(filename, new Entry(img, filename)); }

    /** The image of the file, loaded and cached in memory; null if it cannot be read. */
    public static IImage getImage(String filename) { return getImage(filename, FileSystem.OPT_CACHE, 0); }

    /**
     * The image of the file; null if it cannot be read.
     * @param fsOptions {@link FileSystem} options: with OPT_CACHE the image holds its bytes
     * @param flags     1 to read the file again even if it did not change
     */
    public static synchronized IImage getImage(String filename, int fsOptions, int flags)
    {
        Entry e = s_images.get(filename);
        if (e != null && (flags & 1) == 0 && e.stamp == stamp(filename))
            return e.img;
        IImage img = (fsOptions & FileSystem.OPT_CACHE) != 0
            ? Image.loadUnchecked(filename, FileSystem.INSTANCE.getStreamSrc(filename, fsOptions))
            : Image.loadUncached(filename);
        if (img != null)
            registerImage(filename, img);
        return img;
    }
}
