/*
 * Base for map overlays, holding a display name cut from an identifier and a longitude/latitude
 * bounding box. Every setBounds form ends in the four-double version, which checks and normalizes
 * the values before replacing bounds_.
 */
package gov.nasa.giss.map.overlay;

import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.map.MapUtils;

/**
 * Base class for map overlay types. Includes methods needed to interact with
 * selectors and renderers.
 *
 */
public class MapOverlay
{
    private static final String PATH_SEP = System.getProperty("file.separator");

    protected Object address_;
    private String name_;
    /**
     * Order is west, north, east, south; the default covers the whole globe.
     */
    private double[] bounds_ = {-180.0, 90.0, 180.0, -90.0}; // outermost possible


    protected void setIdentifier(final String id)
    {
        StringBuilder sb = new StringBuilder("");
        // Strip off leading path, leaving only filename
        int i1 = id.lastIndexOf(PATH_SEP);
        int i2 = id.lastIndexOf('/');
        if (i2 > i1) {
            i1 = i2;
        }
        sb.append(id.substring(i1+1));
        name_ = sb.toString();
    }

    public String getName()
    {
        return name_;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    public LonLatBounds getBounds()
    {
        return new LonLatBounds(bounds_[0], bounds_[1], bounds_[2], bounds_[3]);
    }

    public void setBounds(final double west, final double north, final double east, final double south)
    {
        // Latitudes need south < north within [-90, 90]; longitudes may reach 720 in magnitude but
        // must span at most 360 degrees.
        if (south >= north) {
            throw new IllegalArgumentException("South lat must be less than north.");
        }
        if (Math.abs(north) > 90.0) {
            throw new IllegalArgumentException("North lat outside valid range.");
        }
        if (Math.abs(south) > 90.0) {
            throw new IllegalArgumentException("South lat outside valid range.");
        }
        if (Math.abs(west) > 720.0 || Math.abs(east) > 720.0) {
            throw new IllegalArgumentException("Lons should be specified with reasonable values.");
        }
        if (Math.abs(east-west) > 360.0) {
            throw new IllegalArgumentException("East and west lons must be within 360 deg.");
        }
        // Equal longitudes, or west exactly 360 above east, would give a zero-width box.
        if (west == east || west == east+360.0) {
            throw new IllegalArgumentException("East and west lons cannot be same meridian.");
        }
        double ww = MapUtils.normalizeMP180(west);
        double ee = MapUtils.normalizeMP180(east);
        // Raises east by whole turns until it exceeds west: a normalized west of 170 and east of
        // -170 are stored as 170 and 190, a box crossing the 180 meridian.
        while (ee <= ww) {
            ee += 360.0;
        }
        bounds_ = new double[]{ww, north, ee, south};
    }

    public void setBounds(final LonLatBounds bb)
    {
        setBounds(bb.getWest(), bb.getNorth(), bb.getEast(), bb.getSouth());
    }

    public void setBounds(final double[] bb)
    {
       if (bb.length != 4) {
           throw new IllegalArgumentException("Bounds array must have 4 items.");
       }
       setBounds(bb[0], bb[1], bb[2], bb[3]);
    }

}
