package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
*	Stabius Werner Projection (type 1)
*/
public class StabiusWerner1
	extends AbstractProjection
{

public static final String	PROJECTION_NAME	= "Stabius-Werner I";

/**
*	Projection properties.
*/
public static final int  PROPERTIES = 33554944;

// Maximum x/rS and y/rS ratios
private static final double MAX_X_OVER_RS = 1;
private static final double MAX_Y_OVER_RS = 1;

// Scaling for algorithm
private static final double SW_SCALING = 0.5 * Math.PI;

// Standard parallel (deg)
private double phi1_ = 90;
// Standard parallel (rad)
private double phi1Rad_;
// cot(phi1)
private double cotPhi1_;
// Shift in y
private double yshift_;
// Latitude of the lobe tip (deg)
// Zero unless |phi1| > 11.52...
private double lobeTipLat_;

// x-coord of center of each ellipse
protected int leftCenterX_;
protected int rightCenterX_;

/**
*	Create a Stabius-Werner projection I with center at 0,0
*	and standard parallel at the north pole.
*	@param width the desired image width
*	@param height the desired image height
*/
public StabiusWerner1(int width, int height)
	{ this(width, height, 0, 0); }

/**
*	Create a Stabius-Werner projection I with center at 0,0
*	and standard parallel at the north pole, specifying a 
*	margin to be left around the projected image.
*	@param width the desired image width
*	@param height the desired image height
*	@param xmargin horizontal margin (pixels)
*	@param ymargin vertical margin (pixels)
*/
public StabiusWerner1(int width, int height, int xmargin, int ymargin)
{
	super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin,
		MAX_X_OVER_RS, MAX_Y_OVER_RS);

	// Set the standard parallel
	setStandardParallel(90.);
	autoscale();
}

/**
*	Set the standard parallel for this projection.
*	@param lat the latitude (deg) of the standard parallel; must be
*		in the range [-90..90].
*	@throws IllegalArgumentException if the latitude is outside
*		the range [-90..90].
*/
private void setStandardParallel(double lat)
{
	// check the latitude for legality and store only if valid
	if (Math.abs(lat) > 90)
		throw new IllegalArgumentException("Lat must be in range [-90\u0080,90\u0080].");

	phi1_ = lat;

	// disallow zero latitude, set to an arbitrary small value
	if (phi1_ == 0) phi1_ = 1.e-6;

	// calculate and store lat in radians, cot(phi1)
	phi1Rad_ = Math.toRadians(phi1_);
	cotPhi1_ = 1. / Math.tan(phi1Rad_);

	// recompute the scaling
	autoscale();
}

/**
*	Projection-specific preparation for determining the inverse coordinate
*	transformation.
*/
@Override
protected final void prepareScaling()
{
	// Find the maximum x value
	double latX = latitudeOfMaxX();
	double phiRad = Math.toRadians(latX);
	// The width is measured at the lobe edge, lambda = 90 deg; SW_SCALING squared is SW_SCALING
	// times lambda for that case.
	double alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
	double betaRad =
		SW_SCALING * SW_SCALING * Math.cos(phiRad) / alphaRad;
	double widthFactor = alphaRad * Math.sin(betaRad);

	// Find the maximum y value
	// Use the pole if abs(phi1_) <= 11.52
	// If abs(phi1_) > 11.52, check for a lobe tip
	double yy;
	// The pole on the same side as phi1 gives the top; x is zero there, so y is just cotPhi1_ -
	// alpha.
	double phiRadTop = phi1_ > 0 ? 0.5*Math.PI : -0.5*Math.PI;
	double alphaRadTop = cotPhi1_ + phi1Rad_ - phiRadTop;
	double yTop = cotPhi1_ - alphaRadTop;
	double phiRadBottom = phi1_ > 0 ? -0.5*Math.PI : 0.5*Math.PI;
	double alphaRadBottom = cotPhi1_ + phi1Rad_ - phiRadBottom;
	double yBottom = cotPhi1_ - alphaRadBottom;
	// The same 11.5232593818 threshold is tested in calculateInverseArray and latitudeOfLobeMaxY;
	// all three must stay equal. Above it a lobe tip may reach further than the pole, so both are
	// measured.
	if (Math.abs(phi1_) > 11.5232593818)
	{
		lobeTipLat_ = latitudeOfLobeMaxY();
		if (Double.isNaN(lobeTipLat_))
		{
			lobeTipLat_ = 0;
			yy = yTop;
		}
		else
		{
			phiRad = Math.toRadians(lobeTipLat_);
			alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
			betaRad = SW_SCALING * SW_SCALING * Math.cos(phiRad) / alphaRad;
			yy = cotPhi1_ - alphaRad * Math.cos(betaRad);
		}
	}
	else
	{
		lobeTipLat_ = 0;
		yy = yTop;
	}

	// Keep whichever of the pole and the lobe tip lies further out.
	if (Math.abs(yTop) > Math.abs(yy)) yy = yTop;
	// Apply a shift in y that is determined by the sum of the maxima
	yshift_ = -0.5*(yy + yBottom);
	// Set the scaling
	double heightFactor = 0.5 * Math.abs(yy - yBottom);
	// Use widthFactor for balanced scaling
	setMaxXYOverRS(2.1 * widthFactor, heightFactor);
}

