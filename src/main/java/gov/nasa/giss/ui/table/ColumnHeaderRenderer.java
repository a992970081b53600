/*
 * Reuses RowHeaderRenderer's painting for column headers by mapping column ranges onto its pressed
 * and selected row ranges. It centres the text and, when the theme asks for it, swaps the label UI
 * for EmphasizedLabelUI. A renderer built without a table acts as a corner filler: as a cell it
 * only takes the value's text and returns without the row renderer's lookup.
 */
package gov.nasa.giss.ui.table;

import gov.nasa.giss.ui.plaf.EmphasizedLabelUI;
import gov.nasa.giss.ui.table.TableHeaderTheme.ThemeKey;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.LabelUI;

/**
 * Cell renderer for table column headers, and filler for the corners of a
 * table's scroll pane. Draws as RowHeaderRenderer does, with columns in place
 * of rows: a vertical gradient chosen by the pressed and selected state of the
 * column, a bottom line and left and right lines.
 */
public class ColumnHeaderRenderer extends RowHeaderRenderer {

	/** False for a corner filler, which has no table to look up window focus through. */
	private final boolean hasTable_;

	/**
	 * Creates a corner filler with the graphite theme: it paints the unselected gradient, and
	 * rendering it as a cell only sets its text.
	 */
	public ColumnHeaderRenderer() {
		this(null);
	}

	/**
	 * Creates renderer with the graphite theme.
	 * @param table Table whose window focus decides the colours
	 */
	public ColumnHeaderRenderer(JTable table) {
		super(table);
		hasTable_ = (table != null);
		setHorizontalAlignment(JLabel.CENTER);
	}

	/**
	 * Sets the theme and, unlike RowHeaderRenderer, installs the emphasized label UI at once
	 * when the theme asks for it.
	 */
	@Override
	public void setTheme(TableHeaderTheme theme) {
		super.setTheme(theme);
		// updateUI reads the theme back through getTheme, so it must run after super.setTheme has
		// stored the new one; the other order would install the old theme's UI.
		updateUI();
		repaint();
	}

	/**
	 * Installs the emphasized label UI when the theme asks for it, else the look and feel's.
	 * The theme is still null while JLabel's constructor calls this.
	 */
	@Override
	public void updateUI() {
		TableHeaderTheme theme = getTheme();
		// A null theme, as during construction, selects the look and feel's label UI.
		if ((theme != null) && theme.getBoolean(ThemeKey.FONT_EMPHASIZED)) {
			setUI(EmphasizedLabelUI.createUI(this));
		} else {
			setUI((LabelUI) UIManager.getUI(this));
		}
	}

	/**
	 * The plain label class ID, also when emphasized, so that look and feels that key label
	 * styles by it (Synth, GTK) can uninstall their UI when the emphasized one replaces it.
	 */
	@Override
	public String getUIClassID() {
		return "LabelUI";
	}

	public void setPressedColumns(int col0, int col1) {
		setPressedRows(col0, col1);
	}

	/**
	 * Returns a copy of the selected column range.
	 */
	public int[] getSelectedColumns() {
		return getSelectedRows().clone();
	}

	public void setSelectedColumns(int col0, int col1) {
		setSelectedRows(col0, col1);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {
		if (!hasTable_) {
			// A corner filler shows a null value as empty text.
			setText(value == null ? "" : value.toString());
			return this;
		}
		// The column index is passed as both the row and the column argument, so the row-based
		// pressed and selected ranges are matched against the column. A null value becomes an
		// empty string.
		return super.getTableCellRendererComponent(table, value == null ? "" : value,
				isSelected, hasFocus, col, col);
	}
}
