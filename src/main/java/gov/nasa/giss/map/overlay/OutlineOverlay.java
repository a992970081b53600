/*
 * Holds an overlay read from a file as an ordered list of outline areas. A reader fills it with
 * addArea, and projections walk it by index with size and getArea, drawing every segment. The file
 * is kept in the inherited address_ field, and its path becomes the identifier.
 */
package gov.nasa.giss.map.overlay;

import java.io.File;
import java.util.ArrayList;

/**
 * A map overlay made of outline areas, each a group of {@link OutlineSegment}s in lon/lat
 * degrees. The projections draw every segment of every area.
 */
public class OutlineOverlay
	extends MapOverlay
{
	private final ArrayList<OutlineArea> areas_ = new ArrayList<>();

	/**
	 * @param f file the overlay was read from; its name becomes the overlay name
	 */
	public OutlineOverlay(final File f)
	{
		address_ = f;
		setIdentifier(f.getPath());
	}

	public void addArea(final OutlineArea area)
	{
		areas_.add(area);
	}

	/**
	 * @return number of areas
	 */
	public int size()
	{
		return areas_.size();
	}

	public OutlineArea getArea(final int index)
	{
		return areas_.get(index);
	}

	/**
	 * @return file the overlay was read from
	 */
	public File getFile()
	{
		return (File) address_;
	}
}
