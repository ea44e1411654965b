/* Stand-in for the thunderheadeng utility layer: merging of grid cells. */
package thunderheadeng.util;

/** A block of grid cells, from (x1,y1,z1) to (x2,y2,z2) inclusive, with one value. */
public class MergedCell<T>
{
    public final T val;
    public final int x1, x2, y1, y2, z1, z2;

    public MergedCell(T val, int x1, int x2, int y1, int y2, int z1, int z2)
    {
        this.val = val;
        this.x1 = x1;
        this.x2 = x2;
        this.y1 = y1;
        this.y2 = y2;
        this.z1 = z1;
        this.z2 = z2;
    }
}
