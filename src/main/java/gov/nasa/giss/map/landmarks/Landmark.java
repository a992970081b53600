/*
 * Represents one named map site read either from an XML element or from explicit values, holding
 * its position in both planetographic and planetocentric longitude and latitude. Whichever system
 * the input omits is derived in convertCoords from the other using the flattening value oblate_,
 * so both points are set once construction finishes. Changes to the marked flag or colour are
 * reported to the owning LandmarkList, and the compareBy methods give orderings for sorting sites.
 */
package gov.nasa.giss.map.landmarks;

import gov.nasa.giss.map.CoordinateSystem;
import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.math.PointLL;

import java.awt.Color;
import java.util.Iterator;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Landmark {
	private static final Logger LOGGER = LoggerFactory.getLogger(Landmark.class);
	/**
	 * Flattening used when converting latitudes; 0 treats the body as a sphere, where only the
	 * longitude sign differs between the two systems.
	 */
	private double oblate_;
	private PointLL lonlatPG_;
	private PointLL lonlatPC_;
	/**
	 * Owning list told of marked and colour changes; may be null, in which case no notification is
	 * sent.
	 */
	private LandmarkList parent_;
	private LandmarkType ltype_ = LandmarkType.UNKNOWN;
	private boolean marked_;
	private String code_;
	private String name_;
	private String description_;
	private Color color_;

	public Landmark(LandmarkList parent, Element node) {
		this(parent, node, 0);
	}
	/**
	 * Reads the marked attribute and the child elements of node; unknown children are ignored, a
	 * later child of the same kind overwrites an earlier one, and at least one set of coordinates
	 * must be present or convertCoords throws.
	 */
	public Landmark(LandmarkList parent, Element node, double oblate) {
		parent_ = parent;
		oblate_ = oblate;
		Iterator<Element> iter = node.getChildren().iterator();

		Attribute markedA = node.getAttribute("marked");
		if (markedA != null) {
			// Accepted true values are marked, true, 1, yes and on in any case; anything else
			// means unmarked. parent_ is already set, so a true value notifies the parent from
			// inside this constructor.
			String s = markedA.getValue().toLowerCase();
			setMarked("marked".equals(s) || "true".equals(s) || "1".equals(s) || "yes".equals(s) || "on".equals(s));
		}

		while (iter.hasNext()) {
			Element child = iter.next();
			String childName = child.getName();

			if ("name".equals(childName)) {
				name_ = child.getText();
			} else if ("code".equals(childName)) {
				code_ = child.getText();
			} else if ("coords".equals(childName)) {
				// Missing lon or lat attributes default to 0; unparsable ones throw with the
				// offending text in the message.
				Attribute lonA = child.getAttribute("lon");
				double lon = 0;
				try {
					lon = (lonA==null ? 0 : lonA.getDoubleValue());
				} catch (Exception exc) {
					throw new IllegalArgumentException("Bad longitude attribute in coords : "+lonA.getValue());
				}
				Attribute latA = child.getAttribute("lat");
				double lat = 0;
				try {
					lat = (latA==null ? 0 : latA.getDoubleValue());
				} catch (Exception exc) {
					throw new IllegalArgumentException("Bad latitude attribute in coords : "+latA.getValue());
				}
				// No scheme means planetographic; pc or any text containing centric means
				// planetocentric, and pg or text containing graphic means planetographic. Every
				// failure in this block, including the unrecognised scheme case below, reaches the
				// caller with the message about a bad scheme attribute.
				try {
					Attribute schemeA = child.getAttribute("scheme");
					if (schemeA == null) {
						lonlatPG_ = new PointLL(lon, lat);
						continue;
					}
					String s = schemeA.getValue().toLowerCase();
					if ("pc".equals(s) || s.indexOf("centric")>-1) {
						lonlatPC_ = new PointLL(lon, lat);
						continue;
					}
					if ("pg".equals(s) || s.indexOf("graphic")>-1) {
						lonlatPG_ = new PointLL(lon, lat);
						continue;
					}
					throw new IllegalArgumentException("Bad pg/pc scheme attribute in coords");
				} catch (Exception exc) {
					throw new IllegalArgumentException("Bad scheme attribute in coords");
				}
			} else if ("type".equals(childName)) {
				String value = child.getText();
				// Order matters because the tests are case-sensitive substring matches: "active
				// lander" must be caught before the plain lander test, so it yields ACTIVE_LANDER
				// rather than PAST_LANDER.
				if (value.indexOf("active")>-1) {
					ltype_ = LandmarkType.ACTIVE_LANDER;
				} else if (value.indexOf("planned")>-1) {
					ltype_ = LandmarkType.PLANNED_LANDER;
				} else if (value.indexOf("crash")>-1) {
					ltype_ = LandmarkType.CRASH_SITE;
				} else if (value.indexOf("lander")>-1) {
					ltype_ = LandmarkType.PAST_LANDER;
				} else if (value.indexOf("feature")>-1 || value.indexOf("crater")>-1) {
					ltype_ = LandmarkType.FEATURE;
				} else if (value.indexOf("region")>-1) {
					ltype_ = LandmarkType.REGION;
				} else {
					ltype_ = LandmarkType.UNKNOWN;
				}
				if (ltype_ != null) {
					// Colour comes only from the type here, so a parsed site whose element has no
					// type child keeps a null colour.
					color_ = ltype_.getColor();
				}
			} else if ("notes".equals(childName)) {
				description_ = child.getText();
			} else if ("longitude".equals(childName)) {
				// Separate longitude and latitude children fill in the planetographic point one
				// component at a time, creating it on first use, and can adjust a point set by an
				// earlier coords child.
				if (lonlatPG_ == null) {
					lonlatPG_ = new PointLL();
				}
				try {
					lonlatPG_.setLon(Double.parseDouble(child.getText()));
				} catch (Exception exc) {
					throw new IllegalArgumentException("Bad CDATA in longitude");
				}
			} else if ("latitude".equals(childName)) {
				if (lonlatPG_ == null) {
					lonlatPG_ = new PointLL();
				}
				try {
					lonlatPG_.setLat(Double.parseDouble(child.getText()));
				} catch (Exception exc) {
					throw new IllegalArgumentException("Bad CDATA in latitude");
				}
			}
		}
		// Conversion waits until all children are read, so coords, longitude and latitude may
		// appear in any order.
		convertCoords();

		// Placeholders keep compareByCode and compareByName from meeting null on parsed sites.
		if (code_ == null)
			code_ = "XXX";
		if (name_ == null)
			name_ = "Unnamed site";
	}


	public Landmark(LandmarkList parent, LandmarkType ltype, double longitude, double latitude, String code,
			String name) {
		// Defaults the colour to green.
		this(parent,ltype,longitude,latitude,code,name,Color.GREEN);
	}

	/**
	 * Takes planetographic coordinates only; oblate_ stays 0, so the planetocentric point is
	 * derived as for a sphere, with the longitude sign flipped.
	 */
	public Landmark(LandmarkList parent, LandmarkType ltype, double longitude, double latitude, String code,
			String name, Color color) {
		parent_ = parent;
		ltype_ = ltype;
		marked_ = false;
		code_ = code;
		name_ = name;
		color_ = color;
		lonlatPG_ = new PointLL(longitude, latitude);
		convertCoords();
	}

	/**
	 * Fills in the missing coordinate system from the one given. When both are present the
	 * planetographic point is still used and the planetocentric one is recomputed from it. On a
	 * sphere latitude is unchanged and longitude negated, e.g. planetographic (30, 10) becomes
	 * planetocentric (-30, 10).
	 */
	private void convertCoords() {
		if (lonlatPC_ == null && lonlatPG_ == null) {
			throw new IllegalArgumentException("Cannot convert coordinates: both p'c and p'g are null");
		}
		if (lonlatPC_ != null && lonlatPG_ != null) {
			LOGGER.info("No conversion needed. Both p's and p'g coordinates are set.");
		}
		if (oblate_ == 0) {
			if (lonlatPG_ != null) {
				lonlatPC_ = new PointLL(-lonlatPG_.getLon(), lonlatPG_.getLat());
			} else {
				lonlatPG_ = new PointLL(-lonlatPC_.getLon(), lonlatPC_.getLat());
			}
		} else {
			if (lonlatPG_ != null) {
				double lat = lonlatPG_.getLat();
				if (lat == 0 || Math.abs(lat) == 90) {
					lonlatPC_ = new PointLL(-lonlatPG_.getLon(), lonlatPG_.getLat());
				} else {
					// Uses tan(latPC) = tan(latPG) * (1 - f)^2; with f = 0.1 at 45 degrees, tan
					// becomes 0.81 and latPC is about 39.0. The equator and poles are copied
					// directly above because the ratio leaves them unchanged.
					double latPC = Math.toDegrees(Math.atan(Math.tan(Math.toRadians(lat)) * ((1-oblate_) * (1-oblate_))));
					lonlatPC_ = new PointLL(-lonlatPG_.getLon(), latPC);
				}
			} else {
				double lat = lonlatPC_.getLat();
				if (lat == 0 || Math.abs(lat) == 90) {
					lonlatPG_ = new PointLL(-lonlatPC_.getLon(), lonlatPC_.getLat());
				} else {
					// Inverse of the planetographic-to-planetocentric relation, dividing by (1 -
					// f)^2 instead of multiplying.
					double latPG = Math.toDegrees(Math.atan(Math.tan(Math.toRadians(lat)) / ((1-oblate_) * (1-oblate_))));
					lonlatPG_ = new PointLL(-lonlatPC_.getLon(), latPG);
				}
			}
		}
	}

	public LandmarkType getType() {
		return ltype_;
	}

	public PointLL getPoint() {
		return lonlatPG_.copy();
	}

	public double getLon() {
		return MapUtils.normalize360(lonlatPG_.getLon());
	}

	public double getLat() {
		return lonlatPG_.getLat();
	}

	public PointLL getPoint(CoordinateSystem csystem) {
		// Any system other than PLANETOGRAPHIC, including null, selects the planetocentric point.
		return (csystem == CoordinateSystem.PLANETOGRAPHIC) ? lonlatPG_.copy() : lonlatPC_.copy();
	}

	public double getLon(CoordinateSystem csystem) {
		double lon = (csystem == CoordinateSystem.PLANETOGRAPHIC) ? lonlatPG_.getLon() : lonlatPC_.getLon();
		return MapUtils.normalize360(lon);
	}

	public double getLat(CoordinateSystem csystem) {
		return (csystem == CoordinateSystem.PLANETOGRAPHIC) ? lonlatPG_.getLat() : lonlatPC_.getLat();
	}

	public String getName() {
		return name_;
	}

	public String getCode() {
		return code_;
	}

	public String getDescription() {
		return description_;
	}

	public boolean isMarked() {
		return marked_;
	}

	public void setMarked(boolean marked) {
		// Only real changes are stored and reported, so setting the same value twice notifies the
		// parent once.
		if (marked == marked_)
			return;
		marked_ = marked;
		if (parent_ != null)
			parent_.landmarkChanged(this);
	}

	public Color getColor() {
		return color_;
	}

	public void setColor(Color c) {
		// c must not be null, since equals is called on it; an equal colour is ignored without
		// notifying the parent.
		if (c.equals(color_))
			return;
		color_ = c;
		if (parent_ != null)
			parent_.landmarkChanged(this);
	}

	/**
	 * Natural order is by type sort order, then by name.
	 */
	public int compareTo(Landmark o) {
		return compareByType(o);
	}

	/**
	 * Marked sites sort first; sites with the same flag fall back to name order.
	 */
	public int compareByMark(Landmark o) {
		boolean thisMarked = this.isMarked();
		boolean otherMarked = o.isMarked();
		if (thisMarked == otherMarked)
			return this.compareByName(o);
		if (thisMarked && !otherMarked)
			return -1;
		return +1;
	}

	public int compareByType(Landmark o) {
		int thisOrder = ltype_.getSortOrder();
		int otherOrder = o.getType().getSortOrder();
		if (thisOrder > otherOrder)
			return 1;
		if (thisOrder < otherOrder)
			return -1;
		return this.compareByName(o);
	}

	/**
	 * Plain String.compareTo, so ordering is case-sensitive and uppercase letters sort before
	 * lowercase.
	 */
	public int compareByCode(Landmark o) {
		return code_.compareTo(o.getCode());
	}

	public int compareByName(Landmark o) {
		return name_.compareTo(o.getName());
	}

	/**
	 * Negative longitudes are shifted by 360 before comparing; the result is -10, 0 or +10, and
	 * only its sign matters to sorting.
	 */
	public int compareByLongitude(Landmark o) {
		double lon1 = this.getLon();
		double lon2 = o.getLon();
		if (lon1 < 0)
			lon1 += 360;
		if (lon2 < 0)
			lon2 += 360;
		if (lon1 == lon2)
			return 0;
		if (lon1 < lon2)
			return -10;
		return +10;
	}

	public int compareByLatitude(Landmark o) {
		double lat1 = this.getLat();
		double lat2 = o.getLat();
		if (lat1 == lat2)
			return 0;
		if (lat1 < lat2)
			return -10;
		return +10;
	}
}
