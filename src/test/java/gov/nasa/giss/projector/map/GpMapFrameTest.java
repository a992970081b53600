/*
 * Exercises the map window through its own widgets. Before each test, open() opens a fresh frame
 * with openMapFrame, and close() disposes it afterwards. Each test drives combo boxes, text
 * fields, spinners, menu items or hand-built mouse events, then checks the map's projection,
 * centre or settings. It also compares images: snapshot paints the plot holder off-screen, and
 * diff counts the pixels that differ. Over 1000 changed pixels counts as a redraw, and zero means
 * the map is unchanged. user.home points at a temporary directory that is set once, before any
 * frame opens.
 */
package gov.nasa.giss.projector.map;

import static gov.nasa.giss.SwingTestSupport.all;
import static gov.nasa.giss.SwingTestSupport.call;
import static gov.nasa.giss.SwingTestSupport.run;
import static gov.nasa.giss.projector.GpTestSupport.menuItem;
import static gov.nasa.giss.projector.GpTestSupport.openMapFrame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.proj.ui.ProjDoubleComponent;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.ui.GpProjectionComboBox;
import gov.nasa.giss.projector.util.GpParameterKeys;
import gov.nasa.giss.ui.color.ColorCombo;
import gov.nasa.giss.ui.spinner.IntSpinner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The map window, driven through its own controls (needs a display).
 */
class GpMapFrameTest {

	/**
	 * Reassigned by open() for each test; parameterRowAddedLaterKeepsTheWholeMapInView replaces
	 * both after disposing the first frame, so close() disposes whichever frame is current.
	 */
	private GpMapFrame frame_;
	private GpMap map_;

	@BeforeAll
	static void useTempHome() throws Exception {
		// No real preferences or overlay library are touched.
		System.setProperty("user.home", Files.createTempDirectory("gpmapframe").toString());
	}

	@BeforeEach
	void open() throws Exception {
		frame_ = openMapFrame();
		map_ = frame_.getMap();
	}

	@AfterEach
	void close() throws Exception {
		run(() -> frame_.dispose());
	}

	@Test
	void projectionCentreAndParametersRedrawTheMap() throws Exception {
		// The first projection combo box found in the frame is taken as the window's projection
		// selector.
		GpProjectionComboBox combo = all(frame_, GpProjectionComboBox.class).get(0);
		run(() -> combo.setSelectionByName("Orthographic"));
		BufferedImage ortho = snapshot();

		run(() -> combo.setSelectionByName("Robinson"));
		assertEquals("Robinson", map_.getProjection().getName());
		BufferedImage robinson = snapshot();
		// The 1000-pixel threshold asks for a substantial change, not a handful of stray pixels.
		assertTrue(diff(ortho, robinson) > 1000);

		// The first text field in the projection controls is the centre longitude; postActionEvent
		// fires the field's action listeners as pressing Enter would.
		JTextField lon = all(controls(GpMapProjectionControls.class), JTextField.class).get(0);
		run(() -> {
			lon.setText("100");
			lon.postActionEvent();
		});
		assertEquals(100, map_.getCenter().getLon(), 1e-9);
		assertTrue(diff(robinson, snapshot()) > 1000);

		run(() -> combo.setSelectionByName("Equirectangular Regional"));
		List<ProjDoubleComponent> params = all(controls(GpMapProjectionControls.class),
				ProjDoubleComponent.class);
		// Equirectangular Regional shows two parameter editors; index 0 is the value the zoom test
		// reads as the width in degrees.
		assertEquals(2, params.size());
		BufferedImage wide = snapshot();
		run(() -> params.get(0).setValue(120));
		assertEquals(120.0, map_.getProjection().getParameter(0).getValueObject());
		assertTrue(diff(wide, snapshot()) > 1000);

		// Back to this projection, the edited value is still there.
		run(() -> combo.setSelectionByName("Robinson"));
		// After switching away and back, both the projection and a freshly looked-up editor must
		// still hold 120.
		run(() -> combo.setSelectionByName("Equirectangular Regional"));
		assertEquals(120.0, map_.getProjection().getParameter(0).getValueObject());
		assertEquals(120.0, all(controls(GpMapProjectionControls.class),
				ProjDoubleComponent.class).get(0).getDoubleValue());
	}

