/* Stand-in for the thunderheadeng file layer: sources of byte streams. */
package thunderheadeng.io.streamsrc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Bytes held in a buffer, from its position to its limit. */
public class ByteBufferStreamSrc implements IStreamSrc
{
    private final ByteBuffer d_buf;

    public ByteBufferStreamSrc(ByteBuffer buf)
    {
        d_buf = buf.duplicate();
    }

    @Override
    public InputStream openStream()
    {
        ByteBuffer b = d_buf.duplicate();
        byte[] data = new byte[b.remaining()];
        b.get(data);
        return new ByteArrayInputStream(data);
    }
}
