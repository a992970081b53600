/*
 * Starts the whole application in a separate JVM through GpAppDriver and checks the key=value
 * lines that the driver prints. The first test checks the start-up order and the default map
 * settings. The second runs "save" mode, which changes the map, saves it as the defaults and
 * closes the window. It then starts again in the same home folder and expects the saved settings
 * to be loaded. runProgram fails the test unless the process exits with status 0 within the time
 * limit.
 */
package gov.nasa.giss.projector;

import static gov.nasa.giss.projector.GpTestSupport.runProgram;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The program started for real, in its own process (the quit
 * watcher ends the process), with a temporary home directory. Needs a
 * display.
 */
class GProjectorTest {

	@Test
	void startShowsSplashThenOpenDialogThenDefaultMap() throws Exception {
		// A fresh temporary home means no preferences file exists, so the built-in defaults are
		// shown.
		List<String> out = runProgram(GpAppDriver.class, Files.createTempDirectory("gpstart"), "start", 60);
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
		List<String> out = runProgram(GpAppDriver.class, home, "save", 90);
		assertTrue(out.contains("closed"), out.toString());
		// The application's preferences file is created under .gissjava in the home folder.
		try (java.util.stream.Stream<Path> files = Files.list(home.resolve(".gissjava"))) {
			assertTrue(files.anyMatch(f -> f.toString().endsWith(".xml")), "no preferences file");
		}

		// The same home is used again, so the values set in "save" mode (Equirectangular Regional,
		// longitude 30, first parameter 100) must come back.
		out = runProgram(GpAppDriver.class, home, "start", 60);
		assertTrue(out.contains("proj=Equirectangular Regional"), out.toString());
		assertTrue(out.contains("lon0=30.0"), out.toString());
		assertTrue(out.contains("xparam1=100.0"), out.toString());
	}
}
