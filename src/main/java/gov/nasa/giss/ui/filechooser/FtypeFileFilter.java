/*
 * Turns one file-type row into a chooser filter. It keeps the key, the description and the row's
 * extensions, normalized to lower case without a dot. The chooser classes use extensionOf,
 * hasExtension and getDefaultExtension to test names and to give names the right extension.
 */
package gov.nasa.giss.ui.filechooser;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
File filter made from one row of FtypeInfoHash.toFtypeInfoArray:
{key, description, ext1, ext2, ...}. It accepts folders and files whose
last extension is one of the row's, ignoring case.
*/
class FtypeFileFilter
extends FileFilter
{
	private final String key_;
	private final String description_;
	private final String[] extensions_;

	/**
	@param row {key, description, extensions without dots...}
	@throws IllegalArgumentException if the row has no extension
	*/
	FtypeFileFilter(String[] row)
	{
		// A row needs at least three entries, so extensions_ always has an element 0 for
		// getDefaultExtension.
		if (row == null || row.length < 3)
			throw new IllegalArgumentException("File type row needs key, description and extensions: "
				+ Arrays.toString(row));
		key_ = row[0];
		description_ = row[1];
		extensions_ = new String[row.length - 2];
		for (int i = 2; i < row.length; i++)
		{
			// Extensions are trimmed, lower-cased with Locale.ROOT so locale case rules cannot
			// alter them, and stripped of one leading dot. For example, " .PNG" becomes "png".
			String ext = row[i].trim().toLowerCase(Locale.ROOT);
			extensions_[i - 2] = ext.startsWith(".") ? ext.substring(1) : ext;
		}
	}

	/**
	Adds one filter per file type row to a chooser and selects the first.
	@param fc The chooser
	@param ftypeData Rows {key, description, ext1, ext2, ...}; null adds none
	*/
	static void addFilters(JFileChooser fc, String[][] ftypeData)
	{
		if (ftypeData == null) return;
		FtypeFileFilter first = null;
		for (String[] row : ftypeData)
		{
			// A bad row throws and stops the loop. Filters already added stay in the chooser, and
			// none is selected by this call.
			FtypeFileFilter f = new FtypeFileFilter(row);
			fc.addChoosableFileFilter(f);
			if (first == null) first = f;
		}
		if (first != null) fc.setFileFilter(first);
	}

	String getKey()
	{
		return key_;
	}

	/** First extension of the row, the one given to new names. */
	String getDefaultExtension()
	{
		return extensions_[0];
	}

	/**
	Returns true if the extension (no dot) is one of this filter's.
	*/
	boolean hasExtension(String ext)
	{
		if (ext == null) return false;
		// Stored extensions are already lower case, so only the argument needs lower-casing. A
		// null extension, meaning the name has none, matches nothing.
		String lc = ext.toLowerCase(Locale.ROOT);
		for (String e : extensions_)
		{
			if (e.equals(lc)) return true;
		}
		return false;
	}

	/**
	Returns the last extension of a name, without the dot, or null if it has none.
	*/
	static String extensionOf(String name)
	{
		if (name == null) return null;
		int dot = name.lastIndexOf('.');
		// A dot at index 0 (".profile"), a missing dot, or a trailing dot ("map.") all give null.
		// "map.tar.gz" gives "gz".
		if (dot <= 0 || dot == name.length() - 1) return null;
		return name.substring(dot + 1);
	}

	boolean acceptsName(String name)
	{
		return hasExtension(extensionOf(name));
	}

	public boolean accept(File f)
	{
		if (f == null) return false;
		// Folders are always accepted so the user can still move through them.
		if (f.isDirectory()) return true;
		return acceptsName(f.getName());
	}

	public String getDescription()
	{
		return description_;
	}
}
