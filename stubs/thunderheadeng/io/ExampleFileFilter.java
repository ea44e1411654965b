/* Stand-in for the thunderheadeng file layer: file filters. */
package thunderheadeng.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Accepts directories and the files with an extension (any case). */
public class ExampleFileFilter extends FileFilter
{
    private final String d_ext;
    private final String d_desc;

    public ExampleFileFilter(String ext)
    {
        this(ext, null);
    }

    public ExampleFileFilter(String ext, String description)
    {
        d_ext = ext;
        d_desc = (description == null ? "" : description + " ") + "(*." + ext + ")";
    }

    @Override
    public boolean accept(File f)
    {
        return f.isDirectory() || FilenameManager.getExtension(f.getName()).equalsIgnoreCase(d_ext);
    }

    @Override
    public String getDescription() { return d_desc; }
}
