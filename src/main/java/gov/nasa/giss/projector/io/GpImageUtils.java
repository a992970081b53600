/*
 * Writes a map to disk as GIF, JPEG, TIFF, PNG, PDF or PostScript. saveImage picks a writer from
 * the end of the file name, shows a wait cursor, and reports any failure in a message dialog. The
 * raster formats render the map through GpMap.getImage with the caller's options and pass the
 * image to ImageUtils. PDF and PostScript instead have the map print itself onto a vector
 * Graphics2D scaled to fit a page. Every writer holds SAVE_LOCK while it renders and writes, so
 * saves from different threads run one after another.
 */
package gov.nasa.giss.projector.io;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D;

import gov.nasa.giss.graphics.PaperSize;
import gov.nasa.giss.graphics.ps.PsDocument;
import gov.nasa.giss.graphics.ps.PsWriter;
import gov.nasa.giss.img.ImageUtils;
import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.projector.map.GpMap;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.util.GpOutputOption;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.cursor.CursorUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Hashtable;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods for image output in various formats. Also has helper methods for
 * saving to disk.
 */
public final class GpImageUtils {

	private static final Logger LOGGER
		= LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Shared by all save methods, so only one map is rendered and written at a time, whatever the
	 * format.
	 */
	private static final Object SAVE_LOCK = new Object();

	/**
	 * Built once when the class loads from "NASA/GISS", the application name, the version and the
	 * build id in parentheses; only the TIFF writer embeds it.
	 */
	private static String software_;

	static {
		final StringBuilder sb = new StringBuilder();
		sb.append("NASA/GISS ");
		sb.append(GpProperties.VERSION_PROPS.getString("application-name"));
		sb.append(' ');
		sb.append(GpProperties.VERSION_PROPS.getString("version"));
		sb.append(" (");
		sb.append(GpProperties.VERSION_PROPS.getString("build-id"));
		sb.append(')');
		software_ = sb.toString();
	}

	private GpImageUtils() { }

	/**
	 * Saves the map to the given file, choosing the format from the file
	 * name extension. If there is a problem writing the file, an error
	 * message will be displayed.
	 */
	public static void saveImage(final File f, final GpMapFrame df,
		final Hashtable<GpOutputOption, Object> opts) {

		Objects.requireNonNull(opts, "Save options cannot be null");
		final GpMap map = df.getMap();

		final Cursor oldCursor = df.getCursor();
		CursorUtils.setWaitCursor(df);
		try {

			// The endings are tested in this order on the lower-cased name, so "map.JPEG" is
			// written as JPEG. A name that matches none of them, including one with no extension,
			// is written as PNG.
			final String lcname = f.getName().toLowerCase();
			if(lcname.endsWith("gif")) {
				saveAsGif(f, map, opts);
			} else if(lcname.endsWith("jpg") || lcname.endsWith("jpeg")) {
				saveAsJpeg(f, map, opts);
			} else if(lcname.endsWith("tif") || lcname.endsWith("tiff")) {
				saveAsTiff(f, map, opts);
			} else if(lcname.endsWith("pdf")) {
				saveAsPdf(f, map);
			} else if(lcname.endsWith("ps")) {
				saveAsPs(f, map);
			} else {
				// png is the default
				saveAsPng(f, map, opts);
			}

		} catch(Exception exc) {
			// Exceptions from any writer end here, including the RuntimeException that the PDF
			// writer throws, so the caller never sees them; the user gets the message instead.
			df.setCursor(oldCursor);
			GuiUtils.showSlowMessage(df, "File Error",
				"Could not save map to disk:\n" + exc.toString());
			if(LOGGER.isDebugEnabled()) {
				exc.printStackTrace();
			}
		}
		df.setCursor(oldCursor);
	}

	public static boolean saveAsGif(final File f, final GpMap map,
		final Hashtable<GpOutputOption, Object> opts)
			throws FileNotFoundException, IOException {

		synchronized(SAVE_LOCK) {
			final BufferedImage img = map.getImage(opts);
			return ImageUtils.saveAsGif(f, img);
		}
	}

	public static boolean saveAsTiff(final File f, final GpMap map,
		final Hashtable<GpOutputOption, Object> opts)
			throws FileNotFoundException, IOException {

		synchronized(SAVE_LOCK) {
			final BufferedImage img = map.getImage(opts);
			return ImageUtils.saveAsTiff(f, img, software_);
		}
	}

	public static boolean saveAsJpeg(final File f, final GpMap map,
		final Hashtable<GpOutputOption, Object> opts)
			throws FileNotFoundException, IOException {

		synchronized(SAVE_LOCK) {
			final BufferedImage img = map.getImage(opts);
			// The QUALITY option must be present as an Integer. It is scaled by 0.1, so 8 becomes
			// a compression quality of 0.8.
			final int quality = (Integer) opts.get(GpOutputOption.QUALITY);
			return ImageUtils.saveAsJpeg(f, img, 0.1f * quality);
		}
	}

