/* Stand-in for the thunderheadeng file layer: file helpers. */
package thunderheadeng.io;

/** File helpers. */
public final class IOUtil
{
}
