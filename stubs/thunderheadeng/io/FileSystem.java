/* Stand-in for the thunderheadeng file layer: access to files as stream sources. */
package thunderheadeng.io;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import thunderheadeng.io.streamsrc.IStreamSrc;

/** Hands out files as stream sources. */
public class FileSystem
{
    public static final FileSystem INSTANCE = new FileSystem();

    /** Option: the source reads the file once and keeps its bytes. */
    public static final int OPT_CACHE = 1;

    /** The file as a stream source; with OPT_CACHE the bytes are kept after the first read. */
    public IStreamSrc getStreamSrc(String path, int options)
    {
        if ((options & OPT_CACHE) == 0)
            return () -> new FileInputStream(path);
        return new IStreamSrc()
        {
            private byte[] d_data;

            public synchronized InputStream openStream() throws IOException
            {
                if (d_data == null)
                    d_data = Files.readAllBytes(Paths.get(path));
                return new ByteArrayInputStream(d_data);
            }
        };
    }
}
