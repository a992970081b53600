package gov.nasa.giss.map.proj;

import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.math.PointLL;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Transverse Mercator projection for spherical Earth. A conformal projection.
 */
public class TransverseMercator extends BiSymmetricProjection {

  /**
   * Name of projection.
   */
  public final static String PROJECTION_NAME = "Transverse Mercator (Sphere)";
  /**
   * Properties of projection.
   */
  public final static int PROPERTIES = 6295552;

  /**
   * Default angular height, in degrees.
   */
  private static final double DEFAULT_HEIGHT = 10.;
  /**
   * Default scale on central meridian.
   */
  private static final double DEFAULT_K0 = 0.9996;
  /**
   * Starting extents handed to the superclass before any height is applied. prepareScaling later
   * replaces them with values from the current height. 5π/18 is 50°, so this is ln(tan 50°) ≈
   * 0.1755.
   */
  private static final double MAX_X_OVER_RS = Math.PI;
  private static final double MAX_Y_OVER_RS = Math.log(Math.tan(5*Math.PI/18));
  
  /** Angular height, in degrees. */
  private double height_ = DEFAULT_HEIGHT;
  /** Scale factor at central meridian times sphere radius in pixels */
  private double k0RS_ = 1.;
  /** Inverse of (scale factor at central meridian times sphere radius in pixels) */
  private double invK0RS_ = 1.;
  /**Parameter to control Height (angular span of central meridian).*/
  private ProjDoubleParameter hgtParam_;
  
  /**
   * Constructor for specified image size.
   *@param width number of pixels wide.
   *@param height number of pixels high.
   */
  public TransverseMercator(int width, int height) {
    this(width, height, 0, 0);
  }
  
