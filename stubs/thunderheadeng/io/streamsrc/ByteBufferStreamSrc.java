/* Stand-in for the thunderheadeng file layer: stream sources. */
package thunderheadeng.io.streamsrc;

/** Stream sources. */
public class ByteBufferStreamSrc implements IStreamSrc
{
}
