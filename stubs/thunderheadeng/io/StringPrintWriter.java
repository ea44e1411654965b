/* Stand-in for the thunderheadeng file layer: text output. */
package thunderheadeng.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/** A PrintWriter that writes into a string, which toString returns. */
public class StringPrintWriter extends PrintWriter
{
    public StringPrintWriter()
    {
        super(new StringWriter());
    }

    @Override
    public String toString()
    {
        flush();
        return out.toString();
    }
}