/**
*	Projection-specific finishing actions after scaling factors
*	have been determined.
*/
@Override
protected final void finishScaling()
{
	// Now the width has been determined, recalculate the center
	Insets ins = getInsets();
	// Each lobe is centred in its half of the image. For example, outCenterX_ = 400, outWidth_ =
	// 800 and no insets give 200 and 600. The casts truncate.
	leftCenterX_ = (int) (0.5 * (outCenterX_ + ins.left));
	rightCenterX_ = (int) (0.5 * (outCenterX_ + outWidth_ - ins.right));
}

/**
*	Return the XY pixel coords corresponding to a lon/lat position in
* 	decimal degrees, given the current projection and origin.
* 	<p>
*	Null is returned when the position is outside the
*	projected field.
*	<p>
*	Latitude must be in range [-90..90].
*	Out-of-range values will result in an {@link IllegalArgumentException}.
*	<p>
*	Margins will not be taken into account.
*
*	@param lon the longitude (deg)
*	@param lat the latitude (deg) (range [-90..90])
*	@return the corresponding XY coordinate pair in pixels, or null
*/
@Override
public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
{
	// Check range of latitude value
	if ( Math.abs(lat) > 90 )
		throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

	// Check for lambda outside 90 deg of the central longitude
	// Calculate lambda in radians, first.
	// Right side is like left, but flipped 180 deg about central longitude.
	double lambdaRad = lonToLambdaRad(lon);
	boolean rightside = Math.abs(lambdaRad) > 0.5 * Math.PI;

	// Map to the left side
	double altLon = MapUtils.normalizeMP180(lon);
	// The right lobe is the far hemisphere; shifting by 180 brings it within 90 deg so the
	// single-lobe transform accepts it.
	if (rightside)
	{
		if (altLon < 0)
			altLon += 180;
		else
			altLon -= 180;
	}

	// Use the alternate transformation function to do this work.
	Point2D.Double p = transformAltLL2XYIgnoreMargins(altLon, lat);

	// If we're off the projection field, then p will be null, thus return null.
	if (p == null) return null;

	// Otherwise shift p to the center of its side
	double x = rightside ? p.x + rightCenterX_ : p.x + leftCenterX_;
	double y = p.y;


	return new Point2D.Double(x, y);
}

