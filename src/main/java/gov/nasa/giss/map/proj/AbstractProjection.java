/*
 * The base of every map projection: it turns an equirectangular source image into a reprojected
 * output image and draws grids, borders and overlay paths over it. Size, margins, zoom and the
 * subclass's half-extents feed autoscale, which sets the pixel radius rS_. Changing the scale,
 * centre or a parameter marks the inverse array stale, and paintMap rebuilds it lazily through
 * calculateInverseArray before copying source pixels. All line drawing projects sample points
 * through safeProject and calls isBroken to lift the pen where the map is discontinuous. Size,
 * centre, scale, source and inverse array are guarded by the projection's own monitor; the style
 * setters are not.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.map.SymbolFactory;
import gov.nasa.giss.map.SymbolID;
import gov.nasa.giss.map.overlay.OutlineArea;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.map.overlay.OutlineSegment;
import gov.nasa.giss.map.proj.ui.ProjBooleanComponent;
import gov.nasa.giss.map.proj.ui.ProjDoubleComponent;
import gov.nasa.giss.map.proj.ui.ProjIntegerComponent;
import gov.nasa.giss.map.proj.ui.ProjListComponent;
import gov.nasa.giss.map.proj.ui.ProjParamComponent;
import gov.nasa.giss.math.PointLL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root of all map projections.
 * <p>
 * A projection draws onto an output image of outWidth_ x outHeight_ pixels
 * (margins included). The map is centred at (outCenterX_, outCenterY_) and fitted
 * into the rectangle inside the margins: with the half-extents maxXOverRS and
 * maxYOverRS of the map in units of the sphere radius, {@link #autoscale()} sets
 * the radius rS_ in pixels. x grows to the right and y downwards.
 * <p>
 * The reprojected image is painted through the inverse array: for each output
 * pixel, invArrayLon_/invArrayLat_ hold its longitude (0..360) and latitude (NaN
 * if the pixel is off the map), and invArray_ the index of its source pixel (-1
 * if none). Subclasses fill these in {@link #calculateInverseArray()}; pixel
 * offsets count from the centre with y upwards, so a point at offset (ix, iy)
 * (sampled at ix+0.5, iy+0.5) lands in column outCenterX_+ix and row
 * outCenterY_-iy-1.
 * <p>
 * Property bits (tested with {@link #hasProperty(int)}): 4 cylindrical,
 * 8 pseudocylindrical, 16 conic (a ConicProjection), 64 azimuthal (an
 * AzimuthalProjection), 2^21 recenterable in latitude, 2^24 interrupted.
 */
public abstract class AbstractProjection implements MapProjection, ProjParameterListener
{
	private static final Logger LOGGER =
		LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Property bit of projections whose centre latitude can be changed. */
	public static final int RECENTERABLE_LAT = 2097152;

	/** Tolerance in pixels of the margin test of {@link #transformLL2XY}. */
	private static final double EDGE_TOLERANCE = 1.0;

	/** Longitude offset of the map edge opposite the centre. */
	private static final double EDGE_LAMBDA = 179.99999;

	private final String name_;
	/**
	 * A bit set fixed at construction, read only through hasProperty.
	 */
	private final int properties_;

	/** Output image width, margins included. */
	protected int outWidth_;
	/** Output image height, margins included. */
	protected int outHeight_;
	/** Pixel column of the centre of projection. */
	protected int outCenterX_;
	/** Pixel row of the centre of projection. */
	protected int outCenterY_;
	/** Left edge of the drawable area. */
	protected int lMargin_;
	/** Top edge of the drawable area. */
	protected int tMargin_;
	/** Right edge of the drawable area. */
	protected int rMargin_;
	/** Bottom edge of the drawable area. */
	protected int bMargin_;
	/**
	 * These are the margins as clamped by setSizeAndMargins. They are compared there with the
	 * requested values so that a repeated call with the same values does nothing.
	 */
	private int xMargin_;
	private int yMargin_;
	/**
	 * This stays false until the first setSizeAndMargins. Without it, a first call of (0,0,0,0)
	 * would match the zero defaults and return before any array was allocated.
	 */
	private boolean sized_;

	/** Sphere radius in pixels. */
	protected double rS_ = 1.0;
	/** 1/rS_ */
	protected double invRS_ = 1.0;
	/** rS_*rS_ */
	protected double r2s2_ = 1.0;
	/** Half-width of the map in pixels. */
	protected double xmRS_;
	/** Half-height of the map in pixels. */
	protected double ymRS_;
	/** Whole-pixel half-width of the map. */
	protected int dxMax_;
	/** Whole-pixel half-height of the map. */
	protected int dyMax_;
	/**
	 * Half-extents in sphere radii, set through setMaxXYOverRS and read only by autoscale. For
	 * example, 2 and 1 describe a map twice as wide as it is tall.
	 */
	private double maxXOverRS_ = 1.0;
	private double maxYOverRS_ = 1.0;
	/**
	 * Multiplies the fitted radius. At 2 the map is twice the size that fits, and the parts
	 * outside the drawable area are clipped.
	 */
	private double zoom_ = 1.0;

	/** Centre longitude in degrees. */
	protected double lambdaC_;
	/** Centre latitude in degrees. */
	protected double phiC_;
	/** Centre longitude in radians. */
	protected double lambdaCRad_;
	/** Centre latitude in radians. */
	protected double phiCRad_;

	/**
	 * Kept only so getSource can return it; all lookups use srcPixels_.
	 */
	private BufferedImage source_;
	/**
	 * Never null, because setSourceImage replaces null with the whole globe.
	 */
	private LonLatBounds sourceBounds_ = LonLatBounds.ENTIRE_GLOBE;
	/**
	 * ARGB pixels copied by getRGB, row-major with rows srcWidth_ long. Null means there is no
	 * source, and every source lookup then gives -1.
	 */
	private int[] srcPixels_;
	/** Source image width. */
	protected int srcWidth_;
	/** Source image height. */
	protected int srcHeight_;

	/** Source pixel index of each output pixel, or -1. */
	protected int[] invArray_;
	/** Longitude (0..360) of each output pixel, or NaN. */
	protected double[] invArrayLon_;
	/** Latitude of each output pixel, or NaN. */
	protected double[] invArrayLat_;
	/**
	 * Set by every change that moves pixels relative to lon/lat, that is rescaling and recentring.
	 * Only updateInverseArray clears it, and paintMap calls that before reading the arrays.
	 */
	private boolean inverseStale_ = true;
	/**
	 * Reused between paints while the output size stays the same. setSizeAndMargins drops it when
	 * the size changes.
	 */
	private BufferedImage outImage_;

	/**
	 * When null, paintMap fills nothing, and whatever is under the image stays visible where there
	 * is no source pixel.
	 */
	private Color background_ = Color.WHITE;

	private double gridLon_ = 30.0;
	private double gridLat_ = 30.0;
	/**
	 * When true, parallels fall at odd multiples of half the spacing. For example, 30 with the
	 * offset gives ±15, ±45 and ±75 instead of 0, ±30 and ±60.
	 */
	private boolean gridLatOffset_;
	private Color gridColor_ = Color.GRAY;
	private BasicStroke gridStroke_ = new BasicStroke(1f);
	private Font gridFont_ = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
	private boolean gridLabeled_;
	/**
	 * Labels go on lines whose index is a multiple of this step. A value of 0 or below turns
	 * labels off entirely.
	 */
	private int gridLabelStep_ = 1;

