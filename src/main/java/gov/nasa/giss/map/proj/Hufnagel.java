package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hufnagel projection.
 */
public class Hufnagel extends GlobalPseudocylindric {
   private static final Logger LOGGER =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   public static final String PROJECTION_NAME = "Hufnagel";

   public static final int PROPERTIES = 8200;

   /** Number of items in lookup tables. */
   private static final int LUT_SIZE = 201;
   
   /**
    * Residual tolerance for both Newton solvers.
    */
   private static final double EPS = 1e-14;

   private double aParam_ = 2.0/3.0;
   private double bParam_ = 1.0/3.0;
   private double psiMax_ = 45.0;
   private double psiMaxRad_ = Math.PI/4;
   
   private double alpha_ = 2.0;
   private double aPlusB_, halfAPlusB_, halfB_, onePlusAMinusHalfB_;
   private double kParam_, kParam2_, invK_;
   private double cParam_, cOverKParam_, kParamOverC_, kC_;
   
   /** Lookup table to convert phi to psi. The table is valid for psi values in the range [0,psiMax]. */
   private double phiLUT_[];
   /** Lookup table to convert y to psi. */
   private double yLUT_[];

   /** Lookup table of psi values, covering the range [0,psiMax].
    * The values are the abscissae for {@link #phiLUT_} and {@link #yLUT_}. */
   private double psiLUT_[];
   /**
    * Highest table index the binary search may use; initLookupTables resets it.
    */
   private int lutCount_ = LUT_SIZE;
   
   /** Largest x value in lookup table is reached at this psi. */
   private double psiRadOfMaxX_;


   /**
    * Constructor, provides zero margins, which will cause the map to use the
    * entire drawable area.
    * 
    * @param width Drawable area width, in pixels.
    * @param height Drawable area height, in pixels.
    */
   public Hufnagel(int width, int height) {
      this (width, height, 0, 0);
   }


