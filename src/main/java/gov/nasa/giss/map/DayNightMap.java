/*
 * Produces a copy of an equirectangular image with the night side dimmed around a chosen subsolar
 * point. The setters store darkness, subsolar point and bright angle, and each getMap call reads
 * them to build a new image, so settings must come before getMap. Longitude terms are computed
 * once per column, then each row is read into an int buffer, shaded in place and written out.
 */
package gov.nasa.giss.map;

import java.awt.image.BufferedImage;

/**
 * Shades the night side of an equirectangular image. For each pixel the angle z from the subsolar
 * point is found (cos z = sin&phi;s sin&phi; + cos&phi;s cos&phi; cos(&lambda; - &lambda;s)).
 * Out to the bright angle the pixel keeps its colour; from 180 minus the bright angle on it is
 * fully darkened, each channel scaled by (100 - darkness)/100; in the twilight band between, the
 * darkening grows linearly.
 * <br>
 * The result covers the same bounds and pixel grid as the source; the source is not changed.
 * Without a source, a white whole-globe image is shaded.
 */
public class DayNightMap
{
	private final BufferedImage src_;
	private final LonLatBounds bounds_;
	private final int width_;
	private final int height_;
	/**
	 * The percent of each channel removed at full night; 85 leaves 15 percent.
	 */
	private int darkness_ = 85;
	private double subsolarLon_;
	private double subsolarLat_;
	/**
	 * Degrees; the default 85 gives a twilight band from 85 to 95 degrees from the subsolar point.
	 */
	private int brightAngle_ = 85;

	/**
	 * Shading of a white whole-globe image.
	 * @param width image width in pixels
	 * @param height image height in pixels
	 */
	public DayNightMap(final int width, final int height)
	{
		this(null, LonLatBounds.ENTIRE_GLOBE, width, height);
	}

	/**
	 * @param src equirectangular source image, or null for white
	 * @param bounds lon/lat bounds of the source; null for the whole globe
	 * @param width width of the source in pixels
	 * @param height height of the source in pixels
	 */
	public DayNightMap(final BufferedImage src, final LonLatBounds bounds, final int width,
			final int height)
	{
		src_ = src;
		// Null bounds fall back to the whole globe, so bounds_ is never null.
		bounds_ = (bounds == null) ? LonLatBounds.ENTIRE_GLOBE : bounds;
		// Sizes below 1 become 1, so the output image can be created and the per-pixel divisions
		// are never by zero.
		width_ = Math.max(1, width);
		height_ = Math.max(1, height);
	}

	/**
	 * @param percent darkness of full night, 0 (none) to 100 (black); clamped to that range
	 */
	public void setDarkness(final int percent)
	{
		darkness_ = Math.max(0, Math.min(100, percent));
	}

	/**
	 * @param lon subsolar longitude in degrees
	 * @param lat subsolar latitude in degrees
	 */
	public void setSubsolarPoint(final double lon, final double lat)
	{
		subsolarLon_ = lon;
		subsolarLat_ = lat;
	}

	/**
	 * @param deg angle from the subsolar point out to which the surface is fully lit; clamped to
	 * 0..90
	 */
	public void setBrightAngle(final int deg)
	{
		brightAngle_ = Math.max(0, Math.min(90, deg));
	}

	/**
	 * @return a new shaded image
	 */
	public BufferedImage getMap()
	{
		// The output keeps an alpha channel only when the source has one, and scale copies the
		// alpha byte unchanged.
		boolean alpha = src_ != null && src_.getColorModel().hasAlpha();
		BufferedImage out = new BufferedImage(width_, height_,
			alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		double west = bounds_.getWest();
		double lonSpan = bounds_.getEast() - west;
		// An east edge at or west of the west edge means the bounds wrap the date line: west 170
		// and east -170 give -340 + 360 = 20 degrees.
		if (lonSpan <= 0.0) {
			lonSpan += 360.0;
		}
		double north = bounds_.getNorth();
		double latSpan = north - bounds_.getSouth();

		double cosBright = Math.cos(Math.toRadians(brightAngle_));
		// Full night starts at 180 minus the bright angle, since cos(180 - x) = -cos x.
		double cosDark = -cosBright;
		double maxDark = darkness_ / 100.0;
		double sinS = Math.sin(Math.toRadians(subsolarLat_));
		double cosS = Math.cos(Math.toRadians(subsolarLat_));
		// The cosine of the longitude difference depends only on the column, so it is computed
		// once per column instead of per pixel.
		double[] cosDLon = new double[width_];
		for (int i = 0; i < width_; i++) {
			// Pixel centres are sampled: with west -180 and 360 columns, column 0 is at -179.5.
			double lon = west + (i + 0.5) * lonSpan / width_;
			cosDLon[i] = Math.cos(Math.toRadians(lon - subsolarLon_));
		}
		int[] row = new int[width_];
		for (int j = 0; j < height_; j++) {
			// Latitude is also taken at pixel centres, counting down from the north edge.
			double lat = Math.toRadians(north - (j + 0.5) * latSpan / height_);
			double a = sinS * Math.sin(lat);
			double b = cosS * Math.cos(lat);
			if (src_ == null) {
				java.util.Arrays.fill(row, 0xffffffff);
			} else {
				// This reads one source row as ARGB, so the source must be at least width_ by
				// height_ pixels.
				src_.getRGB(0, j, width_, 1, row, 0, width_);
			}
			for (int i = 0; i < width_; i++) {
				double cosZ = a + b * cosDLon[i];
				double dark;
				// Fully lit pixels keep their source value untouched.
				if (cosZ >= cosBright) {
					continue;
				} else if (cosZ <= cosDark) {
					dark = maxDark;
				} else {
					// linear in z across the twilight band
					double z = Math.acos(cosZ);
					// z0 is the bright angle, and the band is pi - 2 z0 wide: with 85 degrees, a
					// pixel at z = 90 gets (90 - 85) / 10, half of maxDark.
					double z0 = Math.acos(cosBright);
					dark = maxDark * (z - z0) / (Math.PI - 2.0 * z0);
				}
				// The factor is 1 - dark: with darkness 85 at full night, a channel of 200 becomes
				// (int) (200 * 0.15) = 30.
				row[i] = scale(row[i], 1.0 - dark);
			}
			out.setRGB(0, j, width_, 1, row, 0, width_);
		}
		return out;
	}

	private static int scale(final int argb, final double f)
	{
		// Channels are truncated toward zero, and with a factor from 0 to 1 they stay within
		// 0..255.
		int r = (int) (((argb >> 16) & 0xff) * f);
		int g = (int) (((argb >> 8) & 0xff) * f);
		int b = (int) ((argb & 0xff) * f);
		return (argb & 0xff000000) | (r << 16) | (g << 8) | b;
	}
}
