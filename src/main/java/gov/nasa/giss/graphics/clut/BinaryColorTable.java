/*
 * Shares the read and save steps of the bounded-size binary formats. Both reading constructors
 * funnel through the URL one: the whole content is read, its length checked against the bounds,
 * and the bytes handed to the subclass's fillColorTable; only after that are the name and type
 * taken from the URL. Saving writes the bytes that getBytes produces.
 */
package gov.nasa.giss.graphics.clut;

import gov.nasa.giss.graphics.AbstractColorTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

/**
 * A color table kept in a binary file of a fixed or bounded size. Subclasses decode the
 * bytes in fillColorTable and encode them in getBytes; saving writes getBytes.
 */
public abstract class BinaryColorTable extends AbstractColorTable {

	/**
	 * Constructs an empty table; the subclass fills it.
	 */
	protected BinaryColorTable() {
	}

	/**
	 * Reads a table from a file. The name becomes the file name without its extension and
	 * the type the extension upper-cased.
	 * @param f The file
	 * @param minBytes Least accepted file size
	 * @param maxBytes Largest accepted file size
	 * @throws FileNotFoundException If the file does not exist
	 * @throws IOException If it cannot be read, has a size out of range or cannot be decoded
	 */
	protected BinaryColorTable(File f, int minBytes, int maxBytes)
			throws FileNotFoundException, IOException {
		// Turning the file into a file URL gives files and other sources one reading path.
		this(f.toURI().toURL(), minBytes, maxBytes);
	}

	/**
	 * Reads a table from a URL. The name becomes the file name without its extension and
	 * the type the extension upper-cased.
	 * @param url The location
	 * @param minBytes Least accepted size
	 * @param maxBytes Largest accepted size
	 * @throws IOException If it cannot be read, has a size out of range or cannot be decoded
	 */
	protected BinaryColorTable(URL url, int minBytes, int maxBytes) throws IOException {
		byte[] b = readBytes(url);
		// The size check comes before decoding, so fillColorTable can rely on at least minBytes
		// bytes when called from here.
		if (b.length < minBytes || b.length > maxBytes) {
			throw new IOException("Color table has " + b.length + " bytes, expected "
					+ (minBytes == maxBytes ? "" + minBytes : minBytes + " to " + maxBytes));
		}
		// fillColorTable runs during this superclass constructor, before any subclass instance
		// fields are initialized, so it must use only its argument and static state.
		fillColorTable(b);
		// The type comes from the URL's extension, so a file with an unexpected extension carries
		// that extension as its type.
		setSource(url, null);
	}

	/**
	 * Decodes a table from bytes; the caller sets name and type.
	 * @param b The bytes of a file of this format
	 * @throws IOException If the bytes cannot be decoded
	 */
	protected BinaryColorTable(byte[] b) throws IOException {
		fillColorTable(b);
	}

	/**
	 * Fills the table from the bytes of a file of this format.
	 * @param b The bytes
	 * @throws IOException If the bytes are too few or malformed
	 */
	protected abstract void fillColorTable(byte[] b) throws IOException;

	/**
	 * @return The bytes of a file of this format that holds this table
	 */
	public abstract byte[] getBytes();

	/**
	 * Writes getBytes to the file.
	 */
	@Override
	public boolean saveAs(File f) throws IOException, FileNotFoundException {
		// Files.write creates the file or truncates an existing one; errors surface as
		// IOException, so the method returns true whenever it returns.
		Files.write(f.toPath(), getBytes());
		return true;
	}
}
