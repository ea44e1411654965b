/* Stand-in for the thunderheadeng image layer: images read from files or held in memory. */
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.ByteBufferStreamSrc;
import thunderheadeng.io.streamsrc.IStreamSrc;

/**
 * An image in an encoded format (PNG, JPEG, ...) that ImageIO reads. A cached image holds its
 * encoded bytes (and saves them with a model); an uncached one reads them from its file.
 * @param <S> the kind of source the encoded bytes come from
 * @param <B> the kind of decoded image it hands out
 */
public class Image<S extends IStreamSrc, B extends BufferedImage> implements IImage, Serializable
{
    static final long serialVersionUID = 1L;

    private final String d_filename;
    private final int d_width, d_height;
    private final byte[] d_data;
    private transient S d_src;
    private transient SoftReference<B> d_decoded;

    @SuppressWarnings("unchecked")
    private Image(String filename, byte[] data, int width, int height)
    {
        d_filename = filename;
        d_data = data;
        d_width = width;
        d_height = height;
        d_src = (S) source(filename, data);
    }

    private static IStreamSrc source(String filename, byte[] data)
    {
        return data != null ? new ByteBufferStreamSrc(ByteBuffer.wrap(data)) : FileSystem.INSTANCE.getStreamSrc(filename, 0);
    }

    /** Reads and decodes the image; the result holds the encoded bytes. */
    public static Image<IStreamSrc, BufferedImage> load(String filename, IStreamSrc src) throws IOException
    {
        byte[] data;
        try (InputStream in = src.openStream())
        {
            data = in.readAllBytes();
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null)
            throw new IOException("Not a readable image: " + filename);
        Image<IStreamSrc, BufferedImage> rv = new Image<>(filename, data, img.getWidth(), img.getHeight());
        rv.d_decoded = new SoftReference<>(img);
        return rv;
    }

    /** As load, but null if the image cannot be read. */
    public static Image<IStreamSrc, BufferedImage> loadUnchecked(String filename, IStreamSrc src)
    {
        try
        {
            return src == null ? null : load(filename, src);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** An image that reads its bytes from the file when needed; null if it is not a readable image. */
    static Image<IStreamSrc, BufferedImage> loadUncached(String filename)
    {
        Image<IStreamSrc, BufferedImage> cached = loadUnchecked(filename, FileSystem.INSTANCE.getStreamSrc(filename, 0));
        return cached == null ? null : new Image<>(filename, null, cached.d_width, cached.d_height);
    }

    @Override public String getFilename() { return d_filename; }
    @Override public int getWidth() { return d_width; }
    @Override public int getHeight() { return d_height; }
    @Override public boolean isCached() { return d_data != null; }
    @Override public boolean isValid() { return isCached() || new File(d_filename).exists(); }
    @Override public S getSource() { return d_src; }

    /** The decoded image (kept while memory allows); null if it can no longer be read. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized B toBufferedImage()
    {
        B img = d_decoded == null ? null : d_decoded.get();
        if (img == null)
        {
            try (InputStream in = d_src.openStream())
            {
                img = (B) ImageIO.read(in);
            }
            catch (IOException e)
            {
                return null;
            }
            d_decoded = new SoftReference<>(img);
        }
        return img;
    }

    @Override
    public IImage cacheImage()
    {
        return isCached() ? this : loadUnchecked(d_filename, d_src);
    }

    @Override
    public boolean save(String filename, int format)
    {
        try (OutputStream out = new FileOutputStream(filename))
        {
            if (format == 1)
            {
                BufferedImage img = toBufferedImage();
                return img != null && ImageIO.write(img, "png", out);
            }
            try (InputStream in = d_src.openStream())
            {
                in.transferTo(out);
            }
            return true;
        }
        catch (IOException e)
        {
            new File(filename).delete();
            return false;
        }
    }

    @Override
    public Object makeHashable() { return new Pixels(this); }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        @SuppressWarnings("unchecked")
        S src = (S) source(d_filename, d_data);
        d_src = src;
    }

    @Override
    public String toString() { return "Image[" + d_filename + ", " + d_width + "x" + d_height + "]"; }

    /** The size and pixels of an image, equal to any image with the same. */
    private static final class Pixels
    {
        private final int d_w, d_h;
        private final int[] d_argb;

        Pixels(IImage img)
        {
            BufferedImage bi = img.toBufferedImage();
            d_w = img.getWidth();
            d_h = img.getHeight();
            d_argb = bi == null ? new int[0] : bi.getRGB(0, 0, d_w, d_h, null, 0, d_w);
        }

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof IImage)
                o = ((IImage) o).makeHashable();
            return o instanceof Pixels && d_w == ((Pixels) o).d_w && d_h == ((Pixels) o).d_h && Arrays.equals(d_argb, ((Pixels) o).d_argb);
        }

        @Override
        public int hashCode() { return (d_w * 31 + d_h) * 31 + Arrays.hashCode(d_argb); }
    }
}
