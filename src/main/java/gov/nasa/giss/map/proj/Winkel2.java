package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

/**
 * The Winkel II projection.
 */
public class Winkel2 extends GlobalPseudocylindric
{
	/** Name of the projection */
    public static final String PROJECTION_NAME = "Winkel II";

    /**
     * FOUR_OVER_PI2 is 4/π², so the sqrt argument runs from 1 at the equator to 0 at the poles. It
     * is never negative for |lat| ≤ 90.
     */
    private static final double COS_PHI1 = 0.6366197723675814;
    /**
     * Half width at the equator for λ = π: 0.5·(COS_PHI1 + 1)·π ≈ 2.571. At the poles the half
     * width shrinks to 0.5·COS_PHI1·π ≈ 1.0.
     */
    private static final double MAX_X_OVER_RS = 2.5707963267948966;
    /**
     * y equals latitude in radians, so the half height is π/2.
     */
    private static final double MAX_Y_OVER_RS = 1.5707963267948966;
    private static final double FOUR_OVER_PI2 = 0.4052847345693511;

	/**
	 * Constructor
	 *
	 * @param width width of the image rectangle in pixels
	 * @param height height of the image rectangle in pixels
	 */
	public Winkel2(int width, int height)
	{
		this(width, height, 0, 0);
	}

    /**
     * Constructor
     *
     * @param width             map width in pixels
     * @param height            map height in pixels
     * @param xmargin           left-right margin
     * @param ymargin           top-bottom margin
     */
    public Winkel2(int width, int height, int xmargin, int ymargin)
    {
        super(PROJECTION_NAME, 8,
                width, height, xmargin, ymargin,
                MAX_X_OVER_RS, MAX_Y_OVER_RS);
    }

    /**
     * Transforms a latitude/longitude point to projection x-y coordinates
     *
     * @param lon longitude  (in degrees)
     * @param lat latitude (in degrees)
     * @return x-y coordinates in the projection plane,
     * or null if transform fails
     */
    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat)
    {
        if (Math.abs(lat) > 90.0)
        {
            throw new IllegalArgumentException("Latitude must be in range " +
                    "[-90\u0080,90\u0080].");
        }
        double phiRad = Math.toRadians(lat);
        double lambdaRad = lonToLambdaRad(lon);
        double phiTerm = COS_PHI1 + Math.sqrt(1.0 - phiRad*phiRad*FOUR_OVER_PI2);
        double xfactor = 0.5 * phiTerm;
        double x = lambdaRad*xfactor;
        // Parallels are evenly spaced because y is latitude in radians.
        double y = phiRad;

        x = outCenterX_ + x * rS_;
        y = outCenterY_ - y * rS_;

        return new Point2D.Double(x, y);
    }

    /**
     * Transforms a projection x-y to longitude/latitude
     * Returns null if the x-y pair is outside the map
     *
     * @param xx x-coordinate
     * @param yy y-coordinate
     * @return lon/lat coordinates, or null if projection fails
     */
    @Override
    public PointLL transformXY2LL(double xx, double yy)
    {
        double x = xx - outCenterX_;
        double y = outCenterY_ - yy;
        if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) return null;

        double phiRad = y * invRS_;
        // Rejecting here also keeps the sqrt argument below from going negative.
        if (Math.abs(phiRad) > 0.5*Math.PI) return null;
        double phiTerm = COS_PHI1 + Math.sqrt(1.0 - phiRad*phiRad*FOUR_OVER_PI2);
        // Inverts x = λ·phiTerm/2 at this latitude.
        double xfactor = 2.0 * invRS_ / phiTerm;
        double lambdaRad = x * xfactor;
        if (Math.abs(lambdaRad) > Math.PI) return null;
        double phi = Math.toDegrees(phiRad);
        double lambda = Math.toDegrees(lambdaRad);

        return new PointLL(lambdaC_ + lambda, phi);
    }

    /**
     * Creates the arrays for inverse transforms
     */
    @Override
	protected void calculateInverseArray()
    {
        synchronized (this)
        {
            double twoOverRS = 2.0 * invRS_;
            for (int iy=0; iy<dyMax_; iy++)
            {
                double y = iy + 0.5;
                double phiRad = y*invRS_;
                // Latitude rises with iy, so every later row also lies past the pole.
                if (phiRad > 0.5*Math.PI) break;
                double phi = Math.toDegrees(phiRad);
                double phiTerm = COS_PHI1 + Math.sqrt(1.0 - phiRad*phiRad*FOUR_OVER_PI2);
                double xFactor = twoOverRS / phiTerm;

                for (int ix=0; ix<dxMax_; ix++)
                {
                    double x = ix + 0.5;
                    double lambdaRad = x*xFactor;
                    // λ grows with ix along a row, so the rest of the row is outside the map.
                    if (lambdaRad > Math.PI) break;
                    set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
                }
            }
        }
    }

}
