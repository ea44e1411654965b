/* Stand-in for the thunderheadeng root layer: file input and output. */
package thunderheadeng;

/** File input and output. */
public final class TeciIO
{
}
