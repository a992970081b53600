package gov.nasa.giss.projector.source.proj;

import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.map.MapUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Objects;

/**
 * Abstract base class for all source map projection classes.
 * <p>
 * Each projection class must provide a transform from longitude and latitude
 * (degrees) into pixel coordinates on the source image basemap.
 */
public abstract class GpSourceProjection
{
    /**
     * Marker value for quantities a subclass cannot determine; not used by the code here.
     */
    protected static final double UNKNOWN = 9999.0;

    protected static final double DEFAULT_COP_LON = 0.0;
    protected static final double DEFAULT_COP_LAT = 0.0;

    protected static final java.awt.Color DEFAULT_BGCOLOR = Color.white;

    protected static final double REALLY_SMALL = 1E-5;

    /**
     * Must be set through setSourceImage() before drawMap() is called, or drawMap() throws.
     */
    protected BufferedImage srcImage_;

    protected int srcWidth_;
    protected int srcHeight_;
    protected int dstWidth_;
    protected int dstHeight_;

    /** 0 < xCenter < screen width */
    protected int xCenter_;
    
    /** 0 < yCenter < screen height */
    protected int yCenter_;

    protected int xMargin_;
    protected int yMargin_;
    
    /**
     * One source-pixel index per target pixel, row-major, with length dstWidth_*dstHeight_. A
     * value of -1 means the target pixel has no source.
     */
    protected int[] fwdArray_;

    protected Color bgcolor_;
    
    protected double lonWidth_ = 360;
    protected double latHeight_ = 180;
    
    protected double lambdaC_;
    protected double phiC_;
    protected double phiCRad_;
    protected double cosCOPLat_;
    protected double sinCOPLat_;
    
    /**
     * Set by every change to center, target size or source image, and cleared only by
     * calculateForwardArray(). drawMap() reads it to decide whether to rebuild fwdArray_.
     */
    protected boolean needsUpdate_ = true;
    
    protected double srcCenterX_;
    protected double srcCenterY_;

    /**
     * Creates new source projection.
     */
    public GpSourceProjection()
    {
        // These setters are final, so calling them from the constructor cannot run subclass
        // overrides before the subclass fields are initialized.
        setCenter(DEFAULT_COP_LON, DEFAULT_COP_LAT);
        setBackgroundColor(DEFAULT_BGCOLOR);
        setTargetSize(40, 20, 0, 0);
    }

    /**
     * Sets options for this projection.<p>
     * 
     * This method is made extremely generic intentionally.  Each projection
     * subclass is free to make up its own set of parameters.  No provisions
     * are currently made to query the set of options or their expected types.
     */
    public abstract void setOptions(Object ... options);
    
    /**
     * Sets target image size and optional margins.
     */
    public final void setTargetSize(int dw, int dh, int xm, int ym)
    {
        dstWidth_ = dw;
        dstHeight_ = dh;
        xMargin_ = xm;
        yMargin_ = ym;
        
        xCenter_ = (short)(int)(.5*dw);
        yCenter_ = (short)(int)(.5*dh);
        
        // Drops the old array because its length depends on the target size.
        // calculateForwardArray() then reallocates it at the new size.
        fwdArray_ = null;
        needsUpdate_ = true;
    }
    
    /**
     * Supply source map image.  Map image must not be null.
     */
    public void setSourceImage(final BufferedImage img) 
    {
        Objects.requireNonNull(img, "Source map image must not be null.");
        this.srcImage_ = img;

        srcWidth_ = srcImage_.getWidth(null);
        srcHeight_ = srcImage_.getHeight(null);
        
        srcCenterX_ = .5 * srcWidth_;
        srcCenterY_ = .5 * srcHeight_;
        
        // Called after the source size and center fields are set, because subclass parameters are
        // derived from them.
        calculateParams();
        
        needsUpdate_ = true;
    }
    
    /**
     * Calculates parameters based on source image size 
     */
    protected abstract void calculateParams();
    
    /**
     * @return Screen coords of basemap center of projection
     */
    public Point getCenterXY()
    {
        return new Point(xCenter_, yCenter_);
    }
    
    /**
     * Change basemap center of projection, in degrees latitude and longitude.
     */
    public final void setCenter(final double lon, final double lat)
    {
        // Sine and cosine of the center latitude are cached here so subclasses do not recompute
        // them for every pixel.
        lambdaC_ = lon;
        phiC_ = lat;

        phiCRad_ = Math.toRadians(phiC_);
        cosCOPLat_ = Math.cos(phiCRad_);
        sinCOPLat_ = Math.sin(phiCRad_);

        needsUpdate_ = true;
    }
    
    /**
     * Sets background color used for this map.
     */
    public final void setBackgroundColor(final Color c) 
    {
        bgcolor_ = c;
    }
    
    /**
     * Projects input longitude and latitude (degrees) into image pixel coordinates.
     * Returns "null" if point cannot be projected.
     */
    public abstract Point2D.Double transformLL2XY(final double lon, final double lat);
    
    /**
     * Projects input longitude and latitude (degrees) into image pixel coordinates.
     * Returns "null" if point cannot be projected.
     */
    public Point transformLL2XYInt(final double lon, final double lat)
    {
        Point2D.Double p2d = transformLL2XY(lon, lat);
        if (p2d == null) return null;
        // The cast truncates toward zero, so -0.5 becomes 0, not -1.
        return new Point((int)p2d.x, (int)p2d.y);
    }
    
