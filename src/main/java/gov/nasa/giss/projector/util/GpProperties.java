/*
 * Loads the version, menu and file dialog string tables once, when this class is initialized, and
 * exposes their bundle names. The bundle names are compile-time constants. Code such as GpDevoMode
 * that reads only VERSION_BUNDLE therefore gets the inlined string without initializing this class
 * or loading any table.
 */
package gov.nasa.giss.projector.util;

import gov.nasa.giss.util.PropertyList;

/**
 * The application's string tables. Each is an XML PropertyList resource
 * (root element with &lt;property name="key"&gt;text&lt;/property&gt; children)
 * at the bundle's path with ".properties" appended, for example
 * gov/nasa/giss/projector/util/resources/VersionProps.properties;
 * localized variants (VersionProps_fr.properties, ...) are found first.
 */
public final class GpProperties
{
	/** Bundle name of the version table. */
	public static final String VERSION_BUNDLE =
		"gov.nasa.giss.projector.util.resources.VersionProps";

	/** Bundle name of the menu texts. */
	public static final String MENU_BUNDLE =
		"gov.nasa.giss.projector.util.resources.MenuProps";

	/** Bundle name of the file dialog texts. */
	public static final String FILE_UTIL_BUNDLE =
		"gov.nasa.giss.projector.util.resources.FileUtilProps";

	/**
	 * Version table: application-name, version, build-id, build-date
	 * (yyyy-MM-dd) and is-devo ("true" or "false").
	 */
	public static final PropertyList VERSION_PROPS = PropertyList.getBundle(VERSION_BUNDLE);

	/** Menu item and menu texts. */
	public static final PropertyList MENU_PROPS = PropertyList.getBundle(MENU_BUNDLE);

	/** File dialog titles and file filter descriptions. */
	public static final PropertyList FILE_UTIL_PROPS = PropertyList.getBundle(FILE_UTIL_BUNDLE);

	/**
	 * The private constructor keeps this holder of shared tables from being instantiated.
	 */
	private GpProperties() { }
}
