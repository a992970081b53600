/*
 * Adapts a library projection into the projectPlane of GpUnGlobalProjection. Each call asks the
 * library for the pixel positions of the centre and of the point, and returns their difference.
 * The library's output size cancels out in the fitting scale, so the small fixed size only sets
 * the shape.
 */
package gov.nasa.giss.projector.source.proj;

import gov.nasa.giss.map.proj.AbstractProjection;

import java.awt.geom.Point2D;

/**
 * Base class for un-projections whose forward formula is that of a map
 * projection of the library. The library projection is kept centred on
 * longitude 0 at a small size; only the shape of its output matters, since
 * the globe is fitted into the source image by {@link GpUnGlobalProjection}.
 */
public abstract class GpUnMapProjection extends GpUnGlobalProjection
{
    /** Size of the library projection's (unused) output image. */
    protected static final int PLANE_WIDTH = 200;
    /** Size of the library projection's (unused) output image. */
    protected static final int PLANE_HEIGHT = 100;

    /** The projection that supplies the forward formula. */
    private final AbstractProjection forward_;

    /**
     * @param forward the library projection of the source image's kind
     */
    protected GpUnMapProjection(AbstractProjection forward)
    {
        super();
        forward_ = forward;
        // projectPlane relies on the library's centre staying at longitude 0, latitude 0, because
        // lambda already arrives relative to the chosen central longitude.
        forward_.setCenter(0, 0);
    }

    /**
     * @return the library projection that supplies the forward formula
     */
    protected AbstractProjection getForward()
    {
        return forward_;
    }

    @Override
    protected Point2D.Double projectPlane(double lambda, double phi)
    {
        // The centre of projection maps to the centre of the library's output, so the
        // plane position is the offset from that point, with y turned northwards.
        final Point2D.Double c = forward_.transformLL2XYIgnoreMargins(0, 0);
        // Example: if the centre lands at (100, 50) and the point at (150, 30), the plane point is
        // (50, 20), meaning east and north.
        final Point2D.Double p = forward_.transformLL2XYIgnoreMargins(lambda, phi);
        if (c == null || p == null)
            return null;
        return new Point2D.Double(p.x - c.x, c.y - p.y);
    }
}
