package gov.nasa.giss.map.overlay;

import gov.nasa.giss.map.LonLatBounds;

import java.util.ArrayList;

/**
 * An OutlineArea is composed of a group of OutlineSegments. These segments
 * generally form closed region(s), which should generally be drawn with
 * fill and stroke. It is also possible for an OutlineArea to consist of a
 * single segment or several non-contiguous segments.<br>
 * No guarantees on the given segments are made or checked by this class.<br>
 *  
 * OutlineArea is not multithreaded.
 *
 */
public class OutlineArea
{

    /**
     * 200 is only an initial capacity; the list grows without limit.
     */
    private final ArrayList<OutlineSegment> segments_ =
            new ArrayList<>(200);

    /**
     * Order is left, top, right, bottom.
     */
    private double[] bounds_ = {-180.0, 90.0, 180.0, -90.0}; // outermost possible


    public OutlineArea()
    {
        // Starts empty; segments are added with addSegment.
    }


    /**
     * Get current bounds of everything
     * @return LonLatBounds
     */
    public LonLatBounds getBounds()
    {
        return new LonLatBounds(bounds_[0], bounds_[1], bounds_[2], bounds_[3]);
    }

    /**
     * Set values for current bounds.
     * Just set the values. Do not attempt to check them since we might be
     * crossing the Date Line or the Pole.
     * @param left Left lon value
     * @param top Top lat value ; HIGHER THAN BOTTOM
     * @param right Right lon value
     * @param bottom Bottom lat value
     */
    public void setBounds(final double left, final double top, final double right, final double bottom)
    {
        // Stored exactly as given, with no range or order check. Left may exceed right across the
        // Date Line.
        bounds_ = new double[]{left, top, right, bottom};
    }

    /**
     * Set values for current bounds from LonLatBounds
     * @param bb LonLatBounds bounds object
     */
    public void setBounds(final LonLatBounds bb)
    {
        setBounds(bb.getWest(), bb.getNorth(), bb.getEast(), bb.getSouth());
    }

    /**
     * Set values for current bounds.
     * <br>Just set the values. Do not attempt to check them since we might be
     * crossing the Date Line or the Pole.
     * @param bb double array in order [left, top, right, bottom]
     */
    public void setBounds(final double[] bb)
    {
       if (bb.length != 4) {
           throw new IllegalArgumentException("Bounds array must have 4 items.");
       }
       setBounds(bb[0], bb[1], bb[2], bb[3]);
    }

    /**
     * Add the given OutlineSegment to the ArrayList.
     * @param segment OutlineSegment to add.
     */
    public void addSegment(final OutlineSegment segment)
    {
        // Null and duplicate segments are accepted and kept in insertion order.
        segments_.add(segment);
    }

    public int size()
    {
        return segments_.size();
    }

    public OutlineSegment getSegment(final int index)
    {
        // An index outside 0 to size()-1 throws IndexOutOfBoundsException.
        return segments_.get(index);
    }

}
