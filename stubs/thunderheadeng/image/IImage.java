/* Stand-in for the thunderheadeng image layer: images. */
package thunderheadeng.image;

/** Images. */
public interface IImage
{
}