	private Color borderColor_ = Color.BLACK;
	private BasicStroke borderStroke_ = new BasicStroke(1f);

	private Color pathColor_ = Color.BLACK;
	private BasicStroke pathStroke_ = new BasicStroke(1f);
	/**
	 * Null or NONE falls back to DOT in markPoints, so points are always marked.
	 */
	private SymbolID pointSymbol_;
	private float pointSymbolSize_ = 6f;

	private final List<ProjExtraParameter> params_ = new ArrayList<>();
	/**
	 * Holds one editor per parameter, created on the first request in getParamComponent and kept
	 * from then on.
	 */
	private final Map<ProjExtraParameter, ProjParamComponent> components_ = new HashMap<>();

	/**
	 * Construct a projection. The (virtual) setCenter(0, 0) and
	 * setSizeAndMargins run here, so the map is scaled once before the subclass
	 * constructor continues. Projections whose parameters set their shape need
	 * parameterChanged(null) after construction (ProjectionFactory does it).
	 *
	 * @param name display name
	 * @param properties property bits
	 * @param width output width in pixels, margins included
	 * @param height output height in pixels, margins included
	 * @param xmargin left and right margin in pixels
	 * @param ymargin top and bottom margin in pixels
	 * @param maxXOverRS half-width of the map in units of the sphere radius
	 * @param maxYOverRS half-height of the map in units of the sphere radius
	 */
	protected AbstractProjection(String name, int properties, int width, int height,
		int xmargin, int ymargin, double maxXOverRS, double maxYOverRS)
	{
		name_ = name;
		properties_ = properties;
		// The half-extents are set first so the autoscale inside setSizeAndMargins can divide by
		// them. setCenter and setSizeAndMargins are overridable and reach prepareScaling and
		// finishScaling while a subclass's own fields still hold their default values, so
		// overrides must cope with that state.
		setMaxXYOverRS(maxXOverRS, maxYOverRS);
		setCenter(0, 0);
		setSizeAndMargins(width, height, xmargin, ymargin);
	}

	// ---------------------------------------------------------------
	// Identity
	// ---------------------------------------------------------------

	/**
	 * @return display name, also the ProjectionFactory and preferences key
	 */
	public String getName()
	{
		return name_;
	}

	/**
	 * @param mask property bit(s)
	 * @return whether any of the bits is set
	 */
	public boolean hasProperty(int mask)
	{
		// A mask with several bits asks whether any of them is set. For example, hasProperty(4 |
		// 8) is true for cylindrical and for pseudocylindrical maps.
		return (properties_ & mask) != 0;
	}

	/**
	 * @return whether labels can be drawn on the grid
	 */
	public boolean canLabelGrid()
	{
		// Labels are placed only on cylindrical (4) or pseudocylindrical (8) maps.
		return hasProperty(4) || hasProperty(8);
	}

	@Override
	public String toString()
	{
		return name_;
	}

	// ---------------------------------------------------------------
	// Size and scale
	// ---------------------------------------------------------------

	/**
	 * Set the size of the output image and its margins, and rescale. Nothing
	 * happens if nothing changed.
	 * @param w width in pixels, margins included
	 * @param h height in pixels, margins included
	 * @param xm left and right margin
	 * @param ym top and bottom margin
	 */
	public void setSizeAndMargins(int w, int h, int xm, int ym)
	{
		synchronized (this)
		{
			if (sized_ && w == outWidth_ && h == outHeight_ && xm == xMargin_ && ym == yMargin_)
			{
				return;
			}
			sized_ = true;
			// Sizes below 1 become 1, so the arrays and the image always have at least one pixel.
			int ww = Math.max(1, w);
			int hh = Math.max(1, h);
			// The arrays are reallocated only when the width or height changes; a change of
			// margins alone keeps them. They are refilled in any case, because autoscale marks
			// them stale.
			if (invArray_ == null || ww != outWidth_ || hh != outHeight_)
			{
				invArray_ = new int[ww * hh];
				invArrayLon_ = new double[ww * hh];
				invArrayLat_ = new double[ww * hh];
				outImage_ = null;
			}
			outWidth_ = ww;
			outHeight_ = hh;
			// Margins are clamped to the range 0 to (size-1)/2, which always leaves at least one
			// drawable pixel. For example, w=5 with xm=10 gives margin 2, lMargin_ 2 and rMargin_
			// 3, so column 2 is the only drawable column.
			xMargin_ = Math.max(0, Math.min(xm, (ww - 1) / 2));
			yMargin_ = Math.max(0, Math.min(ym, (hh - 1) / 2));
			outCenterX_ = ww / 2;
			outCenterY_ = hh / 2;
			lMargin_ = xMargin_;
			tMargin_ = yMargin_;
			// rMargin_ and bMargin_ are exclusive. The drawable columns are lMargin_ to
			// rMargin_-1, which is how calculateInverseArray loops over them.
			rMargin_ = ww - xMargin_;
			bMargin_ = hh - yMargin_;
		}
		// autoscale runs after the block but takes the same lock itself. By then the margins and
		// the centre it reads are all set.
		autoscale();
	}

	/**
	 * @return the margins
	 */
	protected Insets getInsets()
	{
		// Returns a new Insets in top, left, bottom, right order on each call.
		return new Insets(yMargin_, xMargin_, yMargin_, xMargin_);
	}

	/**
	 * Set the half-extents of the map in units of the sphere radius. Takes
	 * effect at the next autoscale.
	 * @param maxX half-width
	 * @param maxY half-height
	 */
	protected final void setMaxXYOverRS(double maxX, double maxY)
	{
		maxXOverRS_ = maxX;
		maxYOverRS_ = maxY;
	}

	/**
	 * Set both half-extents (a circular map).
	 * @param r radius in units of the sphere radius
	 */
	protected final void setMaxXYOverRS(double r)
	{
		setMaxXYOverRS(r, r);
	}

	/**
	 * Fit the map into the drawable area: runs prepareScaling, sets rS_ and the
	 * quantities derived from it, runs finishScaling and marks the inverse array
	 * for recomputation.
	 */
	protected void autoscale()
	{
		synchronized (this)
		{
			// prepareScaling runs first so a subclass can change the half-extents used on the next
			// lines.
			prepareScaling();
			// The int centre may leave one more pixel on the right or bottom; fit the smaller side.
			double hw = Math.max(1, outCenterX_ - lMargin_);
			double hh = Math.max(1, outCenterY_ - tMargin_);
			// For an 800x400 image with 10-pixel margins, the centre is (400,200), so hw=390 and
			// hh=190. Half-extents of 2 and 1 give min(195,190), so rS_=190 at zoom 1, and the map
			// is limited by its height.
			rS_ = zoom_ * Math.min(hw / maxXOverRS_, hh / maxYOverRS_);
			invRS_ = 1.0 / rS_;
			r2s2_ = rS_ * rS_;
			xmRS_ = maxXOverRS_ * rS_;
			ymRS_ = maxYOverRS_ * rS_;
			// Continuing the example, xmRS_=380 and ymRS_=190, so dxMax_=380 and dyMax_=190.
			dxMax_ = wholeExtent(xmRS_, outWidth_);
			dyMax_ = wholeExtent(ymRS_, outHeight_);
			finishScaling();
			// Every rescale invalidates the lon/lat stored for each pixel, so the inverse array is
			// rebuilt on the next paint.
			inverseStale_ = true;
		}
	}