   /**
    * General constructor.
    * 
    * @param width Drawable area width, in pixels.
    * @param height Drawable area height, in pixels.
    * @param xmargin X margin, in pixels.
    * @param ymargin Y margin, in pixels.
    */
   public Hufnagel(int width, int height, int xmargin, int ymargin) {
      super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, // Projection name, properties, dimensions, margins.
         1.0, 1.0);
      addParameter(new ProjDoubleParameter("Parameter A", "A", "", aParam_, -1.0, 1.0));
      addParameter(new ProjDoubleParameter("Parameter B", "B", "", bParam_, -1.0, 1.0));
      addParameter(new ProjDoubleParameter("Parameter angle Ψmax", "Ψmax", "°", psiMax_, 0.0, 90.0));
      addParameter(new ProjDoubleParameter("Aspect ratio", "α", "", alpha_, 1.0, 2.5));
      autoscale();
   }


   @Override
   public void parameterChanged(ProjParameterEvent e) {
      // Indices follow the order of the addParameter calls in the constructor.
      aParam_ = ((ProjDoubleParameter) getParameter(0)).getValue();
      bParam_ = ((ProjDoubleParameter) getParameter(1)).getValue();
      psiMax_ = ((ProjDoubleParameter) getParameter(2)).getValue();
      alpha_ = ((ProjDoubleParameter) getParameter(3)).getValue();
      autoscale();
   }
   

   @Override
   protected final void prepareScaling() {
      // Calc width and height that should fit inside the drawable area.
      
      initIntermediateParams();
      
      // Same tolerance as in initIntermediateParams. Here psi is not solved, and the extent comes
      // only from K.
      if (Math.abs(psiMax_) < 1e-5) {
         // Cylindrical equal-area case.
         setMaxXYOverRS(Math.PI*kParam_, invK_);
         return;
      }

      double wf; // Width and height, each divided by rS_ (image scale).
      // When the widest point is on the equator, cos ψ = 1 and r = √(1+A+B).
      if (psiRadOfMaxX_ < 1e-5) {
         wf = kC_*Math.sqrt(1.0 + aParam_ + bParam_);
      } else {
         // psi at max x is not zero.
         double cos2Psi = Math.cos(2.0*psiRadOfMaxX_);
         double cos4Psi = Math.cos(4.0*psiRadOfMaxX_);
         double r2 = 1.0 + aParam_*cos2Psi + bParam_*cos4Psi;
         double r = Math.sqrt(r2);
         wf = kC_*r*Math.cos(psiRadOfMaxX_);
      }
      // Height is taken from the psi solved for φ = 90° rather than from Ψmax, so it matches what
      // the forward transform produces at the pole.
      double psi90Rad = getPsiForPhi(Math.PI/2);
      if (LOGGER.isTraceEnabled()) {
         double psiTable = approximatePsiFromTable(Math.PI/2, phiLUT_);
         LOGGER.trace("psiMax {}, psiTable {}, psiForPhi {}, lutMax {}", psiMax_, Math.toDegrees(psiTable), Math.toDegrees(psi90Rad), Math.toDegrees(psiLUT_[LUT_SIZE-1]));
      }
      double sinPsi = Math.sin(psi90Rad);
      double cos2Psi = Math.cos(2.0*psi90Rad);
      double cos4Psi = Math.cos(4.0*psi90Rad);
      double r2 = 1.0 + aParam_*cos2Psi + bParam_*cos4Psi;
      double r = Math.sqrt(r2);
      double hf = kParamOverC_*r*sinPsi;
      setMaxXYOverRS(wf, hf);
   }


   @Override
   public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
      if (Math.abs(lat) > 90.0) {
         throw new IllegalArgumentException("Latitude must be in range [-90\u0080,90\u0080].");
      }
      
      final double lambdaRad = lonToLambdaRad(lon);
      // Works on |lat| because the projection is symmetric about the equator; the sign is restored
      // on y below.
      final double phiRad = Math.abs(Math.toRadians(lat));
      double x, y;

      if (Math.abs(psiMax_) < 1e-5) {
         // Cylindrical equal-area case.
         x = lambdaRad * kParam_;
         y = Math.sin(phiRad) * invK_;
      } else {
         double psiRad = getPsiForPhi(phiRad);
         // Null marks a latitude whose psi could not be solved or lies outside [−Ψmax, Ψmax].
         if (Double.isNaN(psiRad) || Math.abs(psiRad) > psiMaxRad_) {
            return null;
         }

         double sinPsi = Math.sin(psiRad);
         double cosPsi = Math.cos(psiRad);
         double cos2Psi = Math.cos(2.0*psiRad);
         double cos4Psi = Math.cos(4.0*psiRad);
         double r2 = 1.0 + aParam_*cos2Psi + bParam_*cos4Psi;
         double r = Math.sqrt(r2);
         // x is linear in λ; at λ = ±π it reaches the outline half-width K·C·r·cosψ.
         x = kC_ * r * lambdaRad * (1.0 / Math.PI) * cosPsi;
         y = kParamOverC_ * r * sinPsi;
      }

      if (lat < 0.0) {
         y = -y;
      }

      x = outCenterX_ + x * rS_;
      // Screen y grows downward, so north is subtracted.
      y = outCenterY_ - y * rS_;

      return new Point2D.Double(x, y);
   }


   @Override
   public PointLL transformXY2LL(double xx, double yy) {
      double x = xx - outCenterX_;
      double y = outCenterY_ - yy;
      if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
         return null;
      }

      double lambdaRad, phiRad;

      if (psiMaxRad_ == 0.0) {
         if (Math.abs(x) > dxMax_ || Math.abs(y) > dyMax_) {
            return null;
         }
         lambdaRad = x * invRS_ * invK_;
         double asinArg = y * invRS_ * kParam_;
         phiRad = Math.asin(asinArg);
      } else {    
         // approximatePsiFromTable keeps the sign of y, so a negative y gives a negative psi. The
         // odd sine terms then give a southern latitude.
         double psiRad = getPsiForY(y * invRS_);
         if (Double.isNaN(psiRad) || Math.abs(psiRad) > psiMaxRad_) {
            return null;
         }
         
         double sin2Psi = Math.sin(2.0*psiRad);
         double sin4Psi = Math.sin(4.0*psiRad);
         double sin6Psi = Math.sin(6.0*psiRad);
         double piSinPhi = 0.25 * kParam2_
               * (2*psiRad + onePlusAMinusHalfB_ * sin2Psi + halfAPlusB_ * sin4Psi + 0.5 * bParam_ * sin6Psi);
         double sinPhi = piSinPhi * (1.0 / Math.PI);
         if (Math.abs(sinPhi) > 1.0) {
            return null;
         }
         phiRad = Math.asin(sinPhi);

         double cosPsi = Math.cos(psiRad);
         double cos2Psi = Math.cos(2.0*psiRad);
         double cos4Psi = Math.cos(4.0*psiRad);
         double r2 = 1.0 + aParam_ * cos2Psi + bParam_ * cos4Psi;
         double r = Math.sqrt(r2);
         // Inverse of the forward x formula x = K·C·r·λ·cosψ/π.
         lambdaRad = x * invRS_ * Math.PI / (kC_ * r * cosPsi);
      }
      
      // Points beyond the curved outline give |λ| > π and are rejected.
      if (Math.abs(lambdaRad) > Math.PI) {
         return null;
      }
      double phi = Math.toDegrees(phiRad);
      double lambda = Math.toDegrees(lambdaRad);
      // Longitudes are relative to the center meridian lambdaC_ and are shifted back here.
      return new PointLL(lambdaC_ + lambda, phi);
   } // transformXY2LL()


   @Override
   protected void calculateInverseArray() {
      // Fills one quadrant only; set4SymmetricPoints mirrors each pixel into the other three.
      synchronized (this) {
         for (int iy=0; iy<dyMax_; iy++) {
            // Samples the pixel center.
            double y = iy + 0.5;
            
            double phiRad;
            double lambdaFactor; // to calculate lambda, multiply by this and x
            if (psiMaxRad_ == 0.0) {
               double asinArg = y * invRS_ * kParam_;
               phiRad = Math.asin(asinArg);
               lambdaFactor = invK_;
            } else {
               // Any failure while solving for psi abandons the remaining rows.
               double psiRad;
               try {
                  psiRad = getPsiForY(y * invRS_);
               } catch (Exception c) {
                  return;
               }
               if (Double.isNaN(psiRad) || Math.abs(psiRad) > psiMaxRad_) {
                  return;
               }
               
               double twoPsiRad = 2.0 * psiRad;
               double fourPsiRad = 4.0 * psiRad;
               double sin2Psi = Math.sin(twoPsiRad);
               double sin4Psi = Math.sin(fourPsiRad);
               double sin6Psi = Math.sin(6.0 * psiRad);
               double piSinPhi = 0.25 * kParam2_
               		* (2*psiRad + onePlusAMinusHalfB_ * sin2Psi + halfAPlusB_ * sin4Psi + halfB_ * sin6Psi);
               double sinPhi = piSinPhi * (1.0 / Math.PI);
               if (Math.abs(sinPhi) > 1.0) {
                  return;
               }
               phiRad = Math.asin(sinPhi);

               double cosPsi = Math.cos(psiRad);
               double cos2Psi = Math.cos(twoPsiRad);
               double cos4Psi = Math.cos(fourPsiRad);
               double r2 = 1.0 + aParam_*cos2Psi + bParam_*cos4Psi;
               double r = Math.sqrt(r2);
               lambdaFactor = Math.PI / (kC_ * r * cosPsi);
            }
            if (phiRad > Math.PI/2) {
               // Out of bounds, abandon remaining rows.
               break;
            }

            double phi = Math.toDegrees(phiRad);
            for (int ix=0; ix<dxMax_; ix++) {
               double x = ix + 0.5;
               double lambdaRad = x * invRS_ * lambdaFactor;
               // λ grows with x along a row, so the first pixel past π ends the row.
               if (lambdaRad > Math.PI) {
                  break;
               }
               set4SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), phi);
            }
         }
      }
   }
   
   
   @Override
   protected void drawBorderLines(Graphics2D g2d) {
      if (psiMaxRad_ < 1e-5) {
         ProjectionUtils.drawRectBorder(g2d,
            outCenterX_ - dxMax_, // x, left
            outCenterY_ - dyMax_, // y, top,
            2.0 * dxMax_, 
            2.0 * dyMax_);
         return;
      }
      
      Bezier[] curves = makeOuterBeziers();
      if (curves != null) {
         if (curves[0] != null) {
            curves[0].draw(g2d);
         }
         if (curves[1] != null) {
            curves[1].draw(g2d);
         }
      }
      
      // With Ψmax = 90° the poles are points, so no pole lines are drawn.
      if (Math.abs(psiMaxRad_ - Math.PI/2) < 1e-5) {
         // Pole dots only, no lines.
         return;
      }
      
      /* Horizontal lines to corners, based on north pole and assuming that the
      /* south pole will have the same distance (in case the center is not at the
      /* center of the drawable area). */
      Point2D.Double dot = transformLL2XYIgnoreMargins(lambdaC_ + 180, 90.0);
      // The pole end at λ = lambdaC_+180 is a corner of the outline. The lines are mirrored to the
      // other side and to the south pole.
      if (dot == null) {
         LOGGER.debug("Got null XY for pole corner.");
         return;
      }
      // A zero-length pole line means the pole is a point; nothing is drawn.
      if (Math.abs(dot.x - outCenterX_) < 1e-5) {
         LOGGER.debug("Got very small dX for pole corner.");
         return;
      }
      g2d.draw(new Line2D.Double(dot.x, dot.y, 2 * outCenterX_ - dot.x, dot.y));
      g2d.draw(new Line2D.Double(dot.x, 2 * outCenterY_ - dot.y, 2 * outCenterX_ - dot.x, 2 * outCenterY_ - dot.y));
   } // drawBorderLines()
   
   
   /**
    * Initializes parameters needed during both forward and inverse map calculations.
    */
   private void initIntermediateParams() {
      LOGGER.trace("psiMax_ {}", psiMax_);
      psiMaxRad_ = Math.toRadians(psiMax_);
      aPlusB_ = aParam_ + bParam_;
      halfAPlusB_ = 0.5 * aPlusB_;
      halfB_ = 0.5 * bParam_;
      onePlusAMinusHalfB_ = 1.0 + aParam_ - halfB_;
      
      // Cylindrical equal-area case: K = √(α/π), so the width π·K over the height 1/K equals α.
      // For α = 2, K ≈ 0.798, width ≈ 2.51 and height ≈ 1.25.
      if (Math.abs(psiMax_) < 1e-5) {
         kParam_ = Math.sqrt(alpha_ * (1.0 / Math.PI));
         cParam_ = 1e-5;
      } else {
         double twoPsiMaxRad = 2.0 * psiMaxRad_;
         double fourPsiMaxRad = 4.0 * psiMaxRad_;
         double sixPsiMaxRad = 6.0 * psiMaxRad_;
         // K² is chosen so that the area formula gives π·sin(φ) = π at ψ = Ψmax, so that Ψmax maps
         // exactly to the pole: K² = 4π / (2Ψmax + (1+A−B/2)·sin2Ψmax + ((A+B)/2)·sin4Ψmax +
         // (B/2)·sin6Ψmax).
         kParam2_ = 4*Math.PI / (2.0*psiMaxRad_ + onePlusAMinusHalfB_ * Math.sin(twoPsiMaxRad)
            + halfAPlusB_ * Math.sin(fourPsiMaxRad) + halfB_ * Math.sin(sixPsiMaxRad));
         // The trace check below compares the equator half-width with the pole height. With A = B
         // = 0 and Ψmax = 45°, K² = 4π/(π/2 + 1) ≈ 4.89.
         kParam_ = Math.sqrt(kParam2_);
         LOGGER.trace("kParam2_ {}, kParam_ {}", kParam2_, kParam_);

         // First calculate C^2
         double c2term = (1.0 + aParam_ * Math.cos(twoPsiMaxRad) + bParam_ * Math.cos(fourPsiMaxRad)) / (1.0 + aPlusB_);
         if (c2term > 0.0) {
            double c2 = alpha_ * Math.sin(psiMaxRad_) * Math.sqrt(c2term);
            cParam_ = Math.sqrt(c2);
         } else {
            LOGGER.warn("BAD PARAMETER COMBINATION");
            LOGGER.warn("Getting square root of a negative while calculating param C.");
            LOGGER.warn("Setting C to a small value.");
            LOGGER.warn("Map, if any is drawn, will be almost 0 width.");
            cParam_ = 1e-5;
         }
         LOGGER.trace("cParam_ {}", cParam_);
      }

      invK_ = 1.0/kParam_;
      cOverKParam_ = cParam_*invK_;
      kParamOverC_ = kParam_/cParam_;
      kC_ = kParam_ * cParam_;
      
      // Needs K², C and the derived sums set above, because the tables are built from them.
      initLookupTables();

      if (LOGGER.isTraceEnabled()) {
         double rr2, rr, x0, rr21, rr1, y90;
         rr2 = 1.0 + aParam_*1.0 + bParam_*1.0;
         rr = Math.sqrt(rr2);
         x0 = kC_*rr*1.0;
         
         rr21 = 1.0 + aParam_*Math.cos(2.0*psiMaxRad_) + bParam_*Math.cos(4.0*psiMaxRad_);
         rr1 = Math.sqrt(rr21);
         y90 = kParamOverC_*rr1*Math.sin(psiMaxRad_);
      
         if (Double.isNaN(x0) || Double.isNaN(y90)) {
            LOGGER.trace("x0 {}, y90 {}", x0, y90);
         } else {
            LOGGER.trace("x0 {}, y90 {}, ratio {}", x0, y90, x0/y90);
         }
      }
   } // initIntermediateParams()
   
   
   /**
    * Initializes the lookup tables to convert phi to psi and y to psi.
    * Also initializes {@link #lutCount_}.
    */
   private void initLookupTables() {
      phiLUT_ = new double[LUT_SIZE];
      yLUT_ = new double[LUT_SIZE];
      psiLUT_ = new double[LUT_SIZE];
      
      // Step is Ψmax/200; for Ψmax = 45°, entries are 0.225° apart.
      double invSteps = 1.0/(double)(LUT_SIZE-1);
      double maxX = 0.0;
      psiRadOfMaxX_ = 0.0;
      
      int i;
      for (i=0; i<LUT_SIZE; i++) {
         double psiRad = psiMaxRad_ * i * invSteps;
         double twoPsiRad = 2.0 * psiRad;
         double fourPsiRad = 4.0 * psiRad;
         double sixPsiRad = 6.0 * psiRad;
         double phiRad;
         
         // The ends are pinned to 0 and π/2, which K² guarantees, so rounding cannot push the last
         // entry past the pole.
         if (i == 0) {
            phiRad = 0.0;
         } else if (i == LUT_SIZE-1) {
            phiRad = Math.PI/2;
         } else {
            double sin2Psi = Math.sin(twoPsiRad);
            double sin4Psi = Math.sin(fourPsiRad);
            double sin6Psi = Math.sin(sixPsiRad);
            double piSinPhi = 0.25 * kParam2_
                  * (twoPsiRad + onePlusAMinusHalfB_ * sin2Psi + halfAPlusB_ * sin4Psi + halfB_ * sin6Psi);
            double sinPhi = piSinPhi * (1.0 / Math.PI);
            // Rounding can push |sin φ| slightly above 1, so it is clamped rather than passed to
            // asin.
            if (Math.abs(sinPhi) > 1.0) {
               phiRad = sinPhi > 0 ? Math.PI/2 : -Math.PI/2;
            } else {
               phiRad = Math.asin(sinPhi);
            }
         }
         
         double sinPsi = Math.sin(psiRad);
         double cosPsi = Math.cos(psiRad);
         double cos2Psi = Math.cos(twoPsiRad);
         double cos4Psi = Math.cos(fourPsiRad);
         double r2 = 1.0 + aParam_ * cos2Psi + bParam_ * cos4Psi;
         double r = Math.sqrt(r2);
         double y = kParamOverC_ * r * sinPsi;
         
         // Binary search in approximatePsiFromTable needs yLUT_ and phiLUT_ to rise with psi. At
         // the first decrease the entry is zeroed and filling stops, so later entries keep their
         // zero initial values.
         if (i > 0 && (y < yLUT_[i-1] || phiRad < phiLUT_[i-1])) {
            LOGGER.warn("FOLDING GRATICULE.");
            LOGGER.warn("Unexpected/undesired results may occur.");
            yLUT_[i] = 0.0;
            phiLUT_[i] = 0.0;
            psiLUT_[i] = psiRad;
            break;
         }
         
         // This is x at λ = π, the outline half-width for this psi. Its largest value sets the map
         // width in prepareScaling.
         double xPi = kC_ * r * cosPsi;
         if (xPi > maxX) {
            maxX = xPi;
            psiRadOfMaxX_ = psiRad;
         }
         
         yLUT_[i] = y;
         phiLUT_[i] = phiRad;
         psiLUT_[i] = psiRad;
      }
      
      // On a folded graticule, y and phi were set to zero at the fold (and
      // entries after it were never filled); the last entry with a positive
      // phi marks the end of the usable part of the tables.
      for (int k=LUT_SIZE-1; k>0; k--) {
         // The last entry with a positive phi ends the usable range, because a fold leaves zeros
         // after it.
         if (phiLUT_[k] > 0) {
            lutCount_ = k;
            break;
         }
      }
      LOGGER.trace("lutCount_ {}", lutCount_);
   } // initLookupTables()


   /**
    * Calculates the psi angle that corresponds to the given phi angle.
    * 
    * @param phiRad Absolute value of latitude in radians.
    * @return Psi angle in radians, or NaN if no convergence achieved.
    */
   private double getPsiForPhi(double phiRad) {
      // The table gives a starting point close enough for Newton's method to converge within the
      // iteration cap.
      double psiRad = approximatePsiFromTable(phiRad, phiLUT_);
      if (Double.isNaN(psiRad)) {
         return Double.NaN;
      }
   
      // Newton-Raphson iteration to converge on true psi.
      // f(psi) = (K^2/4)*(2*psi + (1 + A - B/2)*sin(2*psi) + ((A+B)/2)*sin(4*psi)
      //   + (B/2)*sin(6*psi)) - pi*sin(phi) = 0
      // df/dpsi = (K^2/2)*[1 + (1 + A - B/2)*cos(2*psi) + (A+B)*cos(4*psi) + (3B/2)*cos(6*psi)]
      // psi_next = psi_curr - f(psi)/(df/dpsi)
      double piSinPhi = Math.PI * Math.sin(phiRad);
      int iter = 0;
      while (true) {
         double twoPsiRad = 2.0 * psiRad;
         double fourPsiRad = 4.0 * psiRad;
         double sixPsiRad = 6.0 * psiRad;
         double sin2Psi = Math.sin(twoPsiRad);
         double sin4Psi = Math.sin(fourPsiRad);
         double sin6Psi = Math.sin(sixPsiRad);
         
         double numerator = 0.25 * kParam2_
               * (twoPsiRad + onePlusAMinusHalfB_ * sin2Psi + halfAPlusB_ * sin4Psi + halfB_ * sin6Psi) - piSinPhi;
         // Converges on the residual of the area equation, not on the step size.
         if (Math.abs(numerator) < EPS) {
            break;
         }
         
         double cos2Psi = Math.cos(twoPsiRad);
         double cos4Psi = Math.cos(fourPsiRad);
         double cos6Psi = Math.cos(sixPsiRad);
         double denominator = 0.5 * kParam2_
               * (1.0 + onePlusAMinusHalfB_ * cos2Psi + aPlusB_ *  cos4Psi + 3.0 * halfB_ * cos6Psi);
         double deltaPsiRad = numerator / denominator;

         if (Double.isNaN(deltaPsiRad) || Double.isInfinite(deltaPsiRad)) {
            return Double.NaN;
         }
         if (iter++ > 33) {
            return Double.NaN;
         }
         psiRad = psiRad - deltaPsiRad;
      }
      return psiRad;
   } // getPsiForPhi()
   

   /**
    * Calculates psi angle in radians, given y value; y depends only on psi.
    * Uses the Newton-Raphson method with the help of a lookup table to approximate
    * the starting point.
    * @param y Y value divided by the image scale.
    * @return Psi angle in radians, or NaN if the iteration limit was reached
    * without meeting the accuracy criterion of less than {@link #EPS}.
    */
   private double getPsiForY(double y) {
      double psiRad = approximatePsiFromTable(y, yLUT_);
      if (Double.isNaN(psiRad)) {
         return Double.NaN;
      }

      // Newton-Raphson iteration to converge on true psi:
      // f(psi) = r^2 * sin(psi)^2 - (C/K)^2 * y^2 = 0.
      // r^2 = 1 + A*cos(2*psi) + B*cos(4*psi).
      //
      // df/dpsi = sin(2*psi) * (1 - A + 2 B + (2 A - 4 B) cos(2 psi) + 3 B cos(4 psi))
      int iter = 0;
      while (true) {
         double twoPsiRad = 2.0 * psiRad;
         double sinPsi = Math.sin(psiRad);
         double sin2Psi = Math.sin(twoPsiRad);
         double cos2Psi = Math.cos(twoPsiRad);
         double cos4Psi = Math.cos(2.0 * twoPsiRad);
         double r2 = 1.0 + aParam_ * cos2Psi + bParam_ * cos4Psi;
         
         // Since y = (K/C)·r·sinψ, r·sinψ = y·C/K. Both sides are squared so that no square root
         // is taken inside the loop.
         double scaledY = y * cOverKParam_;
         double numerator = r2 * sinPsi * sinPsi - scaledY * scaledY;
         // At y = 0 the table seed is psi = 0 and the residual is already 0. This exits before the
         // derivative, which holds sin(2ψ) and is zero there, is used.
         if (Math.abs(numerator) < EPS) {
            break;
         }

         double denominator = sin2Psi * (1 - aParam_ + 2 * bParam_ + (2 * aParam_ - 4 * bParam_) * cos2Psi + 3 * bParam_ * cos4Psi);
         double deltaPsiRad = numerator / denominator;

         if (Double.isNaN(deltaPsiRad) || Double.isInfinite(deltaPsiRad)) {
            return Double.NaN;
         }
         // Allows at most 34 corrections before giving up with NaN.
         if (iter++ > 33) {
            return Double.NaN;
         }
         psiRad = psiRad - deltaPsiRad;
      }
      return psiRad;
   } // getPsiForY()
   
   
   /**
    * Gets an approximation of a psi value in radians from a given table.
    * 
    * @param v Value to use to get appropriate psi, will be either y or latitude.
    * @param vtable Table containing the exact mapped value for each of equally-spaced,
    *    monotonically increasing psi range values in {@link #psiLUT_}.
    *  
    * @return Approximate psi value in radians, or NaN if bounds exceeded.
    */
   private double approximatePsiFromTable(double v, double[] vtable) {
      // Binary search for the table interval, then linear interpolation.
      double absV = Math.abs(v);
      int imin = 0;
      // Invariant: the answer lies between imin and imax. The loop ends when imax = imin+1. An
      // absV above the last usable entry is linearly extrapolated from the last interval, and
      // callers then reject a psi beyond psiMax.
      int imax = lutCount_;
      while (true) {
         int imid = (imin + imax)/2;
         if (imid == imin) {
            try {
               double v1 = vtable[imin];
               double v2 = vtable[imin+1];
               double w = (absV - v1)/(v2 - v1);
               double psi1 = psiLUT_[imin];
               double psi2 = psiLUT_[imin+1];
               double psi0 = w*(psi2 - psi1) + psi1;
               // The search works on |v|; the sign is put back on psi.
               return (v < 0.0) ? -psi0 : psi0;
            } catch (Exception exc) {
               // An interval index past the table end lands here and is reported as NaN.
               LOGGER.debug("approximatePsiFromTable error for absV = {}, imin = {}",
                     absV, imin);
               return Double.NaN;
            }
         }
         
         if (absV > vtable[imid]) {
            imin = imid;
         } else {
            imax = imid;
         }
      }
   } // approximatePsiFromTable()

} // class Hufnagel
