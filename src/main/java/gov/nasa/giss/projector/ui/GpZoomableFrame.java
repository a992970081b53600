/*
 * Adds to GpFrame the five zoom operations a window must supply. It holds no zoom state, so each
 * subclass keeps its own zoom level and decides through canZoomIn and canZoomOut where the steps
 * end.
 */
package gov.nasa.giss.projector.ui;

/**
 * A window whose content can be zoomed in and out (the map, the help
 * pages). The menu bar's Zoom In, Zoom Out and Reset Zoom items act on it
 * and ask canZoomIn and canZoomOut whether to enable themselves.
 */
@SuppressWarnings("serial")
public abstract class GpZoomableFrame extends GpFrame
{
	protected GpZoomableFrame()
	{
		super();
	}

	/**
	 * @param title window title
	 */
	protected GpZoomableFrame(String title)
	{
		super(title);
	}

	/**
	 * @return whether the content can be zoomed in further
	 */
	public abstract boolean canZoomIn();

	/**
	 * @return whether the content can be zoomed out further
	 */
	public abstract boolean canZoomOut();

	/** Zoom in one step. */
	public abstract void zoomIn();

	/** Zoom out one step. */
	public abstract void zoomOut();

	/** Return to the unzoomed view. */
	public abstract void zoomReset();
}
