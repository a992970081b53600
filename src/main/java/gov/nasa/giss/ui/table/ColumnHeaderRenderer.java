package gov.nasa.giss.ui.table;

import gov.nasa.giss.ui.plaf.EmphasizedLabelUI;
import gov.nasa.giss.ui.table.TableHeaderTheme.ThemeKey;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Cell renderer for table column headers, and filler for the corners of a
 * table's scroll pane. Mirrors RowHeaderRenderer: a vertical gradient chosen
 * by the pressed and selected state of the column, a bottom line and left and
 * right lines.
 */
public class ColumnHeaderRenderer extends JLabel implements TableCellRenderer {

	private JTable table_;

	private TableHeaderTheme theme_;

	/**
	 * Inclusive column ranges given as two endpoints in either order; -1 in either slot means no
	 * columns. setPressedColumns and setSelectedColumns each clear the other range.
	 */
	private final int[] pressedCols_ = new int[] {-1, -1};

	private final int[] selectedCols_ = new int[] {-1, -1};

	private Color topColor_;

	private Color bottomColor_;

	private boolean emphasized_;

	/**
	 * Creates renderer with the graphite theme; window focus is looked up through the table being
	 * rendered.
	 */
	public ColumnHeaderRenderer() {
		this(null);
	}

	/**
	 * Creates renderer with the graphite theme.
	 * @param table Table whose window focus decides the colours; null to use the rendered table
	 */
	public ColumnHeaderRenderer(JTable table) {
		super("");
		table_ = table;
		setHorizontalAlignment(JLabel.CENTER);
		setTheme(TableHeaderTheme.getMacosGraphiteTheme());
		setOpaque(false);
	}

	public TableHeaderTheme getTheme() {
		return theme_;
	}

	/**
	 * Sets the theme. The unselected colours are used until a cell is rendered, so a renderer
	 * used as a corner component paints the unselected gradient.
	 */
	public void setTheme(TableHeaderTheme theme) {
		theme_ = theme;
		topColor_ = theme_.getColor(ThemeKey.UNSELECTED_TOP_COLOR);
		bottomColor_ = theme_.getColor(ThemeKey.UNSELECTED_BOTTOM_COLOR);

		int fstyle = theme_.getInt(ThemeKey.FONT_STYLE);
		setFont(UIManager.getFont("TableHeader.font").deriveFont(fstyle));

		boolean emphasized = theme_.getBoolean(ThemeKey.FONT_EMPHASIZED);
		if (emphasized != emphasized_) {
			emphasized_ = emphasized;
			updateUI();
		}
		repaint();
	}

	@Override
	public void updateUI() {
		if (emphasized_) {
			setUI(EmphasizedLabelUI.createUI(this));
		} else {
			super.updateUI();
		}
	}

	public void clear() {
		pressedCols_[0] = -1;
		pressedCols_[1] = -1;
		selectedCols_[0] = -1;
		selectedCols_[1] = -1;
	}

	public void setPressedColumns(int col0, int col1) {
		pressedCols_[0] = col0;
		pressedCols_[1] = col1;
		selectedCols_[0] = -1;
		selectedCols_[1] = -1;
	}

	/**
	 * Returns a copy of the selected column range.
	 */
	public int[] getSelectedColumns() {
		return selectedCols_.clone();
	}

	public void setSelectedColumns(int col0, int col1) {
		selectedCols_[0] = col0;
		selectedCols_[1] = col1;
		pressedCols_[0] = -1;
		pressedCols_[1] = -1;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {
		setText(value == null ? "" : value.toString());
		Window window = SwingUtilities.getWindowAncestor(table_ != null ? table_ : table);
		// Without a window, or in an unfocused one, every column draws unselected.
		boolean active = (window != null) && window.isFocused();
		boolean selected = active && inRange(selectedCols_, col);
		boolean pressed = active && inRange(pressedCols_, col);

		Color left;
		Color right;
		if (selected) {
			topColor_ = theme_.getColor(pressed ? ThemeKey.PRESSED_SELECTED_TOP_COLOR
					: ThemeKey.SELECTED_TOP_COLOR);
			bottomColor_ = theme_.getColor(pressed ? ThemeKey.PRESSED_SELECTED_BOTTOM_COLOR
					: ThemeKey.SELECTED_BOTTOM_COLOR);
			left = theme_.getColor(ThemeKey.LEFT_SELECTED_BORDER_COLOR);
			right = theme_.getColor(ThemeKey.RIGHT_SELECTED_BORDER_COLOR);
		} else if (pressed) {
			topColor_ = theme_.getColor(ThemeKey.PRESSED_UNSELECTED_TOP_COLOR);
			bottomColor_ = theme_.getColor(ThemeKey.PRESSED_UNSELECTED_BOTTOM_COLOR);
			left = theme_.getColor(ThemeKey.LEFT_PRESSED_UNSELECTED_BORDER_COLOR);
			right = theme_.getColor(ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR);
		} else {
			topColor_ = theme_.getColor(ThemeKey.UNSELECTED_TOP_COLOR);
			bottomColor_ = theme_.getColor(ThemeKey.UNSELECTED_BOTTOM_COLOR);
			left = theme_.getColor(ThemeKey.LEFT_UNSELECTED_BORDER_COLOR);
			right = theme_.getColor(ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR);
		}

		Border leftSpacer = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 1, 0, 0, left),
				BorderFactory.createEmptyBorder(1, 4, 0, 4));
		Border bottomRight = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0,
						theme_.getColor(ThemeKey.BOTTOM_BORDER_COLOR)),
				BorderFactory.createMatteBorder(0, 0, 0, 1, right));
		setBorder(BorderFactory.createCompoundBorder(bottomRight, leftSpacer));
		return this;
	}

	/**
	 * Endpoints are inclusive and may come in either order.
	 */
	private static boolean inRange(int[] range, int col) {
		if ((range[0] == -1) || (range[1] == -1)) {
			return false;
		}
		return (col >= Math.min(range[0], range[1])) && (col <= Math.max(range[0], range[1]));
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setPaint(new GradientPaint(0f, 0f, topColor_, 0f, getHeight(), bottomColor_));
		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.dispose();
		super.paintComponent(g);
	}
}
