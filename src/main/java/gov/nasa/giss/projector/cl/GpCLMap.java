package gov.nasa.giss.projector.cl;

import gov.nasa.giss.graphics.PaperSize;
import gov.nasa.giss.img.ImageUtils;
import gov.nasa.giss.projector.io.GpImageUtils;
import gov.nasa.giss.projector.map.GpMap;
import gov.nasa.giss.projector.util.GpOutputFormat;
import gov.nasa.giss.projector.util.GpOutputOption;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API for command-line usage of G.Projector
 */
public final class GpCLMap
{
    private static final Logger LOGGER =
	LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    // State
    private GpMap map_;
    /**
     * Requested output size in pixels; setSize caps it, and saveImage replaces it with 1000x500
     * when either side is 20 or less.
     */
    private int width_;
    private int height_;
    private boolean margins_;



    /**
     * Create with default output size and margins.
     */
    public GpCLMap()
    {
	map_ = new GpMap();
	width_ = 1000;
	height_ = 500;
	margins_ = true;

	// We want a 2:1 aspect ratio
	map_.setSize(1440, 720);
    }


    /**
     * Set source image for map
     */
    public void setSourceImg(String fpath)
    {
	File imgFile = new File(fpath);
	BufferedImage bimg = null;

	try
	{
	    bimg = ImageUtils.toBufferedImage(imgFile);
	}
	catch (FileNotFoundException exc)
	{
	    // On a read failure the error is only logged, and the map keeps its previous source image.
	    LOGGER.error("No file at source image path.");
	    return;
	}
	catch (IOException exc)
	{
	    LOGGER.error("IO error reading source image.");
	    return;
	}

	map_.setSourceImg(bimg);
    }


    /**
     * Sets a map parameter. Dashes in the key are replaced by dots and
     * the key is prefixed with "map:".
     * @param key
     * @param value Map parameter value to set. 
     * @return always false
     * @throws ParseException 
     */
    public boolean set(String key, Object value)
	throws ParseException
    {
	Objects.requireNonNull(key, "Setting key may not be null");
	Objects.requireNonNull(value, "Setting value may not be null");

	// Key format converted from script form 'path-by-dashes' to map form
	// 'path.by.dashes'
	String skey =	"map:" + key.replaceAll("\\-", ".");


	// Trace class of object
	if (value == null)
	    LOGGER.trace("set {}, {}", key, value);
	else
	    LOGGER.trace("set {}, {}, {}", key, value,
		value.getClass());

	// Actually set the value
	map_.setParam(skey, value);

	// The result is always false and says nothing about success; only an exception signals
	// failure.
	return false;
    }


    /**
     *
     * @param width
     * @param height
     * @param margin
     */
    public void setSize(int width, int height, boolean margin)
    {
	LOGGER.trace("{}, {}, {}", width, height, margin);

	width_ = width;
	height_ = height;
	margins_ = margin;


	// Cap the output size.
	width_ = Math.min(width_, 4000);
	// Width and height are capped independently, so 8000x1000 becomes 4000x1000 and the aspect
	// ratio changes.
	height_ = Math.min(height_, 2000);
    }


    /**
     * Provides a default value for paper size: US and Canada -> LETTER;
     * all other -> A4.
     * @param format
     * @param fname
     * @return 
     */
    public boolean saveImage(String format, String fname)
    {
	String country = Locale.getDefault().getCountry();
	// Any country other than the US or Canada, including none at all, gets A4.
	if (country != null
	    && (country.equals(Locale.US.getCountry())
	    || country.equals(Locale.CANADA.getCountry()))
	    )
	{
	    // This convenience form always passes false for full vectorization.
	    return saveImage(format, fname,
		false, PaperSize.LETTER.name());
	}

	return saveImage(format, fname, false, PaperSize.A4.name());
    }


    /**
     * Save the map in the given format to the given file.
     *
     * @param	format	output format name
     * @param	fname	output file name
     * @return true if saved
     */
    public boolean saveImage(String format, String fname,
	boolean fullyVectorized, String paperSize)
    {
	Hashtable<GpOutputOption,Object> opts = new Hashtable<>();

	// Sizes of 20 or less fall back to defaults
	if (width_ > 20 && height_ > 20)
	{
	    // Both sides must exceed 20; for example, 30x10 falls back to 1000x500 for both sides, not
	    // just the height.
	    opts.put(GpOutputOption.SIZE, 
		new Dimension(width_, height_));
	}
	else
	{
	    opts.put(GpOutputOption.SIZE,
		new Dimension(1000, 500));
	}
	opts.put(GpOutputOption.MARGIN, margins_);
	// JPEG quality the GUI starts at by default (file:save.image.quality).
	opts.put(GpOutputOption.QUALITY, 10);

	// An unmatched format name returns false before any file is touched.
	GpOutputFormat oformat = GpOutputFormat.matching(format);
	if (oformat == null)
	{
	    LOGGER.error("Could not match image format '{}'", format);
	    LOGGER.error("Image will not be saved.");
	    return false;
	}


	LOGGER.info("Saving image {} as {}", fname, oformat);


	File f = null;
	try
	{
	    f = new File(fname);
	}
	catch (Exception exc)
	{
	    LOGGER.error("Could not save map -- {}", exc);
	    if (LOGGER.isTraceEnabled()) exc.printStackTrace();
	    return Boolean.FALSE;
	}

	try
	{
	    switch (oformat)
	    {
		case GIF:
		    GpImageUtils.saveAsGif(f, map_,opts);
		    break;

		case JPEG:
		    GpImageUtils.saveAsJpeg(f, map_,opts);
		    break;

		case PNG:
		    GpImageUtils.saveAsPng(f, map_,opts);
		    break;

		case TIFF:
		    GpImageUtils.saveAsTiff(f, map_, opts);
		    break;

		case PDF:
		    // PDF and PostScript are written without the size and margin options.
		    GpImageUtils.saveAsPdf(f, map_, PaperSize.matching(paperSize));
		    break;

		case PS:
		    GpImageUtils.saveAsPs(f, map_);
		    break;

		default:
		    LOGGER.trace("Switch - No case for {}",
			oformat);
	    }
	}
	catch (Exception exc)
	{
	    LOGGER.error("Could not save map -- {}", exc);
	    if (LOGGER.isTraceEnabled()) exc.printStackTrace();
	    // Any exception from the writers becomes a false result instead of propagating.
	    return false;
	}

	return true;
    }

}
