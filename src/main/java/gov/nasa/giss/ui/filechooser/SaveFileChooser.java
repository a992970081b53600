/*
 * Keeps a save dialog's file name consistent with its chosen type. A property listener runs
 * filterChanged when the filter changes, and approveSelection runs the same fitName step on the
 * final file. name_ remembers the last name put in, for when neither the UI nor the selected file
 * has one.
 */
package gov.nasa.giss.ui.filechooser;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
SaveFileChooser is a Swing save dialog with one filter per file type, given
as rows of FtypeInfoHash.toFtypeInfoArray. The file name follows the type:
choosing another type changes the name's extension, and an approved name
without an extension of the chosen type gets one.
*/
public class SaveFileChooser
extends JFileChooser
{
	/** Name last put in the dialog, used when the UI cannot tell the typed name. */
	private String name_;

	/**
	Creates dialog; the first type is selected.
	@param ftypeData Rows {key, description, ext1, ext2, ...}
	*/
	public SaveFileChooser(String[][] ftypeData)
	{
		super();
		setDialogType(SAVE_DIALOG);
		setMultiSelectionEnabled(false);
		// With the accept-all filter off, every filter is an FtypeFileFilter, so fitName always
		// has a type to apply.
		setAcceptAllFileFilterUsed(false);
		FtypeFileFilter.addFilters(this, ftypeData);
		// The listener is added after addFilters, so selecting the first type during construction
		// does not rewrite a name.
		addPropertyChangeListener(FILE_FILTER_CHANGED_PROPERTY, e -> filterChanged());
	}

	/**
	Puts a name in the dialog, in the current folder.
	@param name File name, such as "map.png"
	*/
	public void setFileName(String name)
	{
		name_ = name;
		// An empty or null name clears the selected file instead of naming the folder itself.
		if (name == null || name.isEmpty())
		{
			setSelectedFile(null);
			return;
		}
		setSelectedFile(new File(getCurrentDirectory(), name));
	}

	/**
	Returns the name in the dialog.
	@return File name, or null if there is none
	*/
	public String getFileName()
	{
		FileChooserUI ui = getUI();
		if (ui instanceof BasicFileChooserUI)
		{
			// The Basic UI's text field holds what the user typed, which may not yet be in the
			// selected file.
			String s = ((BasicFileChooserUI)ui).getFileName();
			if (s != null && !s.isEmpty()) return s;
		}
		File f = getSelectedFile();
		return (f != null) ? f.getName() : name_;
	}

	/**
	Selects the type that has an extension.
	@param extNoDot Extension without the dot, such as "png"
	*/
	public void setExtension(String extNoDot)
	{
		// The first type listing the extension wins. An extension no type has leaves the filter
		// unchanged.
		for (FileFilter f : getChoosableFileFilters())
		{
			if (f instanceof FtypeFileFilter && ((FtypeFileFilter)f).hasExtension(extNoDot))
			{
				setFileFilter(f);
				return;
			}
		}
	}

	/**
	Gives the name the extension of the selected type before approving.
	*/
	public void approveSelection()
	{
		File f = getSelectedFile();
		if (f != null)
		{
			// The name is fitted before super.approveSelection, so callers reading the selected
			// file afterwards see the extension.
			String name = fitName(f.getName());
			if (!name.equals(f.getName()))
				setSelectedFile(new File(f.getParentFile(), name));
		}
		super.approveSelection();
	}

	private void filterChanged()
	{
		String name = getFileName();
		if (name == null || name.isEmpty()) return;
		// setFileName puts the fitted name in the current folder and records it in name_.
		setFileName(fitName(name));
	}

	/**
	Returns a name with an extension of the selected type. A name with an
	extension of another type in the dialog gets that extension replaced;
	any other name gets the type's extension appended.
	*/
	private String fitName(String name)
	{
		FileFilter ff = getFileFilter();
		if (!(ff instanceof FtypeFileFilter)) return name;
		FtypeFileFilter filter = (FtypeFileFilter)ff;
		// If the name already has one of this type's extensions, it is kept, so "photo.jpeg" stays
		// as is under a type listing jpg and jpeg.
		if (filter.acceptsName(name)) return name;

		String ext = FtypeFileFilter.extensionOf(name);
		boolean known = false;
		for (FileFilter f : getChoosableFileFilters())
		{
			if (f instanceof FtypeFileFilter && ((FtypeFileFilter)f).hasExtension(ext))
				known = true;
		}
		// ext is non-null whenever known is true, because hasExtension(null) is false. With png
		// known, "map.png" under a jpg type becomes "map.jpg", while "map.txt" becomes
		// "map.txt.jpg" and "map" becomes "map.jpg".
		String root = known ? name.substring(0, name.length() - ext.length() - 1) : name;
		return root + "." + filter.getDefaultExtension();
	}
}
