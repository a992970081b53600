/*
 * Base window that keeps the application menu bar, sizes and centres itself on the usable part of
 * the active screen, and can be brought forward. placeOnScreen first calls the overridable
 * resizeToFitDisplay, then clamps the size again and cascades past windows of the same class.
 * getUsableScreenArea feeds both steps and falls back to the maximum window bounds when the active
 * screen can't be read.
 */
package gov.nasa.giss.projector.ui;

import gov.nasa.giss.projector.menu.GpMenuBar;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JFrame;

/**
 * Base class of the application's windows: a JFrame with the application
 * menu bar, placement on the active screen and a way to bring it forward.
 */
@SuppressWarnings("serial")
public class GpFrame extends JFrame
{
	/** Offset between cascaded windows of the same kind. */
	private static final int CASCADE_STEP = 24;

	private GpMenuBar gpMenuBar_;

	public GpFrame()
	{
		this("");
	}

	/**
	 * @param title window title
	 */
	public GpFrame(String title)
	{
		super(title);
	}

	/**
	 * Install the application menu bar for this window.
	 *
	 * @param menuBar the menu bar, or null for none
	 */
	public void setGpMenuBar(GpMenuBar menuBar)
	{
		gpMenuBar_ = menuBar;
		setJMenuBar(menuBar);
	}

	/**
	 * @return the menu bar set with setGpMenuBar, or null
	 */
	public GpMenuBar getGpMenuBar()
	{
		return gpMenuBar_;
	}

	/**
	 * Fit the window into the usable area of the active screen and centre it
	 * there. If another visible window of the same class already sits at that
	 * place, this one is moved down and right so both can be seen.
	 */
	public void placeOnScreen()
	{
		resizeToFitDisplay();
		Rectangle area = getUsableScreenArea();
		Dimension size = getSize();
		// Clamped again because a subclass's resizeToFitDisplay may have grown the window beyond
		// the area.
		size.width = Math.min(size.width, area.width);
		size.height = Math.min(size.height, area.height);
		setSize(size);

		int x = area.x + (area.width - size.width) / 2;
		int y = area.y + (area.height - size.height) / 2;
		Point p = new Point(x, y);
		// Example on a 1920 by 1080 area with an 800 by 600 window: the centre point is (560,
		// 240). If a same-class window sits exactly there, this one moves to (584, 264). Stepping
		// stops once the next step would push the window past the area's right or bottom edge.
		while (isOccupied(p)
			&& p.x + CASCADE_STEP + size.width <= area.x + area.width
			&& p.y + CASCADE_STEP + size.height <= area.y + area.height)
			{
			p.translate(CASCADE_STEP, CASCADE_STEP);
			}
		setLocation(p);
	}

	/**
	 * Make the window visible, de-iconified and in front.
	 */
	public void reveal()
	{
		// Only the ICONIFIED bit is cleared, so a maximised window stays maximised.
		int state = getExtendedState();
		if ((state & Frame.ICONIFIED) != 0)
			setExtendedState(state & ~Frame.ICONIFIED);
		setVisible(true);
		toFront();
		requestFocus();
	}

	/**
	 * Adjust the window's size before it is placed on the screen. By default
	 * the window is only kept within the usable screen area; subclasses may
	 * repack or resize to suit their content.
	 */
	protected void resizeToFitDisplay()
	{
		Rectangle area = getUsableScreenArea();
		Dimension size = getSize();
		if (size.width > area.width || size.height > area.height)
			{
			setSize(Math.min(size.width, area.width),
				Math.min(size.height, area.height));
			}
	}

	/**
	 * @return usable area (without menu and task bars) of the active screen
	 */
	protected Rectangle getUsableScreenArea()
	{
		Rectangle bounds = null;
		Insets insets = null;
		try
			{
			bounds = GuiUtils.getActiveScreenBounds();
			if (bounds != null)
				insets = GuiUtils.getActiveScreenInsets();
			}
		catch (Exception exc)
			{
			bounds = null;
			}
		// Reached when the active screen bounds are null or reading them threw.
		if (bounds == null)
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Rectangle area = new Rectangle(bounds);
		if (insets != null)
			{
			area.x += insets.left;
			area.y += insets.top;
			area.width -= insets.left + insets.right;
			area.height -= insets.top + insets.bottom;
			}
		return area;
	}

	/**
	 * A window counts only if it is visible, of exactly this class and at exactly this point, so
	 * subclasses and slightly moved windows do not block the spot.
	 */
	private boolean isOccupied(Point p)
	{
		for (Window w : Window.getWindows())
			{
			if (w != this && w.getClass() == getClass() && w.isVisible()
				&& w.getLocation().equals(p))
				return true;
			}
		return false;
	}
}
