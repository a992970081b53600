/*
 * Converts between longitude/latitude and screen pixels for an equal-area world map, and draws its
 * grid. Latitudes from 0 to 90 form a Lambert azimuthal disk around the north pole; southern
 * latitudes fill six 60-degree lobes whose tips are the south pole. The forward transform, the two
 * inverses and the drawing methods share the derived constants below and the inherited screen
 * center outCenterX_/outCenterY_, scale rS_ and longitude lambdaC_. Both inverses work on the
 * right half-plane only and mirror the result, relying on left-right symmetry. Grid lines are
 * built by sampling the forward transform.
 */
package gov.nasa.giss.map.proj;

import gov.nasa.giss.graphics.Bezier;
import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Equal-area projection with a Lambert azimuthal disk for the northern
//hemisphere, surrounded by six lobes for the southern hemisphere.
public class HexafoliateEquaArea extends BiSymmetricProjection
{
    private static final Logger LOGGER =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    public static final String PROJECTION_NAME = "Hexafoliate Equal-Area";
    public static final int PROPERTIES = 16908290;

    //Latitude at which the lobes join the central disk.
    private static final double JOIN_LAT = 0;
    /**
     * With JOIN_LAT at 0, JOIN_COLAT_RAD is pi/2 and K_JOIN and RHO_JOIN are both sqrt(2), so the
     * disk edge lies sqrt(2)*rS_ from the center.
     */
    private static final double JOIN_LAT_RAD = Math.toRadians(JOIN_LAT);
    private static final double JOIN_COLAT_RAD = Math.PI / 2 - JOIN_LAT_RAD;
    private static final double COS_JOIN = Math.cos(JOIN_LAT_RAD),
      SIN_JOIN = Math.sin(JOIN_LAT_RAD),
      SEC_JOIN = 1/COS_JOIN,
      K_JOIN = Math.sqrt(2/(1 + SIN_JOIN)),
      RHO_JOIN = K_JOIN * COS_JOIN,
      COS_HALF_J_COLAT = Math.cos(0.5*JOIN_COLAT_RAD);
    private static final int NUM_LOBES = 6;
    /**
     * The integer division is exact here: each lobe spans 60 degrees, and half a lobe is 30.
     */
    private static final double LOBE_WIDTH = 360/NUM_LOBES;
    private static final double HALF_LOBE_WIDTH = LOBE_WIDTH/2;
    private static final double LOBE_WIDTH_RAD = Math.toRadians(LOBE_WIDTH),
      HALF_LOBE_WIDTH_RAD = 0.5*LOBE_WIDTH_RAD,
      COS_HALF_LOBE_WIDTH = Math.cos(HALF_LOBE_WIDTH_RAD),
      SIN_HALF_LOBE_WIDTH = Math.sin(HALF_LOBE_WIDTH_RAD),
      COS_LOBE_WIDTH = Math.cos(LOBE_WIDTH_RAD),
      SIN_LOBE_WIDTH = Math.sin(LOBE_WIDTH_RAD);
    /**
     * LOBE_SCALING (about 0.900) makes a lobe's radius at the equator equal RHO_JOIN, so the lobes
     * meet the disk. MER_SCALING (about 0.707) compresses southward radial distance. PAR_SCALING
     * (pi/2) cancels alphaRad at the equator, so betaRad there equals the longitude offset.
     */
    private static final double LOBE_SCALING = RHO_JOIN/JOIN_COLAT_RAD,
      INV_LOBE_SCALING = 1/LOBE_SCALING,
      MER_SCALING = COS_HALF_J_COLAT * SEC_JOIN,
      INV_MER_SCALING = 1/MER_SCALING,
      PAR_SCALING = JOIN_COLAT_RAD * SEC_JOIN,
      INV_PAR_SCALING = 1/PAR_SCALING;
    /**
     * The south-pole radius is 0.900*(pi/2 + 0.707*pi/2) = 1+sqrt(2), about 2.414. Lobe tips lie
     * at 30+60k degrees from straight down, so one tip reaches the full 2.414 horizontally, while
     * vertically the tips reach only 2.414*cos30, about 2.091.
     */
    private static final double MAX_X_OVER_RS = LOBE_SCALING *
        (JOIN_COLAT_RAD + MER_SCALING*(Math.PI / 2 + JOIN_LAT_RAD)),
      MAX_Y_OVER_RS = MAX_X_OVER_RS * COS_HALF_LOBE_WIDTH;
    private static final double REFERENCE_LON = -20;


