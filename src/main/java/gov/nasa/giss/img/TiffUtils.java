/*
 * Offers two TIFF helpers: a check for an ImageIO TIFF reader, and a direct parse of a file's
 * first image directory that gets its pixel size without any reader. The parse reads the 8-byte
 * header to pick the byte order, then seeks to the first IFD. It loads all that IFD's 12-byte
 * entries at once and picks out width and length by tag code (TiffTag) and value type
 * (TiffFieldType).
 */
package gov.nasa.giss.img;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * TIFF helpers that do not need an ImageIO TIFF reader.
 */
public final class TiffUtils
{
	private TiffUtils()
	{
	}

	/**
	 * Tells whether ImageIO has a reader for TIFF files (true from Java 9 on).
	 * @return true if ImageIO reads TIFF
	 */
	public static boolean isSupportedByImageIO()
	{
		return ImageIO.getImageReadersBySuffix("tif").hasNext();
	}

	/**
	 * Reads the image width and length from the first IFD of a TIFF file: the header
	 * ("II" or "MM", 42, IFD offset) and the ImageWidth (256) and ImageLength (257) tags,
	 * stored as SHORT or LONG.
	 * @param f TIFF file
	 * @return The size of the first image, or null if the IFD has no width or length
	 * @throws IOException If the file cannot be read or is not a TIFF file
	 */
	public static Dimension getImageDimensions(File f) throws IOException
	{
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
		{
			byte[] head = new byte[8];
			raf.readFully(head);
			ByteBuffer bb = ByteBuffer.wrap(head);
			// Any first pair other than II or MM is rejected; MM leaves the buffer at its default
			// big-endian order.
			if (head[0] == 'I' && head[1] == 'I')
				bb.order(ByteOrder.LITTLE_ENDIAN);
			else if (head[0] != 'M' || head[1] != 'M')
				throw new IOException("Not a TIFF file: bad byte order mark");
			if (bb.getShort(2) != 42)
				throw new IOException("Not a TIFF file: bad version");
			// The IFD offset is an unsigned 32-bit value, so it is widened with a mask before
			// seeking.
			raf.seek(bb.getInt(4) & 0xFFFFFFFFL);
			byte[] count = new byte[2];
			raf.readFully(count);
			int n = ByteBuffer.wrap(count).order(bb.order()).getShort() & 0xFFFF;
			// Each entry is tag (2), type (2), count (4) and value or offset (4) bytes; 10 entries
			// read 120 bytes in one call.
			byte[] entries = new byte[12 * n];
			raf.readFully(entries);
			ByteBuffer eb = ByteBuffer.wrap(entries).order(bb.order());
			int w = -1, h = -1;
			for (int i = 0; i < n; i++)
			{
				int p = 12 * i;
				int tag = eb.getShort(p) & 0xFFFF;
				int type = eb.getShort(p + 2) & 0xFFFF;
				if (tag != TiffTag.IMAGE_WIDTH.getCode() && tag != TiffTag.IMAGE_LENGTH.getCode())
					continue;
				int v;
				// A single SHORT or LONG sits at the start of the 4-byte value field, so both are
				// read from offset 8; other types are skipped.
				if (type == TiffFieldType.SHORT.getCode())
					v = eb.getShort(p + 8) & 0xFFFF;
				else if (type == TiffFieldType.LONG.getCode())
					v = eb.getInt(p + 8);
				else
					continue;
				if (tag == TiffTag.IMAGE_WIDTH.getCode())
					w = v;
				else
					h = v;
			}
			// If a tag appears twice, the later entry wins; a missing width or length gives null.
			return (w < 0 || h < 0) ? null : new Dimension(w, h);
		}
	}
}
