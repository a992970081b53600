package gov.nasa.giss.projector.prefsui;

import static gov.nasa.giss.projector.prefsui.GpOverlayLibPrefsPanelTest.call;
import static gov.nasa.giss.projector.prefsui.GpOverlayLibPrefsPanelTest.find;
import static gov.nasa.giss.projector.prefsui.GpOverlayLibPrefsPanelTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.proj.ui.ProjDoubleComponent;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.ui.GpGridSpacingComboBox;
import gov.nasa.giss.projector.ui.GpProjectionComboBox;
import gov.nasa.giss.projector.util.GpParameterKeys;
import gov.nasa.giss.projector.util.GpPrefsSaver;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.ui.color.ColorCombo;
import gov.nasa.giss.ui.spinner.IntSpinner;

import java.awt.Color;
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
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Job 1: map defaults edited in the Preferences window reach a new map window, the preferences
 * file and the next start. Each part runs in a fresh program (main below) with a temporary home
 * directory. Needs a display.
 */
class GpPreferencesFrameTest {

	private static final String[] EXPECTED = {
		"proj=Equirectangular Regional", "lon0=30.0", "xparam1=100.0", "gridlon=30.0",
		"border=250", "background=64,64,64", "shading=true" };

	@Test
	void mapDefaultsReachNewMapsAndTheNextStart() throws Exception {
		Path home = Files.createTempDirectory("gpprefs");
		List<String> edited = runProgram(home, "edit");
		for (String s : EXPECTED)
			assertTrue(edited.contains(s), s + " not in " + edited);
		assertTrue(edited.contains("saved=true"), edited.toString());

		List<String> next = runProgram(home, "start");
		for (String s : EXPECTED)
			assertTrue(next.contains(s), s + " not at next start: " + next);
	}

	/** Mode "edit": edit the defaults through the Preferences menu, open a new map and save.
	 *  Mode "start": read the preferences as at start and open a map. */
	public static void main(String[] args) throws Exception {
		try {
			if (args[0].equals("edit"))
				edit();
			else
				run(() -> GpPreferences.getSharedInstance().read());
			report(call(GpMapFrame::new));
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(3);
		}
	}

	private static void edit() throws Exception {
		GpMapFrame map = call(() -> {
			GpMapFrame f = new GpMapFrame();
			f.setVisible(true);
			return f;
		});
		run(() -> menuItem(map, GpProperties.MENU_PROPS.getString("preferences")).doClick());
		GpMapPrefsPanel panel = find(GpPreferencesFrame.getSharedInstance(), GpMapPrefsPanel.class).get(0);
		run(() -> {
			find(panel, GpProjectionComboBox.class).get(0).setSelectionByName("Equirectangular Regional");
			JTextField lon = find(panel, JTextField.class).get(0);
			lon.setText("30");
			lon.postActionEvent();
			find(panel, ProjDoubleComponent.class).get(0).setValue(100);
			find(panel, GpGridSpacingComboBox.class).get(0).setSpacing(30);
			find(panel, IntSpinner.class).get(2).setValue(250);
			find(panel, ColorCombo.class).get(1).setSelectedColor(new Color(64, 64, 64));
			find(panel, JCheckBox.class).get(1).doClick();
		});
		System.out.println("saved=" + GpPrefsSaver.saveNow());
	}

	private static void report(GpMapFrame map) throws Exception {
		Hashtable<String, Object> s = call(() -> map.getMap().getSettings());
		Color bg = (Color) s.get("map:background");
		for (String line : new String[] {
				"proj=" + s.get("map:proj.name"), "lon0=" + s.get("map:proj.lon0"),
				"xparam1=" + s.get(GpParameterKeys.PROJ_XPARAM[0]),
				"gridlon=" + s.get("map:grid.spacing.lon"), "border=" + s.get("map:border.weight"),
				"background=" + bg.getRed() + "," + bg.getGreen() + "," + bg.getBlue(),
				"shading=" + s.get("map:shading.vis") })
			System.out.println(line);
		System.out.flush();
	}

	private static JMenuItem menuItem(GpMapFrame frame, String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu m = frame.getJMenuBar().getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++)
				if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
					return m.getItem(j);
		}
		throw new IllegalStateException("No menu item " + text);
	}

	/** Run main above in a new JVM; fails unless it ends with status 0. */
	private static List<String> runProgram(Path home, String mode) throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		ClassLoader cl = GpPreferencesFrameTest.class.getClassLoader();
		if (cl instanceof URLClassLoader) {
			for (URL u : ((URLClassLoader) cl).getURLs())
				cp.append(File.pathSeparator).append(Paths.get(u.toURI()));
		}
		ProcessBuilder pb = new ProcessBuilder(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.home=" + home, "-cp", cp.toString(),
			GpPreferencesFrameTest.class.getName(), mode);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		List<String> out = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; )
				out.add(line);
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "program did not end");
		assertEquals(0, p.exitValue(), out.toString());
		return out;
	}
}
