package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/** Putninš P2 */
public class PutninsP2 extends GlobalPseudocylindric {

	public static final String PROJECTION_NAME = "Putni\u0146\u0161 P2";

	// ------------------------------------------------------------------------
	// Projection constants
	// ------------------------------------------------------------------------
	
	private final static double CONST_A = 0.947449;
	/**
	 * Latitude ±90 solves to psi = ±pi/3 (see CONST_C), so y reaches CONST_B*sin(pi/3) ≈ 1.48825,
	 * which is MAX_Y_OVER_RS.
	 */
	private final static double CONST_B = 1.718482;
	/**
	 * This equals 2*psi + sin(2*psi) - 2*sin(psi) at psi = pi/3: 2.0944 + 0.8660 - 1.7321 ≈
	 * 1.2284.
	 */
	private final static double CONST_C = 1.2283696986087567;
	private final static double INV_C = 0.8140871605125015;  // = 1 / CONST_C
	
	/** X lies in the range
	 * [ -MAX_X_OVER_RS, +MAX_X_OVER_RS ] in units of the sphere radius
	 */
	private final static double MAX_X_OVER_RS = 2.9764988180509957;

	/** Y lies in the range
	 * [ -MAX_Y_OVER_RS, +MAX_Y_OVER_RS ] in units of the sphere radius
	 */
	private final static double MAX_Y_OVER_RS = 1.4882490679462896;
	
	
	// --- Instance fields ---------------------------------------------------

	// Intermediate values needed to calculate inverse
	private double invRSA_;		// invRS_ / CONST_A
	private double invRSB_;		// invRS_ / CONST_B

	
	// --- Constructors ------------------------------------------------------
	
	
	public PutninsP2( int width, int height ) {
		this( width, height, 0, 0 );
	}

	public PutninsP2( int width, int height, int xmargin, int ymargin ) {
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

		double phiRad = toRadians(lat);
		final double cSinPhi = CONST_C * sin(phiRad);
		
		///
		// Solve iteratively the function
		//   f(psi) = 2*psi + sin(2*psi) - 2*sin(psi) - CONST_C * sin(phi) = 0
		//   f'(psi) = 2 * (1 + cos(2*psi) - cos(psi))
		// using phi/2 as a seed.
		// Newton-Raphson iterative process:
		// new_psi = psi - f(psi)/f'(psi).
		// Stop early when the change in psi is less than 1e-5 rad.
		///
		double psiRad = 0.5 * phiRad;	// starting value is phi / 2
		// f' = 2*(1 + cos(2*psi) - cos(psi)) is 0 at psi = pi/3, so Newton steps converge slowly
		// near the poles. This cap bounds the loop there, and the last estimate in psiRad is used.
		final int ITERATIONS = 33;
		for( int i = 0; i < ITERATIONS; i++ ) {
			final double twoPsiRad = 2 * psiRad;
			final double func = twoPsiRad + sin(twoPsiRad) 
					- 2 * sin(psiRad) - cSinPhi;
			final double dfunc = 2 * ( 1 + cos(twoPsiRad) - cos(psiRad) );
			
			final double dpsiRad = -func / dfunc;
			psiRad += dpsiRad;
			if( abs(dpsiRad) < 1e-05 ) {
				break;
			}
		}
		
		// 2*cos(psi) - 1 is 1 at the equator and 0 at psi = pi/3. So the poles are points, and
		// lambda = pi at the equator gives CONST_A*pi ≈ 2.9765.
		double x = CONST_A * lonToLambdaRad( lon )
				* ( 2 * cos( psiRad ) - 1 );
		double y = CONST_B * sin( psiRad );

		x = outCenterX_ + x * rS_;
		// Pixel y grows downward, so north is subtracted from the centre. transformXY2LL reverses
		// this.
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
		
		// The inverse needs no iteration: psi comes straight from y, then sin(phi) from the same
		// equation the forward loop solves.
		final double psiRad = asin( y * invRSB_ );
		// sinPhi = 2/CONST_C * ( psiRad + sin(2*psiRad)/2 - sin(psiRad) ) 
		final double sinPhi = 
				INV_C * ( 2*psiRad + sin(2*psiRad) - 2*sin(psiRad) );
		final double phiRad = asin( sinPhi );
		if( abs(phiRad) > Math.PI / 2 ) {
			return null;
		}
		final double lambdaRad = x * invRSA_ / (2 * cos(psiRad) - 1);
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
		   // Only non-negative offsets are computed, because x is odd in longitude and y is odd in
		   // latitude.
		   for( int iy = 0; iy < dyMax_; iy++ ) {
			   final double y = iy + 0.5;	// Take value from center of pixel
			   final double psiRad = asin( y * invRSB_ );
			   final double sinPhi = INV_C * ( 2*psiRad + sin(2*psiRad)
					   - 2*sin(psiRad) );
			   final double phiRad = asin( sinPhi );
			   if( phiRad > Math.PI / 2 ) {
				   break;
			   }
			   final double phi = toDegrees( phiRad );
			   // This is the longitude step per pixel for this row, so the inner loop only
			   // multiplies.
			   final double xFactor = invRSA_ / (2 * cos(psiRad) - 1);

			   for( int ix = 0; ix < dxMax_; ix++ ) {
				   final double x = ix + 0.5;
				   final double lambdaRad = x * xFactor;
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
