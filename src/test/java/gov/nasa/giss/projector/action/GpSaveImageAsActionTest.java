/*
 * Drives Save Image As in a map window set to Robinson with the green globe as its source, through
 * the real menu item, file chooser and output options dialog. Raster formats go through the
 * options dialog, where the width, margin and, for JPEG only, the quality are set. The saved files
 * are then read back and checked for size and content. PDF and PostScript are written without an
 * options dialog and checked by rendering them. The menu click is queued on the event thread, and
 * each step waits for the next window or for the frame's title to change, which marks a finished
 * save.
 */
package gov.nasa.giss.projector.action;

import static gov.nasa.giss.SwingTestSupport.all;
import static gov.nasa.giss.SwingTestSupport.button;
import static gov.nasa.giss.SwingTestSupport.call;
import static gov.nasa.giss.SwingTestSupport.inDialog;
import static gov.nasa.giss.SwingTestSupport.showing;
import static gov.nasa.giss.SwingTestSupport.waitFor;
import static gov.nasa.giss.projector.GpTestSupport.assertA4LandscapePdfShowsMap;
import static gov.nasa.giss.projector.GpTestSupport.assertPsShowsMap;
import static gov.nasa.giss.projector.GpTestSupport.assertShowsMap;
import static gov.nasa.giss.projector.GpTestSupport.greenGlobe;
import static gov.nasa.giss.projector.GpTestSupport.menuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import gov.nasa.giss.projector.io.GpOutputOptionsDialog;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.ui.filechooser.SaveFileChooser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Save Image As in the map window, driven through
 * its menu, file dialog and options dialog (needs a display).
 */
class GpSaveImageAsActionTest {

	@TempDir
	Path dir;

	private GpMapFrame frame_;

	@BeforeAll
	static void useTempHome() throws Exception {
		// No real preferences are touched.
		System.setProperty("user.home", Files.createTempDirectory("gpsaveimage").toString());
	}

	@BeforeEach
	void open() throws Exception {
		frame_ = call(() -> {
			GpMapFrame f = new GpMapFrame();
			// Robinson leaves the image corners empty, which assertShowsMap relies on to tell that
			// this projection was used.
			f.getMap().setParam("map:proj.name", "Robinson");
			f.getMap().setSourceImg(greenGlobe());
			f.setVisible(true);
			return f;
		});
	}

	@AfterEach
	void close() throws Exception {
		// Also disposes the dialogs it owns, should a test stop while one is open.
		SwingUtilities.invokeAndWait(frame_::dispose);
	}

	@Test
	void savesEveryFormatAtTheSizeAsked() throws Exception {
		GpPreferences prefs = GpPreferences.getSharedInstance();
		// The options dialog takes its starting values from these shared preferences; quality 8 is
		// checked against the JPEG slider below.
		prefs.setString("file:save.pspdf.paper", "a4");
		prefs.setInt("file:save.image.quality", 8);

		for (String ext : new String[] { "png", "gif", "jpg", "tif" }) {
			File f = dir.resolve("map-" + ext + "." + ext).toFile();
			startSave(f, ext);
			GpOutputOptionsDialog d = waitFor(() -> showing(GpOutputOptionsDialog.class));
			// Only PNG is saved with the margin, which adds 5 pixels on each side: 400 by 200
			// becomes 410 by 210.
			boolean margin = ext.equals("png");
			SwingUtilities.invokeAndWait(() -> {
				List<JTextField> fields = all(d, JTextField.class);
				fields.get(0).setText("400");
				fields.get(0).postActionEvent();
				// The height follows the width at 2:1.
				assertEquals("200", fields.get(1).getText());
				all(d, JCheckBox.class).get(0).setSelected(margin);
				List<JSlider> quality = all(d, JSlider.class);
				// Only JPEG offers a quality slider; setting it to 3 is then expected to be stored
				// back in the preferences.
				assertEquals(ext.equals("jpg") ? 1 : 0, quality.size(), ext);
				if (!quality.isEmpty()) {
					assertEquals(8, quality.get(0).getValue());
					quality.get(0).setValue(3);
				}
				button(d, "OK").doClick();
			});
			// Once the frame's title shows the new file name, the save has finished and the file
			// can be read.
			waitForTitle("map-" + ext);
			BufferedImage img = ImageIO.read(f);
			int m = margin ? 5 : 0;
			assertEquals(400 + 2 * m, img.getWidth(), ext);
			assertEquals(200 + 2 * m, img.getHeight(), ext);
			assertShowsMap(img, ext);
		}
		assertEquals(3, prefs.getInt("file:save.image.quality"));

		// PDF and PostScript go straight to the file: the title changes with no options dialog.
		File pdfFile = dir.resolve("map-pdf.pdf").toFile();
		startSave(pdfFile, "pdf");
		waitForTitle("map-pdf");
		// Because of the "a4" paper preference set above, the PDF must have an A4 landscape page.
		assertA4LandscapePdfShowsMap(pdfFile);
		File psFile = dir.resolve("map-ps.ps").toFile();
		startSave(psFile, "ps");
		waitForTitle("map-ps");
		assertPsShowsMap(psFile.toPath(), dir.resolve("ps.png"));
	}