/**
*	Transform for a single lobe. The returned x is relative to the
*	lobe center; null is returned when lon is more than 90 deg from
*	the central longitude.
*/
private Point2D.Double transformAltLL2XYIgnoreMargins(double lon, double lat)
{
	// Check range of latitude value
	if ( Math.abs(lat) > 90 )
		throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");

	// Check for lambda outside 90 deg of the central longitude
	// Calculate lambda in radians, first - no need to normalize.
	double lambdaRad = lonToLambdaRad(lon);
	if (Math.abs(lambdaRad) > 0.5 * Math.PI)
	{
		// Indicate that this is off the mapped area
		return null;
	}

	// Calculate phi in radians
	double phiRad = Math.toRadians(lat);
	// Interim variables
	double alphaRad, betaRad;
	// Output variables
	double x, y;


	// On the central meridian or at a pole, x is identically zero.
	if (lambdaRad == 0 || Math.abs(phiRad) == 0.5 * Math.PI)
	{
		// With beta zero, sin is 0 and cos is 1, so beta is not computed.
		alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
		x = 0;
		y = yshift_ + cotPhi1_ - alphaRad;
	}
	else
	{
		alphaRad = cotPhi1_ + phi1Rad_ - phiRad;

		// If alpha is near zero, x should be near zero
		if (Math.abs(alphaRad) < 1.e-5)
		{
			y = yshift_ * rS_;
			return new Point2D.Double(0, outCenterY_ - y);
		}

		// Continue
		betaRad = SW_SCALING * lambdaRad * Math.cos(phiRad) / alphaRad;

		x = alphaRad * Math.sin(betaRad);
		y = yshift_ + cotPhi1_ - alphaRad * Math.cos(betaRad);
	}

	// Values so far are in units of the sphere radius; rS_ turns them into pixels.
	x *= rS_;
	y *= rS_;


	// Flip y about outCenterY_
	y = outCenterY_ - y;

	return new Point2D.Double(x, y);
}

/**
*	Return the lon/lat position corresponding to a XY pixel
* 	XY position, given the current projection and origin.
*	<p>
* 	No margins are accounted for; they are assumed to have been
* 	subtracted from x and y before calling this method.
*	Null is returned when x/y are outside the
*	projected field, in which case lon/lat is irrelevant.
*
*	@param xx the x pixel coordinate
*	@param yy the y pixel coordinate
*	@return a PointLL with corresponding longitude &lambda; and
*		latitude &phi; in decimal degrees, or null.
*/
@Override
public PointLL transformXY2LL(double xx, double yy)
{
	// Are we to the left of center or right of center?
	boolean leftside = xx < outCenterX_;

	// Center the pixel position
	double x, y;
	x = leftside ? xx - leftCenterX_ : xx - rightCenterX_;
	y = (double) outCenterY_ - yy;

	// Check for illegal pixel value
	if (Math.abs(x) > dxMax_) return null;
	if (Math.abs(y) > dyMax_) return null;

	// Interim variables
	double xOverRS = x * invRS_;
	double yOverRS = y * invRS_ - yshift_;
	double yCentred  = cotPhi1_ - yOverRS;
	// For a southern phi1, alpha is negative. hypot only gives a magnitude, so the sign is
	// restored here, and both atan2 arguments are negated to recover beta from x = alpha
	// sin(beta), yCentred = alpha cos(beta).
	double pmFac = phi1_ < 0 ? -1 : 1;

	// Now we can actually calculate the lat/lon from x & y
	double alphaRad = pmFac * Math.hypot(xOverRS, yCentred);
	double phiRad = cotPhi1_ + phi1Rad_ - alphaRad;
	// A latitude beyond +/-90 means the pixel lies off the sphere.
	if (Math.abs(phiRad) > 0.5*Math.PI) return null;

	double betaRad = Math.atan2(pmFac * xOverRS, pmFac * yCentred);

	double lambdaRad =
		betaRad * alphaRad / Math.cos(phiRad) / SW_SCALING;
	// Check again for out-of-range
	if (Math.abs(lambdaRad) > 0.5*Math.PI) return null;
	// Map to right side, if necessary
	if (!leftside) lambdaRad += Math.PI;


	// Convert to degrees
	double lambda = Math.toDegrees(lambdaRad);
	double phi = Math.toDegrees(phiRad);

	// Shift back to lambdaC_
	return new PointLL(lambdaC_ + lambda, phi);
}

