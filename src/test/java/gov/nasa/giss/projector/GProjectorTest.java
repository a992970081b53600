package gov.nasa.giss.projector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 6: the program started for real, in its own process (the quit
 * watcher ends the process), with a temporary home directory. Needs a
 * display.
 */
class GProjectorTest {

	@Test
	void startShowsSplashThenOpenDialogThenDefaultMap() throws Exception {
		List<String> out = runProgram(Files.createTempDirectory("gpstart"), "start", 60);
		assertTrue(out.contains("splash=true"), out.toString());
		assertTrue(out.contains("dialog=true splashHidden=true"), out.toString());
		assertTrue(out.contains("proj=Orthographic"), out.toString());
		assertTrue(out.contains("lon0=-74.01"), out.toString());
		assertTrue(out.contains("lat0=40.71"), out.toString());
		assertTrue(out.contains("overlay1=MWDB_Coasts_Lakes_3.cnob"), out.toString());
		assertTrue(out.contains("grid=Dots,100"), out.toString());
	}

	@Test
	void savedDefaultsOpenAtNextStartAndClosingTheLastWindowQuits() throws Exception {
		Path home = Files.createTempDirectory("gpsave");
		// The program must end by itself after its window is closed.
		List<String> out = runProgram(home, "save", 90);
		assertTrue(out.contains("closed"), out.toString());
		try (java.util.stream.Stream<Path> files = Files.list(home.resolve(".gissjava"))) {
			assertTrue(files.anyMatch(f -> f.toString().endsWith(".xml")), "no preferences file");
		}

		out = runProgram(home, "start", 60);
		assertTrue(out.contains("proj=Equirectangular Regional"), out.toString());
		assertTrue(out.contains("lon0=30.0"), out.toString());
		assertTrue(out.contains("xparam1=100.0"), out.toString());
	}

	/** The test's class path, also when a launcher loads the tests in a class loader of its own. */
	private static String classPath() {
		StringBuilder sb = new StringBuilder(System.getProperty("java.class.path"));
		ClassLoader cl = GProjectorTest.class.getClassLoader();
		if (cl instanceof URLClassLoader) {
			for (URL u : ((URLClassLoader) cl).getURLs()) {
				try {
					sb.append(File.pathSeparator).append(Paths.get(u.toURI()));
				} catch (Exception e) {
					// not a file
				}
			}
		}
		return sb.toString();
	}

	/** Run GpAppDriver; fails unless it ends with status 0 within the time. */
	private static List<String> runProgram(Path home, String mode, int seconds) throws Exception {
		Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
		ProcessBuilder pb = new ProcessBuilder(java.toString(),
				"-Duser.home=" + home,
				"-cp", classPath(),
				GpAppDriver.class.getName(), mode);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		List<String> lines = new ArrayList<>();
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
		boolean ended = p.waitFor(seconds, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		reader.join(5000);
		synchronized (lines) {
			assertTrue(ended, "still running: " + lines);
			assertEquals(0, p.exitValue(), lines.toString());
			return new ArrayList<>(lines);
		}
	}
}
