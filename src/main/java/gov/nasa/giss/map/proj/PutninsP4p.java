/*
 * Converts longitude/latitude to pixel coordinates and back for a projection that first maps
 * latitude to an auxiliary angle psi = asin(CONST_C * sin phi). It then sets y = CONST_B *
 * sin(psi/3) and x = CONST_A * lambda * cos(psi)/cos(psi/3). The inverse recovers psi as
 * 3*asin(y/CONST_B) and phi as asin(sin(psi)/CONST_C), using INV_C in place of a division.
 * finishScaling caches invRSA_ and invRSB_ from invRS_, and both transformXY2LL and
 * calculateInverseArray depend on those fields being set first.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/** 
 * Putninš P4' 
 **/
public class PutninsP4p extends GlobalPseudocylindric {
	public static final String PROJECTION_NAME = "Putni\u0146\u0161 P4'";
	
	// ------------------------------------------------------------------------
	// Projection constants
	// ------------------------------------------------------------------------
	private final static double CONST_A = 2*Math.sqrt(0.1909859317102744);
	private final static double CONST_B = 2*Math.sqrt(3.7699111843077517);
	/**
	 * CONST_C is below 1, so psi stays inside the domain of asin for every latitude and reaches
	 * asin(CONST_C), about 62 degrees, at the pole; MAX_Y_OVER_RS is y at that psi.
	 */
	private final static double CONST_C = 0.8838834764831844;
	private final static double INV_C = 1.1313708498984760; // = 1/CONST_C;
	
	/** X lies in the range
	 * [ -MAX_X_OVER_RS, +MAX_X_OVER_RS ] in units of the sphere radius
	 */
	private final static double MAX_X_OVER_RS = CONST_A * Math.PI;

	
	/** Y lies in the range
	 * [ -MAX_Y_OVER_RS, +MAX_Y_OVER_RS ] in units of the sphere radius
	 */
	private final static double MAX_Y_OVER_RS = CONST_B*Math.sin(Math.asin(CONST_C)/3);
	
	
	// --- Instance fields ---------------------------------------------------

	// Intermediate values needed to calculate inverse
	private double invRSA_;		// invRS_ / CONST_A
	private double invRSB_;		// invRS_ / CONST_B

	
	// --- Constructors ------------------------------------------------------
	
	
	public PutninsP4p( int width, int height ) {
		this( width, height, 0, 0 );
	}

	public PutninsP4p( int width, int height, int xmargin, int ymargin ) {
		super( PROJECTION_NAME, 8, width, height, xmargin, ymargin, MAX_X_OVER_RS,
				MAX_Y_OVER_RS );

		finishScaling();
	}

	
	// --- Methods -----------------------------------------------------------
	
	
	@Override
	protected final void finishScaling() {
		invRSA_ = invRS_ / CONST_A;
		invRSB_ = invRS_ / CONST_B;
	}
	
	
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins( double lon, double lat ) {
		if( abs(lat) > 90. ) {
			throw new IllegalArgumentException(
					"Latitude must be in range [-90\u0080,90\u0080]." );
		}

		final double phiRad   = toRadians(lat);
		final double sincPhi = CONST_C * sin(phiRad);
		// At lat = 0, psi = 0 and x reduces to CONST_A * lambda, which is why MAX_X_OVER_RS is
		// CONST_A * pi.
		final double psiRad = asin(sincPhi);
 
		double x = CONST_A * lonToLambdaRad( lon ) * cos(psiRad)/cos(psiRad/3);
		double y = CONST_B * sin((psiRad/3));
		x = outCenterX_ + x * rS_;
		y = outCenterY_ - y * rS_;
		return new Point2D.Double( x, y );
	}

	
	@Override
	public PointLL transformXY2LL( double xx, double yy ) {
		final double x = xx - outCenterX_;
		final double y = outCenterY_ - yy;

		if( abs(x) > dxMax_ ||
			abs(y) > dyMax_ )	{
			return null;		// The point is off the map
		}
		
		// If |y|/CONST_B exceeds 1, asin returns NaN and that NaN carries through to phiRad.
		final double psiRad  = 3 * asin(y * invRSB_);
		// sinPhi = sin(psiRad) / CONST_C
		final double phiRad  =  asin(sin(psiRad)*INV_C);
		// The test is written as a negated <= so that a NaN phi, for which every comparison is
		// false, is also treated as off the map.
		if( !(abs(phiRad) <= Math.PI / 2) ) {
			return null;
		}
		
		// Multiplying by cos(psi/3)/cos(psi) undoes the forward factor cos(psi)/cos(psi/3).
		final double lambdaRad = x * invRSA_ * (cos(psiRad/3)
						/cos(psiRad));
		
		if( abs(lambdaRad) > Math.PI ) {
			return null;
		}
		
		final double phi = toDegrees( phiRad );
		final double lambda = toDegrees( lambdaRad );
		
		return new PointLL( lambdaC_ + lambda, phi );
	}
	
	
	/**
	 * Set the base-class fields inverseArray
	 */
	@Override
	protected void calculateInverseArray() {
	   synchronized( this ) {
		   for( int iy = 0; iy < dyMax_; iy++ ) {
			   final double y = iy + 0.5;	// Take value from center of pixel
			   final double psiRad = 3 * asin(y*invRSB_);
			   // sinPhi = sin(psiRad) / CONST_C
			   final double  phiRad  = asin(sin(psiRad)*INV_C);
			   // This is the same NaN-aware test as in the inverse: rows above the top of the map
			   // produce NaN and end the loop.
			   if( !(phiRad <= Math.PI / 2) ) {
				   break;
			   }
			   final double phi = toDegrees( phiRad );
			   final double xFactor = invRSA_ * (cos(psiRad/3) /
					   cos(psiRad));

			   for( int ix = 0; ix < dxMax_; ix++ ) {
				   final double x = ix + 0.5;
				   final double lambdaRad = x * xFactor;
				   // Unlike a break, this tests every pixel of the row and skips only those beyond
				   // pi.
				   if( !( lambdaRad > Math.PI ) ) {
					   final double lambda = toDegrees( lambdaRad );

					   set4SymmetricPoints( ix, iy, lambda, phi );
				   }
			   }
		   }
		}
	}
}