/**
*	Create inverse array to optimize pixel lookups
*/
@Override
protected void calculateInverseArray()
{
	// This fills the shared inverse arrays.
	synchronized (this)
	{
	
	double pmFac = phi1_ < 0 ? -1 : 1;


	int ix, iy;
	double xOverRS, yOverRS;
	double x, y, yCentred;
	double phiRad, betaRad, lambdaRad;
	double alphaRad;
	// Each index is the lower edge of a pixel; adding 0.5 samples its centre.
	for (iy = -dyMax_; iy < dyMax_; iy++)
	{
		// Makes 'y' now the grid y value.
		y = iy + 0.5;

		// Terms set so we only do them once
		// along the (vertical) y axis.
		// Interim variables
		yOverRS = y * invRS_ - yshift_;
		yCentred  = cotPhi1_ - yOverRS;

		// Only x >= 0 of one lobe is computed; setFourPoints mirrors it to the other half and
		// copies it to the right lobe. Since x is positive, lambda is never negative, so only the
		// upper bound is tested below.
		for (ix = 0; ix < 2*dxMax_; ix++)
		{
			// Makes 'x' now the grid x value
			x = ix + 0.5;

			// Interim variables
			xOverRS = x * invRS_;

			// Now we can actually calculate the lat/lon from x & y
			alphaRad = pmFac * Math.hypot(xOverRS, yCentred);
			phiRad = cotPhi1_ + phi1Rad_ - alphaRad;
			// Skip values off the sphere.
			if (Math.abs(phiRad) > 0.5*Math.PI) continue;

			betaRad = Math.atan2(pmFac * xOverRS, pmFac * yCentred);

			lambdaRad =
				betaRad * alphaRad / Math.cos(phiRad) / SW_SCALING;

			// Check again for out-of-range, now that we have lambda
			// We set it out four times very simply.
			// There might be a faster way if this becomes an issue.
			// All values that are beyond lambda = 90 deg should be bad.
			// If abs(phi_1) < 11.52, then we're all done for this line in y.
			// Otherwise, we skip just this point and go on with the next one.
			if (lambdaRad > 0.5*Math.PI)
				if (Math.abs(phi1_) < 11.5232593818)
					break;
				else
					continue;
			else
				setFourPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));

		} // end for ix loop

	} // end for iy loop
	} // end sync

}	// end calculateInverseArray

	
/**
*	This method sets four points for a given x/y position
*	based on the center longitude and flipping over lambda = 0.
*/
private void setFourPoints(
	int ix, int iy, double lambdaP, double phiP)
{
	// The "p" variables indicate the position
	// within the grid ellipse, always positive.

	// left-side, positive lambda
	setPoint(true, ix, iy, lambdaC_ + lambdaP, phiP);
	// left-side, negative lambda
	setPoint(true, -ix - 1, iy, lambdaC_ - lambdaP, phiP);

	// right-side, positive lambda
	setPoint(false, ix, iy, lambdaC_ + lambdaP + 180, phiP);
	// right-side , negative lambda
	setPoint(false, -ix - 1, iy, lambdaC_ - lambdaP + 180, phiP);

}	// end setFourPoints

	
/**
*	Set inverse array entry at pixel coordinates x,y
*/
private void setPoint(
	boolean leftside, int ix, int iy,
	double lon, double phi)
{
	// Determine if we are on the left or right side
	// (right side is 180 deg around central meridian)
	int col = leftside ? leftCenterX_ + ix : rightCenterX_ + ix;
	// Pixel iy spans [iy, iy+1) above the centre, which is the row just above outCenterY_ - iy.
	int row = outCenterY_ - iy - 1;

	// Points outside the output image are dropped.
	if (row < 0 || row >= outHeight_ ||	col < 0 || col >= outWidth_) return;

	int index = row*outWidth_ + col;
	invArrayLon_[index] = MapUtils.normalize360(lon);
	invArrayLat_[index] = phi;

	// Now find the input pixel value
	int srcY = getSrcPixelY(phi);
	// The source index is written only when both source coordinates are valid; otherwise the
	// earlier entry is kept.
	if (srcY > -1)
	{
		int srcX = getSrcPixelX(lon);
		if (srcX > -1)
			invArray_[index] = srcY*srcWidth_ + srcX;
	}	// end if srcY > -1

}	// end setPoint

