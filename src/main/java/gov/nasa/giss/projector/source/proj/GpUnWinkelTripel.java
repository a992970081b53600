/*
 * Adds the scaling flag to the Winkel Tripel un-projection. setOptions applies the flag to the
 * library projection before passing all options to GpUnGlobalProjection, which then refits the
 * globe to the new shape.
 */
package gov.nasa.giss.projector.source.proj;

import gov.nasa.giss.map.proj.WinkelTripel;

/**
 * Un-projection of a whole-globe Winkel Tripel source image with a given
 * central longitude. The forward formula is that of {@link WinkelTripel}.
 * <p>
 * Options: the scaling flag (a Boolean), then the central longitude. The
 * options panel labels the flag "Bromley's scaling", but Bromley's scaling
 * belongs to the Mollweide projection; the one scaling option of the Winkel
 * Tripel is the Bartholomew variant, so a true flag selects that variant:
 * standard parallel 40&deg; instead of acos(2/&pi;), which makes the map
 * wider.
 */
public class GpUnWinkelTripel extends GpUnMapProjection
{
    public GpUnWinkelTripel()
    {
        super(new WinkelTripel(PLANE_WIDTH, PLANE_HEIGHT));
    }

    /**
     * @param options the Bartholomew scaling flag, then the central longitude
     */
    @Override
    public void setOptions(Object... options)
    {
        final Object flag = options[0];
        // A flag that is not a Boolean is read through its string, so the String true in any case
        // selects the variant and anything else does not.
        final boolean bartholomew = (flag instanceof Boolean)
            ? (Boolean) flag : Boolean.parseBoolean(flag.toString());
        ((WinkelTripel) getForward()).setBartholomewVariant(bartholomew);
        // Must come after the variant is set, since this recomputes the fitting scale from the
        // library's shape.
        super.setOptions(options);
    }
}
