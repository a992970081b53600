/*
 * Un-projects Hammer source images by handing a Hammer library projection to GpUnMapProjection as
 * the forward formula.
 */
package gov.nasa.giss.projector.source.proj;

import gov.nasa.giss.map.proj.Hammer;

/**
 * Un-projection of a whole-globe Hammer source image with a given central
 * longitude. The forward formula is that of {@link Hammer}.
 */
public class GpUnHammer extends GpUnMapProjection
{
    public GpUnHammer()
    {
        super(new Hammer(PLANE_WIDTH, PLANE_HEIGHT));
    }
}