/**
*	Draw border lines around a projected image.
*	<p>
*	The foreground color must be set before calling
*	this method.
*/
@Override
protected void drawBorderLines(Graphics2D g2d)
{
	// Always just draw the ellipses
	Bezier bcurve;

	// 89.99999 stays just inside the 90 deg cut-off so rounding in the conversion to radians
	// cannot drop the edge. The four curves are both edges of both lobes.
	bcurve = makeBezier(lambdaC_ + 89.99999);
	if (bcurve != null) bcurve.draw(g2d);

	bcurve = makeBezier(lambdaC_ - 89.99999);
	if (bcurve != null) bcurve.draw(g2d);

	bcurve = makeBezier(lambdaC_ + 180. + 89.99999);
	if (bcurve != null) bcurve.draw(g2d);

	bcurve = makeBezier(lambdaC_ + 180. - 89.99999);
	if (bcurve != null) bcurve.draw(g2d);

}	// end drawBorderLines


/**
*	Draw a parallel
*
*	This method does not know the value of an optional label.
*/
@Override
protected void	drawParallel(Graphics2D g2d, double lat,
	String label) 
{
	// alpha depends only on latitude, so a parallel is a circular arc about the point (0,
	// cotPhi1_); three points fix it.
	for (int i = 0; i < 2; i++)
	{
		double lonc = (i == 0) ? lambdaC_ : lambdaC_ + 180;
		// do the center point of the 180-deg
		// portion of the parallel
		double lon1 = lonc + -89.99999;
		double lon2 = lonc;
		double lon3 = lonc + 89.99999;

		Point2D.Double dot1 = transformLL2XY(lon1, lat);
		Point2D.Double dot2 = transformLL2XY(lon2, lat);
		Point2D.Double dot3 = transformLL2XY(lon3, lat);

		GraphicUtils.drawCircularArc(g2d, dot1, dot2, dot3);

	}	// end for i loop

	// Do nothing for the time being with the label!

}	// end drawParallel


/**
*	Draw a meridian
*
*	This method does not know the value of an optional label.
*/
@Override
protected void	drawMeridian(Graphics2D g2d, double lon,
	String label) 
{
	// Check for +/-90 of central meridian
	double dlon = Math.abs(MapUtils.normalizeMP180(lon - lambdaC_));
	// These meridians are the lobe edges already drawn by drawBorderLines.
	if (Math.abs(dlon - 90.) < 1.e-5) return;
	
	// Create a Bezier curve per meridian
	Bezier bcurve = makeBezier(lon);
	if (bcurve != null) bcurve.draw(g2d);


	// Do nothing for the time being with the label!

}	// end drawMeridian


/**
*	Make a Bezier out of a meridian
*/
private Bezier makeBezier(double lon)
{
	// Create a Bezier curve per meridian
	ArrayList<Point2D.Double> ptlist = new ArrayList<Point2D.Double>(100);

	double lat = -90.;
	double dlat, nextlat;
	// Points are traced from south to north until the first one off the field.
	while (lat <= 90.)
	{
		Point2D.Double dot = transformLL2XY(lon, lat);
		// Stop at the first point off the projected field
		if (dot == null) break;

		ptlist.add(new Point2D.Double(dot.x, dot.y));

		// At high latitudes, change the interval
		// for better resolution
		if (Math.abs(lat) >= 89.)
			dlat = 0.1;
		else if (Math.abs(lat) >= 85.)
			dlat = 0.25;
		else
			dlat = 0.5;

		// Make sure the pole itself is included
		nextlat = lat + dlat;
		// Snapping to 90 keeps the pole in the curve despite step rounding; from 90 itself the
		// next step ends the loop.
		if (lat < 90. && nextlat > 89.99999) nextlat = 90.;
		lat = nextlat;

	}	// end for lat loop

	// Make the Bezier if we have an array with something in it
	if (ptlist.size() < 2) return null;

	return new Bezier(false, ptlist);

}	// end makeBezier


