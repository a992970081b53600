/*
 * Decides for the map frame whether a projection can be zoomed, judging by its class and its
 * property bits.
 */
package gov.nasa.giss.projector.util;

import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.map.proj.AzimuthalProjection;
import gov.nasa.giss.map.proj.Equirectangular;
import gov.nasa.giss.map.proj.EquirectangularOblique;
import gov.nasa.giss.map.proj.EquirectangularRegional;

/**
 * Map utilities for the application.
 */
public final class GpMapUtils
{
	/** Property bit of azimuthal projections. */
	private static final int AZIMUTHAL = 64;
	/** Property bit of conic projections. */
	private static final int CONIC = 16;

	private GpMapUtils() { }

	/**
	 * Whether the map frame can zoom this projection: the equirectangular
	 * family (by its extent), azimuthal projections with a clip angle (by that
	 * angle) and conic projections (by their height).
	 *
	 * @param p projection, may be null
	 * @return true if zooming applies
	 */
	public static boolean isZoomable(AbstractProjection p)
	{
		if (p == null)
			return false;
		// The equirectangular classes qualify by class alone, whatever their property bits.
		if (p instanceof Equirectangular
			|| p instanceof EquirectangularRegional
			|| p instanceof EquirectangularOblique)
			return true;
		// The azimuthal bit alone is not enough: the projection must also be an
		// AzimuthalProjection with a clip angle parameter, or it falls through to the conic test.
		if (p.hasProperty(AZIMUTHAL)
			&& (p instanceof AzimuthalProjection)
			&& ((AzimuthalProjection)p).getClipAngleParameter() != null)
			return true;
		return p.hasProperty(CONIC);
	}
}
