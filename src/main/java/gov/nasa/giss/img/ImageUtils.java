package gov.nasa.giss.img;

import gov.nasa.giss.graphics.GPrintable;
import gov.nasa.giss.io.FileUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class with numerous methods for saving and manipulating
 * awt.image.BufferedImage objects.
 *
 * Numerous saveAsXXX() methods are provided.
 */
public final class ImageUtils {
	
	private static final Logger LOGGER  = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final String JPG_EXT = "jpg";
	private static final String JPEG_EXT = "jpeg";
	private static final String TIF_EXT = "tif";
	private static final String TIFF_EXT = "tiff";
	// Need to synchronize access to writers
	private static final Object SAVE_LOCK = new Object();

	
	// All the readable extensions---	
	private static String[] readableImageExtensions_;
	
	// Cached objects for re-use---
	private static GifWriter gifWriter_;
	private static TiffWriter tiffWriter_;

	
	/**
	 * Answers the question, what files can this Java environment read?
	 * The image file extensions are sorted alphabetically.
	 *
	 * Two exceptions are made in the filtering process--- if only one
	 * of jpeg/jpg or tiff/tif appears in the list, the other is added.
	 *
	 * @return String array of lowercase extensions without leading
	 * periods. A cached copy may be returned.
	 */
	public static String[] getReadableImageFileExtensions() {
		// After the first call, the same array instance is returned every time, so a change made
		// by one caller is seen by all later callers.
		if (readableImageExtensions_ != null) {
			return readableImageExtensions_;
		}
		// Otherwise it's time to build a list
		String[] readerExts = ImageIO.getReaderFormatNames(); // find readers
		ArrayList<String> formatExts = new ArrayList<>(30);
		// Reader names are lowercased before deduplication, so "JPEG" and "jpeg" collapse into a
		// single "jpeg".
		for (String ext : readerExts) {
			// Make sure that extension isn't listed twice
			String lcExt = ext.toLowerCase();
			boolean already = false;
			for (String ext2 : formatExts) {  // linear search
				if (ext2.equals(lcExt)) {
					already = true;
					break;
				}
			}
			if (!already) {
				formatExts.add(lcExt);
			}
		}

		// Handle jpeg/jpg and tiff/tif---
		boolean jpgPresent   = false;
		boolean jpegPresent  = false;
		boolean tifPresent   = false;
		boolean tiffPresent  = false;
		for (String ext : formatExts) {
			if (ext.equalsIgnoreCase(JPG_EXT)) {
				jpgPresent = true;
			} else if (ext.equalsIgnoreCase(JPEG_EXT)) {
				jpegPresent = true;
			}
			if (ext.equalsIgnoreCase(TIF_EXT)) {
			   tifPresent = true;
			} else if (ext.equalsIgnoreCase(TIFF_EXT)) {
				tiffPresent = true;
			}
		}
		// Each alias pair is completed independently. For example, readers listing only "tif" also
		// yield "tiff".
		if (jpgPresent  && !jpegPresent) {
			formatExts.add(JPEG_EXT);
		}
		if (jpegPresent && !jpgPresent ) {
			formatExts.add(JPG_EXT);
		}
		if (tifPresent  && !tiffPresent) {
			formatExts.add(TIFF_EXT);
		}
		if (tiffPresent && !tifPresent ) {
			formatExts.add(TIF_EXT);
		}
		
		// Sort and return the list---
		Collections.sort(formatExts);
		// Sorting happens after the aliases are added, so they land in alphabetical position
		// rather than at the end.
		readableImageExtensions_ = (formatExts.toArray(new String[0])); 
		return readableImageExtensions_;
	}
	
	
	/**
	 * A QuickStat() method for images (just dimensions, no content
	 * validation here). ImageIO is tried first to get this information
	 * from the file header.
	 * 
	 * NOTE: If ImageIO can't read a TIFF file, TiffUtils is used instead.
	 *
	 * @param f Image file (raster image only).
	 * @return Dimension object containing (width, height).
	 * @throws FileNotFoundException if file can't be found.
	 * @throws IOException if file I/O operations fail.
	 * @throws UnsupportedOperationException if the extension type
	 * isn't recognized by this method.
	 */
	public static Dimension getImageDimensions(File f) throws FileNotFoundException, 
	IOException, UnsupportedOperationException {
		Objects.requireNonNull(f, "File object cannot be null");
		// The lowercased extension drives both the suffix-based reader lookup and the TIFF
		// fallback test.
		String lcext = FileUtils.extractFnameExt(f).toLowerCase();
		// The stream is closed before the TIFF fallback, which reads from the File itself.
		try (FileImageInputStream fiis = new FileImageInputStream(f)) {
			Dimension dd = getImageDimensions(fiis, lcext);
			if (dd != null) {
				return dd;
			}
		}
		// No ImageIO reader found; try the TIFF fallback---
		if (lcext.equals(TIF_EXT) || lcext.equals(TIFF_EXT)) {
			Dimension dd = gov.nasa.giss.img.TiffUtils.getImageDimensions(f);
			if (dd != null) {
				return dd;
			}
		}
		// Gave up--- If we're here then we couldn't find a reader
		// to get this image's dimensions.
		throw new UnsupportedOperationException("No header reader available for that image type.");
	}


