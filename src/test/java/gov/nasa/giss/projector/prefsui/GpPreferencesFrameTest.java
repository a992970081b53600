/*
 * Checks that map defaults set in the Preferences window reach a newly opened map, are saved, and
 * are read back at the next start. The test runs main twice as separate programs sharing one
 * temporary home. The edit run sets each default through the panel's widgets, saves, then opens a
 * map and reports its settings. The start run only reads the preferences and reports a new map's
 * settings. Both runs print key=value lines, which runProgram returns and the test compares with
 * EXPECTED.
 */
package gov.nasa.giss.projector.prefsui;

import static gov.nasa.giss.SwingTestSupport.all;
import static gov.nasa.giss.SwingTestSupport.call;
import static gov.nasa.giss.SwingTestSupport.run;
import static gov.nasa.giss.projector.GpTestSupport.menuItem;
import static gov.nasa.giss.projector.GpTestSupport.openMapFrame;
import static gov.nasa.giss.projector.GpTestSupport.runProgram;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.proj.ui.ProjDoubleComponent;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.ui.GpGridSpacingComboBox;
import gov.nasa.giss.projector.ui.GpProjectionComboBox;
import gov.nasa.giss.projector.util.GpParameterKeys;
import gov.nasa.giss.projector.util.GpPrefsSaver;
import gov.nasa.giss.ui.color.ColorCombo;
import gov.nasa.giss.ui.spinner.IntSpinner;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Map defaults edited in the Preferences window reach a new map window, the preferences
 * file and the next start. Each part runs in a fresh program (main below) with a temporary home
 * directory. Needs a display.
 */
class GpPreferencesFrameTest {

	/**
	 * These are the lines report must print for the values edit sets: centre 30, first projection
	 * parameter 100, grid spacing 30, border 250 and a grey of 64, 64, 64.
	 */
	private static final String[] EXPECTED = {
		"proj=Equirectangular Regional", "lon0=30.0", "xparam1=100.0", "gridlon=30.0",
		"border=250", "background=64,64,64", "shading=true" };

	@Test
	void mapDefaultsReachNewMapsAndTheNextStart() throws Exception {
		Path home = Files.createTempDirectory("gpprefs");
		List<String> edited = runProgram(GpPreferencesFrameTest.class, home, "edit", 60);
		for (String s : EXPECTED)
			assertTrue(edited.contains(s), s + " not in " + edited);
		assertTrue(edited.contains("saved=true"), edited.toString());

		// The second run shares home but none of the first run's state, so it can only get these
		// values from the saved preferences.
		List<String> next = runProgram(GpPreferencesFrameTest.class, home, "start", 60);
		for (String s : EXPECTED)
			assertTrue(next.contains(s), s + " not at next start: " + next);
	}

	/** Mode "edit": edit the defaults through the Preferences menu, open a new map and save.
	 *  Mode "start": read the preferences as at start and open a map. */
	public static void main(String[] args) throws Exception {
		try {
			// Any failure prints its trace and exits with 3, so the test sees a failed run.
			if (args[0].equals("edit"))
				edit();
			else
				run(() -> GpPreferences.getSharedInstance().read());
			// This is a new GpMapFrame, not the one edit used, so the report shows the defaults a
			// new map gets.
			report(call(GpMapFrame::new));
			// The exit is explicit because open windows would otherwise keep the program running.
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(3);
		}
	}

	private static void edit() throws Exception {
		GpMapFrame map = openMapFrame();
		run(() -> menuItem(map, "preferences").doClick());
		GpMapPrefsPanel panel = all(GpPreferencesFrame.getSharedInstance(), GpMapPrefsPanel.class).get(0);
		run(() -> {
			// Widgets are chosen by position: IntSpinner 2 sets the border, ColorCombo 1 the
			// background, and JCheckBox 1 is toggled for shading. doClick flips the box, so
			// shading=true assumes it started unchecked, and a layout change in GpMapPrefsPanel
			// shifts all of these.
			all(panel, GpProjectionComboBox.class).get(0).setSelectionByName("Equirectangular Regional");
			JTextField lon = all(panel, JTextField.class).get(0);
			lon.setText("30");
			// Pressing Enter in the field applies the centre longitude.
			lon.postActionEvent();
			all(panel, ProjDoubleComponent.class).get(0).setValue(100);
			all(panel, GpGridSpacingComboBox.class).get(0).setSpacing(30);
			all(panel, IntSpinner.class).get(2).setValue(250);
			all(panel, ColorCombo.class).get(1).setSelectedColor(new Color(64, 64, 64));
			all(panel, JCheckBox.class).get(1).doClick();
		});
		// saveNow's result is printed so the test can require saved=true.
		System.out.println("saved=" + GpPrefsSaver.saveNow());
	}

	private static void report(GpMapFrame map) throws Exception {
		Hashtable<String, Object> s = call(() -> map.getMap().getSettings());
		// The background is printed as its red, green and blue parts so the line does not depend
		// on Color.toString.
		Color bg = (Color) s.get("map:background");
		for (String line : new String[] {
				"proj=" + s.get("map:proj.name"), "lon0=" + s.get("map:proj.lon0"),
				"xparam1=" + s.get(GpParameterKeys.PROJ_XPARAM[0]),
				"gridlon=" + s.get("map:grid.spacing.lon"), "border=" + s.get("map:border.weight"),
				"background=" + bg.getRed() + "," + bg.getGreen() + "," + bg.getBlue(),
				"shading=" + s.get("map:shading.vis") })
			System.out.println(line);
		// Flushed so every line is out before main calls System.exit.
		System.out.flush();
	}
}
