/*
 * Converts between Adobe color table bytes and table entries: fillColorTable reads the 768 color
 * bytes and the optional trailer, and getBytes always writes all 772 bytes, so a table saved
 * through the inherited saveAs carries the trailer.
 */
package gov.nasa.giss.graphics.clut;

import java.awt.Color;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * Adobe Photoshop color table (.act): 256 interleaved RGB byte triplets (768 bytes),
 * optionally followed by a big-endian 16-bit color count and a 16-bit transparent index
 * (0xFFFF for none). The transparent entry reads as a color with alpha 0. Tables are
 * written with the 4-byte trailer.
 */
public class AdobeColorTable extends BinaryColorTable {

	/**
	 * Creates a 256-entry table from black to white.
	 */
	public AdobeColorTable() {
		initiateGrayRamp();
		setName("untitled");
		setType("ACT");
	}

	public AdobeColorTable(File f) throws FileNotFoundException, IOException {
		// Files of 768 bytes (no trailer) up to 772 bytes are accepted; other sizes are rejected
		// before decoding.
		super(f, 768, 772);
	}

	public AdobeColorTable(URL url) throws IOException {
		super(url, 768, 772);
	}

	public AdobeColorTable(byte[] b) throws IOException {
		super(b);
		setName("untitled");
		setType("ACT");
	}

	@Override
	public byte[] getBytes() {
		byte[] b = new byte[772];
		// Only the first 256 entries fit; slots beyond a shorter table stay zero.
		int n = Math.min(256, getColorCount());
		int trans = 0xFFFF;
		for (int i = 0; i < n; i++) {
			Color c = getColorAt(i);
			b[3*i] = (byte)c.getRed();
			b[3*i + 1] = (byte)c.getGreen();
			b[3*i + 2] = (byte)c.getBlue();
			// Only the first fully transparent entry is recorded as the transparent index; 0xFFFF
			// means none.
			if (c.getAlpha() == 0 && trans == 0xFFFF) {
				trans = i;
			}
		}
		b[768] = (byte)(n >> 8);
		b[769] = (byte)n;
		b[770] = (byte)(trans >> 8);
		b[771] = (byte)trans;
		return b;
	}

	@Override
	protected void fillColorTable(byte[] b) throws EOFException {
		if (b.length < 768) {
			throw new EOFException("Not a valid ACT color table");
		}
		int n = 256;
		int trans = -1;
		if (b.length >= 772) {
			int count = ((b[768] & 0xFF) << 8) | (b[769] & 0xFF);
			// A count of 0 or above 256 is ignored and all 256 entries are read; a count of 16
			// reads only the first 16 triplets.
			if (count > 0 && count <= 256) {
				n = count;
			}
			trans = ((b[770] & 0xFF) << 8) | (b[771] & 0xFF);
		}
		initiateFixedSizeArray(n);
		for (int i = 0; i < n; i++) {
			// A transparent index of 0xFFFF never equals an index below 256, so every entry is
			// opaque in that case.
			setColorAt(i, new Color(b[3*i] & 0xFF, b[3*i + 1] & 0xFF, b[3*i + 2] & 0xFF,
					i == trans ? 0 : 255));
		}
	}
}
