/*
 * Maps longitude and latitude linearly to source pixels for an Equirectangular image. setOptions
 * turns the four edges into a span and a centre. calculateParams then derives pixels per degree
 * from the image size, and transformLL2XY offsets from the image centre at those rates.
 */
package gov.nasa.giss.projector.source.proj;

import gov.nasa.giss.projector.util.GpUtils;

import java.awt.geom.Point2D;

/**
 * Un-projection of an Equirectangular (plate carr&eacute;e) source image whose
 * edges lie at given longitudes and latitudes. The image may cover the whole
 * globe or only a region of it.
 * <p>
 * Options: north, east, south and west edges in degrees, in that order, as
 * Numbers. An east edge at or west of the west edge is taken to lie one turn
 * further east, so a region may cross the 180&deg; meridian.
 */
public class GpUnEquirectangular extends GpSourceProjection
{
    /** Source pixels per degree of longitude. */
    private double xPerDeg_;
    /** Source pixels per degree of latitude. */
    private double yPerDeg_;

    /**
     * Creates an un-projection of a whole-globe image until options are set.
     */
    public GpUnEquirectangular()
    {
        super();
    }

    /**
     * @param options north, east, south and west edges of the image, in degrees
     */
    @Override
    public void setOptions(Object... options)
    {
        double north = GpUtils.convertToDouble(options[0]);
        double east = GpUtils.convertToDouble(options[1]);
        double south = GpUtils.convertToDouble(options[2]);
        double west = GpUtils.convertToDouble(options[3]);

        // Example: west 170 and east -170 give east 190, a 20 degree span centred on 180; equal
        // edges give a full 360 degree turn.
        if (east <= west)
            east += 360;

        lonWidth_ = east - west;
        latHeight_ = north - south;
        setCenter(0.5 * (east + west), 0.5 * (north + south));

        calculateParams();
        needsUpdate_ = true;
    }

    @Override
    protected void calculateParams()
    {
        // A whole-globe image 720 by 360 pixels gives 2 pixels per degree each way.
        xPerDeg_ = srcWidth_ / lonWidth_;
        yPerDeg_ = srcHeight_ / latHeight_;
    }

    @Override
    public Point2D.Double transformLL2XY(final double lon, final double lat)
    {
        final double lambda = Math.toDegrees(lonToLambdaRad(lon));
        // Latitude is subtracted because pixel rows grow downwards while latitude grows
        // northwards.
        return new Point2D.Double(srcCenterX_ + xPerDeg_ * lambda,
            srcCenterY_ - yPerDeg_ * (lat - phiC_));
    }
}
