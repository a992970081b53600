package gov.nasa.giss.graphics.ps;

import java.awt.Dimension;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A document that generates PostScript. Assumes the document is one page,
 * not very many ImageSegments, etc.
 */
@SuppressWarnings({"PMD.UseConcurrentHashMap", 
	"PMD.LooseCoupling",
	"PMD.LoggerIsNotStaticFinal", "PMD.AccessorMethodGeneration"})
public class PsDocument {
	
	// The logger is looked up from the enclosing class, so this line can be copied unchanged
	// between classes.
	private static final Logger LOGGER  = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	
	private PsWriter writer_;

	private PsGraphics2D g2d_;
	
	// Title is optional
	private String title_;
	
	// Width and height of image
	private int width_, height_;

	
	/**
	 * Constructor with known size.
	 *
	 * @param size Size of the target rectangle.
	 */
	public PsDocument(Dimension size) {
		// size must be non-null, because it is dereferenced before the other constructor runs.
		this(size.width, size.height);
	}
	
	
	/**
	 * Constructor with known size.
	 *
	 * @param width Width of the target rectangle.
	 * @param height Height of the target rectangle.
	 */
	public PsDocument(int width, int height) {
		width_ = width;
		height_ = height;
	}
	
	
	/**
	 * Accessor for image size.
	 *
	 * @return Size we were constructed with.
	 */
	public Dimension getSize() {
		return new Dimension(width_, height_);
	}
	
	
	/**
	 * Get a Graphics2D context.
	 *
	 * @param textAsCurves True means PostScript text is drawn as polygons.
	 * If false, then a "show" command is emitted and the 
	 * results depend on PostScript fonts installed in the printer.
	 */
	public PsGraphics2D createGraphics(boolean textAsCurves) {
		// Only one context is ever created. On later calls textAsCurves is ignored and the first
		// context is returned.
		if (g2d_ != null) {
			return g2d_;
		} else {
			g2d_ = new PsGraphics2D(this, width_, height_, 
					textAsCurves);
			return g2d_;
		}
	}
	
	
	/**
	 * Add our target PostScript writer sink.
	 *
	 * @param w Writer where PostScript drawing commands are sent.
	 */
	public void addWriter(PsWriter w) {
		writer_ = w;
	}
	
	
	/**
	 * Write header at start of stream.
	 */
	public void open() {
		// addWriter must be called before this. With no writer, each header line is only logged as
		// an error and is not written. The bounding box uses the constructor size as given, so a
		// 400 x 300 document gets "%%BoundingBox: 0 0 400 300".
		psPrintln("%!PS-Adobe-3.0 EPSF-3.0");
		psPrintln("%%Creator: GISSgfx PsDocument 1.0.1");
		if (title_ != null) {
			psPrintln("%%Title: " + title_);
		}
		psPrintln("%%CreationDate: " + new Date());
		psPrintln("%%BoundingBox: 0 0 " + width_ + " " + height_);
		psPrintln("%%DocumentData: Clean7Bit");
		psPrintln("%%DocumentProcessColors: Black");
		psPrintln("%%ColorUsage: Color");
		psPrintln("%%Origin: 0 0");
		psPrintln("%%Pages: 1");
		psPrintln("%%Page: 1 1");
		// The embedded "\n" plus the newline from psPrintln leaves a blank line after the header
		// comments.
		psPrintln("%%EndComments\n");
	}

	
	/**
	 * Write closing part of PostScript.
	 *
	 * @throws IOException if writing fails.
	 */
	public void close() throws IOException {
		// showpage must come before %%EOF, and both must be written before the writer is closed.
		// This method requires a writer: with none, the two lines are only logged and
		// writer_.close() throws NullPointerException.
		psPrintln("showpage");
		psPrintln("%%EOF");
		writer_.close();
	}

	
	/**
	 * Print without end-of-line character.
	 *
	 * @param s String to print.
	 */
	protected void psPrint(String s) {
		Objects.requireNonNull(s, "String cannot be null");
		if (writer_ == null) {
			LOGGER.error("Writer is null");
		} else {
			// Write failures are logged and swallowed, so drawing output never reports an
			// IOException to callers. Only close() propagates one.
			try {
				writer_.write(s);
			} catch (IOException ioe) {
				LOGGER.error("{}", ioe.toString());
			}
		}
	}

	
	/**
	 * Print with end-of-line character.
	 *
	 * @param s String to print.
	 */
	protected void psPrintln(String s) {
		Objects.requireNonNull(s, "String cannot be null");
		if (writer_ == null) {
			LOGGER.error("Writer is null");
		} else {
			try {
				if (s == null) {
					writer_.write("\n");
				} else {
					writer_.write(s + "\n");
				}
			} catch (IOException ioe) {
				LOGGER.error("{}", ioe.toString());
			}
		}
	}

	
	/**
	 * Optional document title.
	 *
	 * @param s String title.
	 */
	public void setTitle(String s) {
		title_ = s;
	}
}