/**
*	Calculate the latitude corresponding to the maximum
*	x-extent of the half-width of each ellipse.
*	@return the latitude in degrees
*/
private double latitudeOfMaxX()
{
	// setStandardParallel never stores zero, so this only applies while phi1_ has not been set
	// through it.
	if (phi1_ == 0) return 0.;

	int i;
	double phiRad = -Math.toRadians(0.5*phi1_);
	double alphaRad, sinPhi, cosPhi;
	double betaRad, sinB, cosB, dBetadPhiRad, dSinBdPhiRad, dCosBdPhiRad, f, df;
	double dPhiRad;

	// Newton iteration
	for (i = 0; i < 33; i++)
	{
		sinPhi = Math.sin(phiRad);
		cosPhi = Math.cos(phiRad);

		alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
		betaRad = SW_SCALING * SW_SCALING * cosPhi/alphaRad;
		sinB = Math.sin(betaRad);
		cosB = Math.cos(betaRad);

		dBetadPhiRad = (-SW_SCALING*SW_SCALING * sinPhi + betaRad) / alphaRad;
		dSinBdPhiRad = cosB * dBetadPhiRad;
		dCosBdPhiRad = -sinB * dBetadPhiRad;

		// f is dx/dphi for x = alpha sin(beta), with dalpha/dphi = -1; Newton finds its zero, the
		// widest point.
		f = -sinB + alphaRad * dSinBdPhiRad;

		df = alphaRad * dCosBdPhiRad * dBetadPhiRad
			- cosB * SW_SCALING * SW_SCALING * cosPhi;

		// Stops when a step is under 1e-5 rad, or after 33 steps with the last estimate.
		dPhiRad = -f / df;
		phiRad += dPhiRad;

		// If | delta phi | < 1e-5, return the answer immediately
		if (Math.abs(dPhiRad) < 1.e-5) return Math.toDegrees(phiRad);

	}	// end for i loop

	// If we get here, we didn't converge after 33 iterations.
	// Return the last estimate.
	return Math.toDegrees(phiRad);

}	// end latitudeOfMaxX

/**
*	Calculate the latitude corresponding to the maximum
*	y-extent of the tip of each lobe (when abs(phi1) > 11.52)
*	@return the latitude in degrees, or NaN if there is no lobe tip
*/
private double latitudeOfLobeMaxY()
{
	if (Math.abs(phi1_) <= 11.5232593818) return Double.NaN;

	int i;
	// The search starts at 45 deg on the same side as phi1.
	double phiRad = Math.toRadians(45.);
	if (phi1_ < 0) phiRad = -phiRad;
	double alphaRad, sinPhi, cosPhi;
	double betaRad, sinB, cosB, dBetadPhiRad, dSinBdPhiRad, dCosBdPhiRad, f, df;
	double dPhiRad;

	// Newton iteration
	for (i = 0; i < 33; i++)
	{
		sinPhi = Math.sin(phiRad);
		cosPhi = Math.cos(phiRad);

		alphaRad = cotPhi1_ + phi1Rad_ - phiRad;
		betaRad = SW_SCALING * SW_SCALING * cosPhi/alphaRad;
		sinB = Math.sin(betaRad);
		cosB = Math.cos(betaRad);

		dBetadPhiRad = (-SW_SCALING*SW_SCALING * sinPhi + betaRad) / alphaRad;
		dSinBdPhiRad = cosB * dBetadPhiRad;
		dCosBdPhiRad = -sinB * dBetadPhiRad;

		// f is dy/dphi for y = cotPhi1_ - alpha cos(beta); its zero is the lobe tip.
		f = cosB - alphaRad * dCosBdPhiRad;

		df = alphaRad * dSinBdPhiRad * dBetadPhiRad
			- sinB * SW_SCALING * SW_SCALING * cosPhi;

		dPhiRad = -f / df;
		phiRad += dPhiRad;

		// If | delta phi | < 1e-5, return the answer immediately
		if (Math.abs(dPhiRad) < 1.e-5) return Math.toDegrees(phiRad);

	}	// end for i loop

	// If we get here, we didn't converge after 33 iterations.
	// Return the last estimate.
	return Math.toDegrees(phiRad);

}	// end latitudeOfLobeMaxY

}	// end StabiusWerner1
