/*
 * Converts longitude/latitude to pixel coordinates and back for a projection with y = CONST_A *
 * phi and x = lambda * (2*CONST_A - CONST_B*phi²) / 2. Because CONST_B is 4*CONST_A/pi², the width
 * factor runs from CONST_A at the equator to CONST_A/2 at the poles, so meridians are parabolic
 * arcs and each pole is a line half the equator's length. The call to finishScaling in the
 * constructor caches invRSA_, which transformXY2LL and calculateInverseArray use to undo the y
 * scaling.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

import static java.lang.Math.abs;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/** 
 * Putninš P3'
 */
public class PutninsP3p extends GlobalPseudocylindric {
	
	public static final String PROJECTION_NAME = "Putni\u0146\u0161 P3'";
	
	private final static double
		CONST_A = Math.sqrt(0.954929658551372),
		CONST_B = CONST_A*4/(Math.PI*Math.PI),
		TWO_A = 2*CONST_A;
	
	/** X lies in the range
	 * [ -MAX_X_OVER_RS, +MAX_X_OVER_RS ] in units of the sphere radius
	 */
	private final static double MAX_X_OVER_RS = CONST_A * Math.PI;

	/** Y lies in the range
	 * [ -MAX_Y_OVER_RS, +MAX_Y_OVER_RS ] in units of the sphere radius
	 */
	private final static double MAX_Y_OVER_RS = CONST_A * (Math.PI / 2);
	
	
	// --- Instance fields ---------------------------------------------------


	// Intermediate value needed to calculate inverse
	private double invRSA_;		// invRS_ / CONST_A

	
	// --- Constructors ------------------------------------------------------
	
	
	public PutninsP3p( int width, int height ) {
		this( width, height, 0, 0 );
	}

	public PutninsP3p( int width, int height, int xmargin, int ymargin ) {
		super( PROJECTION_NAME, 8, width, height, xmargin, ymargin,
				MAX_X_OVER_RS, MAX_Y_OVER_RS );

		finishScaling();
	}

	
	// --- Methods -----------------------------------------------------------
	
	
	@Override
	protected final void finishScaling() {
		invRSA_ = invRS_ / CONST_A;
	}
			
	@Override
	public Point2D.Double transformLL2XYIgnoreMargins( double lon, double lat ) {
		if( abs(lat) > 90. ) {
			throw new IllegalArgumentException(
					"Latitude must be in range [-90\u0080,90\u0080]." );
		}
		final double phiRad = toRadians( lat );

		double x = 0.5 * lonToLambdaRad( lon ) *
		                  (TWO_A - CONST_B*phiRad*phiRad) ;
		double y = CONST_A  * phiRad;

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
		
		final double phiRad = y * invRSA_;
		if( abs(phiRad) > Math.PI / 2 ) {
			return null;
		}
		
		// Since |phi| is already at most pi/2, the divisor is at least CONST_A and never reaches
		// zero; the factor 2 undoes the 0.5 in the forward formula.
		final double lambdaRad =  x *2*invRS_/
						(TWO_A - CONST_B*phiRad*phiRad);
		
		// This rejects points in the bounding-rectangle corners that lie beyond the half-width of
		// their latitude's row.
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
			   // At phi = pi/2, CONST_B*phi² equals CONST_A, so xFactor is 2*invRS_/CONST_A, twice
			   // its equator value, and the top row ends after half as many pixels.
			   final double xFactor = 2 * invRS_ / (
					   TWO_A - CONST_B * phiRad * phiRad);

			   for( int ix = 0; ix < dxMax_; ix++ ) {
				   final double x = ix + 0.5;
				   final double lambdaRad = x * xFactor;
				   // x grows with ix while xFactor stays fixed, so every later pixel in the row
				   // would also exceed pi.
				   if( lambdaRad > Math.PI ) {
					   break;
				   }
				   set4SymmetricPoints(
						   ix, iy, toDegrees(lambdaRad), toDegrees(phiRad) );
			   }
		   } 
		}
	}
}
