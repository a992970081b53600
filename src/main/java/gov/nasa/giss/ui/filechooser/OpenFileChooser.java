/*
 * Configures a JFileChooser for opening several files at once, with type filters built from
 * file-type rows. It answers getSelectedFiles even when the look and feel fills in only the single
 * selected file.
 */
package gov.nasa.giss.ui.filechooser;

import java.io.File;

import javax.swing.JFileChooser;

/**
OpenFileChooser is a Swing open dialog that allows several files to be
selected (read them with getSelectedFiles) and filters by file types given
as rows of FtypeInfoHash.toFtypeInfoArray.
*/
public class OpenFileChooser
extends JFileChooser
{
	public OpenFileChooser()
	{
		super();
		setDialogType(OPEN_DIALOG);
		setMultiSelectionEnabled(true);
	}

	/**
	Sets the folder shown first.
	@param path Folder path; null for the user's default folder
	*/
	public void setCurrentDirectory(String path)
	{
		// The argument is typed File, so the call goes to JFileChooser's File overload rather than
		// back into this String method.
		setCurrentDirectory(path == null ? (File)null : new File(path));
	}

	/**
	Adds one filter per file type row and selects the first, which is
	usually the group of all the types.
	@param ftypeData Rows {key, description, ext1, ext2, ...}
	*/
	public void addFtypeDataFilters(String[][] ftypeData)
	{
		FtypeFileFilter.addFilters(this, ftypeData);
	}

	/**
	Returns the selected files. With a single selection this is that file
	alone.
	@return Selected files; empty if none
	*/
	public File[] getSelectedFiles()
	{
		File[] files = super.getSelectedFiles();
		// Some look and feels leave the multi-file array empty after a single choice. In that case
		// the one selected file is wrapped instead.
		if ((files == null || files.length == 0) && getSelectedFile() != null)
			return new File[] { getSelectedFile() };
		return files;
	}
}
