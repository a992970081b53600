/*
 * Caches two lazily computed application facts in volatile fields: the shared overlay list and the
 * JavaFX check. It also converts loosely typed parameter values to double, int, float or Color.
 * Each converter passes through a value already of the right type and trims and parses text. Any
 * other value, or a parse failure, becomes an IllegalArgumentException naming the text or the
 * value's class.
 */
package gov.nasa.giss.projector.util;

import gov.nasa.giss.graphics.ColorUtils;
import gov.nasa.giss.map.overlay.OverlayResourceList;
import gov.nasa.giss.text.StringUtils;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application utilities: the shared overlay library, the JavaFX check and
 * conversion of map parameter values, which may come as numbers or text
 * (from the command line, the preferences or the controls).
 */
public final class GpUtils
{
	private static final Logger LOGGER =
		LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * System property that, set to "false", turns the JavaFX help window off.
	 */
	public static final String JFX_PROPERTY = "gov.nasa.giss.projector.jfx";

	private static final Object OVERLAY_LOCK = new Object();
	/**
	 * Written only inside OVERLAY_LOCK; read without the lock on the fast path.
	 */
	private static volatile OverlayResourceList overlayList_;

	private static volatile Boolean jfxEnabled_;

	private GpUtils() { }

	/**
	 * The one overlay library of the application: the bundled overlays and
	 * those in the user's overlays folder. Built on first use, from any thread;
	 * start-up builds it on the main thread while the splash shows.
	 *
	 * @return the shared list
	 */
	public static OverlayResourceList getOverlayResourceList()
	{
		OverlayResourceList list = overlayList_;
		// Double-checked locking: the unlocked read skips the lock once the list exists. The
		// second read under the lock sees a list that another thread finished meanwhile, so only
		// one OverlayResourceList is ever built.
		if (list == null)
			{
			synchronized (OVERLAY_LOCK)
				{
				list = overlayList_;
				if (list == null)
					{
					LOGGER.trace("Building overlay list");
					list = new OverlayResourceList();
					overlayList_ = list;
					}
				}
			}
		return list;
	}

	/**
	 * Whether the JavaFX help window can be used: there is a display, the
	 * JavaFX Swing bridge and WebView are on the class path, the JavaFX
	 * toolkit starts (it needs its native GTK libraries on Linux), and the
	 * system property {@value #JFX_PROPERTY} is not "false". The first call
	 * starts the toolkit, so it belongs on the event thread.
	 *
	 * @return true if JavaFX can be used
	 */
	public static boolean isJfxEnabled()
	{
		Boolean b = jfxEnabled_;
		// No lock here: two threads arriving together may both run checkJfx, but each stores a
		// Boolean, and later calls reuse the cached one.
		if (b == null)
			{
			b = Boolean.valueOf(checkJfx());
			jfxEnabled_ = b;
			}
		return b.booleanValue();
	}

	private static boolean checkJfx()
	{
		if ("false".equalsIgnoreCase(System.getProperty(JFX_PROPERTY)))
			return false;
		if (GraphicsEnvironment.isHeadless())
			return false;
		try
			{
			ClassLoader cl = GpUtils.class.getClassLoader();
			// With initialize false this only tests that WebView is present, without running its
			// static initializer.
			Class.forName("javafx.scene.web.WebView", false, cl);
			// Creating a JFXPanel starts the toolkit, and fails where it cannot run.
			Class.forName("javafx.embed.swing.JFXPanel", true, cl).getDeclaredConstructor().newInstance();
			return true;
			}
		catch (Throwable t)
			{
			// Throwable is caught because a missing class or native library shows up as an Error,
			// such as NoClassDefFoundError or UnsatisfiedLinkError, not as an Exception.
			LOGGER.debug("JavaFX not available: {}", t.toString());
			return false;
			}
	}

	/**
	 * @param o a Number or numeric text
	 * @return the value as a double
	 * @throws IllegalArgumentException for other values or unparseable text
	 */
	public static double convertToDouble(Object o)
	{
		if (o instanceof Number)
			return ((Number)o).doubleValue();
		if (o instanceof String)
			{
			try
				{
				return StringUtils.parseDouble(((String)o).trim());
				}
			catch (Exception exc)
				{
				throw new IllegalArgumentException("Not a number: '" + o + "'");
				}
			}
		throw new IllegalArgumentException("Cannot convert to double: " + describe(o));
	}

	/**
	 * @param o a Number or integer text ("3", also "3.0")
	 * @return the value as an int; fractions are dropped as by Number.intValue
	 * @throws IllegalArgumentException for other values or unparseable text
	 */
	public static int convertToInt(Object o)
	{
		if (o instanceof Number)
			return ((Number)o).intValue();
		if (o instanceof String)
			{
			String s = ((String)o).trim();
			try
				{
				// Exact integer text is parsed first. Other text, such as "3.0", "1e3" or
				// "3000000000", falls back to a double and is cast, which truncates toward zero,
				// saturates at the int limits and maps NaN to 0.
				return Integer.parseInt(s);
				}
			catch (NumberFormatException nfe)
				{
				return (int)convertToDouble(s);
				}
			}
		throw new IllegalArgumentException("Cannot convert to int: " + describe(o));
	}

	/**
	 * @param o a Number or numeric text
	 * @return the value as a float
	 * @throws IllegalArgumentException for other values or unparseable text
	 */
	public static float convertToFloat(Object o)
	{
		if (o instanceof Number)
			return ((Number)o).floatValue();
		// Input that is not a Number goes through convertToDouble, so text parsing and errors
		// behave the same; a Number is narrowed directly.
		return (float)convertToDouble(o);
	}

	/**
	 * @param o a Color, or text ColorUtils.parseColor understands
	 * @return the colour
	 * @throws IllegalArgumentException for other values or unparseable text
	 */
	public static Color convertToColor(Object o)
	{
		if (o instanceof Color)
			return (Color)o;
		if (o instanceof String)
			{
			Color c = null;
			try
				{
				c = ColorUtils.parseColor(((String)o).trim());
				}
			catch (Exception exc)
				{
				c = null;
				}
			// parseColor may either return null or throw; both cases end in the same exception.
			if (c == null)
				throw new IllegalArgumentException("Not a colour: '" + o + "'");
			return c;
			}
		throw new IllegalArgumentException("Cannot convert to Color: " + describe(o));
	}

	private static String describe(Object o)
	{
		return (o == null) ? "null" : o.getClass().getName();
	}
}