	/**
	 * A QuickStat() method for images (just dimensions, no content
	 * validation here), reading the file header via ImageIO.
	 *
	 * @param fiis File-based image input stream.
	 * @param fext File extension.
	 * @return Dimension object containing (width, height), or null if
	 * no reader was found.
	 * @throws IOException if file I/O operations fail.
	 */
	private static Dimension getImageDimensions(FileImageInputStream fiis, String fext) throws IOException  {
		// Find all image readers that recognize the image format
		Objects.requireNonNull(fext, "Extension cannot be null");
		String lcext = fext.toLowerCase();
		// Readers are matched on file content first. The suffix is consulted only when no content
		// match exists.
		Iterator<ImageReader> readers = ImageIO.getImageReaders(fiis);
		if (!readers.hasNext()) {
			LOGGER.debug("No readers found");
			readers = ImageIO.getImageReadersBySuffix(lcext);
		}
	
		if (!readers.hasNext()) {
			return null;
		} else { // just use the first reader
			ImageReader reader = readers.next();
			reader.setInput(fiis);
			// Only image index 0 is measured, so multi-image files report their first image.
			Dimension d = new Dimension(reader.getWidth(0), reader.getHeight(0));
			reader.dispose();
			return d;
		}
	}
	
	
	/**
	 * Converts a File object to a BufferedImage.
	 *
	 * @param f Image file in an extension type supported by installed
	 * ImageIO readers.
	 * @return A new BufferedImage object.
	 * @throws FileNotFoundException if File object doesn't exist.
	 * @throws IOException if an I/O error occurs.
	 * @throws IllegalArgumentException if no ImageIO reader could be found.
	 */
	public static BufferedImage toBufferedImage(File f) throws FileNotFoundException, IOException {
		if (!f.isFile()) throw new FileNotFoundException(f.getPath());
		// The name is lowercased before the suffix test, so ".JPG" and ".Jpeg" also take the
		// ImageIcon path.
		String lcname = f.getName().toLowerCase();
		BufferedImage bimg = null;
		
		// JPEG files are loaded through ImageIcon
		
		if (lcname.endsWith("." + ImageUtils.JPG_EXT) 
		  || lcname.endsWith("." + ImageUtils.JPEG_EXT)) {
			ImageIcon ii = new ImageIcon(f.toURI().toURL());
			bimg = toBufferedImage(ii.getImage());
		} else {
			bimg = ImageIO.read(f);
		}
	
		// ImageIO.read returns null when no reader accepts the file, and that case becomes
		// IllegalArgumentException here.
		if (bimg == null) {
			throw new IllegalArgumentException("There is apparently no ImageIO reader registered for that file.");
		}
		return bimg;
	}
	
	
	/**
	 * An Icon object converted to a buffered image. 
	 * 
	 * Works for icons and specific
	 * icon types such as ImageIcon, Image types.
	 * 
	 * @param icon An icon object.
	 * @return A BufferedImage result of the conversion.
	 */
	public static BufferedImage toBufferedImage(Icon icon) {
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		// Create a buffered image that supports transparency
		BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) bimage.getGraphics();
		if (icon instanceof ImageIcon) {
			// No observer needed here
			g2d.drawImage(((ImageIcon) icon).getImage(), 0, 0, null); 
		} else {
			// no component needed here
			icon.paintIcon(null, g2d, 0, 0); 
		}
		g2d.dispose();
		return bimage;
	}
	
	
	/**
	 * An Image object converted to a BufferedImage. 
	 * 
	 * @param image An Image object.
	 * @return BufferedImage result.
	 */
	public static BufferedImage toBufferedImage(Image image) {
		// A BufferedImage is returned as the same object, not a copy, so later changes to the
		// result also change the argument.
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
	
		// This code ensures that all the pixels in the image are loaded 
		Image iimage = new ImageIcon(image).getImage();
		
		boolean hasAlpha = hasAlpha(iimage);
		
		// Create a buffered image with a format that's compatible with the screen
		BufferedImage bimage = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try {
			// Determine the type of transparency of the new buffered image
			int transparency = Transparency.OPAQUE;
			// Any alpha maps to BITMASK transparency, otherwise OPAQUE.
			if (hasAlpha) {
				transparency = Transparency.BITMASK;
			}
	
			// Create the buffered image
			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			bimage = gc.createCompatibleImage(iimage.getWidth(null), image.getHeight(null), transparency);
		} catch (HeadlessException e) {
			// The system was run without a screen; we'll go with the other one.
		}
	
		// This path is reached in headless mode, or when no compatible image was made. The alpha
		// decision still picks ARGB or RGB.
		if (bimage == null) {
			// Create a buffered image using the default color model
			int type = BufferedImage.TYPE_INT_RGB;
			if (hasAlpha) {
				type = BufferedImage.TYPE_INT_ARGB;
			}
			bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		}
	
		// Copy image to buffered image
		Graphics g = bimage.createGraphics();
	
		// Paint the image onto the buffered image
		g.drawImage(image, 0, 0, null);
		g.dispose();
	
		return bimage;
	}
	
	
	/**
	 * Tests whether a generic image object has an alpha (transparency) channel.
	 * A pixel grab may occur, so this method may take a second or more to return.
	 * Don't use this in heavy-duty loops unless you know what you're doing.
	 *
	 * @param image An image object, typically java.awt.image.BufferedImage
	 * @return true for alpha is used.
	 */
	public static boolean hasAlpha(Image image) {
		// A BufferedImage is answered from its color model, with no pixel grab.
		if (image instanceof BufferedImage) {
			BufferedImage bimage = (BufferedImage) image;
			return bimage.getColorModel().hasAlpha();
		}
	
		// Use a pixel grabber to retrieve the image's color model; grabbing a single pixel is 
		// usually sufficient
		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}
	
		// Get the image's color model
		return pg.getColorModel().hasAlpha();
	}
	
	
	/**
	 * Gets the pixel ARGB array from any type of BufferedImage. 
	 * 
	 * Indexed color models are handled; the transparent index
	 * becomes 0x00000000.
	 *
	 * @param img Any kind of BufferedImage.
	 * @return A 32-bit packed integer value containing
	 * 0xAARRGGBB, one for each pixel. The array object 
	 * is constructed from scratch.
	 */
	public static int[] getARGBPixels(BufferedImage img) {
		Objects.requireNonNull(img, "Image cannot be null");
	
		int biType = img.getType();
		WritableRaster raster = img.getRaster();
		LOGGER.debug("bitype {}", biType);
		LOGGER.debug("dttype {}", raster.getTransferType());
		LOGGER.debug("model class {}", img.getColorModel().getClass());
	
		// Decode the raster data according to the image type
		int[] pixels;
		// The result is row-major with one int per pixel, index row*w + col. For example, 100 x 50
		// gives 5000 entries.
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		pixels = new int[w*h];
		switch (biType) {
	
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_ARGB_PRE:
			raster.getDataElements(0, 0, w, h, pixels);
			// TYPE_INT_RGB data has a zero top byte. Without this OR every pixel would read as
			// fully transparent, for example 0x00123456 becomes 0xFF123456.
			if  (biType == BufferedImage.TYPE_INT_RGB) {  // necessary!
				for (int i=0; i<pixels.length; i++) {
					pixels[i] |= 0xff000000;
				}
			}
			break;
	
		case BufferedImage.TYPE_3BYTE_BGR:
			// Data elements come back in band order R, G, B, three bytes per pixel. So bytes 0x12,
			// 0x34, 0x56 pack to 0xFF123456.
			byte[] scratch = new byte[3*w*h];
			raster.getDataElements(0, 0, w, h, scratch);
			for (int i=0; i<pixels.length; i++) {
				pixels[i] = (0xFF000000) + 
				( (scratch[i*3+2] & 0xFF) ) +
				( (scratch[i*3+1] & 0xFF) << 8 ) +
				( (scratch[i*3+0] & 0xFF) << 16 );
			}
			break;
	
		case BufferedImage.TYPE_4BYTE_ABGR:
			scratch = new byte[4*w*h];
			raster.getDataElements(0, 0, w, h, scratch);
			for (int i=0; i<pixels.length; i++) {
				// Bands are R, G, B, A, so byte 3 supplies the alpha in the top byte.
				pixels[i] = ( (scratch[i*4+3] & 0xFF) << 24 ) + 
				( (scratch[i*4+2] & 0xFF) ) +
				( (scratch[i*4+1] & 0xFF) << 8 ) +
				( (scratch[i*4+0] & 0xFF) << 16 );
			}
			break;
	
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
			scratch = new byte[4*w*h];
			raster.getDataElements(0, 0, w, h, scratch);
			for (int i=0; i<pixels.length; i++) {
				// Alpha is forced to 0xFF and the premultiplied color bytes are packed as they
				// are.
				pixels[i] = (0xFF000000) + 
				( (scratch[i*4+2] & 0xFF) ) +
				( (scratch[i*4+1] & 0xFF) << 8 ) +
				( (scratch[i*4+0] & 0xFF) << 16 );
			}
			break;
	
		case BufferedImage.TYPE_BYTE_BINARY:
		case BufferedImage.TYPE_BYTE_INDEXED:
			// Indices are read one row at a time, one byte per pixel. Masking with 0xFF keeps
			// indices 128 to 255 positive, so they can match transIdx and index the color map.
			IndexColorModel icm = (IndexColorModel) img.getColorModel();
			int transIdx = icm.getTransparentPixel();
			byte[] rowPixels = new byte[w];
			for (int row=0; row<h; row++) {
				raster.getDataElements(0, row, w, 1, rowPixels);
				for (int col=0; col<w; col++) {
					int idx = rowPixels[col] & 0x000000FF;
					if (idx == transIdx) {
						pixels[(row*w)+col] = 0x00000000;
					} else {
						// The OR forces every non-transparent entry to full opacity, whatever
						// alpha the color map holds.
						pixels[(row*w)+col] = 0xFF000000 | icm.getRGB(idx);
					}
				}
			}
			break;
	
		default:
			// This must be a rare type that we didn't figure out
			// Try the old no-fun no-code method.
			LOGGER.trace("Using pixel grabber to decode pixels.");
			try {
				// The grabber writes straight into pixels with scan width w, giving the same
				// row-major layout as the other branches.
				PixelGrabber grabber = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);
				grabber.grabPixels();
	
			} catch (InterruptedException exc) { // rare error, ignorable
				LOGGER.debug("Couldn't get pixels from PixelGrabber.");
				LOGGER.debug("Returning unfilled array!");
				if (LOGGER.isTraceEnabled()) {
					exc.printStackTrace();
				}
			}
		}	
		return pixels;
	}
	
	
	/**
	 * Saves a BufferedImage as a GIF-type image.
	 *
	 * @param f File to write.
	 * @param img Pixel data readable by ImageIO.
	 * @return true for success.
	 * @throws IOException if unable to open file or write pixels.
	 */
	public static synchronized boolean saveAsGif(File f, BufferedImage img) throws IOException {
		// All saves share SAVE_LOCK, so the cached GIF and TIFF writers and the ImageIO writers
		// are driven by only one thread at a time.
		synchronized (SAVE_LOCK) {
			if (gifWriter_ == null) {
				gifWriter_ = new GifWriter();
			} else {
				// The cached writer is reused across calls. The previous image is cleared before
				// the new one is set.
				gifWriter_.flush(); // or buggy things could happen
			}
			gifWriter_.setImage(img);
			gifWriter_.write(f);
		}
		return true;
	}
	
	
	/**
	 * Saves a GPrintable image object as a GIF file.
	 *
	 * @param f File to write.
	 * @param plot Image-based source data object, via call to 
	 * GPrintable.getImage().
	 * @return true if file was written.
	 * @throws IOException if unable to determine writer or open file.
	 */
	public static boolean saveAsGif(File f, GPrintable plot) throws IOException {
		// The image is fetched outside the save lock. Only the write itself is serialized.
		BufferedImage img = plot.getImage();
		return ImageUtils.saveAsGif(f, img);
	}
	
	
	/**
	 * Saves a BufferedImage as a JPEG-type image.
	 *
	 * @param f File to write.
	 * @param img Pixel data readable by ImageIO.
	 * @param quality The desired output quality, expressed as a 
	 * float from 0 to 1. 1 is the best quality, 0 the worst.
	 * @return true for success.
	 * @throws IOException if unable to determine writer, open file, 
	 * or write pixel data.
	 */
	public static synchronized boolean saveAsJpeg(File f, BufferedImage img, float quality) throws IOException {
		synchronized (SAVE_LOCK) {
			// Set up for writing with the desired quality (compression amount)			
			Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpeg");
			// The first registered JPEG writer is used. If none is registered, next() throws
			// NoSuchElementException.
			ImageWriter writer = iter.next();
			ImageWriteParam iwp = writer.getDefaultWriteParam();
			iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Quality runs from 0 (worst) to 1 (best). It takes effect only because MODE_EXPLICIT
			// was set on the line above.
			iwp.setCompressionQuality(quality);
			// try-with-resources closes the stream even when writing throws. dispose is reached
			// only on success.
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(f)) {
				writer.setOutput(ios);
				
				// IIOImage wraps the BufferedImage object directly.
				
				writer.write(null, new IIOImage(img, null, null), iwp);
				
				// Clean up
				ios.flush();
				writer.dispose();
			}
		} // end of sync block
		return true;
	}
	
	
	/**
	 * Saves a GPrintable image as a JPEG file.
	 *
	 * @param f File to write.
	 * @param plot Image-based source data object, via call to 
	 * GPrintable.getImage().
	 * @return true if file was written.
	 * @throws IOException if unable to create writer, open file, 
	 * or write pixels.
	 */
	public static boolean saveAsJpeg(File f, GPrintable plot) throws IOException {
		BufferedImage img = plot.getImage();
		// 1f requests the highest JPEG quality.
		return ImageUtils.saveAsJpeg(f, img, 1f); // max quality
	}
	
	
	/**
	 * Saves a BufferedImage object as a PNG file using ImageIO.
	 *
	 * @param f File to write.
	 * @param img Pixel data readable by ImageIO.
	 * @return true for success.
	 * @throws IOException if unable to determine writer or open file.
	 */
	public static synchronized boolean saveAsPng(File f, BufferedImage img) throws IOException {
		synchronized (SAVE_LOCK) {
			ImageIO.write(img, "png", f);
		}
		return true;
	}
	
	
	/**
	 * Saves a GPrintable as a PNG file.
	 *
	 * @param f File to write.
	 * @param plot Image-based source data object, via call to GPrintable.getImage().
	 * @return true if file was written.
	 * @throws IOException if unable to determine writer or open file.
	 */
	public static boolean saveAsPng(File f, GPrintable plot) throws IOException {
		BufferedImage img = plot.getImage();
		return ImageUtils.saveAsPng(f, img);
	}

	
	/**
	 * Saves a BufferedImage as TIFF.
	 *
	 * @param f File to write.
	 * @param img Pixel data readable by ImageIO.
	 * @param software Optional string with name of software that generated the file.
	 * @return true for success.
	 * @throws IOException if unable to determine writer or open file.
	 */
	public static synchronized boolean saveAsTiff(File f, BufferedImage img, String software) throws IOException {
		synchronized (SAVE_LOCK) {
			if (tiffWriter_ == null) {
				tiffWriter_ = new TiffWriter();
			} else{
				tiffWriter_.flush();
			}
			tiffWriter_.setImage(img);
			// The software tag is set only when one is given. A null leaves setSoftware uncalled.
			if (software != null) {
				tiffWriter_.setSoftware(software);
			}
			tiffWriter_.write(f);
		}
		return true;
	}
	
	
	/**
	 * Saves a GPrintable as a TIFF file.
	 *
	 * @param f File to write.
	 * @param plot Image-based source data object, via call to GPrintable.getImage().
	 * @param software Optional string with name of software that generated the file.
	 * @return true if file was written.
	 * @throws IOException if unable to determine writer or open file.
	 */
	public static boolean saveAsTiff(File f, GPrintable plot, String software) throws IOException {
		BufferedImage img = plot.getImage();
		return ImageUtils.saveAsTiff(f, img, software);
	}

	
	/**
	 * Instantiation excluded.
	 */
	private ImageUtils() {
	}	
}
