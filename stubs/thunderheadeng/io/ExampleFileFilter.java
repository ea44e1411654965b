/* Stand-in for the thunderheadeng file layer: file filters. */
package thunderheadeng.io;

/** File filters. */
public class ExampleFileFilter extends javax.swing.filechooser.FileFilter
{
}
