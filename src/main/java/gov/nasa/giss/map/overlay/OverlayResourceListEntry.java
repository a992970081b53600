/*
 * Wraps a loaded map overlay for the resource list. It reports the overlay's own name, and falls
 * back to the base entry's name when the object is not a MapOverlay or has no name.
 */
package gov.nasa.giss.map.overlay;

import gov.nasa.giss.util.ResourceListEntry;

/**
 * Entry of the {@link OverlayResourceList}: a map overlay and where it came from. The display name
 * is the overlay's own name, which is the one stored in settings.
 */
public class OverlayResourceListEntry
	extends ResourceListEntry
{
	public OverlayResourceListEntry(final LocType loctype, final Object link, final Object o)
	{
		super(loctype, link, o);
	}

	@Override
	public String getName()
	{
		Object o = getObject();
		if (o instanceof MapOverlay && ((MapOverlay) o).getName() != null) {
			return ((MapOverlay) o).getName();
		}
		return super.getName();
	}
}