  /**
   * Constructor for specified image size.
   *@param width number of pixels wide.
   *@param height number of pixels high.
   *@param xmargin number of pixels of additional blank margin in the x (longitude) direction.
   *@param ymargin number of pixels of additional blank margin in the y (latitude) direction.
   */
  public TransverseMercator(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME, PROPERTIES, width, height, xmargin, ymargin, MAX_X_OVER_RS, MAX_Y_OVER_RS);
    // Height is limited to 0.002°–60°, with a 10° default.
    hgtParam_ = new ProjDoubleParameter("Angular distance between top and bottom center of map", "Height", "\u00B0", DEFAULT_HEIGHT, 2.e-3, 60.0, true,
            true);
    addParameter(hgtParam_);
    // Must come after addParameter, because parameterChanged reads hgtParam_. A null event applies
    // the parameter's current value, so height and scaling are set before first use.
    parameterChanged(null);
  }
  
  @Override
  public void parameterChanged(ProjParameterEvent e) {
    // A null event counts as a height change; an event from any other parameter throws.
    ProjExtraParameter p = e == null ? null : (ProjExtraParameter)e.getSource();
    if (p == null || p == hgtParam_) {
      setHeight(hgtParam_.getValue());
    }
    else
      throw new IllegalArgumentException("Unknown parameter");
  }
  
  /**
   * Set projection height.
   *@param height in degrees.
   */
  public void setHeight(double height) {
    height_ = height;
    // Autoscale is rerun so the pixel scale follows the new height.
    autoscale();
  }

  /**
   * Prepare for scaling to specified pixel size.
   * Calculate maximum xprime and yprime values if scale factor is 1. This will be
   * used to calculate the scale factor so that the projection just fills the declared width
   * and height in pixels.
   */
  @Override
  protected final void prepareScaling() {
    // Worked example, 10° height: halfHRad = 0.08727, heightFactor = 0.9996*0.08727 = 0.08723,
    // widthFactor = 0.17447. The x extent is always twice the y extent.
    double halfHRad = Math.toRadians(.5*height_);
    double heightFactor = DEFAULT_K0*halfHRad;
    double widthFactor = 2*heightFactor;
    setMaxXYOverRS(widthFactor, heightFactor);
  }

  /**
   * Calculate final constants after scaling has been done.
   */
  @Override
  protected final void finishScaling() {
    // Both the central-meridian factor and the radius are folded into one multiplier. Its inverse
    // is cached for transformXY2LL and calculateInverseArray.
    k0RS_ = DEFAULT_K0*rS_;
    invK0RS_ = 1/k0RS_;
  }
  
  /**
   * Return X and Y pixel coordinates, ignoring margins.
   *@param lon in degrees.
   *@param lat in degrees.
   *@return pixel coords (or null if projected location is off map).
   */
  @Override
  public Point2D.Double transformLL2XYIgnoreMargins(double lon, double lat) {
    double phiRad = Math.toRadians(lat);
    double lambdaRad = lonToLambdaRad(lon);
    // b is cos φ·sin λ and x = atanh(b), which is infinite at |b| = 1. The 0.95 cutoff caps |x| at
    // atanh(0.95) = 0.5·ln 39 ≈ 1.83, so points about 71.8° or more from the central meridian
    // return null.
    double b = Math.cos(phiRad)*Math.sin(lambdaRad);
    if(Math.abs(b) >= 0.95) {
      return null;
    }
    double x = 0.5*Math.log((1+b)/(1-b));
    // atan2 keeps y continuous for |λ| beyond 90°. y is measured from the center latitude.
    double y = Math.atan2(Math.tan(phiRad), Math.cos(lambdaRad)) - phiCRad_;
    x = outCenterX_ + x*k0RS_;
    // Pixel y grows downward, hence the subtraction.
    y = outCenterY_ - y*k0RS_;
    return new Point2D.Double(x, y);
  }
  
  /**
   * Return longitude and latitude for a pixel location.
   *@param xx x coord within projection field.
   *@param yy y coord.
   *@return longitude and latitude in degrees.
   *@see #transformLL2XY
   */
  @Override
  public PointLL transformXY2LL(double xx, double yy) {
    double x = xx - outCenterX_;
    double y = outCenterY_ - yy;
    // Adding phiCRad_ back undoes the center-latitude offset from the forward transform.
    double d = y*invK0RS_ + phiCRad_;
    x *= invK0RS_;
    double phiRad = Math.asin(Math.sin(d)/Math.cosh(x));
    double lambdaRad = Math.atan2(Math.sinh(x), Math.cos(d));
    double phi = Math.toDegrees(phiRad);
    double lambda = Math.toDegrees(lambdaRad);
    return new PointLL(lambdaC_ + lambda, phi);
  }
  
  /**
   * If necessary, do one-time calculation of inverse array, to quickly map from pixels to lon/lat.
   */
  @Override
  protected void calculateInverseArray() {
    // The whole table is filled under the object lock so concurrent fills do not interleave.
    synchronized(this) {
      // For each lat/lon value in table, set corresponding x/y pair
      // Loop through rows
      for(int iy = -dyMax_; iy < dyMax_; iy++) {
        // The half-pixel offset samples pixel centers.
        double y = iy + 0.5;
        double d = y*invK0RS_ + phiCRad_;
        // Loop through columns on one side; the other side is set by symmetry
        for(int ix = 0; ix < dxMax_; ix++) {
          double x = ix + 0.5;
          double phiRad = Math.asin(Math.sin(d)/Math.cosh(x*invK0RS_));
          double lambdaRad = Math.atan2(Math.sinh(x*invK0RS_), Math.cos(d));
          set2SymmetricPoints(ix, iy, Math.toDegrees(lambdaRad), Math.toDegrees(phiRad));
        }
      }
    }
  }

  /**
   * Estimate coordinates of the projection in lon/lat limits.
   * Typically used to find the range of an area needing detailed calculation.
   * <p>Note: While the longitude bounds
   * returned by this function are correct, the latitude bounds are only a rough approximation.
   *@return coordinates of left, top, right, and bottom edge locations, in degrees.
   */
  @Override
  public LonLatBounds getBounds() {
    double wOver2 = 0.5*outWidth_;
    double hOver2 = 0.5*outHeight_;
    // Set default latitude values
    double tLat = -9999;
    double bLat = 9999;
    // Determine whether the projection includes the north or south poles
    if(transformLL2XY(0, 90) != null) {
      tLat = 90;
    }
    if(transformLL2XY(0, -90) != null) {
      bLat = -90;
    }
    // Find maximum/minimum latitudes along the top and bottom lines of the projection. Also here determine whether we
    // need to calculate longitude limits analytically.
    // Search for first row pixel that is "on the map"
    int j1 = 0;
    int j2 = 0;
    // Scans down the center column for the first on-map row and keeps it in j1. The next loop
    // scans up from the bottom into j2.
    for(int j = 0; j < hOver2; j++) {
      PointLL ll = transformXY2LL(wOver2, j + 0.5);
      if(ll == null) {
        continue;
      }
      else {
        double lat = ll.getLat();
        tLat = Math.max(tLat, lat);
        bLat = Math.min(bLat,  lat);
        j1 = j;
        break;
      }
    }
    for(int j = outHeight_ - 1; j > hOver2; j--) {
      PointLL ll = transformXY2LL(wOver2, j + 0.5);
      if(ll == null) {
        continue;
      }
      else {
        double lat = ll.getLat();
        tLat = Math.max(tLat, lat);
        bLat = Math.min(bLat,  lat);
        j2 = j;
        break;
      }
    }
    // Find longitude limits. If the x values at the top and bottom lines are not enough, then loop through the outside
    // edge to find the limits.
    double dlon = 0;
    double dlat = 0;
    double llLeft;
    double llRight;
    // With neither pole visible, the map is probed along rays of radius r from the center, at 5°
    // to 85° in 5° steps, in opposite quadrants. Results are padded by 10%.
    if(tLat < 90. && bLat > -90) {
      // Find maximum longitude difference from center longitude along an offset line. Loop through lines starting with
      // the horizontal offset and ending (nearly) vertically up from the center.
      double r = Math.abs(j1 - hOver2);
      final int MAX_REL_LAT = 90;
      for(int i = 5; i < MAX_REL_LAT; i += 5) {
        double rCos = r*Math.cos(Math.toRadians(i));
        double rSin = r*Math.sin(Math.toRadians(i));
        PointLL ll1 = transformXY2LL(wOver2 + rCos - 1, hOver2 + rSin - 1);
        PointLL ll2 = transformXY2LL(wOver2 - rCos + 1, hOver2 - rSin + 1);
        double dlon1;
        double dlon2;
        if(ll1 == null) {
          dlon1 = 0.;
        }
        else {
          // A longitude west of center is shifted by +360 so the distance is measured eastward
          // across the dateline. ll2 is shifted the other way.
          if(lambdaC_ > ll1.getLon()) {
            dlon1 = 1.1*Math.abs(lambdaC_ - (ll1.getLon() + 360));
          }
          else {
            dlon1 = 1.1*Math.abs(lambdaC_ - ll1.getLon());
          }
        }
        if(ll2 == null) {
          dlon2 = 0.;
        }
        else {
          if(lambdaC_ < ll2.getLon()) {
            dlon2 = 1.1*Math.abs(lambdaC_ - (ll2.getLon() - 360));
          }
          else {
            dlon2 = 1.1*Math.abs(lambdaC_ - ll2.getLon());
          }
        }
        dlon = Math.max(Math.max(dlon, dlon1), dlon2);
      }
    }
    // Walks east from the center along the top and bottom scan rows until both leave the map.
    // Longitude is padded by 1%, and latitude extremes are updated as well.
    for(int i = 0; i < wOver2; i++) {
      PointLL ll1 = transformXY2LL(wOver2 + i, j1 + 0.5);
      PointLL ll2 = transformXY2LL(wOver2 + i, j2 + 0.5);
      if(ll1 == null && ll2 == null) {
        break;
      }
      double lat;
      double dlon1;
      double dlon2;
      if(ll1 == null) {
        dlon1 = 0.;
      }
      else {
        lat = ll1.getLat();
        tLat = Math.max(tLat, lat);
        bLat = Math.min(bLat,  lat);
        if(lambdaC_ > ll1.getLon()) {
          dlon1 = 1.01*Math.abs(lambdaC_ - (ll1.getLon() + 360));
        }
        else {
          dlon1 = 1.01*Math.abs(lambdaC_ - ll1.getLon());
        }
      }
      if(ll2 == null) {
        dlon2 = 0.;
      }
      else {
        lat = ll2.getLat();
        tLat = Math.max(tLat, lat);
        bLat = Math.min(bLat,  lat);
        if(lambdaC_ > ll2.getLon()) {
          dlon2 = 1.01*Math.abs(lambdaC_ - (ll2.getLon() + 360));
        }
        else {
          dlon2 = 1.01*Math.abs(lambdaC_ - ll2.getLon());
        }
      }
      dlon = Math.max(Math.max(dlon, dlon1), dlon2);
    }
    // Calculate latitude limits
    dlat = Math.max(Math.abs(phiC_ - tLat), Math.abs(phiC_ - bLat));
    tLat = Math.min(90., tLat);
    bLat = Math.max(-90., bLat);
    // Handle the possibility that the map's east or west edge is at/near a pole
    if(tLat > 89.5 || bLat < -89.5 || dlon > 180) {
      dlon = 180;
    }
    else {
      // Switch back to using dlat to be used in the fit. Then search along the west edge.
      dlon = Math.max(dlon, dlat);
      int i1 = 0;
      // Finds the first on-map column of the center row from the west, then walks that column up
      // and down.
      for(int i = 0; i < wOver2; i++) {
        PointLL ll1 = transformXY2LL(i, hOver2);
        if(ll1 == null) {
          continue;
        }
        else {
          double dlon1;
          if(lambdaC_ < ll1.getLon()) {
            dlon1 = 1.1*Math.abs(lambdaC_ - (ll1.getLon() - 360));
          }
          else {
            dlon1 = 1.1*Math.abs(lambdaC_ - ll1.getLon());
          }
          dlon = Math.max(dlon, dlon1);
          i1 = i;
          break;
        }
      }
      // Search along the west edge.
      for(int j = 0; j < hOver2; j++) {
        PointLL ll1 = transformXY2LL(i1, hOver2 - j + 0.5);
        PointLL ll2 = transformXY2LL(i1, hOver2 + j + 0.5);
        if(ll1 == null && ll2 == null) {
          break;
        }
        double dlon1;
        double dlon2;
        if(ll1 == null) {
          dlon1 = 0.;
        }
        else {
          if(lambdaC_ < ll1.getLon()) {
            dlon1 = 1.1*Math.abs(lambdaC_ - (ll1.getLon() - 360));
          }
          else {
            dlon1 = 1.1*Math.abs(lambdaC_ - ll1.getLon());
          }
        }
        if(ll2 == null) {
          dlon2 = 0.;
        }
        else {
          if(lambdaC_ < ll2.getLon()) {
            dlon2 = 1.1*Math.abs(lambdaC_ - (ll2.getLon() - 360));
          }
          else {
            dlon2 = 1.1*Math.abs(lambdaC_ - ll2.getLon());
          }
        }
        dlon = Math.max(Math.max(dlon, dlon1), dlon2);
      }
    }
    llLeft = lambdaC_ - dlon;
    llRight = lambdaC_ + dlon;
    // A span over 300° is widened to the whole globe.
    if(llRight - llLeft > 300) {
      llLeft = -180;
      llRight = 180;
    }
    else if(llLeft < -180) {
      llLeft += 360;
      llRight += 360;
    }

    return new LonLatBounds(llLeft, tLat, llRight, bLat);
  }
  
  /**
   * Draw the border lines around the displayable part of the projection, not including
   * margins. For Transverse Mercator, this is the simple rectangular edges that are part of
   * the actual data area.
   *@param g2d the Java2 graphics object to use for drawing.
   */
  @Override
  protected void drawBorderLines(Graphics2D g2d) {
    // Rectangle of 2·dxMax_ by 2·dyMax_ pixels, centered on the output center.
    ProjectionUtils.drawRectBorder(g2d, outCenterX_ - dxMax_, outCenterY_ - dyMax_, 2.*dxMax_, 2.*dyMax_);
  }
}
