/*
 * Runs a map-drawing script once in a separate headless JVM and then checks what that script
 * printed and saved. runScript writes the image from greenGlobe as src.png into the shared
 * temporary directory. It then starts main in a child process with its own home and a British
 * locale, and keeps the child's two output streams in out_ and err_. Every test reads only those
 * static fields and the files main left in the directory, so runScript must finish first, and the
 * tests can run in any order.
 */
package gov.nasa.giss.projector.cl;

import static gov.nasa.giss.projector.GpTestSupport.JAVA;
import static gov.nasa.giss.projector.GpTestSupport.assertA4LandscapePdfShowsMap;
import static gov.nasa.giss.projector.GpTestSupport.assertPsShowsMap;
import static gov.nasa.giss.projector.GpTestSupport.assertShowsMap;
import static gov.nasa.giss.projector.GpTestSupport.classPath;
import static gov.nasa.giss.projector.GpTestSupport.greenGlobe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GpCLMap as a script uses it, in a JVM of its own that is
 * headless, has no display and a home of its own (see main).
 */
class GpCLMapTest {

	/**
	 * These are all the formats that main saves and that savesEveryFormatHeadless expects to
	 * report true. The first four are read back with ImageIO; pdf and ps are checked by their own
	 * helpers.
	 */
	private static final String[] FORMATS = { "gif", "jpeg", "png", "tiff", "pdf", "ps" };

	@TempDir
	static Path dir;

	/**
	 * Holds the child's whole standard output, with one "format=result" line per save; runScript
	 * sets it once.
	 */
	private static String out_;
	/**
	 * Holds the child's standard error, where the logger is sent. The "-- missing source" marker
	 * separates earlier output from the log of the failed load.
	 */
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
		// bmp is not in FORMATS, so unknownFormatWritesNothing expects false here and no map.bmp
		// file.
		System.out.println("bmp=" + m.saveImage("bmp", new File(d, "map.bmp").getPath()));
		// This is the reference picture made with the good source. It is compared pixel by pixel
		// with after.png, which is saved once the source points at a file that does not exist.
		m.saveImage("png", new File(d, "before.png").getPath());
		// The marker goes to stderr so that the test looks for the error log only after this
		// point.
		System.err.println("-- missing source");
		m.setSourceImg(new File(d, "missing.png").getPath());
		// The test expects true here and a picture identical to before.png: the failed load is
		// logged and the earlier source stays in use.
		System.out.println("after=" + m.saveImage("png", new File(d, "after.png").getPath()));
	}

	@BeforeAll
	static void runScript() throws Exception {
		// This must be written before the child starts, because main reads src.png in its first
		// step.
		ImageIO.write(greenGlobe(), "png", dir.resolve("src.png").toFile());

		Path home = Files.createDirectories(dir.resolve("home"));
		// A British locale: the 2-argument saveImage then asks for A4, while the paper
		// preference (file:save.pspdf.paper) defaults to Letter.
		ProcessBuilder pb = new ProcessBuilder(
			JAVA, "-Djava.awt.headless=true", "-Duser.home=" + home,
			"-Duser.language=en", "-Duser.country=GB",
			"-Dorg.slf4j.simpleLogger.logFile=System.err",
			"-cp", classPath(), GpCLMapTest.class.getName(), dir.toString());
		// With DISPLAY removed as well as java.awt.headless set, the child has no display to reach
		// even when the test machine has one.
		pb.environment().remove("DISPLAY");
		// Both streams go to files rather than pipes, so the child cannot block on a full pipe
		// while waitFor is pending, and everything it wrote can be read afterwards.
		pb.redirectError(dir.resolve("err.txt").toFile());
		pb.redirectOutput(dir.resolve("out.txt").toFile());
		Process p = pb.start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "script timed out");
		out_ = Files.readString(dir.resolve("out.txt"), StandardCharsets.UTF_8);
		err_ = Files.readString(dir.resolve("err.txt"), StandardCharsets.UTF_8);
		// err_ is used as the failure message, so a non-zero exit shows whatever the child wrote
		// to stderr.
		assertEquals(0, p.exitValue(), err_);
	}

	@Test
	void savesEveryFormatHeadless() throws Exception {
		for (String f : FORMATS)
			assertTrue(out_.contains(f + "=true"), f + ": " + out_ + err_);

		// pdf and ps are not raster formats ImageIO reads, so they are checked separately below.
		for (String f : new String[] { "gif", "jpeg", "png", "tiff" }) {
			BufferedImage img = ImageIO.read(dir.resolve("map." + f).toFile());
			// 600 x 300 asked, plus a 5-pixel margin on each side.
			assertEquals(610, img.getWidth(), f);
			assertEquals(310, img.getHeight(), f);
			assertShowsMap(img, f);
		}

		// A4 turned to landscape: the paper asked for, not the preference's Letter.
		assertA4LandscapePdfShowsMap(dir.resolve("map.pdf").toFile());
		assertPsShowsMap(dir.resolve("map.ps"), dir.resolve("ps.png"));
	}

	@Test
	void unknownFormatWritesNothing() {
		assertTrue(out_.contains("bmp=false"), out_);
		assertFalse(Files.exists(dir.resolve("map.bmp")));
	}

	@Test
	void missingSourceIsLoggedAndMapKeepsItsImage() throws Exception {
		// If the marker is missing, indexOf returns -1 and substring throws, which fails the test.
		String log = err_.substring(err_.indexOf("-- missing source"));
		// Expects an ERROR-level line from GpCLMap's logger somewhere after the marker.
		assertTrue(log.contains("ERROR " + GpCLMap.class.getName()), err_);
		assertTrue(out_.contains("after=true"), out_);
		BufferedImage before = ImageIO.read(dir.resolve("before.png").toFile());
		BufferedImage after = ImageIO.read(dir.resolve("after.png").toFile());
		// Both images come from the same map size, so walking before's bounds covers after as
		// well.
		for (int y = 0; y < before.getHeight(); y++) {
			for (int x = 0; x < before.getWidth(); x++)
				assertEquals(before.getRGB(x, y), after.getRGB(x, y), "pixel " + x + "," + y);
		}
	}
}
