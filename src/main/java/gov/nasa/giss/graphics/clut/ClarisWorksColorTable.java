/*
 * Converts between 1536-byte ClarisWorks palette files and 256-entry tables, six bytes per entry
 * with two bytes per component; fillColorTable keeps only each component's high byte and getBytes
 * repeats the 8-bit value in both bytes.
 */
package gov.nasa.giss.graphics.clut;

import java.awt.Color;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * ClarisWorks color palette (.cwc). Nothing in this library fixes the layout, so the
 * plainest form is taken: like the Adobe table, 256 interleaved RGB entries with no header,
 * but each component a big-endian unsigned 16-bit value as in the Macintosh RGBColor record
 * the program kept its colors in (0 to 65535; 8-bit values are written as value*257 and
 * read back from the high byte), 1536 bytes in all.
 */
public class ClarisWorksColorTable extends BinaryColorTable {

	private static final int SIZE = 1536;

	/**
	 * Creates a 256-entry table from black to white.
	 */
	public ClarisWorksColorTable() {
		initiateGrayRamp();
		setName("untitled");
		setType("CWC");
	}

	public ClarisWorksColorTable(File f) throws FileNotFoundException, IOException {
		super(f, SIZE, SIZE);
	}

	public ClarisWorksColorTable(URL url) throws IOException {
		super(url, SIZE, SIZE);
	}

	public ClarisWorksColorTable(byte[] b) throws IOException {
		super(b);
		setName("untitled");
		setType("CWC");
	}

	@Override
	public byte[] getBytes() {
		byte[] b = new byte[SIZE];
		// Entries beyond 256 are not written, and a shorter table leaves the remaining bytes zero.
		for (int i = 0; i < Math.min(256, getColorCount()); i++) {
			Color c = getColorAt(i);
			int[] v = { c.getRed(), c.getGreen(), c.getBlue() };
			for (int k = 0; k < 3; k++) {
				// Writing the same byte twice stores value*257; 200 becomes 0xC8C8 = 51400, whose
				// high byte reads back as 200.
				b[6*i + 2*k] = (byte)v[k];
				b[6*i + 2*k + 1] = (byte)v[k];
			}
		}
		return b;
	}

	@Override
	protected void fillColorTable(byte[] b) throws EOFException {
		if (b.length < SIZE) {
			throw new EOFException("Not a valid ClarisWorks color table");
		}
		initiateFixedSizeArray(256);
		for (int i = 0; i < 256; i++) {
			// Offsets 6i, 6i+2 and 6i+4 are the high bytes of red, green and blue; the low bytes
			// are skipped.
			setColorAt(i, new Color(b[6*i] & 0xFF, b[6*i + 2] & 0xFF, b[6*i + 4] & 0xFF));
		}
	}
}
