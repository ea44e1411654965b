/* Stand-in for the thunderheadeng image layer: images. */
package thunderheadeng.image;

/** Images. */
public class Image implements IImage, java.io.Serializable
{
}