	@Test
	void cancelWritesNothingAndAnUnwritablePathShowsFileError() throws Exception {
		String title = frame_.getTitle();
		clickSaveImageAs();
		// The first chooser is cancelled with no file chosen, so nothing is written.
		SaveFileChooser chooser = waitFor(() -> inDialog(SaveFileChooser.class));
		SwingUtilities.invokeAndWait(chooser::cancelSelection);

		startSave(dir.resolve("cancelled.png").toFile(), "png");
		GpOutputOptionsDialog d = waitFor(() -> showing(GpOutputOptionsDialog.class));
		SwingUtilities.invokeAndWait(() -> {
			JTextField width = all(d, JTextField.class).get(0);
			width.setText("400");
			width.postActionEvent();
			button(d, "Cancel").doClick();
		});
		// The test waits until the options dialog is gone; the empty invokeAndWait then lets any
		// event already queued run before the folder is listed.
		waitFor(() -> showing(GpOutputOptionsDialog.class) == null ? Boolean.TRUE : null);
		SwingUtilities.invokeAndWait(() -> { });
		try (var files = Files.list(dir)) {
			// The temporary folder holds only files made by this test, so a count of 0 proves that
			// nothing was written.
			assertEquals(0, files.count());
		}
		// Cancelling must leave the title unchanged, which shows that no save took place.
		assertEquals(title, frame_.getTitle());

		// A folder that does not exist: the error is shown and the window goes on.
		startSave(dir.resolve("no-such-folder").resolve("map.png").toFile(), "png");
		GpOutputOptionsDialog d2 = waitFor(() -> showing(GpOutputOptionsDialog.class));
		SwingUtilities.invokeAndWait(() -> {
			// Cancel put back the width the dialog had before.
			assertFalse(all(d2, JTextField.class).get(0).getText().equals("400"));
			button(d2, "OK").doClick();
		});
		// The error dialog is found by its "File Error" title among the showing dialogs.
		JDialog error = waitFor(() -> {
			JDialog e = showing(JDialog.class);
			return e != null && "File Error".equals(e.getTitle()) ? e : null;
		});
		assertNotNull(error);
		SwingUtilities.invokeAndWait(error::dispose);

		// A save after the error must still work, which shows that the window recovered.
		File ok = dir.resolve("after-error.png").toFile();
		startSave(ok, "png");
		GpOutputOptionsDialog d3 = waitFor(() -> showing(GpOutputOptionsDialog.class));
		SwingUtilities.invokeAndWait(() -> button(d3, "OK").doClick());
		waitForTitle("after-error");
		assertNotNull(ImageIO.read(ok));
	}

	/** Save Image As from the menu, then the given file of the given type in the file dialog. */
	private void startSave(File f, String ext) throws Exception {
		clickSaveImageAs();
		SaveFileChooser chooser = waitFor(() -> inDialog(SaveFileChooser.class));
		// The extension is set before the file so that the chooser saves with that type;
		// approveSelection then closes the chooser as if OK were pressed.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setExtension(ext);
			chooser.setCurrentDirectory(f.getParentFile());
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
	}

	/** Later, since the dialogs the menu item opens are modal. */
	private void clickSaveImageAs() {
		// invokeAndWait would block this thread until the modal chooser closed, and only this
		// thread can close it.
		SwingUtilities.invokeLater(() -> menuItem(frame_, "save-image-as").doClick());
	}

	private void waitForTitle(String title) throws Exception {
		assertNotNull(waitFor(() -> title.equals(frame_.getTitle()) ? Boolean.TRUE : null),
			"title " + frame_.getTitle());
		// When the title changes, the options dialog must already be closed.
		assertNull(showing(GpOutputOptionsDialog.class));
	}
}