    public HexafoliateEquaArea(int width, int height) {
        this(width,height,0,0);
    }

    public HexafoliateEquaArea(int width, int height, int xmargin, int ymargin) {
        super(PROJECTION_NAME,PROPERTIES,width,height,xmargin,ymargin,
                MAX_X_OVER_RS, MAX_Y_OVER_RS);
        // Calls the superclass directly because this class's setCenter ignores every request; the
        // map stays fixed on the north pole.
        super.setCenter(REFERENCE_LON, 90);
    }

    @Override
    public void setCenter(double lon, double lat) {
        LOGGER.trace("Projection does not support changing center.");
    }

    //Disallow recentering.
    @Override
    public boolean isRecenterableLon()
      {  return  false;  }
    @Override
    public boolean isRecenterableLat()
      {  return  false;  }

    @Override
    public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
      if (Math.abs(lat) > 90)
        throw new IllegalArgumentException("Latitude must be in range"
          + " [-90\u0080,90\u0080].");
      //Handle near-north-pole:
      if (lat > 90 - .00001)  return  new Point2D.Double(outCenterX_,outCenterY_);
      double phiRad = Math.toRadians(lat), x, y;
      // rho = sqrt(2)*(cos(phi/2) - sin(phi/2)) equals 2*sin((90-phi)/2), the Lambert polar
      // radius: 0 at the pole, sqrt(2) at the equator. A lambda of 0 points straight down the
      // screen.
      if (lat >= 0) {  //Lambert area
        double halfPhiRad = 0.5 * phiRad, cosHalfPhi = Math.cos(halfPhiRad),
          sinHalfPhi = Math.sin(halfPhiRad), rho = Math.sqrt(2.0) * (cosHalfPhi - sinHalfPhi),
          lambdaRad = lonToLambdaRad(lon);
        x = rho * Math.sin(lambdaRad);
        y = -rho * Math.cos(lambdaRad);
      }
      else {  //southern lobes
        double lambda = MapUtils.normalize360(lonToLambda(lon));
        // The lobe index is 0 to 5; for example, lambda 90 falls in lobe 1, which spans 60 to 120.
        final int lobe = (int)(lambda / LOBE_WIDTH);
        // alphaRad grows from pi/2 at the equator as latitude goes south, so a lobe's radius
        // depends on latitude alone.
        double   alphaRad = JOIN_COLAT_RAD + MER_SCALING*(JOIN_LAT_RAD - phiRad),
          rho = LOBE_SCALING * alphaRad;
        final double rotateRad = -(LOBE_WIDTH*lobe + HALF_LOBE_WIDTH);//degrees
        // Although the trailing comment says degrees, xlambdaRad is the offset from the lobe
        // center in radians, within [-30, 30) degrees.
        double xlambdaRad = Math.toRadians(lambda + rotateRad),  //longitude relative
                                                              //to lobe center, scaled
                                                              //to get betaRad
          betaRad;
        // At the pole cos(phiRad) is about zero; forcing betaRad to 0 puts every longitude exactly
        // on the lobe tip.
        if (lat < -90 + .00001) betaRad = 0;
        else betaRad = PAR_SCALING * xlambdaRad * Math.cos(phiRad) / alphaRad;
        // Worked case: lambda 90 at latitude 0 gives lobe 1 and betaRad 0, so (0, -sqrt(2)).
        // Rotating by 30 and then by 60 degrees gives (sqrt(2), 0), the same point the disk gives,
        // so lobe and disk join continuously.
        double xx = rho * Math.sin(betaRad), yy = -rho * Math.cos(betaRad),
      
        //Rotate back into #lobe position
          xxx = xx * COS_HALF_LOBE_WIDTH  -  yy * SIN_HALF_LOBE_WIDTH,
          yyy = xx * SIN_HALF_LOBE_WIDTH  +  yy * COS_HALF_LOBE_WIDTH;
        // Together with the 30-degree turn above, this loop turns the lobe by 30+60*lobe degrees
        // counterclockwise.
        for (int i=1; i<=lobe; ++i) {
          double x1 = xxx * COS_LOBE_WIDTH  -  yyy * SIN_LOBE_WIDTH,
         	                   	y1 = xxx * SIN_LOBE_WIDTH  +  yyy * COS_LOBE_WIDTH;
          xxx = x1;
          yyy = y1;
        }
        x = xxx;
        y = yyy;
      }
      // Screen y grows downward, so the math y is subtracted.
      x = outCenterX_ + x * rS_;
      y = outCenterY_ - y * rS_;
      return  new Point2D.Double(x,y);
    }

    @Override
    public PointLL transformXY2LL(double xx, double yy) {
        // y is flipped so that positive values point up, matching the forward transform.
        double x = xx - outCenterX_, y = outCenterY_ - yy;  //adjust to origin at center
        if (x == 0  &&  y == 0)  return  getCenter();
        //Check if outside bounding box:
        double absx = Math.abs(x);
        if (absx > dxMax_  ||  Math.abs(y) > dyMax_)  //must be
          return  null;                         //in outside area
        // Only the magnitude of x is used here; its sign is applied again near the end.
        final double xOverRS = absx * invRS_, yOverRS = y * invRS_;
        final double rho = Math.sqrt(xOverRS*xOverRS + yOverRS*yOverRS);
        double lambdaRad, phiRad;
        // Inverse Lambert: rho = 2*sin(z/2), where z is the angle from the north pole.
        if (rho <= RHO_JOIN) {  //Lambert Equal-Area, upper (N.) half of map.
          double z = 2 * Math.asin(0.5 * rho);
          double sinZ = Math.sin(z);
          phiRad = Math.PI / 2 - z;
          lambdaRad = Math.atan2(absx * sinZ, -y * sinZ);
        }
        else {
          // zetaRad is measured from straight down toward +x, the same reference the forward
          // transform uses, and selects the lobe.
          double zetaRad = Math.atan2(absx, -y);
          while (zetaRad < 0)  zetaRad += 2 * Math.PI;
          final int lobe = (int) (zetaRad / LOBE_WIDTH_RAD);
          double alphaRad = rho * INV_LOBE_SCALING;
          // Inverts the forward formula for alphaRad.
          phiRad = JOIN_LAT_RAD - (alphaRad - JOIN_COLAT_RAD) * INV_MER_SCALING;
          if (phiRad < -Math.PI / 2)  //beyond the south pole
            return  null;
          // Rotating by -(30+60*lobe) degrees brings the lobe center back to straight down, where
          // betaRad is measured.
          final double rotateRad = -(HALF_LOBE_WIDTH_RAD+lobe*LOBE_WIDTH_RAD);
          double cosRotate = Math.cos(rotateRad), sinRotate = Math.sin(rotateRad),
            xrot = xOverRS*cosRotate - yOverRS*sinRotate,
            yrot = xOverRS*sinRotate + yOverRS*cosRotate,
            betaRad = Math.atan2(Math.abs(xrot),-yrot);
          lambdaRad = alphaRad * betaRad * INV_PAR_SCALING / Math.cos(phiRad);
          // Gap between lobes, for example x=0, y=-2*rS_: rho 2, lobe 0, alpha 2.221, phi -52.7
          // degrees, xrot -1, yrot -1.732, beta 30 degrees. That gives lambda of about 70 degrees,
          // more than 30, so null.
          if (lambdaRad > HALF_LOBE_WIDTH_RAD)  return  null;  //omitted corner pt.
          if (xrot < 0)  lambdaRad = -lambdaRad;
          // Adds back the lobe-center offset that was removed by the rotation.
          lambdaRad -= rotateRad;
        }
        if (x < 0)
          lambdaRad = -lambdaRad;
        final double phi = Math.toDegrees(phiRad);
        if (phi < -90)  return  null;
        final double lambda = Math.toDegrees(lambdaRad);
        // Adds lambdaC_ back to give an absolute longitude.
        return  new PointLL(lambdaC_+lambda,phi);
    }

    @Override
   	protected void calculateInverseArray(){
  		// The table is filled while holding the lock on this.
  		synchronized(this){
  			// iy runs from -dyMax_ to dyMax_-1 and ix only over the right half; the 0.5 offsets
  			// sample pixel centers.
  			for (int iiy = dyMax_; iiy > -dyMax_; iiy--) {
   				int iy = -iiy;
   				double y = iy+0.5, yOverRS = y * invRS_,
          y2OverRS2 = yOverRS * yOverRS;
   				for (int ix = 0; ix < dxMax_; ix++) {
   					double x = ix+0.5, xOverRS = x * invRS_,
              rho = Math.sqrt(xOverRS*xOverRS + y2OverRS2),
              phiRad, lambdaRad;
            if (rho <= RHO_JOIN) {  //upper (N.) half of map, Lambert Equal-Area.
              double z = 2 * Math.asin(0.5 * rho);
              double sinZ = Math.sin(z);
              phiRad = Math.PI / 2 - z;
              lambdaRad = Math.atan2(x * sinZ, -y * sinZ);
            }
            else {  //southern lobes
              double zetaRad = Math.atan2(x,-y);
              while (zetaRad < 0)  zetaRad += 2 * Math.PI;
              int lobe = (int)(zetaRad/LOBE_WIDTH_RAD);
              double rotateRad = -(HALF_LOBE_WIDTH_RAD+lobe*LOBE_WIDTH_RAD),
                cosRotate = Math.cos(rotateRad), sinRotate = Math.sin(rotateRad),
                xrot = xOverRS*cosRotate - yOverRS*sinRotate,
                yrot = xOverRS*sinRotate + yOverRS*cosRotate;
              //Skip points beyond the south pole.
              double alphaRad = rho * INV_LOBE_SCALING;
              phiRad = JOIN_LAT_RAD - (alphaRad - JOIN_COLAT_RAD) * INV_MER_SCALING;
              // Skipped cells are simply not set in the table.
              if (phiRad < -Math.PI / 2)
                continue;
              double betaRad = Math.atan2(Math.abs(xrot),-yrot);
              lambdaRad = alphaRad * betaRad * INV_PAR_SCALING / Math.cos(phiRad);
              if (lambdaRad > HALF_LOBE_WIDTH_RAD) continue;  //omitted corner points
              if (xrot < 0)  lambdaRad = -lambdaRad;
              lambdaRad -= rotateRad;
            }
            double lambda = Math.toDegrees(lambdaRad), phi = Math.toDegrees(phiRad);
            // Each result is handed to the superclass's symmetric setter with this half-plane's ix
            // and iy.
            set2SymmetricPoints(ix, iy, lambda, phi);
          }
        }
      }
    }

    @Override
    protected void drawBorderLines(Graphics2D g2d) {
      for (int i=0; i<NUM_LOBES; ++i) {
        // The 0.00001 offsets keep each edge inside lobe i: at exactly (i+1)*60, floor(lambda/60)
        // would pick lobe i+1. Both sides of every gap get drawn.
        double lon1 = lambdaC_ + i*LOBE_WIDTH + .00001,
          lon2 = lambdaC_ + (i + 1)*LOBE_WIDTH - .00001;
        Bezier bcurve = makeMeridianBezier(lon1);
        if (bcurve != null)
          bcurve.draw(g2d);
        bcurve = makeMeridianBezier(lon2);
        if (bcurve != null)
            bcurve.draw(g2d);
      }
    }

    @Override
    protected void drawParallel(Graphics2D g2d, double lat, String label) {
      if (lat >= 0) {  //northern hemisphere
        // In the disk, rho depends only on latitude, so any longitude yields the circle's radius.
        Point2D.Double dot = transformLL2XYIgnoreMargins(lambdaC_ + 30, lat);
        if (dot == null)  return;
        double dx = outCenterX_ - dot.x, dy = outCenterY_ - dot.y,
          r = Math.sqrt(dx*dx + dy*dy);
        g2d.translate(outCenterX_,outCenterY_);
        //Screen-space center is now 0,0.
        ProjectionUtils.drawEllipse(g2d,0,0,r,r);
        //Restore transform.
        g2d.translate(-outCenterX_,-outCenterY_);
      }
      else {  //southern hemisphere
        // Within a lobe, rho also depends only on latitude, so a parallel is a circular arc about
        // the map center, fixed by the lobe's two edge points and its middle point.
        for (int i=0; i<NUM_LOBES; ++i) {
          double lon1 = lambdaC_ + i*LOBE_WIDTH + .00001,
            lon2 = lambdaC_ + i*LOBE_WIDTH + LOBE_WIDTH/2,
            lon3 = lambdaC_ + (i + 1)*LOBE_WIDTH - .00001;
          Point2D.Double dot1 = transformLL2XYIgnoreMargins(lon1, lat),
            dot2 = transformLL2XYIgnoreMargins(lon2, lat),
            dot3 = transformLL2XYIgnoreMargins(lon3, lat);
          GraphicUtils.drawCircularArc(g2d, dot1.x, dot1.y, dot2.x,
              dot2.y, dot3.x, dot3.y);
        }
      }
    }
  
    @Override
    protected void drawMeridian(Graphics2D g2d, double lon, String label) {
      for (int ii=0;  ii<NUM_LOBES;  ++ii) {
          // cdiff is the distance from the lobe's center, wrapped to 0 to 180; only a lobe with
          // cdiff up to 30 holds the meridian.
          final double lobeCenter =
              MapUtils.normalizeMP180(lambdaC_ + ii*LOBE_WIDTH + HALF_LOBE_WIDTH),
              cdiff = Math.abs(MapUtils.normalizeMP180(lon - lobeCenter)),
              epsilon = .00001;
          if (cdiff > HALF_LOBE_WIDTH)
              continue;
          final Point2D.Double dot90S = transformLL2XYIgnoreMargins(lon, -90);
          // On the lobe center betaRad stays 0, so the whole meridian is one straight line from
          // the center to the tip.
          if (Math.abs(cdiff) < epsilon) {  //meridian runs along the lobe's center
              //Simply draw spoke to pole and stop!
              GraphicUtils.drawLine(g2d, outCenterX_, outCenterY_, dot90S.x, dot90S.y);
              // A meridian lies in one lobe; stopping here also avoids drawing a boundary meridian
              // twice, since it matches two lobes.
              break;  //skip other lobes
          }
          //Draw straight radius from the north pole to the Equator.
          final Point2D.Double dotEq = transformLL2XYIgnoreMargins(lon,0);
          GraphicUtils.drawLine(g2d, outCenterX_, outCenterY_, dotEq.x, dotEq.y);
  
          // Lobe edges are already drawn by drawBorderLines.
          if (cdiff > HALF_LOBE_WIDTH-epsilon)
              break;  //don't draw Bezier on a lobe edge (drawn as border line)
          Bezier bcurve = makeMeridianBezier(lon);
          if (bcurve != null)
              bcurve.draw(g2d);
      }
    }
  
    private Bezier makeMeridianBezier(double lon) {
        // Half-degree steps from -90 to -0.5 give 180 southern points; adding the equator makes
        // 181, within the initial capacity of 240.
        final double step = 0.5;
        ArrayList<Point2D.Double> ptlist = new ArrayList<>(240);
        //Add a list of southern points:
        for (double vLat=-90; vLat<0; vLat+=step) {
          Point2D.Double dot = transformLL2XYIgnoreMargins(lon,vLat);
            ptlist.add(new Point2D.Double(dot.x, dot.y));
        }
        //add Equator point:
        Point2D.Double dot = transformLL2XYIgnoreMargins(lon,0);
        ptlist.add(new Point2D.Double(dot.x, dot.y));
        return new Bezier(false,ptlist);
    }
}
