/*
 * Converts longitude/latitude to pixel coordinates and back for a projection where y is CONST_A *
 * phi and x is CONST_A * lambda times the width factor 2*sqrt(1 - CONST_B*phi²) - 1. The
 * constructor hands the extents to the superclass and then calls finishScaling, which caches
 * invRSA_. Both transformXY2LL and calculateInverseArray read that field. transformXY2LL inverts
 * one point and returns null off the map. calculateInverseArray walks one quadrant of pixels and
 * hands each one to set4SymmetricPoints.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public class PutninsP1 extends GlobalPseudocylindric {
	
	public static final String PROJECTION_NAME = "Putni\u0146\u0161 P1";
	
	private final static double CONST_A = 0.947449;
	/**
	 * At the pole CONST_B * (pi/2)² is about 0.75, so the width factor is 2*sqrt(0.25) - 1 = 0 and
	 * each pole is drawn as a single point.
	 */
	private final static double CONST_B = 0.3039635509270133;
	
	/** X lies in the range [ -MAX_X_OVER_RS, +MAX_X_OVER_RS ] in units of the sphere radius */
	private final static double MAX_X_OVER_RS = 2.9764988180509957;
	
	/** Y lies in the range [ -MAX_Y_OVER_RS, +MAX_Y_OVER_RS ] in units of the sphere radius */
	private final static double MAX_Y_OVER_RS = 1.4882494090254978;
	
	
	// --- Instance fields ---------------------------------------------------
	
	
	// Intermediate value needed to calculate inverse
	private double invRSA_;
	

	// --- Constructors ------------------------------------------------------
	
	
	public PutninsP1( int width, int height ) {
		this( width, height, 0, 0 );
	}

	public PutninsP1( int width, int height, int xmargin, int ymargin ) {
		super( PROJECTION_NAME, 8, width, height, xmargin, ymargin,
				MAX_X_OVER_RS, MAX_Y_OVER_RS );

		finishScaling();
	}

	
	// --- Methods -----------------------------------------------------------
	
	
	@Override
	protected final void finishScaling() {
		// invRSA_ is correct only for the invRS_ value present when this runs, and both inverse
		// methods depend on it.
		invRSA_ = invRS_ / CONST_A;
	}
	

	@Override
	public Point2D.Double transformLL2XYIgnoreMargins( double lon, double lat ) {
		if( abs(lat) > 90. ) {
			throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080]." );
		}
		
		final double phiRad = toRadians( lat );
		double x = CONST_A * lonToLambdaRad( lon )
						* ( 2 * sqrt( 1 - CONST_B * phiRad * phiRad ) - 1 );
		double y = CONST_A * phiRad;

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
		
		// This inverts y = CONST_A * phi; a y beyond the pole gives |phi| > pi/2 and is rejected
		// next.
		final double phiRad = y * invRSA_;
		if( abs(phiRad) > Math.PI / 2 ) {
			return null;
		}
		// The divisor falls to 0 at the poles, so near them even a small x gives |lambda| > pi and
		// the test below returns null.
		final double lambdaRad = 
				x * invRSA_ / ( 2 * sqrt(1 - CONST_B * phiRad * phiRad) - 1);
		
		// The rectangle test above admits corners outside the curved outline; this rejects them.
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
	protected void calculateInverseArray()
	{
	   synchronized( this ) {
		   for( int iy = 0; iy < dyMax_; iy++ ) {
			   final double y = iy + 0.5;	// Take value from center of pixel
			   final double phiRad = y * invRSA_;
			   if( phiRad > Math.PI / 2 ) {
				   break;
			   }
			   final double phi = toDegrees( phiRad );
			   final double xFactor = invRSA_
				   / ( 2 * sqrt( 1 - CONST_B * phiRad * phiRad ) - 1 );

			   for( int ix = 0; ix < dxMax_; ix++ ) {
				   final double x = ix + 0.5;
				   final double lambdaRad = x * xFactor;
				   // xFactor is fixed for the row and x grows with ix, so once lambda passes pi
				   // every later pixel in the row does too.
				   if( lambdaRad > Math.PI ) {
					   break;
				   }
				   final double lambda = toDegrees( lambdaRad );

				   set4SymmetricPoints( ix, iy, lambda, phi );
			   }
		   }
		}
	}
}
