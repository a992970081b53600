package gov.nasa.giss.map.landmarks;

import java.util.EventListener;

/**
 * Listener for changes to a {@link LandmarkList}.
 */
public interface LandmarksListener
	extends EventListener
{
	/**
	 * @param e event telling which landmark changed, or that the whole list changed
	 */
	void landmarkChanged(LandmarkEvent e);
}
