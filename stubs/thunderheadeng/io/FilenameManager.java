/* Stand-in for the thunderheadeng file layer: file name helpers. */
package thunderheadeng.io;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import eltabex.Intl;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiFileChooser;

/**
 * Asks the user for files to open and save, starting in the folder used last; and, statically,
 * splits and changes file names and makes relative paths.
 */
public class FilenameManager
{
    private static final String LAST_DIR_KEY = "FilenameManager.lastDir";

    private final Application d_app;

    public FilenameManager(Application app)
    {
        d_app = app;
    }

    /**
     * A chooser with one filter per kind of file, starting in the folder used last.
     * @param types pairs of extension and description; kinds with the same description share a filter
     */
    public guiFileChooser getFileChooser(String... types)
    {
        guiFileChooser fc = new guiFileChooser();
        Map<String, ExampleFileFilter> filters = new LinkedHashMap<>();
        for (int i = 0; i + 1 < types.length; i += 2)
        {
            ExampleFileFilter f = filters.get(types[i + 1]);
            if (f == null)
                filters.put(types[i + 1], new ExampleFileFilter(types[i], types[i + 1]));
            else
                f.addExtension(types[i]);
        }
        for (ExampleFileFilter f : filters.values())
            fc.addChoosableFileFilter(f);
        if (!filters.isEmpty())
            fc.setFileFilter(filters.values().iterator().next());
        File last = d_app.getLastDir(LAST_DIR_KEY);
        if (last != null)
            fc.setCurrentDirectory(last);
        return fc;
    }

    /** The file chosen to open, or null if cancelled. */
    public File getOpenFile(Component parent, String... types) { return getOpenFile(parent, null, types); }

    /** The file chosen to open, starting at start (if not null), or null if cancelled. */
    public File getOpenFile(Component parent, File start, String... types)
    {
        guiFileChooser fc = chooser(start, types);
        if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        d_app.setLastDir(LAST_DIR_KEY, fc.getSelectedFile());
        return fc.getSelectedFile();
    }

    /** The file chosen to save to, or null if cancelled. */
    public File getSaveFile(Component parent, String... types) { return getSaveFile(parent, null, null, types); }

    public File getSaveFile(Component parent, File start, String... types) { return getSaveFile(parent, null, start, types); }

    /**
     * The file chosen to save to, or null if cancelled. A name without extension gets that of the
     * chosen kind; an existing file is replaced only if the user agrees.
     */
    public File getSaveFile(Component parent, String title, File start, String... types)
    {
        guiFileChooser fc = chooser(start, types);
        if (title != null)
            fc.setDialogTitle(title);
        while (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
        {
            File f = fc.getSelectedFile();
            FileFilter filter = fc.getFileFilter();
            if (getExtension(f.getName()).isEmpty() && filter instanceof ExampleFileFilter)
                f = new File(f.getPath() + "." + ((ExampleFileFilter) filter).getExtension());
            if (!f.exists() || JOptionPane.showConfirmDialog(parent,
                    String.format(Intl.intl("%s already exists. Do you want to replace it?"), f.getName()),
                    Intl.intl("Confirm Save"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                d_app.setLastDir(LAST_DIR_KEY, f);
                return f;
            }
        }
        return null;
    }

    private guiFileChooser chooser(File start, String... types)
    {
        guiFileChooser fc = getFileChooser(types);
        if (start != null)
        {
            if (start.isDirectory())
                fc.setCurrentDirectory(start);
            else if (start.getParentFile() == null)
                fc.setSelectedFile(new File(fc.getCurrentDirectory(), start.getName()));
            else
            {
                if (start.getParentFile().isDirectory())
                    fc.setCurrentDirectory(start.getParentFile());
                fc.setSelectedFile(start);
            }
        }
        return fc;
    }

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
