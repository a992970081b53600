/*
 * Draws a rotated plate carree. The forward transform rotates lon/lat through a LonLatRotator so
 * that the chosen centre goes to 0/0, then scales the rotated angles linearly by rS_; the inverse
 * undoes the scaling and then the rotation. The height parameter sets the angular height of the
 * view, and prepareScaling derives the width from the aspect of the drawable area, so every change
 * goes through parameterChanged and autoscale. The rotation breaks north-south symmetry, so the
 * inverse table covers both signs of iy and only non-negative ix.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.LonLatRotator;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Oblique equirectangular projection: the sphere is rotated so that the centre
 * of projection lies at lon/lat 0/0, and the rotated coordinates are drawn as a
 * plate carree. The view shows the given angular height; its width follows the
 * aspect of the drawable area, up to the whole map.
 */
public class EquirectangularOblique extends BiSymmetricProjection
{
	/** Name of this projection. */
	public static final String PROJECTION_NAME = "Equirectangular Oblique";

	/** Properties: recenterable in latitude. */
	public static final int PROPERTIES = RECENTERABLE_LAT;

	private static final double DEFAULT_HEIGHT = 180.0;

	private ProjDoubleParameter heightParam_;
	private double height_ = DEFAULT_HEIGHT;
	/**
	 * Rotation that takes the current centre to 0/0. setCenter keeps its angles in step, and both
	 * transforms depend on it.
	 */
	private LonLatRotator rotator_;

	/**
	 * @param width output width in pixels
	 * @param height output height in pixels
	 */
	public EquirectangularOblique(int width, int height)
	{
		this(width, height, 0, 0);
	}

	/**
	 * @param width output width in pixels, margins included
	 * @param height output height in pixels, margins included
	 * @param xmargin left and right margin in pixels
	 * @param ymargin top and bottom margin in pixels
	 */
	public EquirectangularOblique(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
			Math.PI, 0.5 * Math.PI);
		// Built from the lambdaC_ and phiC_ left by the superclass constructor, because setCenter
		// could not update the rotator while it was still null.
		rotator_ = new LonLatRotator(lambdaC_, phiC_);
		heightParam_ = new ProjDoubleParameter("Height of the view in degrees", "Height",
			"\u00b0", DEFAULT_HEIGHT, 1.0, 180.0);
		addParameter(heightParam_);
		height_ = DEFAULT_HEIGHT;
		autoscale();
	}

	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
		// Reads the value back from the parameter rather than from the event, so any change of the
		// height parameter rescales the view.
		height_ = heightParam_.getValue();
		autoscale();
	}

	@Override
	public void setCenter(double lon, double lat)
	{
		super.setCenter(lon, lat);
		// Null while the superclass constructor runs.
		if (rotator_ != null)
		{
			rotator_.setAngles(lon, lat);
		}
	}

	@Override
	protected void prepareScaling()
	{
		// Half the view height in radians becomes the y half-extent, and the x half-extent is that
		// value times the usable half-width over the usable half-height, capped at pi. Example:
		// height 90 with usable halves of 400 by 200 px gives halfH = pi/4 and an x half-extent of
		// pi/2. Math.max(1, ...) keeps the ratio finite when the margins use up the whole area.
		double halfH = Math.toRadians(0.5 * height_);
		double uw = Math.max(1, outCenterX_ - lMargin_);
		double uh = Math.max(1, outCenterY_ - tMargin_);
		setMaxXYOverRS(Math.min(Math.PI, halfH * uw / uh), halfH);
	}

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
	{
		if (Math.abs(lat) > 90)
		{
			throw new IllegalArgumentException("Latitude must be in range [-90\u00b0,90\u00b0].");
		}
		// rotate returns {lon, lat} in degrees in the rotated frame, where the centre of
		// projection is at 0/0.
		double[] p = rotator_.rotate(lon, lat);
		return new Point2D.Double(outCenterX_ + Math.toRadians(p[0]) * rS_,
			outCenterY_ - Math.toRadians(p[1]) * rS_);
	}

	@Override
	public PointLL transformXY2LL(double xx, double yy)
	{
		// inverse works on centre-relative pixels with y pointing up, and returns lambda relative
		// to the centre, so lambdaC_ is added back.
		double[] ll = inverse(xx - outCenterX_, outCenterY_ - yy);
		return ll == null ? null : new PointLL(lambdaC_ + ll[0], ll[1]);
	}

	/**
	 * @return {lambda, phi} in degrees (lambda relative to the centre), or null
	 */
	private double[] inverse(double x, double y)
	{
		// Rejects pixels outside the scaled view first, then rotated angles beyond the plate
		// carree's ±180 and ±90 degrees, which occur when the view is wider than the world
		// rectangle.
		if (Math.abs(x) > xmRS_ || Math.abs(y) > ymRS_)
		{
			return null;
		}
		double lonP = Math.toDegrees(x * invRS_);
		double latP = Math.toDegrees(y * invRS_);
		if (Math.abs(lonP) > 180.0 || Math.abs(latP) > 90.0)
		{
			return null;
		}
		double[] ll = rotator_.inverse(lonP, latP);
		// lonToLambda makes the unrotated longitude relative to the centre meridian, the form both
		// transformXY2LL and the inverse table expect.
		return new double[] { lonToLambda(ll[0]), ll[1] };
	}

	@Override
	protected void calculateInverseArray()
	{
		synchronized (this)
		{
			// iy runs over both signs because the rotation makes the upper and lower halves
			// differ, while ix covers only one side.
			for (int iy = -dyMax_; iy < dyMax_; iy++)
			{
				for (int ix = 0; ix < dxMax_; ix++)
				{
					double[] ll = inverse(ix + 0.5, iy + 0.5);
					// A null result marks an off-map pixel, and that pixel is left unset.
					if (ll != null)
					{
						set2SymmetricPoints(ix, iy, ll[0], ll[1]);
					}
				}
			}
		}
	}

	/**
	 * The outline is the part of the world rectangle that is in view.
	 */
	@Override
	protected void drawBorderLines(Graphics2D g)
	{
		// Clamps the outline to the world extent of pi by pi/2 radii, so a view wider than the
		// world still outlines only the world rectangle.
		double hw = Math.min(xmRS_, Math.PI * rS_);
		double hh = Math.min(ymRS_, 0.5 * Math.PI * rS_);
		ProjectionUtils.drawRectBorder(g, outCenterX_ - hw, outCenterY_ - hh, 2.0 * hw, 2.0 * hh);
	}
}
