/* Stand-in for the thunderheadeng utility layer: bit flags. */
package thunderheadeng.util;

import java.io.Serializable;

/** A set of options kept as the bits of an int. */
public class BitOptions implements Serializable
{
    static final long serialVersionUID = 1L;

    private final int d_bits;

    public BitOptions(int bits)
    {
        d_bits = bits;
    }

    /** True if every bit of opt is set. */
    public boolean get(int opt) { return (d_bits & opt) == opt; }

    public int getRaw() { return d_bits; }
}
