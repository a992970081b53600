/*
 * Azimuthal projection whose radius from the centre grows as 2·sin(z/2) + z¹⁰/4000, where z is the
 * angular distance from the centre. The base class drives it: prepareScaling sets the extent from
 * the clip angle, and finishScaling fixes the drawn border radius. getKForCosZ gives the forward
 * radial ratio, and getZRadForRho inverts the radius by Newton iteration.
 */
package gov.nasa.giss.map.proj;

/**
 * Ginzburg II azimuthal projection, with clip angle and corner fill parameters.
 */
public class Ginzburg2 extends AzimuthalProjection
   {
   public static final String PROJECTION_NAME = "Ginzburg II";

   // Ginzburg constants
   //
   private final static double CONST_A = 1.0/4000.0;
   private final static double CONST_Q = 10.0;
   /**
    * Equals A·Q, the coefficient of z⁹ in the derivative of A·z^Q.
    */
   private final static double AQ = 0.0025;

   // constants for the derivative in the Newton iteration
   //
   private final static double Q_MINUS_1 = 9.0;

   private final static double DEFAULT_CLIP_ANGLE = 90.0;
   private final static double MAX_CLIP_ANGLE = 90.0;

   public Ginzburg2(int width, int height)
      { this(width, height, 0, 0); }

   public Ginzburg2(int width, int height, int xmargin, int ymargin)
      {
      super(PROJECTION_NAME, 2097216, width, height, xmargin, ymargin, 1.0, 1.0);

      addClipAngleParameter(DEFAULT_CLIP_ANGLE, MAX_CLIP_ANGLE, true);
      addAzimuthalFillParameter();

      // Called once both parameters are added.
      parameterChanged(null);
      }

   // ---------------------------------------------------------------------------------------
   //
   //  Radial function, with z the angular distance from the center:
   //
   //     rho / R = 2 * sin(z/2) + A * z^Q
   //
   // ---------------------------------------------------------------------------------------

   @Override
   protected final void prepareScaling()
      {
      // At the default 90° clip, 2·sin(45°) ≈ 1.4142 plus (π/2)¹⁰/4000 ≈ 0.0229 gives about 1.437.
      double rhoEdgeOverR = 2.0*Math.sin(0.5*clipAngleRad_) + CONST_A * Math.pow(clipAngleRad_, CONST_Q);
      setMaxXYOverRS(rhoEdgeOverR);
      }

   @Override
   protected final void finishScaling()
      {
      if (fillCorners_)
         {
         // With corner fill, the border uses the 90° radius regardless of the clip angle.
         double rhoBOverR = Math.sqrt(2.0) + CONST_A * Math.pow(0.5*Math.PI, CONST_Q);
         rhoBorder_ = (rhoBOverR * rS_);
         }
      else
         rhoBorder_ = xmRS_;

      rhoBorder2_ = rhoBorder_ * rhoBorder_;
      }

   @Override
   protected double getKForCosZ(double cosZ)
      {
      double z = Math.acos(cosZ);
      double rho = 2.0*Math.sin(0.5*z) + CONST_A * Math.pow(z, CONST_Q);
      double rho2 = rho * rho;

      // rho is in units of the radius, so its square is scaled by r2s2_ before being compared with
      // rhoBorder2_. A return of −1 flags a point outside the border.
      return rho2*r2s2_ > rhoBorder2_ ? -1.0 : rho / Math.sin(z);
      }

   @Override
   protected double getZRadForRho(double rho)
      {
      double rhoOverRS = rho * invRS_;

      // Linear guess. At rho = 0 it is already exact, and the loop ends with dz = 0.
      double z = (rhoOverRS * Math.PI / 2.0); // starting value

      for (int ix = 0; ix < 33; ix++)
         {
         double halfZ = 0.5 * z;
         double sinHalfZ = Math.sin(halfZ);
         double cosHalfZ = Math.cos(halfZ);

         double func = (2.0 * sinHalfZ + CONST_A * Math.pow(z, CONST_Q)) - rhoOverRS;
         // Derivative of the radial function: cos(z/2) + A·Q·z⁹.
         double dfunc = cosHalfZ + (AQ * Math.pow(z, Q_MINUS_1));
         double dz = -func/dfunc; // Newton-Raphson
         z += dz;

         // Stops once a step is under 1e-5 rad, or after at most 33 steps.
         if (Math.abs(dz) < 1.0e-5) break;
         }

      return z;
      }
   }
