/*
 * Holds shared borders. The focus border's colour is read from the look and feel when the class is
 * first loaded, so a look and feel set later does not change it.
 */
package gov.nasa.giss.projector.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Borders shared by the application's panels.
 */
public final class GpGuiConstants
{
	/** Width of the drop highlight around a table. */
	private static final int FOCUS_WIDTH = 2;

	/** Padding around a preferences panel. */
	public static final Border PREF_BORDER = BorderFactory.createEmptyBorder(12, 16, 12, 16);

	/** Highlight around a table while a file is dragged over it. */
	public static final Border FOCUSED_BORDER =
		BorderFactory.createLineBorder(focusColor(), FOCUS_WIDTH);

	/** Same insets as FOCUSED_BORDER but nothing drawn, so the layout does not move. */
	public static final Border UNFOCUSED_BORDER = BorderFactory.createEmptyBorder(
		FOCUS_WIDTH, FOCUS_WIDTH, FOCUS_WIDTH, FOCUS_WIDTH);

	private GpGuiConstants() { }

	private static Color focusColor()
	{
		Color c = UIManager.getColor("textHighlight");
		if (c == null)
			c = UIManager.getColor("Table.selectionBackground");
		// Copying the RGB gives a plain Color rather than the look and feel's own colour object. A
		// fixed colour is used if neither key is defined.
		return (c == null) ? new Color(56, 117, 215) : new Color(c.getRGB());
	}
}
