/* Stand-in for the thunderheadeng native transfer layer (the link to the native renderer, which is not there): the stream an object writes its state to. */
package thunderheadeng.io.nativexfer;

/** The stream an object writes its state to for its native counterpart. */
public interface INativeStream
{
    void writeBoolean(boolean v);
    void writeBooleans(boolean[] v);
    void writeInt(int v);
    void writeInts(int[] v);
    void writeFloat(float v);
    void writeFloats(float[] v);
    void writeDoubles(double[] v);

    /** Writes a reference to another mirrored object. */
    void write(Object obj);
}
