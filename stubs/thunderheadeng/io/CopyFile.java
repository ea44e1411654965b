/* Stand-in for the thunderheadeng file layer: file copying. */
package thunderheadeng.io;

/** File copying. */
public final class CopyFile
{
}
