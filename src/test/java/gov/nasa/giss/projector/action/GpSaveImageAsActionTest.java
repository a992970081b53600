package gov.nasa.giss.projector.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.projector.io.GpOutputOptionsDialog;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.ui.filechooser.SaveFileChooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 and 2 of issue 9: Save Image As in the map window, driven through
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
		BufferedImage green = new BufferedImage(360, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = green.createGraphics();
		g.setColor(new Color(0, 200, 0));
		g.fillRect(0, 0, 360, 180);
		g.dispose();
		AtomicReference<GpMapFrame> f = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			f.set(new GpMapFrame());
			f.get().getMap().setParam("map:proj.name", "Robinson");
			f.get().getMap().setSourceImg(green);
			f.get().setVisible(true);
		});
		frame_ = f.get();
	}

	@AfterEach
	void close() throws Exception {
		// Also disposes the dialogs it owns, should a test stop while one is open.
		SwingUtilities.invokeAndWait(frame_::dispose);
	}

	@Test
	void savesEveryFormatAtTheSizeAsked() throws Exception {
		GpPreferences prefs = GpPreferences.getSharedInstance();
		prefs.setString("file:save.pspdf.paper", "a4");
		prefs.setInt("file:save.image.quality", 8);

		for (String ext : new String[] { "png", "gif", "jpg", "tif" }) {
			File f = dir.resolve("map-" + ext + "." + ext).toFile();
			startSave(f, ext);
			GpOutputOptionsDialog d = waitFor(() -> showing(GpOutputOptionsDialog.class));
			boolean margin = ext.equals("png");
			SwingUtilities.invokeAndWait(() -> {
				List<JTextField> fields = all(d, JTextField.class);
				fields.get(0).setText("400");
				fields.get(0).postActionEvent();
				// The height follows the width at 2:1.
				assertEquals("200", fields.get(1).getText());
				all(d, JCheckBox.class).get(0).setSelected(margin);
				List<JSlider> quality = all(d, JSlider.class);
				assertEquals(ext.equals("jpg") ? 1 : 0, quality.size(), ext);
				if (!quality.isEmpty()) {
					assertEquals(8, quality.get(0).getValue());
					quality.get(0).setValue(3);
				}
				button(d, "OK").doClick();
			});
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
		try (PDDocument pdf = PDDocument.load(pdfFile)) {
			PDRectangle box = pdf.getPage(0).getMediaBox();
			assertEquals(PDRectangle.A4.getHeight(), box.getWidth(), 1);
			assertEquals(PDRectangle.A4.getWidth(), box.getHeight(), 1);
			assertShowsMap(new PDFRenderer(pdf).renderImageWithDPI(0, 36), "pdf");
		}
		File psFile = dir.resolve("map-ps.ps").toFile();
		startSave(psFile, "ps");
		waitForTitle("map-ps");
		File psPng = dir.resolve("ps.png").toFile();
		Process gs = new ProcessBuilder("gs", "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-dEPSCrop",
			"-sDEVICE=png16m", "-r36", "-sOutputFile=" + psPng, psFile.toString())
			.redirectErrorStream(true).start();
		assertTrue(gs.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, gs.exitValue(), new String(gs.getInputStream().readAllBytes()));
		assertShowsMap(ImageIO.read(psPng), "ps");
	}

	@Test
	void cancelWritesNothingAndAnUnwritablePathShowsFileError() throws Exception {
		String title = frame_.getTitle();
		clickSaveImageAs();
		SaveFileChooser chooser = waitFor(() -> chooser());
		SwingUtilities.invokeAndWait(chooser::cancelSelection);

		startSave(dir.resolve("cancelled.png").toFile(), "png");
		GpOutputOptionsDialog d = waitFor(() -> showing(GpOutputOptionsDialog.class));
		SwingUtilities.invokeAndWait(() -> {
			JTextField width = all(d, JTextField.class).get(0);
			width.setText("400");
			width.postActionEvent();
			button(d, "Cancel").doClick();
		});
		waitFor(() -> showing(GpOutputOptionsDialog.class) == null ? Boolean.TRUE : null);
		SwingUtilities.invokeAndWait(() -> { });
		try (var files = Files.list(dir)) {
			assertEquals(0, files.count());
		}
		assertEquals(title, frame_.getTitle());

		// A folder that does not exist: the error is shown and the window goes on.
		startSave(dir.resolve("no-such-folder").resolve("map.png").toFile(), "png");
		GpOutputOptionsDialog d2 = waitFor(() -> showing(GpOutputOptionsDialog.class));
		SwingUtilities.invokeAndWait(() -> {
			// Cancel put back the width the dialog had before.
			assertFalse(all(d2, JTextField.class).get(0).getText().equals("400"));
			button(d2, "OK").doClick();
		});
		JDialog error = waitFor(() -> {
			JDialog e = showing(JDialog.class);
			return e != null && "File Error".equals(e.getTitle()) ? e : null;
		});
		assertNotNull(error);
		SwingUtilities.invokeAndWait(error::dispose);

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
		SaveFileChooser chooser = waitFor(() -> chooser());
		SwingUtilities.invokeAndWait(() -> {
			chooser.setExtension(ext);
			chooser.setCurrentDirectory(f.getParentFile());
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
	}

	/** Later, since the dialogs the menu item opens are modal. */
	private void clickSaveImageAs() {
		String text = GpProperties.MENU_PROPS.getString("save-image-as");
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < frame_.getJMenuBar().getMenuCount(); i++) {
				JMenu m = frame_.getJMenuBar().getMenu(i);
				for (int j = 0; j < m.getItemCount(); j++) {
					if (m.getItem(j) != null && text.equals(m.getItem(j).getText())) {
						m.getItem(j).doClick();
						return;
					}
				}
			}
			throw new IllegalStateException("No menu item " + text);
		});
	}

	private void waitForTitle(String title) throws Exception {
		assertNotNull(waitFor(() -> title.equals(frame_.getTitle()) ? Boolean.TRUE : null),
			"title " + frame_.getTitle());
		assertNull(showing(GpOutputOptionsDialog.class));
	}

	private static SaveFileChooser chooser() {
		Dialog d = showing(Dialog.class);
		return d == null ? null : all(d, SaveFileChooser.class).stream().findFirst().orElse(null);
	}

	private static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		}
		return null;
	}

	private static <T> T waitFor(Supplier<T> s) throws Exception {
		for (int i = 0; i < 600; i++) {
			AtomicReference<T> r = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> r.set(s.get()));
			if (r.get() != null)
				return r.get();
			Thread.sleep(50);
		}
		return null;
	}

	private static AbstractButton button(Container root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class)) {
			if (text.equals(b.getText()))
				return b;
		}
		throw new IllegalStateException("No button " + text);
	}

	private static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** Most of the image is the green source map, and the corner, outside the Robinson outline, is not. */
	private static void assertShowsMap(BufferedImage img, String what) {
		int green = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if (isGreen(img.getRGB(x, y)))
					green++;
			}
		}
		assertTrue(green > 0.25 * img.getWidth() * img.getHeight(), what + " shows no map");
		assertFalse(isGreen(img.getRGB(1, 1)), what + " corner");
	}

	private static boolean isGreen(int rgb) {
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
		return g > r + 20 && g > b + 20;
	}
}
