/* Stand-in for the thunderheadeng file layer: file copying. */
package thunderheadeng.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies files. */
public final class CopyFile
{
    private CopyFile() {}

    /** Copies the file, replacing dst, and keeps its modification time. */
    public static void copy(File src, File dst) throws IOException
    {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Copies the file's bytes into dst (made or overwritten). */
    public static void copyFileStream(File src, File dst) throws IOException
    {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
        {
            in.transferTo(out);
        }
    }
}
