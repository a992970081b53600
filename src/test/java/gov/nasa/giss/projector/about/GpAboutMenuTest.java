/*
 * Checks that Help > About shows the application name, version and build date. The whole check
 * runs in one block on the event thread. It marks the shared About frame as launched, builds a
 * GpFrame with the menu bar, clicks the "about" item, and gathers the text of every visible label
 * in the About frame. The gathered text must contain each of the three values from the version
 * properties.
 */
package gov.nasa.giss.projector.about;

import static gov.nasa.giss.projector.GpTestSupport.menuItem;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.projector.menu.GpMenuBar;
import gov.nasa.giss.projector.ui.GpFrame;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.util.PropertyList;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Help > About shows the name, version and build date (needs a display).
 */
class GpAboutMenuTest {

	@Test
	void aboutMenuShowsNameVersionAndBuildDate() throws Exception {
		AtomicReference<String> shown = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			// As after start-up, when the splash has become the About window.
			GpAboutFrame.getSharedInstance().setLaunched(true);
			GpFrame frame = new GpFrame("test");
			frame.setGpMenuBar(new GpMenuBar(frame));
			menuItem(frame, "about").doClick();
			GpAboutFrame about = GpAboutFrame.getSharedInstance();
			// If the About frame did not appear, the text is left empty, so each of the checks
			// below fails with its key.
			shown.set(about.isShowing() ? labels(about.getContentPane()) : "");
			about.setVisible(false);
			// The About frame is hidden and the test frame disposed, so no window is left open for
			// other tests.
			frame.dispose();
		});
		PropertyList vp = GpProperties.VERSION_PROPS;
		for (String key : new String[] { "application-name", "version", "build-date" })
			assertTrue(shown.get().contains(vp.getString(key)), key + " not in " + shown.get());
	}

	/**
	 * Searches depth-first through every nested container and adds only visible JLabels, one line
	 * each.
	 */
	private static String labels(Container root) {
		StringBuilder sb = new StringBuilder();
		for (Component c : root.getComponents()) {
			if (c instanceof JLabel && c.isVisible())
				sb.append(((JLabel) c).getText()).append('\n');
			if (c instanceof Container)
				sb.append(labels((Container) c));
		}
		return sb.toString();
	}
}
