/*
 * Wraps a GpMap in a PlotHolder, so the map is the plot the component draws, and keeps a typed
 * reference so callers get the map back as a GpMap.
 */
package gov.nasa.giss.projector.map;

import gov.nasa.giss.graphics.plot.PlotHolder;

import java.awt.Dimension;

/**
 * Component that shows one GpMap, as its root plot piece, at the map's own
 * size. GpMap.redraw repaints it.
 */
@SuppressWarnings("serial")
public class GpMapHolder extends PlotHolder {

	/**
	 * The same object handed to the superclass, kept here with its concrete type.
	 */
	private final GpMap map_;

	/**
	 * @param map the map shown
	 */
	public GpMapHolder(GpMap map) {
		super(map);
		map_ = map;
	}

	/**
	 * @return the map shown
	 */
	public GpMap getMap() {
		return map_;
	}

	/**
	 * The map is drawn at a fixed size, so the holder is never laid out
	 * smaller than the map.
	 */
	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
}
