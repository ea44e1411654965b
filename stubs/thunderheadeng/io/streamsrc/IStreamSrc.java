/* Stand-in for the thunderheadeng file layer: sources of byte streams. */
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/** Something that can be read, again and again, as a stream of bytes. */
public interface IStreamSrc
{
    /** A new stream over the bytes; the caller closes it. */
    InputStream openStream() throws IOException;
}
