package gov.nasa.giss.graphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A graphic object that can paint itself to a screen, an image or a printer, and render
 * itself as an image for saving.
 */
public interface GPrintable {

	/**
	 * @return The size of the graphic in pixels
	 */
	Dimension getSize();

	/**
	 * @return The background color
	 */
	Color getBackground();

	/**
	 * @return The foreground color
	 */
	Color getForeground();

	/**
	 * @return The default font
	 */
	Font getFont();

	/**
	 * Paints the graphic on a screen graphics context.
	 * @param g Graphics context
	 */
	void paint(Graphics2D g);

	/**
	 * Paints the graphic into an image.
	 * @param img Image to paint into
	 */
	void paint(BufferedImage img);

	/**
	 * Paints the graphic for printing or vector output.
	 * @param g Graphics context
	 */
	void print(Graphics2D g);

	/**
	 * @return The graphic rendered as an image
	 */
	BufferedImage getImage();
}
