/* Stand-in for the thunderheadeng file layer: file name helpers. */
package thunderheadeng.io;

import java.io.File;
import java.nio.file.Path;

/** Splits and changes file names and makes relative paths. */
public class FilenameManager
{
    /** The name split at the dot of its extension: {base, extension}; the extension is "" if none. */
    public static String[] splitFilename(String name)
    {
        int dot = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
        if (dot <= sep)
            return new String[] { name, "" };
        return new String[] { name.substring(0, dot), name.substring(dot + 1) };
    }

    /** The extension, without the dot; "" if none. */
    public static String getExtension(String name) { return splitFilename(name)[1]; }

    /** The name with its extension replaced by (or, if none, given) ext. */
    public static String changeExtension(String name, String ext) { return splitFilename(name)[0] + "." + ext; }

    /**
     * The path of file relative to the directory base. If file is not inside base, the relative
     * path climbs out with ".." when allowUp is set, else the absolute path is returned.
     * @param slashes whether to separate with '/' whatever the platform
     */
    public static String getRelativeFilename(File base, File file, boolean allowUp, boolean slashes)
    {
        Path b = base.getAbsoluteFile().toPath().normalize();
        Path f = file.getAbsoluteFile().toPath().normalize();
        String rv;
        if (b.getRoot() == null || !b.getRoot().equals(f.getRoot()))
            rv = f.toString();
        else
        {
            Path rel = b.relativize(f);
            rv = !allowUp && rel.startsWith("..") ? f.toString() : rel.toString();
        }
        return slashes ? rv.replace(File.separatorChar, '/') : rv;
    }
}
