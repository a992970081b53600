package gov.nasa.giss.map.proj;

import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;

import static java.lang.Math.abs;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/********************* Putninš P3 **************************/	
	/**  <p>
	  * Accepts Lon/Lat coordinates (which include an application specific offset),
	  * and converts to X/Y coordinates (which also include an application specific
	  * offset).</p>
	  * 
	 **/
	public class PutninsP3 extends GlobalPseudocylindric {
		public static final String PROJECTION_NAME = "Putni\u0146\u0161 P3";
		
		// ------------------------------------------------------------------------
		// Projection constants
		// ------------------------------------------------------------------------
		private final static double
		CONST_A = Math.sqrt(0.954929658551372),
		CONST_B = CONST_A*4/(Math.PI*Math.PI);
		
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
		
		
		public PutninsP3( int width, int height ) {
			this( width, height, 0, 0 );
		}

		public PutninsP3( int width, int height, int xmargin, int ymargin ) {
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

			// CONST_B = 4*CONST_A/pi^2 makes CONST_A - CONST_B*phi^2 vanish at phi = ±pi/2, so the
			// poles are points. At the equator x = CONST_A*lambda, which reaches CONST_A*pi ≈
			// 3.0700 = MAX_X_OVER_RS.
			double x = lonToLambdaRad( lon ) *( CONST_A - CONST_B * phiRad * phiRad ) ;
			// Latitude is linear in y, reaching CONST_A*pi/2 ≈ 1.5350 at the poles.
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
			
			// The forward transform never produces |phi| > pi/2, so such y has no preimage.
			final double phiRad = y * invRSA_;
			if( abs(phiRad) > Math.PI / 2 ) {
				return null;
			}
			
			// This uses invRS_ rather than invRSA_ because CONST_A already sits inside the
			// divisor, mirroring the forward x formula.
			final double lambdaRad =    x * invRS_/( CONST_A - CONST_B* phiRad * phiRad) ;
			
			// Near the poles the divisor shrinks toward 0, so any x off the centre line overshoots
			// pi and is rejected here.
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
			   // Only non-negative offsets are walked, because x is odd in longitude and y is odd
			   // in latitude.
			   for( int iy = 0; iy < dyMax_; iy++ ) {
				   final double y = iy + 0.5;	// Take value from center of pixel
				   final double phiRad = y * invRSA_;
				   if( phiRad > Math.PI / 2 ) {
					   break;
				   }
				   final double phi = toDegrees( phiRad );
				   // This is the per-row step matching transformXY2LL, also built on invRS_.
				   final double xFactor = invRS_ / (CONST_A -CONST_B * phiRad * phiRad);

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