	@Test
	void menuAndDraggedRectangleZoom() throws Exception {
		GpProjectionComboBox combo = all(frame_, GpProjectionComboBox.class).get(0);
		run(() -> combo.setSelectionByName("Equirectangular"));
		// Centring on longitude 0 gives the drag arithmetic below a known starting point.
		centreOnGreenwich();
		// Zooming in on the whole-globe projection is expected to switch to the regional one with
		// parameter 240.
		run(() -> menuItem(frame_, "zoom-in").doClick());
		assertEquals("Equirectangular Regional", map_.getProjection().getName());
		assertEquals(240.0, map_.getProjection().getParameter(0).getValueObject());
		run(() -> menuItem(frame_, "zoom-out").doClick());
		assertEquals("Equirectangular", map_.getProjection().getName());

		// A rectangle over a quarter of the map's width: about 90 degrees of longitude.
		GpMapHolder h = (GpMapHolder) map_.getPlotHolder();
		// Worked: x runs from w/4 to w/2, a quarter of 360, so 90 degrees; the midpoint at 3w/8 is
		// w/8 left of centre, so 45 degrees west of 0, giving -45.
		int w = map_.getWidth();
		int y = map_.getHeight() / 2;
		run(() -> {
			// Events go straight to the holder in press, drag, release order, so no real pointer
			// is needed.
			h.dispatchEvent(mouse(h, MouseEvent.MOUSE_PRESSED, w / 4, y - 40));
			h.dispatchEvent(mouse(h, MouseEvent.MOUSE_DRAGGED, w / 2, y + 40));
			h.dispatchEvent(mouse(h, MouseEvent.MOUSE_RELEASED, w / 2, y + 40));
		});
		assertEquals("Equirectangular Regional", map_.getProjection().getName());
		double width = (Double) map_.getProjection().getParameter(0).getValueObject();
		assertEquals(90, width, 2);
		assertEquals(-45, map_.getCenter().getLon(), 2);
	}

	@Test
	void parameterRowAddedLaterKeepsTheWholeMapInView() throws Exception {
		// A window opened on a projection without parameters, then one with a row of them, in
		// the look and feel the program uses on Linux.
		run(() -> frame_.dispose());
		GpPreferences prefs = GpPreferences.getSharedInstance();
		// The old projection name and look and feel are saved and restored in finally, so later
		// tests open with the usual defaults.
		String was = prefs.getString("map:proj.name");
		LookAndFeel laf = UIManager.getLookAndFeel();
		prefs.setString("map:proj.name", "Robinson");
		UIManager.setLookAndFeel(new NimbusLookAndFeel());
		try {
			frame_ = openMapFrame();
			map_ = frame_.getMap();
			GpProjectionComboBox combo = all(frame_, GpProjectionComboBox.class).get(0);
			run(() -> combo.setSelectionByName("Lambert Conformal Conic"));
			run(() -> frame_.validate());
			GpMapHolder h = (GpMapHolder) map_.getPlotHolder();
			// Equal sizes mean no part of the holder is scrolled or clipped out of view once the
			// parameter row appears.
			assertEquals(call(h::getSize), call(() -> h.getVisibleRect().getSize()));
		} finally {
			prefs.setString("map:proj.name", was);
			UIManager.setLookAndFeel(laf);
		}
	}

