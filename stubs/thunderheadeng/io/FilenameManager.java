/* Stand-in for the thunderheadeng file layer: file names. */
package thunderheadeng.io;

/** File names. */
public class FilenameManager
{
}
