/*
 * A one-column JTable showing one label per row of another table, kept in step with it. Its row
 * height is copied at construction and on every "rowHeight" change of that table. Its column width
 * is refitted to the widest rendered label when its model changes and when it is added to a
 * window. It takes no focus and selects no rows itself.
 */
package gov.nasa.giss.ui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;

/**
 * Single-column table of row labels, meant for JScrollPane.setRowHeaderView beside the table it
 * labels. Its cells are drawn by a RowHeaderRenderer, and its row height follows that table.
 */
public class TableRowHeader extends JTable {

	private final JTable table_;

	/**
	 * Creates row header.
	 * @param table Table whose rows are labelled
	 * @param model One label per row of table
	 */
	public TableRowHeader(JTable table, TableRowHeaderModel model) {
		super(model);
		table_ = table;
		// Object is the fallback for the model's String column, as JTable has no String renderer.
		setDefaultRenderer(Object.class, new RowHeaderRenderer(this));
		// No cell gaps and no grid lines, so only what the renderer paints separates the labels.
		setIntercellSpacing(new Dimension());
		setShowGrid(false);
		setFocusable(false);
		setRowSelectionAllowed(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getTableHeader().setReorderingAllowed(false);
		// The same row height as the table, so each label sits level with its row.
		setRowHeight(table_.getRowHeight());

		// Copies each later row height change of the table; this listener is never removed here.
		PropertyChangeListener l = e -> setRowHeight(table_.getRowHeight());
		table_.addPropertyChangeListener("rowHeight", l);
		fitColumnWidth();
	}

	/**
	 * Returns the table whose rows are labelled.
	 */
	public JTable getTable() {
		return table_;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// JTable's constructor gets here before the renderers and table_ are set.
		if ((table_ != null) && (getDefaultRenderer(Object.class) instanceof RowHeaderRenderer)) {
			fitColumnWidth();
		}
	}

	/**
	 * Fits the column again once in a window: only then does the renderer add its borders.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		fitColumnWidth();
	}

	/**
	 * Sets the column width to the widest label.
	 */
	private void fitColumnWidth() {
		if (getColumnCount() < 1) {
			return;
		}
		// 20 pixels is the smallest width, which also applies to an empty model.
		int width = 20;
		TableCellRenderer r = getDefaultRenderer(Object.class);
		for (int row = 0; row < getRowCount(); row++) {
			Object v = getValueAt(row, 0);
			// Each label is rendered as an unselected, unfocused cell, with null shown as empty,
			// and measured by its preferred width.
			Component c = r.getTableCellRendererComponent(this, v == null ? "" : v,
					false, false, row, 0);
			width = Math.max(width, c.getPreferredSize().width);
		}
		getColumnModel().getColumn(0).setPreferredWidth(width);
		// The viewport width equals the column width, so a scroll pane's row header area is
		// exactly as wide as the labels; the height is taken from the table.
		setPreferredScrollableViewportSize(new Dimension(width, table_.getPreferredScrollableViewportSize().height));
		revalidate();
	}
}
