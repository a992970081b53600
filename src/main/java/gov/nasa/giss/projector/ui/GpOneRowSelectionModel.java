/*
 * Pins a DefaultListSelectionModel to single selection: the constructor sets it, and the override
 * turns every later setSelectionMode call, including one from a table or list, into
 * SINGLE_SELECTION.
 */
package gov.nasa.giss.projector.ui;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

/**
 * Selection model that allows at most one selected row, whatever selection
 * mode is asked for later.
 */
@SuppressWarnings("serial")
public class GpOneRowSelectionModel extends DefaultListSelectionModel
{
	public GpOneRowSelectionModel()
	{
		super();
		super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/**
	 * Ignores the mode asked for: the selection stays single.
	 */
	@Override
	public void setSelectionMode(int selectionMode)
	{
		super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
}
