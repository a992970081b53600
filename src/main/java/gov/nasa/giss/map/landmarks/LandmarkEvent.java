/*
 * An immutable notice of a change to a landmark list. It carries the list as its source, the
 * affected row or -1, and the kind of change as one of four int codes. LandmarksListener receives
 * it through landmarkChanged.
 */
package gov.nasa.giss.map.landmarks;

import java.util.EventObject;

/**
 * Change to a {@link LandmarkList}: one landmark, at an index, or the whole list (index -1).
 */
public class LandmarkEvent
	extends EventObject
{
	private static final long serialVersionUID = 1L;

	/** A landmark was added. */
	public static final int ADDED = 1;
	/** A landmark was removed. */
	public static final int REMOVED = 2;
	/** One landmark changed, e.g. its mark or colour. */
	public static final int CHANGED = 3;
	/** The whole list was rebuilt or resorted. */
	public static final int RESET = 4;

	/**
	 * The constructor checks nothing, so any int is stored as given for index and type. Pairing
	 * RESET with -1 is left to whoever fires the event.
	 */
	private final int index_;
	private final int type_;

	/**
	 * @param source the landmark list
	 * @param index row of the landmark in the list, or -1 for the whole list
	 * @param type one of ADDED, REMOVED, CHANGED, RESET
	 */
	public LandmarkEvent(final Object source, final int index, final int type)
	{
		super(source);
		index_ = index;
		type_ = type;
	}

	/**
	 * @return row of the landmark in the list, or -1 for the whole list
	 */
	public int getIndex()
	{
		return index_;
	}

	/**
	 * @return one of ADDED, REMOVED, CHANGED, RESET
	 */
	public int getType()
	{
		return type_;
	}
}
