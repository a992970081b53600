/*
 * Gives each control panel of a map frame its frame and the map, which is taken from the holder
 * once, when the panel is made, and requires a refresh that shows the map's settings again.
 */
package gov.nasa.giss.projector.map;

import javax.swing.JPanel;

/**
 * Base of the control panels of a map frame. Each panel edits the map of
 * its frame through GpMap.setParam and shows the map's current settings
 * again when the frame refreshes it.
 */
@SuppressWarnings("serial")
public abstract class GpMapControlsPanel extends JPanel {

	/** Frame holding the panel. */
	protected final GpMapFrame pframe_;

	/** Map the panel controls. */
	protected final GpMap map_;

	/**
	 * @param pframe frame holding the panel
	 * @param holder holder of the map the panel controls
	 */
	protected GpMapControlsPanel(GpMapFrame pframe, GpMapHolder holder) {
		super();
		pframe_ = pframe;
		// The map is read from the holder only here, so a panel stays tied to the map the holder
		// had when the panel was built.
		map_ = holder.getMap();
	}

	/**
	 * Show the map's current settings. Called by the frame, at once, whenever
	 * another control has changed the map.
	 */
	public abstract void refresh();
}
