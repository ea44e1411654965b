/* Stand-in for the thunderheadeng file layer: file access. */
package thunderheadeng.io;

/** File access. */
public class FileSystem
{
}
