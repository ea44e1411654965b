/* Stand-in for the thunderheadeng file layer: native transfer. */
package thunderheadeng.io.nativexfer;

/** Native transfer. */
public interface INativeStream
{
}
