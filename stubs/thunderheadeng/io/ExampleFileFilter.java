/* Stand-in for the thunderheadeng file layer: file filters. */
package thunderheadeng.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/** Accepts directories and the files with one of its extensions (any case). */
public class ExampleFileFilter extends FileFilter
{
    private final List<String> d_exts = new ArrayList<>();
    private final String d_desc;

    public ExampleFileFilter(String ext)
    {
        this(ext, null);
    }

    public ExampleFileFilter(String ext, String description)
    {
        d_exts.add(ext);
        d_desc = description;
    }

    public ExampleFileFilter(String[] exts, String description)
    {
        d_exts.addAll(java.util.Arrays.asList(exts));
        d_desc = description;
    }

    /** Accepts files with ext too. */
    void addExtension(String ext) { d_exts.add(ext); }

    /** The first extension. */
    String getExtension() { return d_exts.get(0); }

    @Override
    public boolean accept(File f)
    {
        String ext = FilenameManager.getExtension(f.getName());
        for (String e : d_exts)
            if (e.equalsIgnoreCase(ext))
                return true;
        return f.isDirectory();
    }

    @Override
    public String getDescription()
    {
        StringBuilder sb = new StringBuilder(d_desc == null ? "" : d_desc + " ").append('(');
        for (int i = 0; i < d_exts.size(); i++)
            sb.append(i > 0 ? ", " : "").append("*.").append(d_exts.get(i));
        return sb.append(')').toString();
    }
}
