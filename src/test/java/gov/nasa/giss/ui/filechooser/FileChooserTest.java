/*
 * Checks the open and save choosers built on FtypeInfo file types. types() sets up three types
 * plus an img group over jpeg and png. The open chooser filters by that group and returns chosen
 * files as an array. The save chooser keeps the file name's extension in step with the selected
 * type and applies that type's extension when a selection is approved.
 */
package gov.nasa.giss.ui.filechooser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.io.FtypeInfo;
import gov.nasa.giss.io.FtypeInfoHash;

import java.io.File;
import java.nio.file.Path;

import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileChooserTest {

	/**
	 * JUnit creates a fresh temporary directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir_;

	private static FtypeInfoHash types() {
		FtypeInfoHash h = new FtypeInfoHash();
		h.put("jpeg", new FtypeInfo("JPEG image (*.jpeg, *.jpg)", "jpg,jpeg"));
		h.put("png", new FtypeInfo("PNG image (*.png)", "png"));
		h.put("pdf", new FtypeInfo("PDF file (*.pdf)", "pdf"));
		h.groupTypes("img", "All images", "jpeg", "png");
		return h;
	}

	@Test
	void openChooserFiltersByGroupAndReturnsEveryChosenFile() {
		OpenFileChooser oc = new OpenFileChooser();
		oc.setCurrentDirectory(dir_.toString());
		assertEquals(dir_.toFile().getAbsoluteFile(), oc.getCurrentDirectory().getAbsoluteFile());
		// A null path means the default folder
		oc.setCurrentDirectory((String) null);
		oc.addFtypeDataFilters(types().toFtypeInfoArray("img", "jpeg", "png"));

		FileFilter f = oc.getFileFilter();
		assertEquals("All images", f.getDescription());
		// Extensions match regardless of case, and a directory passes the filter.
		assertTrue(f.accept(new File("map.JPG")));
		assertTrue(f.accept(new File("map.png")));
		assertFalse(f.accept(new File("map.pdf")));
		assertTrue(f.accept(dir_.toFile()));

		assertTrue(oc.isMultiSelectionEnabled());
		File one = new File(dir_.toFile(), "a.png");
		oc.setSelectedFile(one);
		// With multi-selection on, a single setSelectedFile still appears in getSelectedFiles.
		assertArrayEquals(new File[] {one}, oc.getSelectedFiles());
	}

	@Test
	void saveChooserGivesNameTheSelectedTypesExtension() {
		SaveFileChooser sc = new SaveFileChooser(types().toFtypeInfoArray("jpeg", "png", "pdf"));
		sc.setCurrentDirectory(dir_.toFile());
		sc.setFileName("map.png");
		sc.setExtension("png");
		assertEquals("PNG image (*.png)", sc.getFileFilter().getDescription());
		assertEquals("map.png", sc.getFileName());

		// Choosing another type swaps the extension
		sc.setExtension("jpg");
		assertEquals("JPEG image (*.jpeg, *.jpg)", sc.getFileFilter().getDescription());
		assertEquals("map.jpg", sc.getFileName());
		sc.setExtension("pdf");
		assertEquals("map.pdf", sc.getSelectedFile().getName());

		// On approval a name without the type's extension gets it: a known one is replaced, an
		// unknown one kept
		String[][] cases = {{"notes", "notes.pdf"}, {"a.JPEG", "a.pdf"}, {"v1.2", "v1.2.pdf"}, {"b.PDF", "b.PDF"}};
		for (String[] c : cases) {
			sc.setSelectedFile(new File(dir_.toFile(), c[0]));
			sc.approveSelection();
			assertEquals(new File(dir_.toFile(), c[1]), sc.getSelectedFile());
		}
	}
}
