/*
 * Lays out two touching hemisphere discs for globular-style maps. Subclasses call setEightPoints,
 * which writes one computed pixel into both discs and reflects it about each disc's vertical and
 * horizontal axes. finishScaling rounds the disc radius to whole pixels and places the disc
 * centres one radius to either side of outCenterX_. setEightPoints and drawBorderLines both use
 * those centres.
 */
package gov.nasa.giss.map.proj;

import java.awt.Graphics2D;

/**
 * Base class of two-hemisphere globular maps: two discs side by side, the
 * left one showing the hemisphere centred on lambdaC_ and the right one the
 * hemisphere centred on lambdaC_ + 180.
 */
public abstract class TwoHemisphereGlobularProjection extends AbstractProjection
{
	private double radiusFactor_;

	/** Pixel column of the centre of the left disc. */
	protected int leftCenterX_;
	/** Pixel column of the centre of the right disc. */
	protected int rightCenterX_;

	/**
	 * @param name display name
	 * @param properties property bits
	 * @param w output width in pixels, margins included
	 * @param h output height in pixels, margins included
	 * @param xm left and right margin in pixels
	 * @param ym top and bottom margin in pixels
	 * @param radiusFactor radius of a hemisphere disc in units of the sphere radius
	 */
	public TwoHemisphereGlobularProjection(String name, int properties, int w, int h,
		int xm, int ym, double radiusFactor)
	{
		// The map is two discs wide and one disc high, hence a half-width of twice the radius
		// factor and a half-height of once the radius factor.
		super(name, properties, w, h, xm, ym, 2.0 * radiusFactor, radiusFactor);
		radiusFactor_ = radiusFactor;
		autoscale();
	}

	@Override
	protected void finishScaling()
	{
		// The radius is rounded so the disc centres fall on whole pixels. For example,
		// radiusFactor_ 1 and rS_ 150.6 give r = 151, so with outCenterX_ 320 the centres are at
		// 169 and 471.
		int r = (int) Math.round(radiusFactor_ * rS_);
		leftCenterX_ = outCenterX_ - r;
		rightCenterX_ = outCenterX_ + r;
	}

	/**
	 * Store a point of a quarter disc and its mirror images: about both axes
	 * of the left disc (longitudes lambdaC_ +- lambdaP) and of the right disc
	 * (lambdaC_ + 180 +- lambdaP).
	 * @param ix column offset from a disc centre, &gt;= 0
	 * @param iy row offset from the centre (upwards), &gt;= 0
	 * @param lambdaPDeg longitude from the disc centre, degrees
	 * @param phiPDeg latitude, degrees
	 */
	protected void setEightPoints(int ix, int iy, double lambdaPDeg, double phiPDeg)
	{
		int rowN = outCenterY_ - iy - 1;
		int rowS = outCenterY_ + iy;
		// The right disc shows the opposite hemisphere, so its longitudes are offset by 180 from
		// the left disc's; they are not wrapped into any range here.
		double lonR = lambdaC_ + 180.0;
		setInversePoint(leftCenterX_ + ix, rowN, lambdaC_ + lambdaPDeg, phiPDeg);
		// Mirror columns use minus ix minus 1, so the left and right halves of a disc tile without
		// sharing a column.
		setInversePoint(leftCenterX_ - ix - 1, rowN, lambdaC_ - lambdaPDeg, phiPDeg);
		setInversePoint(leftCenterX_ + ix, rowS, lambdaC_ + lambdaPDeg, -phiPDeg);
		setInversePoint(leftCenterX_ - ix - 1, rowS, lambdaC_ - lambdaPDeg, -phiPDeg);
		setInversePoint(rightCenterX_ + ix, rowN, lonR + lambdaPDeg, phiPDeg);
		setInversePoint(rightCenterX_ - ix - 1, rowN, lonR - lambdaPDeg, phiPDeg);
		setInversePoint(rightCenterX_ + ix, rowS, lonR + lambdaPDeg, -phiPDeg);
		setInversePoint(rightCenterX_ - ix - 1, rowS, lonR - lambdaPDeg, -phiPDeg);
	}

	/**
	 * The outline is the two hemisphere circles.
	 */
	@Override
	protected void drawBorderLines(Graphics2D g)
	{
		// The outline uses the unrounded radius while the centres are rounded.
		double r = radiusFactor_ * rS_;
		ProjectionUtils.drawEllipse(g, leftCenterX_, outCenterY_, r, r);
		ProjectionUtils.drawEllipse(g, rightCenterX_, outCenterY_, r, r);
	}
}