	public static boolean saveAsPng(final File f, final GpMap map,
		final Hashtable<GpOutputOption, Object> opts)
			throws FileNotFoundException, IOException {

		synchronized(SAVE_LOCK) {
			final BufferedImage img = map.getImage(opts);
			return ImageUtils.saveAsPng(f, img);
		}
	}

	public static void saveAsPdf(final File f, final GpMap map)
			throws IOException {
		// The paper size comes from the shared preferences; the three-argument overload uses
		// letter if it is handed null.
		final GpPreferences prefs = GpPreferences.getSharedInstance();
		final PaperSize paperSize = PaperSize.matching(
			prefs.getString("file:save.pspdf.paper"));
		saveAsPdf(f, map, paperSize);
	}

	/**
	 * Locks the class and then SAVE_LOCK, so calls are serialized with the other writers as well
	 * as with each other.
	 */
	public static synchronized void saveAsPdf(final File f, final GpMap map,
		final PaperSize psize) throws IOException {

		final Dimension plotSize = map.getSize();
		synchronized(SAVE_LOCK) {

			PaperSize paperSize = (psize == null ? PaperSize.LETTER : psize);
			float ww = paperSize.widthPts();
			float hh = paperSize.heightPts();
			// A landscape plot on portrait paper swaps the page dimensions; a square or portrait
			// plot keeps the paper as given.
			if(plotSize.width > plotSize.height && hh > ww) {
				float tmp = ww;
				ww = hh;
				hh = tmp;
			}

			// A factor shrinks only when the plot exceeds the page on that axis, and the smallest
			// of the two factors and 1 wins, so the plot is never enlarged. For letter paper (612
			// by 792 points) and a 1000 by 500 plot, the page becomes 792 by 612, scaleX is 0.792,
			// scaleY is 1, and the scale is 0.792.
			final float scaleX = (plotSize.width  > ww ? ww / plotSize.width  : 1f);
			final float scaleY = (plotSize.height > hh ? hh / plotSize.height : 1f);
			float scale = MathUtils.min(new float[] { 1f, scaleY, scaleX });

			final PDDocument document = new PDDocument();
			final PDPage page = new PDPage(new PDRectangle(ww, hh));
			document.addPage(page);

			try {

				// The map is drawn at its own pixel size into a form object. Scaling happens
				// afterwards in the page content stream, and the graphics is disposed before the
				// form is taken from it.
				final PdfBoxGraphics2D g2d = new PdfBoxGraphics2D(
					document, plotSize.width, plotSize.height);
				g2d.setClip(0, 0, plotSize.width, plotSize.height);
				map.print(g2d);
				g2d.dispose();

				final PDFormXObject xform = g2d.getXFormObject();
				final PDPageContentStream contentStream =
					new PDPageContentStream(document, page);
				// Scales the form and centers it on the page; in the example above the offsets are
				// 0 across and 0.5 * (612 - 396) = 108 points up.
				final Matrix matrix = new Matrix(scale, 0f, 0f, scale,
					0.5f * (ww - scale * plotSize.width),
					0.5f * (hh - scale * plotSize.height));
				contentStream.transform(matrix);
				contentStream.drawForm(xform);
				contentStream.close();

				document.save(f);
				document.close();

			} catch(Exception exc) {
				LOGGER.error("Unable to save image as PDF.");
				if(LOGGER.isDebugEnabled()) {
					exc.printStackTrace();
				}
				// The document is closed before the failure is rethrown as an unchecked exception
				// that carries only the original's text.
				if(document != null) {
					document.close();
				}
				throw new RuntimeException(exc.toString());
			}
		}
	}

	public static void saveAsPs(final File f, final GpMap map)
			throws FileNotFoundException, IOException {

		synchronized(SAVE_LOCK) {

			// PostScript always uses letter paper turned to landscape (792 by 612 points),
			// whatever the preferences or the shape of the plot.
			PaperSize paperSize = PaperSize.LETTER;
			float maxW = paperSize.widthPts();
			float maxH = paperSize.heightPts();

			if(maxH > maxW) {
				float tmp = maxW;
				maxW = maxH;
				maxH = tmp;
			}

			final Dimension msize = map.getSize();
			final float scaleX = (msize.width  > maxW ? maxW / msize.width  : 1f);
			final float scaleY = (msize.height > maxH ? maxH / msize.height : 1f);
			float scale = Math.min(1f, Math.min(scaleY, scaleX));

			// The page is the scaled plot size rounded to whole points, not the paper size; a 1000
			// by 500 map gives a scale of 0.792 and a 792 by 396 page.
			final Dimension pageSize = new Dimension(Math.round(
				scale * msize.width), Math.round(scale * msize.height));
			final PsDocument document = new PsDocument(pageSize);

			document.setTitle(GpProperties.VERSION_PROPS.getString(
				"application-name") + '/' + GpProperties.VERSION_PROPS.getString(
					"version"));

			new PsWriter(document, f);
			document.open();

			final Graphics2D g2d = document.createGraphics(true);
			g2d.scale(scale, scale);
			map.print(g2d);
			g2d.dispose();

			document.close();
		}
	}
}