	/**
	 * Pixels that cover the half-extent, but never more than the image (0 for NaN).
	 */
	private static int wholeExtent(double extent, int size)
	{
		// An extent of 190.0 gives 190 and 190.3 gives 191. The 1e-6 keeps 190.0000000001 from
		// becoming 191. The result is then capped at the image size, and NaN gives 0.
		double e = Math.min(Math.ceil(extent - 1.0e-6), size);
		return Double.isNaN(e) ? 0 : Math.max(0, (int) e);
	}

	/**
	 * Hook run at the start of autoscale; may call setMaxXYOverRS.
	 */
	protected void prepareScaling()
	{
		// nothing by default
	}

	/**
	 * Hook run at the end of autoscale, when rS_ and the extents are set.
	 * Recompute any quantities here if this subroutine is called more than once.
	 */
	protected void finishScaling()
	{
		// nothing by default
	}

	/**
	 * @param zoom factor on the fitted scale (1 = the whole map fits)
	 */
	public void setZoom(double zoom)
	{
		// The negated test rejects NaN as well as zero and negative values. Infinity is rejected
		// separately.
		if (!(zoom > 0) || Double.isInfinite(zoom))
		{
			throw new IllegalArgumentException("Zoom must be positive: " + zoom);
		}
		// An unchanged zoom skips the rescale, so the inverse array is kept.
		if (zoom != zoom_)
		{
			zoom_ = zoom;
			autoscale();
		}
	}

	/**
	 * @return zoom factor
	 */
	public double getZoom()
	{
		return zoom_;
	}

	// ---------------------------------------------------------------
	// Centre
	// ---------------------------------------------------------------

	/**
	 * Set the centre of projection.
	 * @param lon longitude in degrees
	 * @param lat latitude in degrees
	 */
	public void setCenter(double lon, double lat)
	{
		synchronized (this)
		{
			// Degrees and radians are stored together because subclasses read both forms. There is
			// no rescale here: only the inverse array is marked stale.
			lambdaC_ = lon;
			phiC_ = lat;
			lambdaCRad_ = Math.toRadians(lon);
			phiCRad_ = Math.toRadians(lat);
			inverseStale_ = true;
		}
	}

	/**
	 * Set the centre longitude, keeping the latitude.
	 * @param lon longitude in degrees
	 */
	public void setCenter(double lon)
	{
		// Reads phiC_ outside the lock, then sets both values through the synchronized setter.
		setCenter(lon, phiC_);
	}

	/**
	 * Set the centre of projection (the point's values are copied).
	 * @param p centre
	 */
	public void setCenter(PointLL p)
	{
		setCenter(p.getLon(), p.getLat());
	}

	/**
	 * @return a copy of the centre of projection
	 */
	public PointLL getCenter()
	{
		return new PointLL(lambdaC_, phiC_);
	}

	/**
	 * @return whether the centre longitude can be changed
	 */
	public boolean isRecenterableLon()
	{
		// This base always allows it; only latitude recentring depends on a property bit.
		return true;
	}

	/**
	 * @return whether the centre latitude can be changed
	 */
	public boolean isRecenterableLat()
	{
		return hasProperty(RECENTERABLE_LAT);
	}

	/**
	 * @param lon longitude in degrees
	 * @return longitude relative to the centre, in [-180,180]
	 */
	protected double lonToLambda(double lon)
	{
		// With lambdaC_=150 and lon=-170, the difference is -320, which normalizes to 40. The
		// point is 40 degrees east of the centre going across the antimeridian.
		return MapUtils.normalizeMP180(lon - lambdaC_);
	}

	/**
	 * @param lon longitude in degrees
	 * @return longitude relative to the centre in radians, in [-pi,pi]
	 */
	protected double lonToLambdaRad(double lon)
	{
		return Math.toRadians(lonToLambda(lon));
	}

	/**
	 * @return lon/lat range that needs detailed calculation
	 */
	public LonLatBounds getBounds()
	{
		return LonLatBounds.ENTIRE_GLOBE;
	}

	// ---------------------------------------------------------------
	// Transforms
	// ---------------------------------------------------------------

