/*
 * Holds fixed string tables of full parameter keys. There is one array per overlay attribute, each
 * covering two overlay slots, and one array for the nine projection extra parameters. Code reaches
 * a slot's keys by the same index in every OVERLAY_ array, so the five overlay arrays must keep
 * the same length and order when a slot is added.
 */
package gov.nasa.giss.projector.util;

/**
 * Keys of map parameters that come in numbered sets: the overlay slots and
 * the projection's extra parameters. They are full keys with the "map:"
 * group prefix, as used by GpMap.setParam, GpMap.getSettings, the command
 * line (GpCLMap prefixes "map:") and the preferences (group "map").
 * Index i of each OVERLAY_ array belongs to the same overlay slot.
 */
public final class GpParameterKeys
{
	/** Overlay file name (or MapOverlay) per slot; each ends in "name". */
	public static final String[] OVERLAY_NAME = {
		"map:overlay1.name",
		"map:overlay2.name",
	};

	/** Overlay line colour per slot. */
	public static final String[] OVERLAY_COLOR = {
		"map:overlay1.color",
		"map:overlay2.color",
	};

	/** Overlay line style (StrokeStyle name) per slot. */
	public static final String[] OVERLAY_STYLE = {
		"map:overlay1.style",
		"map:overlay2.style",
	};

	/** Overlay line weight in percent per slot. */
	public static final String[] OVERLAY_WEIGHT = {
		"map:overlay1.weight",
		"map:overlay2.weight",
	};

	/** Overlay point symbol (SymbolID) per slot. */
	public static final String[] OVERLAY_SYMBOL = {
		"map:overlay1.symbol",
		"map:overlay2.symbol",
	};

	/**
	 * Projection extra parameters. GpMap reads the last character of the key
	 * as the 1-based parameter index, so there are at most nine.
	 */
	public static final String[] PROJ_XPARAM = {
		"map:proj.xparam1",
		"map:proj.xparam2",
		"map:proj.xparam3",
		"map:proj.xparam4",
		"map:proj.xparam5",
		"map:proj.xparam6",
		"map:proj.xparam7",
		"map:proj.xparam8",
		"map:proj.xparam9",
	};

	/**
	 * The private constructor keeps this constants-only class from being instantiated.
	 */
	private GpParameterKeys() { }
}
