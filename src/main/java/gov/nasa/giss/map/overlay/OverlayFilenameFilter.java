/*
 * Decides by file-name suffix alone whether a file is a map overlay. The name is lower-cased with
 * the root locale, so a name such as COAST.SHP matches .shp under any default locale.
 */
package gov.nasa.giss.map.overlay;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts the overlay file types OverlayFactory reads: .cno, .cnob and .shp, in any case.
 */
public class OverlayFilenameFilter
	implements FilenameFilter
{
	/**
	 * @param f file to test; may be null
	 * @return true if the name ends in an overlay extension
	 */
	public static boolean isOverlayName(final File f)
	{
		return f != null && isOverlayName(f.getName());
	}

	private static boolean isOverlayName(final String name)
	{
		if (name == null) {
			return false;
		}
		// Locale.ROOT keeps locale-specific case rules from changing the suffix before it is
		// compared.
		String s = name.toLowerCase(Locale.ROOT);
		return s.endsWith(".cno") || s.endsWith(".cnob") || s.endsWith(".shp");
	}

	/**
	 * @param dir folder of the file; ignored, may be null (e.g. for JAR entries)
	 * @param name file name
	 */
	@Override
	public boolean accept(final File dir, final String name)
	{
		return isOverlayName(name);
	}
}