	/**
	 * @param lon longitude in degrees
	 * @param lat latitude in degrees, in [-90,90]
	 * @return pixel position, ignoring the margins, or null if the point is not
	 * on the map
	 * @throws IllegalArgumentException if the latitude is outside [-90,90]
	 */
	public abstract Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat);

	/**
	 * @param lon longitude in degrees
	 * @param lat latitude in degrees, in [-90,90]
	 * @return pixel position, or null if the point is not on the visible map
	 * @throws IllegalArgumentException if the latitude is outside [-90,90]
	 */
	public Point2D.Double transformLL2XY(double lon, double lat)
	{
		// The negated test also rejects a NaN latitude.
		if (!(Math.abs(lat) <= 90.0))
		{
			throw new IllegalArgumentException("Latitude must be in range [-90\u00b0,90\u00b0]: " + lat);
		}
		Point2D.Double p = transformLL2XYIgnoreMargins(lon, lat);
		// EDGE_TOLERANCE counts points up to one pixel outside the drawable area as visible. A
		// point that lands just past the edge through rounding, such as x = rMargin_ + 0.3, is
		// therefore kept.
		if (p == null || !isVisible(p.x, p.y, EDGE_TOLERANCE))
		{
			return null;
		}
		return p;
	}

	/**
	 * @param x pixel x
	 * @param y pixel y
	 * @return lon/lat in degrees (longitude not normalized), or null if the
	 * pixel is not on the map
	 */
	public abstract PointLL transformXY2LL(double x, double y);

	private boolean isVisible(double x, double y, double tol)
	{
		// Both bounds are inclusive, so x = rMargin_ passes with tol = 0 even though it is one
		// past the last drawable column.
		return x >= lMargin_ - tol && x <= rMargin_ + tol
			&& y >= tMargin_ - tol && y <= bMargin_ + tol;
	}

	// ---------------------------------------------------------------
	// Source image and inverse array
	// ---------------------------------------------------------------

	/**
	 * @param img equirectangular source image of the whole globe, or null
	 */
	public void setSourceImage(BufferedImage img)
	{
		setSourceImage(img, LonLatBounds.ENTIRE_GLOBE);
	}

	/**
	 * @param img equirectangular source image, or null
	 * @param bounds lon/lat bounds of the image (null for the whole globe)
	 */
	public void setSourceImage(BufferedImage img, LonLatBounds bounds)
	{
		synchronized (this)
		{
			source_ = img;
			sourceBounds_ = bounds == null ? LonLatBounds.ENTIRE_GLOBE : bounds;
			if (img == null)
			{
				srcPixels_ = null;
				srcWidth_ = 0;
				srcHeight_ = 0;
			}
			else
			{
				srcWidth_ = img.getWidth();
				srcHeight_ = img.getHeight();
				// getRGB copies the image into a new ARGB array. Later drawing into img is not
				// seen until setSourceImage runs again.
				srcPixels_ = img.getRGB(0, 0, srcWidth_, srcHeight_, null, 0, srcWidth_);
			}
			// A stale array will be computed from scratch by the next updateInverseArray, so only
			// a current one needs its source indices redone. Pixels the new source does not cover
			// become -1.
			if (!inverseStale_)
			{
				// The lon/lat of each pixel stay valid; only the source indices change.
				for (int i = 0; i < invArray_.length; i++)
				{
					invArray_[i] = getSrcPixelIndex(invArrayLon_[i], invArrayLat_[i]);
				}
			}
		}
	}

	/**
	 * @return the source image, or null
	 */
	public BufferedImage getSource()
	{
		return source_;
	}

	private int getSrcPixelIndex(double lon, double lat)
	{
		// NaN entries are pixels off the map, and map to no source.
		if (Double.isNaN(lat) || Double.isNaN(lon))
		{
			return -1;
		}
		int sy = getSrcPixelY(lat);
		if (sy < 0)
		{
			return -1;
		}
		int sx = getSrcPixelX(lon);
		// This is a row-major index matching the getRGB layout. For example, srcWidth_ 360 with sx
		// 10 and sy 2 gives 730.
		return sx < 0 ? -1 : sy * srcWidth_ + sx;
	}

	/**
	 * @param lon longitude in degrees, any range
	 * @return source image column, or -1 if outside the source or no source
	 */
	protected int getSrcPixelX(double lon)
	{
		if (srcPixels_ == null || Double.isNaN(lon) || Double.isInfinite(lon))
		{
			return -1;
		}
		double west = sourceBounds_.getWest();
		double span = sourceBounds_.getEast() - west;
		// East at or west of west means the bounds cross the antimeridian, or that west equals
		// east. Adding 360 gives the width going east: west 170 and east -170 give 20, and equal
		// values give 360, the whole globe.
		if (span <= 0)
		{
			span += 360.0;
		}
		// This is the distance east of the west edge, in [0,360). In the example above, lon 175
		// gives 5, which maps to column 5/20 of the width, and lon 0 gives 190, which is past the
		// span.
		double d = MapUtils.normalize360(lon - west);
		if (span >= 360.0)
		{
			span = 360.0;
		}
		else if (d > span)
		{
			return -1;
		}
		// On the east edge d equals span, so x would equal srcWidth_; the clamp puts it in the
		// last column.
		int x = (int) (d / span * srcWidth_);
		return Math.max(0, Math.min(x, srcWidth_ - 1));
	}

	/**
	 * @param lat latitude in degrees
	 * @return source image row, or -1 if outside the source or no source
	 */
	protected int getSrcPixelY(double lat)
	{
		if (srcPixels_ == null || Double.isNaN(lat))
		{
			return -1;
		}
		double north = sourceBounds_.getNorth();
		double south = sourceBounds_.getSouth();
		// Latitudes outside the bounds give -1, and so do bounds with no height. Without the last
		// test, the division below would be by zero or by a negative height.
		if (lat > north || lat < south || north <= south)
		{
			return -1;
		}
		// North is row 0. With bounds 90 and -90 and 180 rows, lat 45 gives row 45. Lat -90 gives
		// 180, which is clamped to 179.
		int y = (int) ((north - lat) / (north - south) * srcHeight_);
		return Math.max(0, Math.min(y, srcHeight_ - 1));
	}

	/**
	 * Store the lon/lat of an output pixel, and its source pixel if there is
	 * one. Pixels outside the output image are dropped.
	 * @param col column
	 * @param row row
	 * @param lon longitude in degrees, any range
	 * @param lat latitude in degrees
	 */
	protected void setInversePoint(int col, int row, double lon, double lat)
	{
		if (row < 0 || row >= outHeight_ || col < 0 || col >= outWidth_)
		{
			return;
		}
		int index = row * outWidth_ + col;
		// The stored longitude is normalized to 0..360. The source lookup takes the raw value,
		// because getSrcPixelX normalizes relative to the west edge itself.
		invArrayLon_[index] = MapUtils.normalize360(lon);
		invArrayLat_[index] = lat;
		int src = getSrcPixelIndex(lon, lat);
		// With no source pixel, the entry keeps the -1 set by updateInverseArray. The lon/lat are
		// still stored, so a later setSourceImage can fill the entry in.
		if (src > -1)
		{
			invArray_[index] = src;
		}
	}

	/**
	 * Fill the inverse arrays. The default samples every pixel of the drawable
	 * area through transformXY2LL. Called with the projection locked, after the
	 * arrays were reset to -1 and NaN.
	 */
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			for (int row = tMargin_; row < bMargin_; row++)
			{
				for (int col = lMargin_; col < rMargin_; col++)
				{
					// Samples each pixel at its centre, not at its corner.
					PointLL ll = transformXY2LL(col + 0.5, row + 0.5);
					// A null or NaN result leaves the pixel off the map.
					if (ll != null && !Double.isNaN(ll.getLat()) && !Double.isNaN(ll.getLon()))
					{
						setInversePoint(col, row, ll.getLon(), ll.getLat());
					}
				}
			}
		}
	}

	/**
	 * Recompute the inverse array now if it is out of date.
	 */
	protected void updateInverseArray()
	{
		synchronized (this)
		{
			if (!inverseStale_)
			{
				return;
			}
			// The arrays are reset before every rebuild, so pixels the subclass never sets stay
			// off the map (-1 and NaN).
			Arrays.fill(invArray_, -1);
			Arrays.fill(invArrayLon_, Double.NaN);
			Arrays.fill(invArrayLat_, Double.NaN);
			try
			{
				calculateInverseArray();
			}
			catch (RuntimeException e)
			{
				// A failure is logged, not thrown, and painting continues with whatever was filled
				// before the error.
				LOGGER.warn("{}: error calculating inverse array: {}", name_, e.toString());
			}
			// The flag is cleared even after a failure, so a failing computation is not retried on
			// every paint. It runs again only after the next change marks the array stale.
			inverseStale_ = false;
		}
	}

	/**
	 * @param bgcolor colour of the drawable area where there is no source pixel
	 */
	public void setBackground(Color bgcolor)
	{
		background_ = bgcolor;
	}

	/**
	 * @return background colour
	 */
	public Color getBackground()
	{
		return background_;
	}

	/**
	 * Paint the reprojected source image (or only the background if there is no
	 * source) into the drawable area.
	 * @param g graphics of the output image
	 */
	public void paintMap(Graphics2D g)
	{
		synchronized (this)
		{
			// The array is rebuilt before invArray_ is read, under the same lock. This keeps a
			// concurrent resize from swapping the arrays during the copy loop.
			updateInverseArray();
			Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				// The background fills the margins too, so they never show as bare pixels.
				if (background_ != null)
				{
					g2.setColor(background_);
					g2.fill(new Rectangle2D.Double(0, 0, outWidth_, outHeight_));
				}
				// The fill above covers the whole image, margins included. The clip then limits
				// the reprojected pixels to the drawable area.
				g2.clip(new Rectangle2D.Double(lMargin_, tMargin_,
					rMargin_ - lMargin_, bMargin_ - tMargin_));
				if (srcPixels_ == null)
				{
					// Returning inside the try still reaches the finally, so g2 is disposed.
					// Without a source, only the background is painted.
					return;
				}
				if (outImage_ == null || outImage_.getWidth() != outWidth_
					|| outImage_.getHeight() != outHeight_)
				{
					outImage_ = new BufferedImage(outWidth_, outHeight_, BufferedImage.TYPE_INT_ARGB);
				}
				// Writes straight into the raster's int buffer. TYPE_INT_ARGB ensures it is a
				// DataBufferInt. The image has the same outWidth_ x outHeight_ pixels as
				// invArray_, so index i is the same pixel in both.
				int[] data = ((DataBufferInt) outImage_.getRaster().getDataBuffer()).getData();
				int n = srcPixels_.length;
				for (int i = 0; i < data.length; i++)
				{
					int s = invArray_[i];
					// 0 is a fully transparent ARGB pixel, so the background shows through where
					// there is no source pixel. The s < n test keeps the read inside srcPixels_.
					data[i] = (s >= 0 && s < n) ? srcPixels_[s] : 0;
				}
				g2.drawImage(outImage_, 0, 0, null);
			}
			finally
			{
				g2.dispose();
			}
		}
	}

	// ---------------------------------------------------------------
	// Extra parameters
	// ---------------------------------------------------------------

	/**
	 * Add an extra parameter; this projection listens to it. Does not apply it.
	 * @param p parameter
	 */
	protected void addParameter(ProjExtraParameter p)
	{
		params_.add(p);
		// The projection now hears every change to the parameter. By default, each change triggers
		// a rescale.
		p.addParameterListener(this);
	}

	/**
	 * @return number of extra parameters
	 */
	public int getExtraParamCount()
	{
		return params_.size();
	}

	/**
	 * @param i index
	 * @return the i-th extra parameter, or null if there is none
	 */
	public ProjExtraParameter getParameter(int i)
	{
		// An index out of range gives null, which getParamComponent in turn maps to null.
		return (i < 0 || i >= params_.size()) ? null : params_.get(i);
	}

	/**
	 * @param i index
	 * @return the editor of the i-th extra parameter, or null
	 */
	public ProjParamComponent getParamComponent(int i)
	{
		return getParamComponent(getParameter(i));
	}

	/**
	 * @param p a parameter
	 * @return its editor (one per parameter), or null for null or an unknown type
	 */
	public ProjParamComponent getParamComponent(ProjExtraParameter p)
	{
		if (p == null)
		{
			return null;
		}
		// Locking the map means that two threads asking for the same parameter get the same
		// editor.
		synchronized (components_)
		{
			ProjParamComponent c = components_.get(p);
			if (c == null)
			{
				if (p instanceof ProjDoubleParameter)
				{
					c = new ProjDoubleComponent((ProjDoubleParameter) p);
				}
				else if (p instanceof ProjBooleanParameter)
				{
					c = new ProjBooleanComponent((ProjBooleanParameter) p);
				}
				else if (p instanceof ProjListParameter)
				{
					c = new ProjListComponent((ProjListParameter) p);
				}
				else if (p instanceof ProjIntegerParameter)
				{
					c = new ProjIntegerComponent((ProjIntegerParameter) p);
				}
				else
				{
					// An unknown parameter type gets no editor and nothing is cached, so every
					// call repeats the type checks.
					return null;
				}
				components_.put(p, c);
			}
			return c;
		}
	}

	/**
	 * A parameter changed (or, for null, all parameters are to be applied).
	 * The default rescales.
	 */
	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
		// Any change, or null for all of them, triggers a full rescale, which also marks the
		// inverse array stale.
		autoscale();
	}

	// ---------------------------------------------------------------
	// Grid
	// ---------------------------------------------------------------

	/**
	 * @param dLon meridian spacing in degrees (0 for none)
	 * @param dLat parallel spacing in degrees (0 for none)
	 */
	public void setGridSpacing(double dLon, double dLat)
	{
		// Nothing is redrawn here; the spacing takes effect at the next drawGrid. A value of 0, a
		// negative value or infinity means no lines in that direction.
		gridLon_ = dLon;
		gridLat_ = dLat;
	}

	/**
	 * @param offset whether parallels sit half a spacing off the equator
	 */
	public void setLatGridOffset(boolean offset)
	{
		gridLatOffset_ = offset;
	}

	/**
	 * @param c grid colour
	 */
	public void setGridColor(Color c)
	{
		gridColor_ = c;
	}

	/**
	 * @param s grid stroke
	 */
	public void setGridStroke(BasicStroke s)
	{
		gridStroke_ = s;
	}

	/**
	 * @param f grid label font
	 */
	public void setGridFont(Font f)
	{
		gridFont_ = f;
	}

	/**
	 * @param b whether grid lines are labelled (where the projection can)
	 */
	public void setGridLabeled(boolean b)
	{
		gridLabeled_ = b;
	}

	/**
	 * @param step label every step-th line
	 */
	public void setGridLabelStep(int step)
	{
		gridLabelStep_ = step;
	}

	/**
	 * Draw the meridians and parallels, clipped to the drawable area.
	 * @param g graphics
	 */
	public void drawGrid(Graphics2D g)
	{
		Graphics2D g2 = createClippedGraphics(g);
		try
		{
			if (gridColor_ != null)
			{
				g2.setColor(gridColor_);
			}
			if (gridStroke_ != null)
			{
				g2.setStroke(gridStroke_);
			}
			if (gridFont_ != null)
			{
				g2.setFont(gridFont_);
			}
			// Labels need all three: the setting on, a projection that can place them, and a
			// positive step.
			boolean labels = gridLabeled_ && canLabelGrid() && gridLabelStep_ > 0;
			double dLon = gridLon_;
			if (dLon > 0 && !Double.isInfinite(dLon))
			{
				// With a spacing of 30, k runs from -6 to 5, giving meridians -180 to 150. 180 is
				// left out because it is the same meridian as -180. The 1e-9 keeps floating-point
				// noise from adding or dropping an end value.
				long k0 = (long) Math.ceil(-180.0 / dLon - 1.0e-9);
				long k1 = (long) Math.floor(180.0 / dLon - 1.0e-9);
				for (long k = k0; k <= k1; k++)
				{
					double lon = k * dLon;
					// Only lines whose index k is a multiple of the step are labelled, counted
					// from 0. For example, step 2 with a spacing of 30 labels 0, ±60, ±120 and
					// -180. A negative k such as -6 gives a remainder of 0 and is labelled.
					String label = labels && k % gridLabelStep_ == 0 ? lonLabel(lon) : null;
					drawMeridian(g2, lon, label);
				}
			}
			double dLat = gridLat_;
			if (dLat > 0 && !Double.isInfinite(dLat))
			{
				double off = gridLatOffset_ ? 0.5 * dLat : 0.0;
				// With a spacing of 30 and no offset, k runs from -2 to 2, giving -60 to 60, so
				// the poles are excluded. With an offset of 15, k runs from -3 to 2, giving -75 to
				// 75.
				long k0 = (long) Math.ceil((-90.0 - off) / dLat + 1.0e-9);
				long k1 = (long) Math.floor((90.0 - off) / dLat - 1.0e-9);
				for (long k = k0; k <= k1; k++)
				{
					double lat = k * dLat + off;
					// A further guard so that no pole is drawn as a parallel.
					if (Math.abs(lat) >= 90.0)
					{
						continue;
					}
					String label = labels && k % gridLabelStep_ == 0 ? latLabel(lat) : null;
					drawParallel(g2, lat, label);
				}
			}
		}
		finally
		{
			g2.dispose();
		}
	}

	private Graphics2D createClippedGraphics(Graphics2D g)
	{
		return createClippedGraphics(g, 0.0);
	}

	/**
	 * @return a copy of g clipped to the drawable area grown by pad pixels on each side
	 */
	private Graphics2D createClippedGraphics(Graphics2D g, double pad)
	{
		// The pad grows the clip on every side. drawBorder uses it so strokes lying on the edge of
		// the area are not cut in half.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(new Rectangle2D.Double(lMargin_ - pad, tMargin_ - pad,
			rMargin_ - lMargin_ + 2.0 * pad, bMargin_ - tMargin_ + 2.0 * pad));
		return g2;
	}

	private static String lonLabel(double lon)
	{
		// -60 gives "60W" and 200 normalizes to "160W". 0 and ±180 get no hemisphere letter.
		double l = MapUtils.normalizeMP180(lon);
		if (Math.abs(l) < 1.0e-9)
		{
			return "0";
		}
		if (Math.abs(Math.abs(l) - 180.0) < 1.0e-9)
		{
			return "180";
		}
		return formatDegrees(Math.abs(l)) + (l < 0 ? "W" : "E");
	}

	private static String latLabel(double lat)
	{
		if (Math.abs(lat) < 1.0e-9)
		{
			return "0";
		}
		return formatDegrees(Math.abs(lat)) + (lat < 0 ? "S" : "N");
	}

	private static String formatDegrees(double d)
	{
		// Values within 1e-6 of a whole number print as integers, so 30.0000001 gives "30".
		double r = Math.rint(d);
		if (Math.abs(d - r) < 1.0e-6)
		{
			return Long.toString((long) r);
		}
		String s = String.format(java.util.Locale.ROOT, "%.2f", d);
		// Trailing zeros are stripped, then a bare point: "22.50" becomes "22.5", and 22.001,
		// formatted as "22.00", ends as "22".
		while (s.endsWith("0"))
		{
			s = s.substring(0, s.length() - 1);
		}
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * Draw a meridian, traced from pole to pole, with its label (if any) near
	 * its crossing of the equator.
	 * @param g graphics
	 * @param lon longitude in degrees
	 * @param label label text or null
	 */
	protected void drawMeridian(Graphics2D g, double lon, String label)
	{
		List<Point2D.Double> pts = new ArrayList<>();
		// The meridian is traced from pole to pole over 180 degrees. The collected points are not
		// used here.
		g.draw(tracePath(lon, -90.0, lon, 90.0, traceSteps(180.0), pts));
		if (label != null)
		{
			Point2D.Double p = transformLL2XY(lon, 0.0);
			if (p != null)
			{
				FontMetrics fm = g.getFontMetrics();
				// The label sits 2 px right of the equator crossing and one text ascent below it.
				g.drawString(label, (float) (p.x + 2), (float) (p.y + fm.getAscent() + 1));
			}
		}
	}

	/**
	 * Draw a parallel, traced from the left edge to the right edge of the map,
	 * with its label (if any) right-justified at its rightmost visible point.
	 * @param g graphics
	 * @param lat latitude in degrees
	 * @param label label text or null
	 */
	protected void drawParallel(Graphics2D g, double lat, String label)
	{
		List<Point2D.Double> pts = new ArrayList<>();
		// The parallel is traced from just inside the western edge to just inside the eastern
		// edge, both measured from the centre longitude, so it runs across the whole map.
		g.draw(tracePath(lambdaC_ - EDGE_LAMBDA, lat, lambdaC_ + EDGE_LAMBDA, lat,
			traceSteps(360.0), pts));
		if (label != null)
		{
			Point2D.Double right = null;
			// The collected points include ones outside the drawable area, because safeProject is
			// tolerant; the zero-tolerance test keeps the label inside the area.
			for (Point2D.Double p : pts)
			{
				if (isVisible(p.x, p.y, 0) && (right == null || p.x > right.x))
				{
					right = p;
				}
			}
			if (right != null)
			{
				FontMetrics fm = g.getFontMetrics();
				int w = fm.stringWidth(label);
				// The label is right-justified 2 px left of the point and 2 px above it.
				g.drawString(label, (float) (right.x - w - 2), (float) (right.y - 2));
			}
		}
	}

	/**
	 * Number of steps for tracing a line of the given angular length, so that
	 * a step is about 2 pixels on the sphere (at least 0.05 degrees, at most
	 * 0.5 degrees).
	 */
	private int traceSteps(double degrees)
	{
		// A step covers about 2 pixels on the sphere. With rS_=190 that is 0.6 degrees, capped to
		// 0.5, so a 180-degree meridian gets 360 steps. With rS_=1000 it is about 0.115 degrees,
		// giving about 1571 steps.
		double stepDeg = Math.toDegrees(2.0 * invRS_);
		// The negated test also turns a NaN or infinite step into 0.5.
		if (!(stepDeg <= 0.5))
		{
			stepDeg = 0.5;
		}
		stepDeg = Math.max(stepDeg, 0.05);
		return (int) Math.ceil(degrees / stepDeg);
	}

	/**
	 * Path through the projections of n+1 points evenly spaced from
	 * (lon0,lat0) to (lon1,lat1). The path is broken where a point cannot be
	 * projected, lies far outside the image, or jumps across the map.
	 * @param pts if not null, receives the projected points
	 */
	private Path2D.Double tracePath(double lon0, double lat0, double lon1, double lat1,
		int n, List<Point2D.Double> pts)
	{
		Path2D.Double path = new Path2D.Double();
		Point2D.Double last = null;
		double lastLon = 0;
		double lastLat = 0;
		for (int i = 0; i <= n; i++)
		{
			// Callers pass n of at least 1; with n = 0 the fraction would be 0/0.
			double f = (double) i / n;
			double lon = lon0 + f * (lon1 - lon0);
			// Latitude is clamped so that interpolation rounding never gives a value just past a
			// pole.
			double lat = Math.max(-90.0, Math.min(90.0, lat0 + f * (lat1 - lat0)));
			Point2D.Double p = safeProject(lon, lat);
			if (p == null)
			{
				// A point that cannot be projected lifts the pen, and the next projected point
				// starts a new subpath.
				last = null;
				continue;
			}
			if (pts != null)
			{
				pts.add(p);
			}
			// Each new point is joined to the previous one unless isBroken finds a discontinuity
			// between them, in which case a new subpath starts.
			if (last == null || isBroken(lastLon, lastLat, last, lon, lat, p))
			{
				path.moveTo(p.x, p.y);
			}
			else
			{
				path.lineTo(p.x, p.y);
			}
			last = p;
			lastLon = lon;
			lastLat = lat;
		}
		return path;
	}

	/**
	 * Whether the map is discontinuous between two projected points (an edge,
	 * a gap between gores or hemispheres). The line between them is halved,
	 * keeping the half with the longer chord; on a continuous map the chord
	 * shrinks with the halves, across a break it keeps the size of the jump.
	 */
	private boolean isBroken(double lon0, double lat0, Point2D.Double a,
		double lon1, double lat1, Point2D.Double b)
	{
		final double d0 = a.distance(b);
		double d = d0;
		double lonA = lon0;
		double latA = lat0;
		double lonB = lon1;
		double latB = lat1;
		Point2D.Double pa = a;
		Point2D.Double pb = b;
		// Each pass halves the stretch of line being tested. On a smooth map a 100 px chord drops
		// under 2 px after about 6 halvings and returns false. Across a 500 px jump, the half
		// holding the jump stays about 500 px long through all 12 passes.
		for (int k = 0; k < 12; k++)
		{
			if (d <= 2.0)
			{
				return false;
			}
			// The longitude midpoint is taken the short way round. For example, lonA 170 and lonB
			// -170 give 180, not 0.
			double midLon = lonA + 0.5 * MapUtils.normalizeMP180(lonB - lonA);
			double midLat = 0.5 * (latA + latB);
			Point2D.Double m = safeProject(midLon, midLat);
			if (m == null)
			{
				// A midpoint that cannot be projected means there is a gap between the two points.
				return true;
			}
			double da = pa.distance(m);
			double db = m.distance(pb);
			if (da >= db)
			{
				pb = m;
				lonB = midLon;
				latB = midLat;
				d = da;
			}
			else
			{
				pa = m;
				lonA = midLon;
				latA = midLat;
				d = db;
			}
		}
		// After 12 halvings a smooth chord has shrunk about 4096 times, so anything still over
		// d0/128 must be a jump. For d0 = 1000 the threshold is about 7.8 px.
		return d > Math.max(2.0, d0 / 128.0);
	}

	/**
	 * Project ignoring the margins, but give null for failures and for points
	 * far outside the image (the drawing is clipped to the drawable area).
	 */
	private Point2D.Double safeProject(double lon, double lat)
	{
		Point2D.Double p;
		try
		{
			// Exceptions from the subclass, such as a rejected latitude, become null. They break
			// the line rather than stopping the drawing.
			p = transformLL2XYIgnoreMargins(lon, lat);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		if (p == null || Double.isNaN(p.x) || Double.isNaN(p.y)
			|| !isVisible(p.x, p.y, Math.max(outWidth_, outHeight_)))
		{
			return null;
		}
		return p;
	}

	// ---------------------------------------------------------------
	// Border
	// ---------------------------------------------------------------

	/**
	 * @param c border colour
	 */
	public void setBorderColor(Color c)
	{
		borderColor_ = c;
	}

	/**
	 * @param s border stroke
	 */
	public void setBorderStroke(BasicStroke s)
	{
		borderStroke_ = s;
	}

	/**
	 * Draw the outline of the map, clipped to the drawable area grown by half
	 * the stroke (at least a pixel): a map that fills the area has its outline
	 * on the area's edge, and the right and bottom lines would be cut off.
	 * @param g graphics
	 */
	public void drawBorder(Graphics2D g)
	{
		// With a null stroke the width is taken as 1. A width of 3 gives a pad of 2, and a width
		// of 1 gives a pad of 1.
		float width = borderStroke_ == null ? 1f : borderStroke_.getLineWidth();
		double pad = Math.max(1.0, Math.ceil(0.5 * width));
		Graphics2D g2 = createClippedGraphics(g, pad);
		try
		{
			if (borderColor_ != null)
			{
				g2.setColor(borderColor_);
			}
			if (borderStroke_ != null)
			{
				g2.setStroke(borderStroke_);
			}
			drawBorderLines(g2);
		}
		finally
		{
			g2.dispose();
		}
	}

	/**
	 * Draw the outline of the map with the current colour and stroke. The
	 * default traces the edge meridians and the poles.
	 * @param g graphics
	 */
	protected void drawBorderLines(Graphics2D g)
	{
		int np = traceSteps(360.0);
		drawEdgeMeridians(g);
		// The poles are traced as parallels at ±89.99999, just short of 90, in the same way that
		// the edge meridians stop short of ±180.
		g.draw(tracePath(lambdaC_ - EDGE_LAMBDA, 89.99999, lambdaC_ + EDGE_LAMBDA, 89.99999, np, null));
		g.draw(tracePath(lambdaC_ - EDGE_LAMBDA, -89.99999, lambdaC_ + EDGE_LAMBDA, -89.99999, np, null));
	}

	/**
	 * Draw the two edge meridians, traced from pole to pole.
	 * @param g graphics
	 */
	protected void drawEdgeMeridians(Graphics2D g)
	{
		// Both edges sit EDGE_LAMBDA from the centre. At exactly ±180 they would name the same
		// longitude, and stopping short keeps the left edge and the right edge apart.
		drawTracedLine(g, lambdaC_ + EDGE_LAMBDA, -90.0, lambdaC_ + EDGE_LAMBDA, 90.0);
		drawTracedLine(g, lambdaC_ - EDGE_LAMBDA, -90.0, lambdaC_ - EDGE_LAMBDA, 90.0);
	}

	/**
	 * Draw the two pole lines (latitude +-90) from edge meridian to edge
	 * meridian, for maps whose poles are lines.
	 * @param g graphics
	 */
	protected void drawPoleLines(Graphics2D g)
	{
		drawTracedLine(g, lambdaC_ - EDGE_LAMBDA, 90.0, lambdaC_ + EDGE_LAMBDA, 90.0);
		drawTracedLine(g, lambdaC_ - EDGE_LAMBDA, -90.0, lambdaC_ + EDGE_LAMBDA, -90.0);
	}

	/**
	 * Draw the line through the projections of the points from (lon0,lat0) to
	 * (lon1,lat1), evenly spaced in longitude and latitude.
	 * @param g graphics
	 * @param lon0 start longitude
	 * @param lat0 start latitude
	 * @param lon1 end longitude
	 * @param lat1 end latitude
	 */
	protected void drawTracedLine(Graphics2D g, double lon0, double lat0, double lon1, double lat1)
	{
		// The number of steps follows the larger of the two spans. A line from -180 to 180 in
		// longitude gets as many steps as a parallel does. The max(1, ...) keeps a zero-length
		// line from asking for 0 steps.
		double len = Math.max(Math.abs(lon1 - lon0), Math.abs(lat1 - lat0));
		g.draw(tracePath(lon0, lat0, lon1, lat1, Math.max(1, traceSteps(len)), null));
	}

	// ---------------------------------------------------------------
	// Overlays
	// ---------------------------------------------------------------

	/**
	 * @param s stroke of overlay paths
	 */
	public void setPathStroke(BasicStroke s)
	{
		pathStroke_ = s;
	}

	/**
	 * @param c colour of overlay paths and symbols
	 */
	public void setPathColor(Color c)
	{
		pathColor_ = c;
	}

	/**
	 * @param id symbol for points (NONE or null for none)
	 * @param size symbol size
	 */
	public void setPointSymbol(SymbolID id, float size)
	{
		pointSymbol_ = id;
		pointSymbolSize_ = size;
	}

	/**
	 * Draw an outline overlay: each segment as a path, except single points and
	 * point sets, which get the point symbol (a dot when none is set).
	 * @param g graphics
	 * @param o overlay
	 */
	public void drawPath(Graphics2D g, OutlineOverlay o)
	{
		if (o == null)
		{
			return;
		}
		for (int a = 0; a < o.size(); a++)
		{
			OutlineArea area = o.getArea(a);
			if (area == null)
			{
				continue;
			}
			for (int s = 0; s < area.size(); s++)
			{
				OutlineSegment seg = area.getSegment(s);
				// Null and empty segments are skipped without breaking the overlay's other
				// segments.
				if (seg == null || seg.size() == 0)
				{
					continue;
				}
				PointLL[] pts = seg.getPoints();
				// A single vertex cannot form a line, so it is marked with the symbol like a point
				// set.
				boolean pointsOnly = seg.isPointSet() || pts.length == 1;
				if (pointsOnly)
				{
					// pathColor_ becomes the symbol's outline colour, and no fill is applied.
					markPoints(g, pts, pathStroke_, pathColor_, null);
				}
				else
				{
					drawPathSection(g, pts, pathStroke_, pathColor_, null, null);
				}
			}
		}
	}

	/**
	 * Draw a polyline through the projections of the points, broken where a
	 * point is off the map or the line wraps around the map.
	 * @param g graphics
	 * @param llPoints points
	 * @param stroke stroke
	 * @param color colour
	 * @param ltext label at the first visible point, or null
	 * @param lfont label font, or null for the current one
	 */
	protected void drawPathSection(Graphics2D g, PointLL[] llPoints, BasicStroke stroke, Color color,
		String ltext, Font lfont)
	{
		if (llPoints == null || llPoints.length == 0)
		{
			return;
		}
		Graphics2D g2 = createClippedGraphics(g);
		try
		{
			if (stroke != null)
			{
				g2.setStroke(stroke);
			}
			if (color != null)
			{
				g2.setColor(color);
			}
			Path2D.Double path = new Path2D.Double();
			Point2D.Double last = null;
			PointLL lastLL = null;
			Point2D.Double first = null;
			for (PointLL ll : llPoints)
			{
				// A missing point, or a latitude that is NaN or beyond ±90, breaks the line there
				// instead of throwing.
				if (ll == null || Double.isNaN(ll.getLat()) || Math.abs(ll.getLat()) > 90.0)
				{
					last = null;
					continue;
				}
				// safeProject keeps points up to a full image size outside the area, so lines that
				// cross the edge are drawn up to the clip.
				Point2D.Double p = safeProject(ll.getLon(), ll.getLat());
				if (p == null)
				{
					last = null;
					continue;
				}
				// lastLL is always set together with last, so it is non-null whenever last is.
				if (last == null || isBroken(lastLL.getLon(), lastLL.getLat(), last,
					ll.getLon(), ll.getLat(), p))
				{
					path.moveTo(p.x, p.y);
				}
				else
				{
					path.lineTo(p.x, p.y);
				}
				// The label goes at the first vertex that is strictly inside the drawable area.
				if (first == null && isVisible(p.x, p.y, 0))
				{
					first = p;
				}
				last = p;
				lastLL = ll;
			}
			g2.draw(path);
			if (ltext != null && first != null)
			{
				if (lfont != null)
				{
					g2.setFont(lfont);
				}
				// The label is placed 3 px right of the vertex and 3 px above it.
				g2.drawString(ltext, (float) first.x + 3f, (float) first.y - 3f);
			}
		}
		finally
		{
			g2.dispose();
		}
	}

	/**
	 * Draw the point symbol at a point, if it is on the visible map.
	 * @param g graphics
	 * @param llPoint point
	 * @param stroke stroke of the symbol outline
	 * @param edgeColor outline colour (null for none)
	 * @param fillColor fill colour (null for none)
	 */
	public void markPoint(Graphics2D g, PointLL llPoint, BasicStroke stroke, Color edgeColor, Color fillColor)
	{
		markPoints(g, new PointLL[] { llPoint }, stroke, edgeColor, fillColor);
	}

	/**
	 * Draw the point symbol (a dot if none is set) at each point that is on
	 * the visible map, centred on it.
	 * @param g graphics
	 * @param llPoints points
	 * @param stroke stroke of the symbol outline
	 * @param edgeColor outline colour (null for none)
	 * @param fillColor fill colour (null for none)
	 */
	public void markPoints(Graphics2D g, PointLL[] llPoints, BasicStroke stroke, Color edgeColor,
		Color fillColor)
	{
		if (llPoints == null)
		{
			return;
		}
		SymbolID id = (pointSymbol_ == null || pointSymbol_ == SymbolID.NONE) ? SymbolID.DOT : pointSymbol_;
		Shape symbol = SymbolFactory.getSymbol(id, pointSymbolSize_);
		if (symbol == null)
		{
			return;
		}
		// The centre of the symbol's bounds is moved onto the point, whatever the origin of the
		// symbol's own shape.
		Rectangle2D b = symbol.getBounds2D();
		Graphics2D g2 = createClippedGraphics(g);
		try
		{
			if (stroke != null)
			{
				g2.setStroke(stroke);
			}
			for (PointLL ll : llPoints)
			{
				if (ll == null || Double.isNaN(ll.getLat()) || Math.abs(ll.getLat()) > 90.0)
				{
					continue;
				}
				// Unlike path drawing, this test is strict: only points within the drawable area,
				// give or take one pixel, get a symbol. Latitudes beyond ±90 were filtered out
				// above, so this call does not throw.
				Point2D.Double p = transformLL2XY(ll.getLon(), ll.getLat());
				if (p == null)
				{
					continue;
				}
				Shape s = AffineTransform.getTranslateInstance(p.x - b.getCenterX(),
					p.y - b.getCenterY()).createTransformedShape(symbol);
				// The fill is drawn first, so the outline lies on top of it.
				if (fillColor != null)
				{
					g2.setColor(fillColor);
					g2.fill(s);
				}
				if (edgeColor != null)
				{
					g2.setColor(edgeColor);
					g2.draw(s);
				}
			}
		}
		finally
		{
			g2.dispose();
		}
	}

	/**
	 * @param pts points
	 * @return the projections of the points that are on the visible map
	 */
	protected Point2D.Double[] translatePath(PointLL[] pts)
	{
		List<Point2D.Double> out = new ArrayList<>();
		if (pts != null)
		{
			for (PointLL ll : pts)
			{
				if (ll == null)
				{
					continue;
				}
				// There is no latitude check here, so a point beyond ±90 makes transformLL2XY
				// throw IllegalArgumentException out of this method.
				Point2D.Double p = transformLL2XY(ll.getLon(), ll.getLat());
				if (p != null)
				{
					out.add(p);
				}
			}
		}
		// The order is kept and off-map points are dropped, so a curve drawn from the result joins
		// the neighbours on either side of a gap.
		return out.toArray(new Point2D.Double[0]);
	}

	/**
	 * Draw a smooth curve through the points (nothing for fewer than 2).
	 * @param g graphics
	 * @param pts points
	 */
	protected void drawBezier(Graphics2D g, Point2D.Double[] pts)
	{
		if (pts != null && pts.length >= 2)
		{
			new Bezier(false, pts).draw(g);
		}
	}
}