    /**
     * Converts longitude to radians relative to the longitude center of projection,
     * normalized to -180..180 degrees.
     */
    protected double lonToLambdaRad(final double lon)
    {
        final double lambda = MapUtils.normalizeMP180(lon - lambdaC_);
        return Math.toRadians(lambda);
    }
    
    public BufferedImage getEquirectImage()
    {
        BufferedImage eqrImage = new BufferedImage(dstWidth_, dstHeight_, BufferedImage.TYPE_INT_RGB);
        Graphics g = eqrImage.getGraphics();
        drawMap(g);
        g.dispose();
        return eqrImage;
    }
    
    /**
     * @return Returns extents in earth coords of this map model
     */
    public LonLatBounds getBounds()
    {
        // With the defaults of 360 by 180 degrees centered at 0,0, the bounds are -180..180 and
        // -90..90.
        double ll = lambdaC_ - .5*lonWidth_;
        double rr = lambdaC_ + .5*lonWidth_;
        double tt = phiC_    + .5*latHeight_;
        double bb = phiC_    - .5*latHeight_;
        
        return new LonLatBounds(ll, tt, rr, bb);
    }

    /**
     * Draws map to input graphics.
     * Must call setSourceImage() first.
     */
    public void drawMap(final Graphics g)
    {
        if (srcImage_ == null)
            throw new IllegalArgumentException("Source map image has not been provided.");

        // This fill is what remains if pixel grabbing fails and the method returns early.
        g.setColor(bgcolor_);
        g.fillRect(0, 0, dstWidth_, dstHeight_);
        
        if (needsUpdate_)
            calculateForwardArray();
        
        // Pixels never assigned stay 0. MemoryImageSource uses the default ARGB model, so 0 is
        // fully transparent and the background fill shows through.
        int offset=0, maxSrcPixels=srcWidth_*srcHeight_, maxDstPixels=dstWidth_*dstHeight_;
        int[] srcPixels = new int[maxSrcPixels];
        int[] dstPixels = new int[maxDstPixels];
    
        try
        {   // get pixels from observed image
            PixelGrabber grabber = new PixelGrabber(srcImage_, 0, 0, srcWidth_, srcHeight_, srcPixels, 0, srcWidth_);
            
            try { grabber.grabPixels(); }
            
            catch (Exception exc) { return; }  
            
            for (int iy=0; iy<dstHeight_; iy++)
                for (int ix=0; ix<dstWidth_; ix++)
                {
                    offset = iy*dstWidth_ + ix;
                    
                    // Indices are checked against the source pixel count here because
                    // calculateForwardArray() wraps only x. A row outside the source produces an
                    // out-of-range index, which this test rejects.
                    if ((fwdArray_[offset] >= 0 ) && ( fwdArray_[offset] < maxSrcPixels))
                            dstPixels[offset] = srcPixels[fwdArray_[offset]];
                }
            
            g.setColor(bgcolor_);
            g.fillRect(0, 0, dstWidth_, dstHeight_);
            g.drawImage(
                    Toolkit.getDefaultToolkit().createImage(
                            new MemoryImageSource(dstWidth_, dstHeight_, dstPixels, 0, dstWidth_)), 0, 0, null);
        }
        catch (Exception exc)
        {
            // Errors are printed and the method returns. The target keeps whatever has been drawn
            // so far.
            System.out.println("drawMapUsingFwdArray error : " + exc.toString());
        }
    }

    /**
     * Updates forward array, which is equirect array mapping.
     * Invoke whenever there is a projection change.
     */
    protected void calculateForwardArray()
    {
        // The array is reused across rebuilds and is reallocated only after setTargetSize() has
        // cleared it.
        if (fwdArray_ == null) 
            fwdArray_ = new int[dstWidth_ * dstHeight_];
    
        for (int j=0; j<dstHeight_; j++)
            for (int i=0; i<dstWidth_; i++)
                fwdArray_[j*dstWidth_ + i] = -1;

        // Samples are taken at target pixel centers. With a 40x20 target, xfactor is 9 and yfactor
        // is -9, so row 0 samples latitude 90 - 4.5 = 85.5.
        final double yfactor = -latHeight_ / dstHeight_;
        final double xfactor =  lonWidth_  / dstWidth_;
        final double toplat  = phiC_ + .5*latHeight_;
        final double leftlon = lambdaC_ - .5*lonWidth_;

        for (int y=0; y<dstHeight_; y++)
        {
            final double lat = toplat + yfactor*(y + .5);
            // When the center latitude is not 0, rows can reach past the poles. For example, phiC_
            // = 30 gives a top latitude of 120. Those rows stay at -1.
            if (Math.abs(lat) > 90.0) continue;
            
            for (int x=0; x<dstWidth_; x++)
            {
                final double lon = leftlon + xfactor*(x + .5);
                
                Point2D.Double p = transformLL2XY(lon, lat);
                if (p == null) continue;
                
                int xsrc = (int)p.x;
                int ysrc = (int)p.y;
    
                // wrap x into the source image width
                while (xsrc >= srcWidth_) xsrc -= srcWidth_;
                while (xsrc < 0) xsrc += srcWidth_;
    
                fwdArray_[y*dstWidth_ + x] = ((ysrc*srcWidth_) + xsrc);
            }
        }
        
        needsUpdate_ = false;
    }
    
}
