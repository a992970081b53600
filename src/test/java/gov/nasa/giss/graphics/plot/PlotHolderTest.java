/*
 * Tests how a PlotPiece tree reaches the user through a PlotHolder: the same picture must come out
 * of getImage, of print on a plain Graphics2D, of the holder's own print, and on screen. A piece
 * that changes must repaint through its holder, and a plot must belong to one holder at a time.
 * Pictures are checked by probing pixels whose colors follow from the layout built in tree. A last
 * test covers PlotPropertyMap's change events.
 */
package gov.nasa.giss.graphics.plot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PlotHolderTest {

	/** A piece that fills a square in its color; a change repaints its holder, as GpMap.redraw does. */
	static class Square extends PlotPiece {
		/**
		 * The color is volatile and the count atomic because the test thread reads them while the
		 * event thread paints.
		 */
		volatile Color color_ = Color.RED;
		final AtomicInteger paints_ = new AtomicInteger();

		@Override
		protected void paintPiece(Graphics2D g, boolean printing) {
			g.setColor(color_);
			g.fillRect(10, 10, 20, 20);
			paints_.incrementAndGet();
		}

		void change(Color c) {
			color_ = c;
			PlotHolder ph = getPlotHolder();
			// Without a holder there is nothing to repaint, so a change before attaching only
			// stores the color.
			if (ph != null) ph.repaint();
		}
	}

	/** Root 120x90, white; a gray child at (40,30) holding the square at (50..70, 40..60). */
	private static Square tree(PlotPiece root) {
		root.setSize(120, 90);
		root.setBackground(Color.WHITE);
		Square sq = new Square();
		sq.setBounds(40, 30, 60, 50);
		sq.setBackground(Color.GRAY);
		root.attach(sq);
		return sq;
	}

	private static void assertPicture(BufferedImage img) {
		// (5,5) and (110,85) lie outside the child, so they show the root's white; (45,35) is in
		// the child but outside its square; (60,50) is inside the square.
		assertEquals(Color.WHITE.getRGB(), img.getRGB(5, 5));
		assertEquals(Color.GRAY.getRGB(), img.getRGB(45, 35));
		assertEquals(Color.RED.getRGB(), img.getRGB(60, 50));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(110, 85));
	}

	private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// Polls every 50 ms for up to about 5 s, then asserts once more so a timeout fails with
		// the condition's last value.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(cond.getAsBoolean());
	}

	@Test
	void plotPrintsToGraphicsAndRendersToImage() {
		PlotPiece root = new PlotPiece();
		tree(root);
		PlotHolder holder = new PlotHolder(root);
		// Attaching the root to the holder reaches down the tree: its child, not only the root,
		// reports the holder.
		assertSame(holder, root.getChildren().get(0).getPlotHolder());
		// The preferred size equals the plot's 120x90, which is what pack uses to size the frame
		// in the screen test.
		assertEquals(root.getSize(), holder.getPreferredSize());

		assertPicture(root.getImage());

		BufferedImage printed = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = printed.createGraphics();
		g.setClip(new Rectangle(0, 0, 120, 90));
		root.print(g);
		g.dispose();
		assertPicture(printed);

		// The holder's own print path prints the plot.
		holder.setSize(120, 90);
		BufferedImage viaHolder = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		g = viaHolder.createGraphics();
		holder.print(g);
		g.dispose();
		assertPicture(viaHolder);

		// Moving the root to another holder leaves the first one empty.
		PlotHolder other = new PlotHolder();
		// Attaching the plot elsewhere also detaches it from the first holder.
		other.attach(root);
		assertEquals(null, holder.getPlot());
		assertSame(other, root.getPlotHolder());
	}

	@Test
	void plotPaintsOnScreenAndRepaintsWhenAPieceChanges() throws Exception {
		// Skipped rather than failed on a headless machine, since it needs a real frame and screen
		// pixels.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		PlotPiece root = new PlotPiece();
		Square sq = tree(root);
		PlotHolder holder = new PlotHolder(root);
		JFrame[] frame = new JFrame[1];
		// Built and shown on the event thread; the array hands the frame out of the lambda so
		// finally can dispose of it.
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new JFrame("plot");
			frame[0].add(holder);
			frame[0].pack();
			frame[0].setVisible(true);
		});
		try {
			Robot robot = new Robot();
			// First a paint must have happened, then the event queue must drain, before screen
			// pixels are read.
			waitFor(() -> sq.paints_.get() > 0);
			robot.waitForIdle();
			// The screen offsets are the image offsets, so the plot is expected at the holder's
			// top-left corner.
			Point p = holder.getLocationOnScreen();
			// Polled rather than read once, since the window can reach the screen after the first
			// paint.
			waitFor(() -> robot.getPixelColor(p.x + 60, p.y + 50).equals(Color.RED));
			assertEquals(Color.GRAY, robot.getPixelColor(p.x + 45, p.y + 35));

			// The count is taken before the change so the wait below needs a new paint, not the
			// first one.
			int before = sq.paints_.get();
			sq.change(Color.BLUE);
			waitFor(() -> sq.paints_.get() > before);
			waitFor(() -> robot.getPixelColor(p.x + 60, p.y + 50).equals(Color.BLUE));
		} finally {
			// Disposal runs on the event thread and in finally, so a failed wait does not leave
			// the window open.
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	void propertyMapTellsListenersOfChangedKeys() {
		PlotPropertyMap map = new PlotPropertyMap();
		List<String> keys = new ArrayList<>();
		// Records each event's keys joined by "+": the assert expects one event for setDouble, one
		// for the whole group with its keys in order, and none after removal, though the value
		// still changes to 4.
		PlotPropertyListener l = e -> {
			assertSame(map, e.getSource());
			keys.add(String.join("+", e.getKeys()));
		};
		map.addPlotPropertyListener(l);
		map.setDouble("scale", 2.5);
		map.setGroup(new Object[] { "width", 3 }, new Object[] { "color", Color.RED });
		map.removePlotPropertyListener(l);
		map.setInt("width", 4);
		assertArrayEquals(new String[] { "scale", "width+color" }, keys.toArray());
		assertEquals(4, map.getInt("width"));
	}
}