	@Test
	void clickOrDragOnUnzoomableProjectionLeavesTheMap() throws Exception {
		GpProjectionComboBox combo = all(frame_, GpProjectionComboBox.class).get(0);
		GpMapHolder h = (GpMapHolder) map_.getPlotHolder();
		int x = map_.getWidth() / 2;
		int y = map_.getHeight() / 2;
		run(() -> combo.setSelectionByName("Equirectangular"));
		run(() -> {
			h.dispatchEvent(mouse(h, MouseEvent.MOUSE_PRESSED, x, y));
			// A press and release only 2 pixels apart on whole-globe Equirectangular must not
			// zoom.
			h.dispatchEvent(mouse(h, MouseEvent.MOUSE_RELEASED, x + 2, y + 2));
		});
		assertEquals("Equirectangular", map_.getProjection().getName());

		run(() -> combo.setSelectionByName("Robinson"));
		BufferedImage before = snapshot();
		run(() -> {
			h.dispatchEvent(mouse(h, MouseEvent.MOUSE_PRESSED, x, y));
			h.dispatchEvent(mouse(h, MouseEvent.MOUSE_DRAGGED, x + 80, y + 80));
			h.dispatchEvent(mouse(h, MouseEvent.MOUSE_RELEASED, x + 80, y + 80));
			// The zoom-in menu item is clicked too; on Robinson neither the drag nor the menu may
			// change anything.
			menuItem(frame_, "zoom-in").doClick();
		});
		assertEquals("Robinson", map_.getProjection().getName());
		// Zero differing pixels means the image is identical, not just similar.
		assertEquals(0, diff(before, snapshot()));
		assertTrue(!frame_.getGlassPane().isVisible());
	}

	@Test
	void shadingControlsChangeTheMap() throws Exception {
		GpMapShadingControls shading = controls(GpMapShadingControls.class);
		// The first check box in the shading controls switches shading on and off.
		JCheckBox on = all(shading, JCheckBox.class).get(0);
		run(() -> on.setSelected(false));
		BufferedImage plain = snapshot();
		run(() -> on.setSelected(true));
		BufferedImage shaded = snapshot();
		assertTrue(diff(plain, shaded) > 1000);

		IntSpinner darkness = all(shading, IntSpinner.class).get(0);
		// Picks 20 or 80, whichever is far from the current value, so the change is large whatever
		// the starting darkness.
		run(() -> darkness.setValue(darkness.getIntValue() > 50 ? 20 : 80));
		BufferedImage darker = snapshot();
		assertTrue(diff(shaded, darker) > 1000);

		// The first plain text field (the spinner's field is a JFormattedTextField).
		JTextField sunLon = all(shading, JTextField.class).stream()
				.filter(f -> f.getClass() == JTextField.class).findFirst().get();
		run(() -> {
			// The Sun's longitude is set on the opposite side from the map centre, so the lit
			// region moves visibly.
			sunLon.setText(map_.getCenter().getLon() > 0 ? "-90" : "90");
			sunLon.postActionEvent();
		});
		assertTrue(diff(darker, snapshot()) > 1000);

		run(() -> on.setSelected(false));
		// With shading off again, the image matches the first plain one exactly, so the darkness
		// and Sun edits leave no trace.
		assertEquals(0, diff(plain, snapshot()));
	}

