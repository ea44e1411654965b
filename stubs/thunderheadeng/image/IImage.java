/* Stand-in for the thunderheadeng image layer: images read from files or held in memory. */
package thunderheadeng.image;

import java.awt.image.BufferedImage;

import thunderheadeng.io.streamsrc.IStreamSrc;

/** An image: its file name, size, pixels and encoded bytes. */
public interface IImage
{
    String getFilename();

    int getWidth();

    int getHeight();

    BufferedImage toBufferedImage();

    /** True if the image has its bytes in memory or its file exists. */
    boolean isValid();

    /** True if the encoded bytes are held in memory rather than read from the file. */
    boolean isCached();

    /** The source of the encoded bytes. */
    IStreamSrc getSource();

    /** This image with its encoded bytes held in memory. */
    IImage cacheImage();

    /**
     * Saves the image to the file.
     * @param format 1 for PNG; otherwise the image's own encoded bytes
     * @return true on success
     */
    boolean save(String filename, int format);

    /** An object that equals any image (or such object) with the same size and pixels. */
    Object makeHashable();
}
