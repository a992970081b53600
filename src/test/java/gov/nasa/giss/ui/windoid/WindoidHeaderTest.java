/*
 * Puts a WindoidHeader at the top of a JWindow and feeds it synthetic mouse events on the Swing
 * thread, checking close-box highlighting, dragging the window by the header, and that a click on
 * the close box hides the window; close disposes the window after the test.
 */
package gov.nasa.giss.ui.windoid;

import static gov.nasa.giss.SwingTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JWindow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WindoidHeaderTest {

	private JWindow window_;

	@AfterEach
	void close() throws Exception {
		run(() -> { if (window_ != null) window_.dispose(); });
	}

	/**
	 * Dispatches an event of the given id to the header with button 1 down and a click count of 1,
	 * at header coordinates.
	 */
	private static void mouse(WindoidHeader h, int id, int x, int y) {
		h.dispatchEvent(new MouseEvent(h, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
				x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void headerDragsWindowAndCloseBoxHidesIt() throws Exception {
		run(() -> {
			WindoidHeader h = new WindoidHeader("Tools", true, false);
			window_ = new JWindow();
			window_.add(h, BorderLayout.NORTH);
			window_.add(new JLabel("palette content"), BorderLayout.CENTER);
			window_.pack();
			window_.setLocation(100, 100);
			window_.setVisible(true);

			// Pointer over the header lights the close box
			mouse(h, MouseEvent.MOUSE_ENTERED, 40, 5);
			assertTrue(h.isCloseHighlighted());
			assertFalse(h.isResizeHighlighted());

			// Drag by (15, 7); the header moves with the window, so the release is back at the
			// press point in header coordinates
			mouse(h, MouseEvent.MOUSE_PRESSED, 40, 5);
			mouse(h, MouseEvent.MOUSE_DRAGGED, 55, 12);
			mouse(h, MouseEvent.MOUSE_RELEASED, 40, 5);
			// The drag delta is added to the start location: 100 + 15 = 115 and 100 + 7 = 107.
			assertEquals(new Point(115, 107), window_.getLocation());

			// A click beside the close box leaves the window shown; one on it hides it
			mouse(h, MouseEvent.MOUSE_CLICKED, 40, 5);
			assertTrue(window_.isVisible());
			Rectangle r = h.getCloseBounds();
			// The centre of the close bounds is surely on the box.
			mouse(h, MouseEvent.MOUSE_CLICKED, (int) r.getCenterX(), (int) r.getCenterY());
			assertFalse(window_.isVisible());
		});
	}
}
