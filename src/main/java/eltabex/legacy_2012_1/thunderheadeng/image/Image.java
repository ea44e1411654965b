/*
 * Holds an image as a filename, pixel width and height, and optionally the encoded file bytes in a
 * direct ByteBuffer, and turns it into a thunderheadeng.image.Image through fromLegacy. The static
 * load overloads take bytes from files, streams, arrays, BufferedImages or raw BGR pixel rows, put
 * them into one buffer, and read width and height from those bytes with ImageInfo. An instance
 * whose buffer is null is uncached, and its methods read the named file instead. writeObject and
 * readObject store a presence flag, a length and the raw bytes; when d_version reads back as null,
 * the bytes are treated as raw pixel rows and re-encoded as PNG.
 */
package eltabex.legacy_2012_1.thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.util.ImageInfo;

import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.ByteBufferStreamSrc;

public class Image implements Serializable, ILegacy_2012_1
//============================================
{
	static final long serialVersionUID = 1;

	/**
	 * Set on every constructed or deserialized instance; readObject takes a null d_version to mean
	 * the bytes are raw pixel rows.
	 */
	static private final Integer CURR_VERSION = 2;

	private Integer d_version;
	/**
	 * Transient because writeObject and readObject write and read the bytes by hand. Its position
	 * is kept at 0 between calls, and readers work on duplicates.
	 */
	private transient ByteBuffer d_buffer;
	private int d_width, d_height;
	private String d_filename;
	
	//-----------
	protected Image(String filename, ByteBuffer buffer, int width, int height)
	{
		d_version = CURR_VERSION;
		d_buffer = buffer;
		d_width = width;
		d_height = height;
		d_filename = filename;
	}

	//-----------
	public thunderheadeng.image.Image fromLegacy(LegacyDictionary_2012_1 fixups)
	{
		// The disk copy is loaded only when a filename is set and the file exists.
		thunderheadeng.image.Image loaded = d_filename != null && new File(d_filename).exists() ? thunderheadeng.image.Image.loadUnchecked(d_filename, FileSystem.INSTANCE.getStreamSrc(d_filename, 3)) : null;
				
		thunderheadeng.image.Image cached = isCached() ? 
				thunderheadeng.image.Image.loadUnchecked(d_filename, new ByteBufferStreamSrc(getBuffer())) : loaded;

		// The image is registered under its filename only when the file on disk matches the
		// buffered bytes, or when there is no buffer and cached is the disk image itself.
		if ( loaded != null && ( cached == loaded || cached.makeHashable().equals(loaded) ))
			thunderheadeng.image.ImageManager.registerImage(d_filename, cached);
						
		// With neither a buffer nor a readable file, a load by name is still attempted, using the
		// empty string in place of a null filename.
		return cached == null ? thunderheadeng.image.Image.loadUnchecked(d_filename == null ? "" : d_filename, FileSystem.INSTANCE.getStreamSrc(d_filename == null ? "" : d_filename, 3)) : cached;
	}

	//! Verifies that a second image is equivalent to this one.
	public boolean pseudoEquals(Image rhs) {
		// Compares byte size and dimensions only; pixel content is never compared.
		if ( getFileSize() != rhs.getFileSize() ) return false;
		if ( getFileSize() != rhs.getFileSize() ) return false;
		if ( getWidth() != rhs.getWidth() ) return false;
		if ( getHeight() != rhs.getHeight() ) return false;
		return true;
	}

	public int pseudoHashCode() {
		// For example, a 1000 byte image of 640x480 gives 1000+640+480 = 2120; the long size is
		// cut to int before adding.
		return (int)getFileSize()+getWidth()+getHeight();
	}

	private long getFileSize()
	{
		if (isCached())
		{
			// The limit is the number of encoded bytes, since buffers are filled from position 0
			// to capacity.
			return getBuffer().limit();
		} else {
			// File.length returns 0 when the file does not exist.
			File f = new File(getFilename());
			return f.length();
		}
	}

	//-----------
	public boolean isCached()
	/// True if the object has a buffer
	{
		return d_buffer != null;
	}


	//-----------
	public boolean isValid()
	/// True if the object has a buffer or its file exists
	{
		// For an uncached image this checks only that the file exists, not that its contents
		// decode.
		return isCached() || new File(d_filename).exists();
	}


	//-----------
	public Image toCachedImage()
	{
		if ( isCached() )
		{
			return this;
		} else
		{
			// Returns null when the file cannot be opened.
			return load(d_filename);
		}
	}

	//-----------
	public BufferedImage toBufferedImage()
	{
		BufferedImage temp = null;
		try
		{
			if ( !isCached())
			{
				temp = ImageIO.read(new File(d_filename));
			} else
			{
				// The stream reads from a duplicate, so d_buffer's position stays at 0.
				ByteBufferInputStream ibs = new ByteBufferInputStream(d_buffer);
				temp= ImageIO.read(ibs);
			}
		}  catch (IOException e)
		{
			// IO errors give null; ImageIO.read also returns null when no reader knows the format.
			return null;
		}
		return temp;
	}

	//-----------
	public boolean save(String filename)
	{
		ByteBuffer buff = d_buffer;
		if ( buff == null )
		{
			Image cached = load(d_filename);
			if ( cached != null )
				buff = cached.d_buffer;
		}
		if ( buff != null )
		{
			byte[] data = new byte[buff.limit()];
			// Reads through d_buffer itself, so the next line puts the position back to 0 for
			// later readers.
			buff.get(data,0,buff.limit());
			buff.position(0);
			FileOutputStream outStream;
			try
			{
				outStream = new FileOutputStream(filename);
				outStream.write(data);
				outStream.close();
			} catch (IOException e)
			{
				return false;
			}
			return true;
		} else
		{
			return false;
		}
	}

	//-----------
	public String getFilename()
	{
		return d_filename;
	}


	//-----------
	public int getHeight()
	{
		return d_height;
	}

	//-----------
	public int getWidth()
	{
		return d_width;
	}

	//-----------
	public ByteBuffer getBuffer()
	{
		// The duplicate shares the bytes but has its own position and limit, so callers can read
		// without moving this object's position.
		return (d_buffer == null) ? null : d_buffer.duplicate();
	}

	//-----------
	static public Image loadUncached(String filename)
	{
		// Dimensions come from the file header; an unreadable file gives 0x0.
		int[] imageInfo = retrieveImageInfo(filename, null);
		
		return new Image(filename, null, imageInfo[0], imageInfo[1]);
	}
	
	//-----------
	static public Image load(String filename)
	{
		FileInputStream inStream;
		try
		{
			inStream = new FileInputStream(filename);
		} catch (FileNotFoundException e)
		{
			return null;
		}
		Image result = loadFromStream(filename, inStream);

		try
		{
			inStream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	//-----------
	static public Image load(String filename, BufferedImage image)
	{
		return loadFromImage(filename, image);
	}

	//-----------
	static public Image load(String filename, InputStream inStream)
	{
		return loadFromStream(filename, inStream);
	}

	//-----------
	static public Image load(String filename, byte[] data)
	{
		return loadFromBuffer(filename, data, 0, data.length);
	}
	
	//-----------
	static public Image load(String filename, byte[] data, int width, int height, int scanlineStride, int indexSize, int indexData, int bitsPerPixel)
	{
		return loadFromLegacy(filename, data, width, height, scanlineStride, indexSize, indexData, bitsPerPixel);
	}

	//-----------
	static public Image legacySetName(String filename, Image oldImage)
	{
		// The new image shares the old one's buffer object rather than a copy.
		return new Image(filename, oldImage.d_buffer, oldImage.d_width, oldImage.d_height);
	}
	
	//-----------
	static private Image loadFromImage(String filename, BufferedImage image)
	{
		CustomByteArrayOutputStream outStream = new CustomByteArrayOutputStream();
		try
		{
			// The BufferedImage is always re-encoded as PNG; getBuffer below hands over the
			// stream's internal array, and size() bounds the valid bytes.
			ImageIO.write(image, "PNG", outStream);
		} catch (IOException e)
		{
			return null;
		}
		return loadFromBuffer(filename, outStream.getBuffer(), 0, outStream.size());
	}

	//-----------
	static private Image loadFromStream(String filename, InputStream inStream)
	{
		try
		{
			// A FileInputStream can report its exact size through its channel, so the buffer can
			// be sized up front; other streams are gathered into memory first.
			if ( inStream instanceof FileInputStream )
				return loadFromFile(filename, (FileInputStream) inStream );
			else
				return loadFromUnknown(filename, inStream );
		} catch (IOException e)
		{
			return null;
		}
	}

	//-----------
	static private Image loadFromFile(String filename, FileInputStream inStream) throws IOException
	{
		long size = inStream.getChannel().size();
		// A ByteBuffer capacity is an int, so larger files give null.
		if ( size > Integer.MAX_VALUE )
			return null;

		return loadFromStream(filename, inStream,(int)size);
	}

	//-----------
	static private Image loadFromStream(String filename, InputStream inStream, int size) throws IOException
	{
		// An empty file asks for zero bytes, allocate returns null, and so does this method.
		ByteBuffer buff = allocate(size);
		if ( buff == null ) return null;

		Image result = null;
		// Read file
		byte buffer[] = new byte[8*1024];
		while ( buff.hasRemaining() )
		{
			// Asks for no more than the buffer still has room for, so the stream is never read
			// past the declared size.
			int bytesRead = inStream.read(buffer, 0, java.lang.Math.min(buff.remaining(), buffer.length));
			if ( bytesRead == -1 )
				break;
			buff.put(buffer, 0, bytesRead);
		}
		// If the stream ends before the buffer is full, the result stays null.
		if ( !buff.hasRemaining() )
		{
			buff.position(0);

			// Retrieve image information
			int[] imageInfo = retrieveImageInfo(filename, buff);
			result = new Image(filename, buff, imageInfo[0], imageInfo[1]);
		}
		return result;
	}
	
	//-----------
	static private Image loadFromUnknown(String filename, InputStream inStream) throws IOException
	{
		try (CustomByteArrayOutputStream outStream = new CustomByteArrayOutputStream(); )
		{
			byte[] temp = new byte[8*1024];
			int bytesRead = 0;
			// Reading stops as soon as available() reports 0, so only the bytes the stream reports
			// as available are taken; an empty result makes loadFromBuffer return null.
			while ( inStream.available() > 0 )
			{
				bytesRead = inStream.read(temp);
				if ( bytesRead == -1 ) break;
				outStream.write(temp, 0, bytesRead);
			}

			return loadFromBuffer(filename, outStream.getBuffer(), 0, outStream.size() );
		}
	}
	
	//-----------
	static private Image loadFromLegacy(String filename, byte[] data, int width, int height, int scanlineStride, int indexSize, int indexData, int bitsPerPixel)
	{
		// The three index arguments are byte offsets inside each 3-byte pixel for red, green and
		// blue. readObject passes 2, 1, 0, so the data is in BGR order. Rows are stored bottom-up:
		// source row iy is written to row height-iy-1.
		assert(data.length >= scanlineStride * height);

		BufferedImage ibuff = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		int rowOffset = 0;
		for ( int iy = 0; iy < height; iy++ )
		{
			int destY = height - iy -1;
			for ( int ix = 0; ix < width; ix++ )
			{
				int destX = ix;

				int offset =  rowOffset + ix*3;
				int index2 = (data[offset+indexSize] & 0xff) << 16;
				int index1 = (data[offset+indexData] & 0xff) << 8;
				int index0 = (data[offset+bitsPerPixel] & 0xff) << 0;
				int color =(0xFF<<24) | index2 | index1 | index0;

				ibuff.setRGB(destX, destY, color);
			}
			rowOffset += scanlineStride;
		}
		return loadFromImage(filename, ibuff);
	}

	//-----------
	static private Image loadFromBuffer(String filename, byte[] data, int start, int count)
	{
		// A count of 0 gets a null buffer, and the load fails.
		ByteBuffer buff = allocate(count);
		if ( buff == null )
			return null;

		buff.put(data, start, count);
		buff.position(0);

		// Retrieve image information
		int[] imageInfo = retrieveImageInfo(filename, buff);
		
		return new Image(filename, buff, imageInfo[0], imageInfo[1]);
	}
	
	/**
	 * Reads from the buffer when one is given, otherwise from the named file; returns {0, 0} when
	 * neither can be read or ImageInfo.check rejects the header. The buffer is read through a
	 * duplicate, so its position is unchanged.
	 */
	static private int[] retrieveImageInfo(String filename, ByteBuffer buff) {
		InputStream ibs = null;
		if (buff != null) {
			ibs = new ByteBufferInputStream(buff);
		} else if (filename != null) {
			try {
				ibs = new FileInputStream(filename);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (ibs == null) return new int[] {0, 0};
		
		try {
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setInput(ibs);

			return imageInfo.check() ? 
					new int[] {imageInfo.getWidth(), imageInfo.getHeight()} : 
					new int[] {0, 0};
		}
		finally {
			try {
				ibs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//-----------
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// After the default fields comes a boolean for whether a buffer exists, then an int length
		// and that many bytes; readObject reads them back in this order.
		oos.defaultWriteObject();

		if ( d_buffer == null )
		{
			oos.writeBoolean(false);
		} else
		{
			oos.writeBoolean(true);
			if ( d_buffer.hasArray() )
			{
				// Quick save
				byte[] data = d_buffer.array();
				// This path writes the whole backing array, and its length is taken from the array
				// rather than the limit.
				oos.writeInt(data.length);
				oos.write(data,0,data.length);
			} else
			{
				oos.writeInt(d_buffer.limit());
				byte buffer[] = new byte[8*1024];
				while ( d_buffer.hasRemaining() )
				{
					int bytes = (int)java.lang.Math.min(d_buffer.remaining(), buffer.length);
					d_buffer.get(buffer, 0, bytes);
					oos.write(buffer,0,bytes);
				}
				// Puts the position back to 0 after streaming the buffer out.
				d_buffer.position(0);
			}
		}
	}

	//-----------
	private void readObject(ObjectInputStream ois) throws IOException , ClassNotFoundException
	{
		ois.defaultReadObject();

		if (!ois.readBoolean())
		{
			d_buffer = null;
		} else
		{
			int numBytes = ois.readInt();
			Image loaded;
			
			if ( d_version == null )
			{
				// original version:
				d_version = CURR_VERSION;
				byte[] data = readSerializedBytes(ois, numBytes);
				
				// Requires positive sizes and keeps d_width*3 from overflowing an int.
				if ( d_width <= 0 || d_height <= 0 || d_width > (Integer.MAX_VALUE - 3) / 3 )
					throw new InvalidObjectException("Invalid image dimensions");

				int indexSize	= 2;
				int indexData	= 1;
				int bitsPerPixel= 0;
				// Rounds each row's byte count up to a multiple of 4: width 5 gives 15 bytes,
				// (15>>2)+1 = 4, 4<<2 = 16; width 4 gives 12, which is kept.
				int scanlineStride = (d_width*3)%4 == 0 ? (d_width*3) : (((d_width*3)>>2)+1)<<2;

				// Multiplying as a long keeps a large width times height from overflowing before
				// the comparison.
				if ( (long)scanlineStride * d_height > data.length )
					throw new InvalidObjectException("Image data too short");

				loaded = loadFromLegacy(d_filename, data, d_width, d_height, scanlineStride, indexSize, indexData, bitsPerPixel);
			} else 
			{
				byte[] data = readSerializedBytes(ois, numBytes);
				// Passes the exact byte count, so the bytes are copied into a fresh direct buffer
				// and the dimensions are read again from them.
				loaded = loadFromStream(d_filename, new ByteArrayInputStream(data), numBytes);
			}
			// A null result, for example from zero bytes or undecodable data, is turned into a
			// deserialization error.
			if ( loaded == null )
				throw new InvalidObjectException("Invalid image data");
			// fill in our data
			d_filename = loaded.d_filename;
			d_width = loaded.d_width;
			d_height = loaded.d_height;
			d_buffer = loaded.d_buffer;
		}
	}

	//-----------
	static private byte[] readSerializedBytes(ObjectInputStream ois, int numBytes) throws IOException
	{
		if ( numBytes < 0 )
			throw new InvalidObjectException("Invalid image size");

		// The output grows in 8 KB reads rather than allocating numBytes at once, so a large
		// declared length costs memory only as bytes arrive; a stream that ends early throws
		// EOFException.
		ByteArrayOutputStream out = new ByteArrayOutputStream(java.lang.Math.min(numBytes, 8*1024));
		byte chunk[] = new byte[8*1024];
		int remaining = numBytes;
		while ( remaining > 0 )
		{
			int bytesRead = ois.read(chunk, 0, java.lang.Math.min(remaining, chunk.length));
			if ( bytesRead == -1 )
				throw new EOFException();
			out.write(chunk, 0, bytesRead);
			remaining -= bytesRead;
		}
		return out.toByteArray();
	}

	/**
	 * Zero returns null, and every caller treats that as a failed load. Otherwise it returns a
	 * direct buffer in native byte order with position 0 and limit numBytes.
	 */
	static public ByteBuffer allocate( int numBytes )
	{
		if ( numBytes == 0 )
			return null;
		
		ByteBuffer buff = ByteBuffer.allocateDirect(numBytes);
		
		buff.order(ByteOrder.nativeOrder());
		return buff;
	}

	//	-----------------------------------	-----------------------------------
	static private class ByteBufferInputStream extends InputStream
	//------------------------------------
	{
		//	-----------------------------------	-----------------------------------
		public ByteBufferInputStream(ByteBuffer buff)
		//------------------------------------
		{
			// Works on a duplicate, so reads, skip, mark and reset move only this stream's own
			// position.
			d_buffer = buff.duplicate();
		}

		//	-----------------------------------	-----------------------------------
		synchronized public void	mark(int readLimit)
		//------------------------------------
		{
			d_buffer.mark();
		}

		//	-----------------------------------	-----------------------------------
		public boolean	markSupported()
		//------------------------------------
		{
			return true;
		}

		//	-----------------------------------	-----------------------------------
		public synchronized void	reset()
				throws IOException
		//------------------------------------
		{
			d_buffer.reset();
		}


		//	-----------------------------------	-----------------------------------
		public int		available()
				throws IOException
				//------------------------------------
		{
			return d_buffer.remaining();
		}


		//	-----------------------------------	-----------------------------------
		public int		read()
				throws IOException
		//------------------------------------
		{
			if ( d_buffer.remaining() == 0 ) return -1;
			// Masking gives 0..255, so a 0xFF byte is not mistaken for the -1 end of stream value.
			return d_buffer.get() & 0xff;
		}

		//	-----------------------------------	-----------------------------------
		public int	read(byte[] b)
				throws IOException
		//------------------------------------
		{
			int size = d_buffer.remaining();
			if ( size == 0 ) return -1;
			size = java.lang.Math.min(size, b.length);
			d_buffer.get(b, 0, size);
			return size;
		}

		//	-----------------------------------	-----------------------------------
		public int		read(byte[] b, int off, int len)
				throws IOException
		//------------------------------------
		{
			int size = d_buffer.remaining();
			if ( size == 0 ) return -1;
			size = java.lang.Math.min(size, len);
			d_buffer.get(b,off,size);
			return size;
		}

		//	-----------------------------------	-----------------------------------
		public long	skip(long n)
				throws IOException 
		//------------------------------------
		{
			if ( n < 0 ) return 0;
			int size = d_buffer.remaining();
			// Skips no more than the bytes remaining, and a negative count skips nothing.
			size = java.lang.Math.min(size,(int)Math.min(Integer.MAX_VALUE, n));
			d_buffer.position( d_buffer.position()+size );
			return size;
		}

		private final ByteBuffer d_buffer;
	}
	
	/**
	 * Exposes the internal array so callers avoid a copy; only the first size() bytes are valid.
	 */
	private static class CustomByteArrayOutputStream extends ByteArrayOutputStream {
		public byte[] getBuffer() {
			return buf;
		}
	}
}
