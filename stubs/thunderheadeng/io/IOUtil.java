/* Stand-in for the thunderheadeng file layer: file and stream helpers. */
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.util.Pair;

/** File and stream helpers. */
public final class IOUtil
{
    private IOUtil() {}

    /**
     * The file named by path: as given if absolute, else relative to base (a directory, or a file
     * whose directory is meant). With mustExist, null unless it is an existing file.
     */
    public static File resolvePath(String path, File base, boolean mustExist)
    {
        File f = new File(path);
        if (!f.isAbsolute() && base != null)
            f = new File(base.isDirectory() ? base : base.getAbsoluteFile().getParentFile(), path);
        return !mustExist || f.isFile() ? f : null;
    }

    /**
     * Reads all the bytes of the source into a buffer (direct or on the heap) in the byte order.
     * @return the buffer, positioned at 0, and the number of whole elements of elemSize bytes in it
     */
    public static Pair<ByteBuffer, Integer> loadData(IStreamSrc src, int elemSize, boolean direct, ByteOrder order) throws IOException
    {
        byte[] data;
        try (InputStream in = src.openStream())
        {
            data = in.readAllBytes();
        }
        ByteBuffer buf = direct ? ByteBuffer.allocateDirect(data.length) : ByteBuffer.allocate(data.length);
        buf.order(order).put(data).position(0);
        return new Pair<>(buf, data.length / Math.max(1, elemSize));
    }
}
