package gov.nasa.giss.img;

import com.jhlabs.image.QuantizeFilter;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A quick way to write GIF files from BufferedImage types.
 *
 * GIF files can only hold up to 256 colors. This class
 * attempts to get around this by using a QuantizeFilter
 * when necessary to reduce the color count. This may
 * result in an image that looks quite different from the
 * original, now that's less than full color, but it will be
 * written.
 */
public class GifWriter  {
	
	private static final Logger LOGGER  = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	
	private BufferedImage image_;
	
	
	/**
	 * Constructor for default object. 
	 */
	public GifWriter() {
	}
	
	
	/**
	 * Store the user's image in case they want to
	 * write multiple files without reconstituting
	 * the object.
	 *
	 * @param img Image object to be saved when write() methods run.
	 */
	public GifWriter(BufferedImage img) {
		setImage(img);
	}
	

	/**
	 * Gets rid of saved image.
	 */
	public void flush() {
		image_ = null;
	}
	

	/**
	 * Sets the image for writing when write() methods are
	 * called.
	 *
	 * @param img Image object to be saved by write() methods.
	 */
	public void setImage(BufferedImage img) {
		image_ = img; 
	}
	
	
	/**
	 * Writes the stored image to a named file.
	 *
	 * @param f File name with "gif" extension.
	 * @throws IOException if can't open stream or write data.
	 */
	public void write(File f) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(f)) {
			write(fos);
		}
	}

	
	/**
	 * Writes the stored image to an output stream.
	 *
	 * @param ostream Output stream to write GIF data to.
	 * @throws IOException if can't write data.
	 */
	private void write(FileOutputStream ostream) throws IOException {
		Objects.requireNonNull(ostream, "Outputsteam cannot be null");
		try {
			// This first attempt hands the image to ImageIO unchanged. An IOException here sends
			// it down the quantizing path instead of to the caller.
			if (!ImageIO.write(image_, "gif", ostream)) {
				throw new IOException("No GIF writer accepted the image as given");
			}
			return;  // the easy way!
		} catch (IOException ignore) {  // too many colors aren't supported by ImageIO
			LOGGER.debug("Exception trying to write GIF, probably due to color count > 256.");
			LOGGER.debug("We'll try a quantize filter and then try ImageIO again");
			try {
				// Fallback: unpack to ARGB, reduce to at most 256 colors, then rebuild a
				// TYPE_INT_RGB image. Any alpha is lost here. The buffers hold one int per pixel,
				// for example 640 x 480 = 307200 entries.
				int iw = image_.getWidth();
				int ih = image_.getHeight();
				int[] srcPixels = ImageUtils.getARGBPixels(image_);
				int[] dstPixels = (new int[iw*ih]); 
				// Might need to try true (modified Floyd-Steinberg) here
				(new QuantizeFilter()).quantize(srcPixels, dstPixels, iw, ih, 
						256, false, true); 
				BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
				WritableRaster bir = bi.getRaster();
				// A TYPE_INT_RGB raster takes packed ints directly, so the quantized pixels need
				// no repacking.
				bir.setDataElements(0, 0, iw, ih, dstPixels);
				ImageIO.write(bi, "gif", ostream); // the hard way!
				return;
			} catch (IOException ioe) {
				if (LOGGER.isTraceEnabled()) {
					ioe.printStackTrace();
				}
				// Only a failure of this second attempt reaches the caller. The first exception is
				// discarded.
				throw ioe;
			}
		}
	}

}
