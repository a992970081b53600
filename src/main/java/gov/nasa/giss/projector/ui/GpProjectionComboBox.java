/*
 * Lists the names ProjectionFactory reports, in its order, with a taller drop-down and the Giss
 * combo box UI. setSelectionByName looks a name up in two passes and selects it by index.
 * getSelectedName returns the selection as a string.
 */
package gov.nasa.giss.projector.ui;

import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.ui.plaf.GissComboBoxUI;

import java.lang.invoke.MethodHandles;

import javax.swing.JComboBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selection box of all the projections ProjectionFactory can create, by
 * name in the factory's order (alphabetical, development-only projections,
 * when enabled, last). The items are the names themselves, so
 * getSelectedItem().toString() is the name ProjectionFactory.create and the
 * projection preferences take. Selecting a different projection, by the
 * user or through setSelectionByName, fires an ItemEvent SELECTED.
 */
@SuppressWarnings("serial")
public class GpProjectionComboBox extends JComboBox<String>
{
	private static final Logger LOGGER =
		LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Rows shown when the list is open. */
	private static final int VISIBLE_ROWS = 20;

	public GpProjectionComboBox()
	{
		super(ProjectionFactory.getProjectionNames());
		setMaximumRowCount(VISIBLE_ROWS);
		setUI(new GissComboBoxUI());
	}

	/**
	 * Select the projection with this name; an exact match is preferred, then
	 * one that differs only in case. If it is not the current selection,
	 * listeners get an ItemEvent SELECTED. An unknown name leaves the
	 * selection as it is.
	 *
	 * @param name projection name
	 * @return true if a projection of that name is now selected
	 */
	public boolean setSelectionByName(String name)
	{
		if (name == null)
			return false;
		int n = getItemCount();
		int found = -1;
		// The found < 0 test ends each loop at the first match, and the second pass runs only when
		// the first found nothing.
		for (int i = 0; i < n && found < 0; i++)
			{
			if (name.equals(getItemAt(i)))
				found = i;
			}
		for (int i = 0; i < n && found < 0; i++)
			{
			// Only the argument is trimmed, so " hammer " matches an item spelled Hammer, but an
			// item with spaces of its own never matches this way.
			if (name.trim().equalsIgnoreCase(getItemAt(i)))
				found = i;
			}
		if (found < 0)
			{
			LOGGER.warn("No projection named '{}'", name);
			return false;
			}
		// JComboBox fires the SELECTED item event only when the selection actually changes.
		setSelectedIndex(found);
		return true;
	}

	/**
	 * @return name of the selected projection, or null
	 */
	public String getSelectedName()
	{
		Object o = getSelectedItem();
		return (o == null) ? null : o.toString();
	}
}
