/*
 * Sends a PsDocument's PostScript text to a file. The constructor opens a buffered US-ASCII stream
 * and hands this writer to the document. After that, each write call appends text, and close
 * flushes the buffer and releases the file.
 */
package gov.nasa.giss.graphics.ps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The file sink of a PsDocument. Constructing one registers it with the document. Text is
 * written as 7-bit ASCII, as the document header declares.
 */
public class PsWriter {

	private final Writer out_;

	/**
	 * Opens the file and registers this writer with the document.
	 *
	 * @param doc Document whose PostScript goes to the file.
	 * @param f File to write.
	 * @throws FileNotFoundException if the file cannot be created.
	 * @throws IOException if opening fails.
	 */
	public PsWriter(PsDocument doc, File f) throws FileNotFoundException, IOException {
		// The file is opened before registering, so a failed open leaves the document without this
		// writer.
		out_ = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.US_ASCII));
		doc.addWriter(this);
	}

	/**
	 * Writes text.
	 *
	 * @param s PostScript text.
	 * @throws IOException if writing fails.
	 */
	public void write(String s) throws IOException {
		// Text sits in the buffer, so nothing is sure to be on disk until close.
		out_.write(s);
	}

	/**
	 * Flushes and closes the file.
	 *
	 * @throws IOException if writing fails.
	 */
	public void close() throws IOException {
		out_.close();
	}
}
