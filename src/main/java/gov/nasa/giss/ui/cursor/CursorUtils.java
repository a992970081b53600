/*
 * Static helper that puts the wait cursor on a component directly, skipping null, so restoring it
 * is a plain setCursor call with the earlier cursor.
 */
package gov.nasa.giss.ui.cursor;

import java.awt.Component;
import java.awt.Cursor;

/**
CursorUtils holds static helpers for component cursors.
*/
public final class CursorUtils
{
	private CursorUtils() {}

	/**
	Sets the wait cursor on the component itself (not on a glass pane), so
	the caller restores it with setCursor and the cursor it had before.
	@param c Component to show the wait cursor over
	*/
	public static void setWaitCursor(Component c)
	{
		if (c == null) return;
		c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
}
