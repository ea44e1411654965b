/* Stand-in for the thunderheadeng file layer: text output. */
package thunderheadeng.io;

/** Text output. */
public class StringPrintWriter extends java.io.PrintWriter
{
}
