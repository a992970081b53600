package gov.nasa.giss.projector.cl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3 of issue 9: GpCLMap as a script uses it, in a JVM of its own that is
 * headless, has no display and a home of its own (see main).
 */
class GpCLMapTest {

	private static final String[] FORMATS = { "gif", "jpeg", "png", "tiff", "pdf", "ps" };

	@TempDir
	static Path dir;

	private static String out_;
	private static String err_;

	/** The script: a source, Robinson, a centre, grid, shading and an overlay, then every format. */
	public static void main(String[] args) throws Exception {
		File d = new File(args[0]);
		GpCLMap m = new GpCLMap();
		m.setSourceImg(new File(d, "src.png").getPath());
		m.set("proj-name", "Robinson");
		m.set("proj-lon0", 30.0);
		m.set("grid-spacing", 15);
		m.set("shading-vis", Boolean.TRUE);
		m.set("subsolar-pt", new double[] { 0, 23 });
		m.set("overlay1-name", "MWDB_Coasts_Lakes_3.cnob");
		m.setSize(600, 300, true);
		for (String f : FORMATS)
			System.out.println(f + "=" + m.saveImage(f, new File(d, "map." + f).getPath()));
		System.out.println("bmp=" + m.saveImage("bmp", new File(d, "map.bmp").getPath()));
		m.saveImage("png", new File(d, "before.png").getPath());
		System.err.println("-- missing source");
		m.setSourceImg(new File(d, "missing.png").getPath());
		System.out.println("after=" + m.saveImage("png", new File(d, "after.png").getPath()));
	}

	@BeforeAll
	static void runScript() throws Exception {
		// An all-green equirectangular source, so the map is told apart from the grey background.
		BufferedImage src = new BufferedImage(360, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = src.createGraphics();
		g.setColor(new Color(0, 200, 0));
		g.fillRect(0, 0, 360, 180);
		g.dispose();
		ImageIO.write(src, "png", dir.resolve("src.png").toFile());

		Path home = Files.createDirectories(dir.resolve("home"));
		// A British locale: the 2-argument saveImage then asks for A4, while the paper
		// preference (file:save.pspdf.paper) defaults to Letter.
		ProcessBuilder pb = new ProcessBuilder(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-Djava.awt.headless=true", "-Duser.home=" + home,
			"-Duser.language=en", "-Duser.country=GB",
			"-Dorg.slf4j.simpleLogger.logFile=System.err",
			"-cp", classPath(), GpCLMapTest.class.getName(), dir.toString());
		pb.environment().remove("DISPLAY");
		pb.redirectError(dir.resolve("err.txt").toFile());
		pb.redirectOutput(dir.resolve("out.txt").toFile());
		Process p = pb.start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "script timed out");
		out_ = Files.readString(dir.resolve("out.txt"), StandardCharsets.UTF_8);
		err_ = Files.readString(dir.resolve("err.txt"), StandardCharsets.UTF_8);
		assertEquals(0, p.exitValue(), err_);
	}

	/** The test's class path, also when a launcher loads the tests in a class loader of its own. */
	private static String classPath() throws Exception {
		StringBuilder sb = new StringBuilder(System.getProperty("java.class.path"));
		ClassLoader cl = GpCLMapTest.class.getClassLoader();
		if (cl instanceof URLClassLoader) {
			for (URL u : ((URLClassLoader) cl).getURLs())
				sb.append(File.pathSeparator).append(Paths.get(u.toURI()));
		}
		return sb.toString();
	}

	/** Share of green (map) pixels, and whether the top-left corner, outside the Robinson outline, is not green. */
	private static void assertShowsMap(BufferedImage img, String what) {
		int green = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if (isGreen(img.getRGB(x, y)))
					green++;
			}
		}
		double share = green / (double) (img.getWidth() * img.getHeight());
		assertTrue(share > 0.25, what + " shows no map: " + share);
		assertFalse(isGreen(img.getRGB(1, 1)), what + " is not Robinson");
	}

	private static boolean isGreen(int rgb) {
		int r = rgb >> 16 & 255, gr = rgb >> 8 & 255, b = rgb & 255;
		return gr > r + 20 && gr > b + 20;
	}

	@Test
	void savesEveryFormatHeadless() throws Exception {
		for (String f : FORMATS)
			assertTrue(out_.contains(f + "=true"), f + ": " + out_ + err_);

		for (String f : new String[] { "gif", "jpeg", "png", "tiff" }) {
			BufferedImage img = ImageIO.read(dir.resolve("map." + f).toFile());
			// 600 x 300 asked, plus a 5-pixel margin on each side.
			assertEquals(610, img.getWidth(), f);
			assertEquals(310, img.getHeight(), f);
			assertShowsMap(img, f);
		}

		try (PDDocument pdf = PDDocument.load(dir.resolve("map.pdf").toFile())) {
			PDRectangle box = pdf.getPage(0).getMediaBox();
			// A4 turned to landscape: the paper asked for, not the preference's Letter.
			assertEquals(PDRectangle.A4.getHeight(), box.getWidth(), 1);
			assertEquals(PDRectangle.A4.getWidth(), box.getHeight(), 1);
			assertShowsMap(new PDFRenderer(pdf).renderImageWithDPI(0, 36), "pdf");
		}

		Path ps = dir.resolve("ps.png");
		Process gs = new ProcessBuilder("gs", "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-dEPSCrop",
			"-sDEVICE=png16m", "-r36", "-sOutputFile=" + ps, dir.resolve("map.ps").toString())
			.redirectErrorStream(true).start();
		assertTrue(gs.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, gs.exitValue(), new String(gs.getInputStream().readAllBytes()));
		assertShowsMap(ImageIO.read(ps.toFile()), "ps");
	}

	@Test
	void unknownFormatWritesNothing() {
		assertTrue(out_.contains("bmp=false"), out_);
		assertFalse(Files.exists(dir.resolve("map.bmp")));
	}

	@Test
	void missingSourceIsLoggedAndMapKeepsItsImage() throws Exception {
		String log = err_.substring(err_.indexOf("-- missing source"));
		assertTrue(log.contains("ERROR " + GpCLMap.class.getName()), err_);
		assertTrue(out_.contains("after=true"), out_);
		BufferedImage before = ImageIO.read(dir.resolve("before.png").toFile());
		BufferedImage after = ImageIO.read(dir.resolve("after.png").toFile());
		for (int y = 0; y < before.getHeight(); y++) {
			for (int x = 0; x < before.getWidth(); x++)
				assertEquals(before.getRGB(x, y), after.getRGB(x, y), "pixel " + x + "," + y);
		}
	}
}
