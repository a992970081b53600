/*
 * Adapts the shared overlay list to a two-column JTable model and reads every cell straight from
 * the list, keeping no copy. A listener added in the constructor turns list events into table
 * events. It sends exact row events when they arrive on the event thread and a full data change
 * when they arrive on any other thread.
 */
package gov.nasa.giss.projector.prefsui;

import gov.nasa.giss.map.overlay.OverlayResourceList;
import gov.nasa.giss.projector.util.GpUtils;
import gov.nasa.giss.util.ResourceListEntry;

import java.awt.EventQueue;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of the overlay library: one row per entry of the shared overlay list
 * (GpUtils.getOverlayResourceList()), in the list's order, so a table row is also the list index.
 * The columns are the overlay's name and where it lives. Additions and removals in the list, from
 * here or from anywhere else in the program, are passed on to the table.
 */
@SuppressWarnings("serial")
public class GpOverlayLibTableModel extends AbstractTableModel
{
	private static final String[] COLUMN_NAMES = { "Overlay", "Location" };

	private final OverlayResourceList list_;

	public GpOverlayLibTableModel()
	{
		list_ = GpUtils.getOverlayResourceList();
		list_.addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e)
			{
				// Row-range events are exact only on the event thread, where the table reads the
				// list right after them.
				if (EventQueue.isDispatchThread()) {
					fireTableRowsInserted(e.getIndex0(), e.getIndex1());
				} else {
					// By the time the event thread runs this, the list may have changed again.
					EventQueue.invokeLater(() -> fireTableDataChanged());
				}
			}

			@Override
			public void intervalRemoved(ListDataEvent e)
			{
				if (EventQueue.isDispatchThread()) {
					fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
				} else {
					EventQueue.invokeLater(() -> fireTableDataChanged());
				}
			}

			@Override
			public void contentsChanged(ListDataEvent e)
			{
				if (EventQueue.isDispatchThread()) {
					fireTableDataChanged();
				} else {
					EventQueue.invokeLater(() -> fireTableDataChanged());
				}
			}
		});
	}

	@Override
	public int getRowCount()
	{
		// The list's size is read on every call, never cached, so the row count always follows the
		// list.
		return list_.getSize();
	}

	@Override
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return String.class;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		// The list can shrink between the table's row count and this call.
		if (row < 0 || row >= list_.getSize()) {
			// A blank cell for a row that has vanished lets the table paint without an index
			// error.
			return "";
		}
		if (column == 0) {
			return list_.getName(row);
		}
		// Any column other than 0 is treated as the location column.
		return describe(list_.getLocType(row));
	}

	private static String describe(ResourceListEntry.LocType loctype)
	{
		// Location types other than BUILTIN and USERLIB are shown as "Other".
		switch (loctype) {
			case BUILTIN:
				return "Built-in";
			case USERLIB:
				return "Library";
			default:
				return "Other";
		}
	}
}