	@Test
	void pointerPositionAndOverlayControl() throws Exception {
		GpProjectionComboBox combo = all(frame_, GpProjectionComboBox.class).get(0);
		run(() -> combo.setSelectionByName("Equirectangular"));
		centreOnGreenwich();
		GpMapHolder h = (GpMapHolder) map_.getPlotHolder();
		JLabel lonlat = all(frame_, JLabel.class).stream()
				.filter(l -> "lonlat".equals(l.getName())).findFirst().get();
		// Worked: on a 360-by-180 map centred at 0, x = 3w/4 is 90°E and y = h/4 is 45°N; the
		// pattern allows 90–91 and 44–45 to absorb the margins.
		int x = map_.getWidth() * 3 / 4;
		int y = map_.getHeight() / 4;
		run(() -> h.dispatchEvent(mouse(h, MouseEvent.MOUSE_MOVED, x, y)));
		// A quarter in from the right and the top of a whole-globe map: 90°E 45°N.
		assertTrue(lonlat.getText().matches("9[01]\\.\\d+°E +4[45]\\.\\d+°N"), lonlat.getText());
		run(() -> h.dispatchEvent(mouse(h, MouseEvent.MOUSE_EXITED, x, y)));
		// Leaving the map must blank the position label.
		assertEquals("", lonlat.getText().trim());

		GpMapOverlayControls overlays = controls(GpMapOverlayControls.class);
		@SuppressWarnings("unchecked")
		JComboBox<String> name = all(overlays, JComboBox.class).get(0);
		ColorCombo color = all(overlays, ColorCombo.class).get(0);
		run(() -> name.setSelectedItem("MWDB_Coasts_Lakes_3.cnob"));
		BufferedImage coasts = snapshot();
		run(() -> name.setSelectedItem(GpMapOverlayControls.NONE));
		// Selecting NONE stores an empty string under the first overlay name key.
		assertEquals("", map_.getSettings().get(GpParameterKeys.OVERLAY_NAME[0]));
		assertTrue(diff(coasts, snapshot()) > 1000);
		run(() -> name.setSelectedItem("MWDB_Coasts_Lakes_3.cnob"));
		// Reselecting the same overlay must reproduce the earlier image exactly.
		assertEquals(0, diff(coasts, snapshot()));

		run(() -> color.setSelectedColor(Color.RED));
		assertEquals(Color.RED, map_.getSettings().get(GpParameterKeys.OVERLAY_COLOR[0]));
		// Recolouring the overlay must change at least one pixel compared with the default colour.
		assertNotEquals(0, diff(coasts, snapshot()));
	}

	@Test
	void mapResizedAfterItsFirstPaintIsDrawnAtTheNewSize() throws Exception {
		// Paints once so the map has drawn at its first size before the resize.
		snapshot();
		int w = map_.getWidth() + 40;
		int h = map_.getHeight() + 20;
		// After setSize, paintPiece must match drawMap called directly at the new size with the
		// default margin and scale 1.
		BufferedImage shown = call(() -> {
			map_.setSize(w, h);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			map_.paintPiece(g, false);
			g.dispose();
			return img;
		});
		BufferedImage drawn = call(() -> {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			map_.drawMap(g, w, h, GpMap.DFLT_MARGIN, 1f);
			g.dispose();
			return img;
		});
		assertEquals(0, diff(shown, drawn));
	}

	// -------------------- helpers --------------------

	private void centreOnGreenwich() throws Exception {
		// Uses the same centre-longitude field as the first test, submitted the same way.
		JTextField lon = all(controls(GpMapProjectionControls.class), JTextField.class).get(0);
		run(() -> {
			lon.setText("0");
			lon.postActionEvent();
		});
	}

	/**
	 * Returns the first component of the type found in the frame; it assumes at least one exists.
	 */
	private <T extends Component> T controls(Class<T> type) {
		return all(frame_, type).get(0);
	}

	private static MouseEvent mouse(Component c, int id, int x, int y) {
		// PRESSED and DRAGGED carry BUTTON1_DOWN_MASK; MOVED, DRAGGED and EXITED report NOBUTTON,
		// and the rest report BUTTON1, with a click count of 1 and no popup trigger.
		boolean down = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED;
		return new MouseEvent(c, id, System.currentTimeMillis(),
				down ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false,
				id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED
						|| id == MouseEvent.MOUSE_EXITED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1);
	}

	/** What the map window shows now. */
	private BufferedImage snapshot() throws Exception {
		// Paints the holder at its current size into an RGB image.
		return call(() -> {
			Component h = map_.getPlotHolder();
			BufferedImage img = new BufferedImage(h.getWidth(), h.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			h.paint(g);
			g.dispose();
			return img;
		});
	}

	/**
	 * Walks a's bounds only, so b must be at least as large, since getRGB does not accept
	 * coordinates outside the image.
	 */
	private static int diff(BufferedImage a, BufferedImage b) {
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					n++;
		return n;
	}
}
