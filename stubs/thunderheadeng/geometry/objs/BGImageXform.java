/* Stand-in for the thunderheadeng geometry kernel: background image placement */
package thunderheadeng.geometry.objs;

/** Background image placement. */
public class BGImageXform implements java.io.Serializable
{
}
