/*
 * Paints a thin bar with a vertical grey gradient and a darker top line. It reports sizes that let
 * layouts stretch it sideways while holding it at a fixed height.
 */
package gov.nasa.giss.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
BottomBar is the thin strip along the bottom edge of a window. It takes the
full width but only its own height, so a BoxLayout gives it no spare height.
*/
public class BottomBar
extends JComponent
{
	private final static int HEIGHT = 22;
	private final static Color TOP_COLOR = new Color(0xe4e4e4);
	private final static Color BOTTOM_COLOR = new Color(0xc4c4c4);
	private final static Color LINE_COLOR = new Color(0x9a9a9a);

	public BottomBar()
	{
		// Being opaque tells Swing that every pixel is painted. The full fillRect in
		// paintComponent does that.
		setOpaque(true);
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		return new Dimension(100, HEIGHT);
	}

	public Dimension getMinimumSize()
	{
		if (isMinimumSizeSet()) return super.getMinimumSize();
		// The width may shrink to 0 or grow without limit, but the height is always the preferred
		// height, unless a size was set explicitly.
		return new Dimension(0, getPreferredSize().height);
	}

	public Dimension getMaximumSize()
	{
		if (isMaximumSizeSet()) return super.getMaximumSize();
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}

	protected void paintComponent(Graphics g)
	{
		// Painting goes on a copy, so the gradient paint and the line colour do not carry over to
		// the caller's Graphics. The copy is disposed at the end.
		Graphics2D g2 = (Graphics2D)g.create();
		int w = getWidth();
		int h = getHeight();
		g2.setPaint(new GradientPaint(0f, 0f, TOP_COLOR, 0f, h, BOTTOM_COLOR));
		g2.fillRect(0, 0, w, h);
		// A line along the top edge separates the bar from the content above it.
		g2.setColor(LINE_COLOR);
		g2.drawLine(0, 0, w, 0);
		g2.dispose();
	}
}
