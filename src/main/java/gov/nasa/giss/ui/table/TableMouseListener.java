/*
 * Tracks one header drag at a time through anchor_ and lead_. mousePressed on a header starts the
 * drag and marks the pressed range on that header's renderer, and mouseDragged moves the lead.
 * mouseReleased orders the two ends, marks them selected and asks the GissTable to select them.
 * The one listener tells the body, column header and row header apart by event source. An anchor_
 * of -1 means no drag, so drags and releases without a header press are ignored.
 */
package gov.nasa.giss.ui.table;

import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.event.MouseInputAdapter;

/**
 * Mouse listener shared by a GissTable, its column header and its row header. Pressing or
 * dragging over header cells marks them pressed; releasing selects the whole columns or rows and
 * marks those header cells selected. A press in the table body clears the header marks.
 *
 * Column headers select only when the table allows column selection and more than one row, and
 * row headers only when it allows row selection, so a table limited to one row ignores header
 * clicks.
 */
public class TableMouseListener extends MouseInputAdapter {

	private final GissTable table_;

	/** Header cell where the press started, or -1 when no header drag is in progress. */
	private int anchor_ = -1;

	/** Header cell under the pointer during the drag. */
	private int lead_ = -1;

	public TableMouseListener(GissTable table) {
		table_ = table;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Cleared at every press, so a press in the body, or an ignored header press, leaves no
		// old drag for later events.
		anchor_ = -1;
		Object src = e.getSource();
		if (src == table_) {
			table_.clearColumnHeaders();
			table_.clearRowHeaders();
		} else if (src == table_.getTableHeader()) {
			JTableHeader header = table_.getTableHeader();
			// Ignores presses when columns cannot be selected, and presses while the header is
			// resizing a column, which leaves that gesture to the resize.
			if (!columnsSelectable() || header.getResizingColumn() != null) {
				return;
			}
			int col = header.columnAtPoint(e.getPoint());
			// columnAtPoint gives -1 when the point is outside every column.
			if (col < 0) {
				return;
			}
			anchor_ = col;
			lead_ = col;
			ColumnHeaderRenderer r = getColumnRenderer();
			if (r != null) {
				r.setPressedColumns(anchor_, lead_);
			}
			// Only one header shows marks at a time: a column press clears the row header's marks,
			// and a row press clears the column header's.
			table_.clearRowHeaders();
			table_.repaintHeaders();
		} else if (src == table_.getTableRowHeader()) {
			if (!table_.getRowSelectionAllowed()) {
				return;
			}
			int row = table_.getTableRowHeader().rowAtPoint(e.getPoint());
			if (row < 0) {
				return;
			}
			anchor_ = row;
			lead_ = row;
			RowHeaderRenderer r = getRowRenderer();
			if (r != null) {
				r.setPressedRows(anchor_, lead_);
			}
			table_.clearColumnHeaders();
			table_.repaintHeaders();
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (anchor_ < 0) {
			return;
		}
		Object src = e.getSource();
		if (src == table_.getTableHeader()) {
			JTableHeader header = table_.getTableHeader();
			if (header.getResizingColumn() != null) {
				return;
			}
			int col = header.columnAtPoint(e.getPoint());
			// A pointer outside every column keeps the last lead, so dragging past the end holds
			// the last column reached.
			if (col >= 0) {
				lead_ = col;
			}
			ColumnHeaderRenderer r = getColumnRenderer();
			if (r != null) {
				r.setPressedColumns(anchor_, lead_);
			}
			table_.repaintHeaders();
		} else if (src == table_.getTableRowHeader()) {
			int row = table_.getTableRowHeader().rowAtPoint(e.getPoint());
			if (row >= 0) {
				lead_ = row;
			}
			RowHeaderRenderer r = getRowRenderer();
			if (r != null) {
				r.setPressedRows(anchor_, lead_);
			}
			table_.repaintHeaders();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (anchor_ < 0) {
			return;
		}
		// The ends are put in order: anchor 5 and lead 2 give c0 2 and c1 5.
		int c0 = Math.min(anchor_, lead_);
		int c1 = Math.max(anchor_, lead_);
		Object src = e.getSource();
		// The drag ends here, before any check, so even an early return leaves no drag behind.
		anchor_ = -1;
		if (src == table_.getTableHeader()) {
			// A range reaching past the current column count selects nothing and also skips the
			// repaint.
			if (c1 >= table_.getColumnCount()) {
				return;
			}
			ColumnHeaderRenderer r = getColumnRenderer();
			if (r != null) {
				r.setSelectedColumns(c0, c1);
			}
			// The last column reached by the drag is the one scrolled to.
			if (lead_ == c0) {
				table_.selectColumns(c1, c0);
			} else {
				table_.selectColumns(c0, c1);
			}
		} else if (src == table_.getTableRowHeader()) {
			// A range reaching past the current row count selects nothing and skips the repaint,
			// as for columns.
			if (c1 >= table_.getRowCount()) {
				return;
			}
			RowHeaderRenderer r = getRowRenderer();
			if (r != null) {
				r.setSelectedRows(c0, c1);
			}
			// As for columns, the argument order puts last the row where the drag ended.
			if (lead_ == c0) {
				table_.selectRows(c1, c0);
			} else {
				table_.selectRows(c0, c1);
			}
		}
		table_.repaintHeaders();
	}

	private boolean columnsSelectable() {
		// Whole-column selection needs several rows selected at once, so SINGLE_SELECTION mode
		// turns header column selection off.
		return table_.getColumnSelectionAllowed()
				&& (table_.getSelectionModel().getSelectionMode()
						!= ListSelectionModel.SINGLE_SELECTION);
	}

	private ColumnHeaderRenderer getColumnRenderer() {
		// The renderer is looked up at the anchor cell, or at 0 when no drag is active. Any other
		// renderer type gives null, and the pressed and selected marks are then skipped.
		TableCellRenderer r = table_.getColumnHeaderRenderer(Math.max(anchor_, 0));
		return (r instanceof ColumnHeaderRenderer) ? (ColumnHeaderRenderer) r : null;
	}

	private RowHeaderRenderer getRowRenderer() {
		TableCellRenderer r = table_.getRowHeaderRenderer(Math.max(anchor_, 0));
		return (r instanceof RowHeaderRenderer) ? (RowHeaderRenderer) r : null;
	}
}
