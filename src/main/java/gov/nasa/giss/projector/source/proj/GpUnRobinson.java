/*
 * Un-projects Robinson source images by handing a Robinson library projection to GpUnMapProjection
 * as the forward formula.
 */
package gov.nasa.giss.projector.source.proj;

import gov.nasa.giss.map.proj.Robinson;

/**
 * Un-projection of a whole-globe Robinson source image with a given central
 * longitude. The forward formula is that of {@link Robinson}.
 */
public class GpUnRobinson extends GpUnMapProjection
{
    public GpUnRobinson()
    {
        super(new Robinson(PLANE_WIDTH, PLANE_HEIGHT));
    }
}
