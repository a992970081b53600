/*
 * Turns the plane coordinates of a subclass's forward formula into source pixels. setOptions
 * stores the central longitude and calls calculateParams, which finds one scale that fits the
 * plane's extent into the image. transformLL2XY then projects a point relative to that centre,
 * scales it and flips y for image rows. Subclasses supply only projectPlane, and any state
 * projectPlane depends on must be set before calculateParams runs.
 */
package gov.nasa.giss.projector.source.proj;

import gov.nasa.giss.projector.util.GpUtils;

import java.awt.geom.Point2D;

/**
 * Base class for un-projections of whole-globe source images in a
 * projection of the equatorial aspect that is symmetric about its central
 * meridian and the equator, is widest along the equator and tallest along the
 * central meridian.
 * <p>
 * The projected globe is assumed to be centred in the source image and as
 * large as fits in it without distortion, so it touches either the left and
 * right edges or the top and bottom edges. This is how the program's own maps
 * are drawn without margins, and how a map image cropped to the globe looks.
 * <p>
 * Options: the central longitude in degrees, last.
 */
public abstract class GpUnGlobalProjection extends GpSourceProjection
{
    /** Source pixels per unit of the projection plane. */
    private double scale_;

    /**
     * Creates the un-projection of a map centred on longitude 0.
     */
    protected GpUnGlobalProjection()
    {
        super();
    }

    /**
     * Projects onto the plane of the projection, centred on the origin, x
     * eastwards and y northwards, in any units.
     *
     * @param lambda longitude from the centre of projection, degrees in [-180,180]
     * @param phi latitude, degrees in [-90,90]
     * @return point on the plane, or null if the point cannot be projected
     */
    protected abstract Point2D.Double projectPlane(double lambda, double phi);

    /**
     * Sets the central longitude, the last option.
     */
    @Override
    public void setOptions(Object... options)
    {
        // Only the last option is read, so subclasses can put their own options first and pass the
        // whole array on.
        setCenter(GpUtils.convertToDouble(options[options.length - 1]), 0);
        calculateParams();
        needsUpdate_ = true;
    }

    /**
     * Fits the globe into the source image: the half-width of the map is the
     * plane x of the equator at 180&deg; from the centre, the half-height the
     * plane y of the north pole.
     */
    @Override
    protected void calculateParams()
    {
        final double maxX = Math.abs(projectPlane(180, 0).x);
        final double maxY = Math.abs(projectPlane(0, 90).y);
        // Example for Aitoff, whose extent is π by π/2: a 1000 by 400 image gives min(500/π,
        // 200/(π/2)) ≈ min(159, 127) = 127 pixels per unit, so the globe touches the top and
        // bottom edges. srcCenterX_ and srcCenterY_ serve as the half-sizes because the globe is
        // centred.
        scale_ = Math.min(srcCenterX_ / maxX, srcCenterY_ / maxY);
    }

    @Override
    public Point2D.Double transformLL2XY(final double lon, final double lat)
    {
        final Point2D.Double p = projectPlane(Math.toDegrees(lonToLambdaRad(lon)), lat);
        // A point the forward formula rejects has no source pixel.
        if (p == null)
            return null;
        return new Point2D.Double(srcCenterX_ + scale_ * p.x, srcCenterY_ - scale_ * p.y);
    }
}
