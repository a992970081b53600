/*
 * Supplies the Aitoff forward formula to GpUnGlobalProjection, which scales the plane output to
 * the source image.
 */
package gov.nasa.giss.projector.source.proj;

import java.awt.geom.Point2D;

/**
 * Un-projection of a whole-globe Aitoff source image with a given central
 * longitude.
 * <p>
 * Forward formula (sphere): with &alpha; = acos(cos&phi; cos(&lambda;/2)),
 * x = 2 cos&phi; sin(&lambda;/2) &alpha;/sin&alpha; and
 * y = sin&phi; &alpha;/sin&alpha;, so the map spans &pm;&pi; by &pm;&pi;/2.
 */
public class GpUnAitoff extends GpUnGlobalProjection
{
    public GpUnAitoff()
    {
        super();
    }

    @Override
    protected Point2D.Double projectPlane(double lambda, double phi)
    {
        final double halfLambdaRad = 0.5 * Math.toRadians(lambda);
        final double phiRad = Math.toRadians(phi);
        final double cosPhi = Math.cos(phiRad);

        // With lambda in [-180, 180] and phi in [-90, 90], both cosines are non-negative, so alpha
        // lies in [0, π/2] and sin(alpha) vanishes only as alpha nears 0.
        final double alpha = Math.acos(cosPhi * Math.cos(halfLambdaRad));
        // alpha/sin(alpha) tends to 1 at the centre of projection.
        final double invSinc = (alpha < REALLY_SMALL) ? 1 : alpha / Math.sin(alpha);

        // At lambda 180, phi 0: alpha = π/2 and invSinc = π/2, so x = 2·1·1·π/2 = π, the
        // half-width the fitting step uses.
        final double x = 2 * cosPhi * Math.sin(halfLambdaRad) * invSinc;
        final double y = Math.sin(phiRad) * invSinc;
        return new Point2D.Double(x, y);
    }
}
