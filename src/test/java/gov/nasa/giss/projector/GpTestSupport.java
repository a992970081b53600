/*
 * Helpers for the application's tests: they find a menu item by its label key, open a map window,
 * run a main class in a child JVM and collect its output, and check saved images. greenGlobe
 * supplies an all-green source map. assertShowsMap then checks that enough pixels are green and
 * that the top-left corner, outside a Robinson outline, is not. The PDF and PostScript checks
 * render the file to an image and pass it to assertShowsMap. The PostScript check needs
 * Ghostscript ("gs") on the path.
 */
package gov.nasa.giss.projector;

import static gov.nasa.giss.SwingTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.util.GpProperties;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * For the application's tests: its menus, new map windows, programs run in a JVM of their
 * own, and checks that a saved map shows the all-green source of {@link #greenGlobe}.
 */
public final class GpTestSupport {

	/** The java command of the running JVM. */
	public static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

	private GpTestSupport() {
	}

	/** The item of the frame's menu bar whose text is the menu property of that key. */
	public static JMenuItem menuItem(JFrame frame, String key) {
		// The label comes from the menu properties, and only items directly in the top-level menus
		// are searched; items inside submenus are not reached.
		String text = GpProperties.MENU_PROPS.getString(key);
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu m = frame.getJMenuBar().getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++) {
				// JMenu.getItem returns null for separators, so these are skipped before their
				// text is compared.
				if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
					return m.getItem(j);
			}
		}
		throw new IllegalStateException("No menu item " + text);
	}

	/** A new map window, shown. */
	public static GpMapFrame openMapFrame() throws Exception {
		// The frame is created and shown through SwingTestSupport.call, and the new frame is
		// returned to the caller.
		return call(() -> {
			GpMapFrame f = new GpMapFrame();
			f.setVisible(true);
			return f;
		});
	}

	/** The test's class path, also when a launcher loads the tests in a class loader of its own. */
	public static String classPath() {
		// The JVM's class path comes first, followed by the file URLs of the loader; duplicate
		// entries do no harm in a class path.
		StringBuilder sb = new StringBuilder(System.getProperty("java.class.path"));
		ClassLoader cl = GpTestSupport.class.getClassLoader();
		if (cl instanceof URLClassLoader) {
			for (URL u : ((URLClassLoader) cl).getURLs()) {
				try {
					// URLs that do not convert to a file path throw here and are left out.
					sb.append(File.pathSeparator).append(Paths.get(u.toURI()));
				} catch (Exception e) {
					// not a file
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Runs main of the class with the argument in a new JVM whose home is the folder, and
	 * returns what it printed; fails unless it ends with status 0 within the time.
	 */
	public static List<String> runProgram(Class<?> main, Path home, String arg, int seconds) throws Exception {
		// The child uses the same java command and class path, with user.home set so that
		// preferences are read from and written to the given folder.
		ProcessBuilder pb = new ProcessBuilder(JAVA, "-Duser.home=" + home, "-cp", classPath(),
				main.getName(), arg);
		// Standard error is merged into the output, so stack traces from the driver appear in the
		// returned lines and in failure messages.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		List<String> lines = new ArrayList<>();
		// A separate thread drains the output while the parent waits, so the child cannot stall on
		// a full pipe. The list is shared with this thread, hence the locking.
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(
					new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String s = r.readLine(); s != null; s = r.readLine()) {
					synchronized (lines) {
						lines.add(s);
					}
				}
			} catch (Exception e) {
				// the process ended
			}
		});
		reader.start();
		// On timeout the child is killed, and the assertion below reports the lines printed so
		// far.
		boolean ended = p.waitFor(seconds, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		// The reader gets up to 5 seconds to collect the output still in the pipe after the
		// process has ended.
		reader.join(5000);
		synchronized (lines) {
			assertTrue(ended, "still running: " + lines);
			assertEquals(0, p.exitValue(), lines.toString());
			return new ArrayList<>(lines);
		}
	}

	/** An all-green whole-globe equirectangular source, told apart from the grey background. */
	public static BufferedImage greenGlobe() {
		// One pixel per degree (360 by 180) covers the whole globe in the equirectangular layout,
		// in the colour (0, 200, 0).
		BufferedImage img = new BufferedImage(360, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0, 200, 0));
		g.fillRect(0, 0, 360, 180);
		g.dispose();
		return img;
	}

	/** Most of the image is the green source map, and the top-left corner, outside the Robinson outline, is not. */
	public static void assertShowsMap(BufferedImage img, String what) {
		int green = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if (isGreen(img.getRGB(x, y)))
					green++;
			}
		}
		double share = green / (double) (img.getWidth() * img.getHeight());
		// More than a quarter of all pixels must be green; for example, a 400 by 200 image needs
		// over 20000 green pixels.
		assertTrue(share > 0.25, what + " shows no map: " + share);
		// The corner pixel (1, 1) lies outside the Robinson outline, so it must show background; a
		// projection that fills the whole rectangle would fail here.
		assertFalse(isGreen(img.getRGB(1, 1)), what + " is not Robinson");
	}

	private static boolean isGreen(int rgb) {
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
		// The green channel must exceed both red and blue by more than 20. (0, 200, 0) passes,
		// while grey, with equal channels, never does.
		return g > r + 20 && g > b + 20;
	}

	/** The PDF's page is A4 turned to landscape and shows the map. */
	public static void assertA4LandscapePdfShowsMap(File pdfFile) throws Exception {
		try (PDDocument pdf = PDDocument.load(pdfFile)) {
			PDRectangle box = pdf.getPage(0).getMediaBox();
			// In landscape the page width equals the A4 height, within 1 point.
			assertEquals(PDRectangle.A4.getHeight(), box.getWidth(), 1);
			assertEquals(PDRectangle.A4.getWidth(), box.getHeight(), 1);
			// Rendering at 36 DPI keeps the image small: A4 landscape, about 842 by 595 points,
			// becomes roughly 421 by 298 pixels.
			assertShowsMap(new PDFRenderer(pdf).renderImageWithDPI(0, 36), "pdf");
		}
	}

	/** The PostScript file, drawn by Ghostscript into the PNG file, shows the map. */
	public static void assertPsShowsMap(Path ps, Path png) throws Exception {
		// EPSCrop limits the output to the file's bounding box, and png16m writes 24-bit colour at
		// 36 DPI, like the PDF check.
		Process gs = new ProcessBuilder("gs", "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-dEPSCrop",
			"-sDEVICE=png16m", "-r36", "-sOutputFile=" + png, ps.toString())
			.redirectErrorStream(true).start();
		assertTrue(gs.waitFor(120, TimeUnit.SECONDS));
		// If Ghostscript fails, the failure message shows its output.
		assertEquals(0, gs.exitValue(), new String(gs.getInputStream().readAllBytes()));
		assertShowsMap(ImageIO.read(png.toFile()), "ps");
	}
}
