/*
 * Paints a table row-header cell as a label drawn over a vertical gradient, with colors and
 * borders taken from a TableHeaderTheme. Callers mark either a pressed range or a selected range
 * of rows through the setters. Each call of getTableCellRendererComponent then picks the row's
 * gradient and border colors from those ranges and from whether the table's window has focus, and
 * stores the gradient colors in fields that paintComponent reads. Because one instance serves
 * every row, painting uses whatever the last configuration call left behind. The theme also
 * decides the font style and whether the emphasized label UI is installed.
 */
package gov.nasa.giss.ui.table;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.ui.plaf.EmphasizedLabelUI;
import gov.nasa.giss.ui.table.TableHeaderTheme.ThemeKey;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.LabelUI;
import javax.swing.table.TableCellRenderer;

/**
 * Cell renderer for table row headers.
 */
public class RowHeaderRenderer extends JLabel implements TableCellRenderer {
    /**
     * UI class ID reported while emphasized; updateUI looks it up in UIManager and falls back to
     * EmphasizedLabelUI.createUI when nothing is registered under it.
     */
    private static final String EMPHASIZED_CLASS_ID = "EmphasizedLabelUI";

    private JTable table_;

    private TableHeaderTheme theme_;

    /**
     * Inclusive row range given as two endpoints in either order; -1 in either slot means there is
     * no range. The setters keep this and selectedRows_ from being set at the same time.
     */
    private int[] pressedRows_ = new int[] {-1, -1};

    private int[] selectedRows_ = new int[] {-1, -1};

    /**
     * Gradient end colors read by paintComponent; setTheme seeds them with the unselected colors
     * and each renderer call overwrites them for its row.
     */
    private Color topColor_;

    private Color bottomColor_;

    private boolean emphasized_;

    public RowHeaderRenderer() {
        this(TableHeaderTheme.getMacosGraphiteTheme());
    }

    public RowHeaderRenderer(TableHeaderTheme theme) {
        super("");
        // JLabel's constructor calls updateUI before this line, while emphasized_ is still false,
        // so the default label UI is installed; setTheme swaps in the emphasized UI.
        setTheme(theme);
        setOpaque(false);
    }

    /**
     * The given table, rather than the one passed to each renderer call, decides which window's
     * focus state is checked.
     */
    public RowHeaderRenderer(JTable table) {
        this();
        table_ = table;
    }

    public TableHeaderTheme getTheme() {
        return theme_;
    }

    /**
     * Besides storing the theme, this resets the gradient to its unselected colors and derives the
     * font from the look and feel's TableHeader.font with the theme's style. The UI is swapped
     * only when the emphasized flag actually changes.
     */
    public void setTheme(TableHeaderTheme theme) {
        theme_ = theme;

        topColor_ = theme_.getColor(ThemeKey.UNSELECTED_TOP_COLOR);
        bottomColor_ = theme_.getColor(ThemeKey.UNSELECTED_BOTTOM_COLOR);

        int fstyle = theme_.getInt(ThemeKey.FONT_STYLE);
        setFont(UIManager.getFont("TableHeader.font")
                .deriveFont(fstyle));
        boolean emphasized = theme_.getBoolean(ThemeKey.FONT_EMPHASIZED);
        if (emphasized != emphasized_) {
            // The old UI is uninstalled while getUIClassID still names it (Synth looks its
            // region up by that ID), then the UI for the new setting is installed.
            setUI((LabelUI) null);
            emphasized_ = emphasized;
            updateUI();
        }
    }

    @Override
    public void updateUI() {
        if (emphasized_) {
            if (UIManager.get(getUIClassID()) != null) {
                setUI((EmphasizedLabelUI) UIManager.getUI(this));
            } else {
                setUI(EmphasizedLabelUI.createUI(this));
            }
        } else {
            super.updateUI();
        }
    }

    @Override
    public String getUIClassID() {
        if (emphasized_) {
            return EMPHASIZED_CLASS_ID;
        } else {
            return super.getUIClassID();
        }
    }

    /**
     * Empties both ranges, so every row renders with the unselected colors.
     */
    public void clear() {
        pressedRows_[0] = -1;
        pressedRows_[1] = -1;
        selectedRows_[0] = -1;
        selectedRows_[1] = -1;
    }

    /**
     * Pressing a range cancels any selected range.
     */
    public void setPressedRows(int row0, int row1) {
        pressedRows_[0] = row0;
        pressedRows_[1] = row1;
        selectedRows_[0] = -1;
        selectedRows_[1] = -1;
    }

    /**
     * Returns the field itself, so writes to the array change what later renders show.
     */
    public int[] getSelectedRows() {
        return selectedRows_;
    }

    /**
     * Selecting a range cancels any pressed range; for example setSelectedRows(3, 1) highlights
     * rows 1 through 3.
     */
    public void setSelectedRows(int row0, int row1) {
        selectedRows_[0] = row0;
        selectedRows_[1] = row1;
        pressedRows_[0] = -1;
        pressedRows_[1] = -1;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int col) {
        // value must not be null, since toString is called on it.
        setText(value.toString());
        Window window = SwingUtilities.getWindowAncestor(table_ != null ? table_ : table);
        // Outside a window only the text is updated; the border and gradient colors stay as the
        // previous call left them.
        if (window == null) {
            return this;
        }
        boolean windowHasFocus = window.isFocused();

        /* Set the border on the component. */
        Color bcolor;
        bcolor = theme_.getColor(ThemeKey.BOTTOM_BORDER_COLOR);

        // Inner border: a 1-pixel left line colored by row state, then padding of 1 at the top and
        // 4 on each side before the text.
        Border leftSpacerBorder = BorderFactory.createCompoundBorder(BorderFactory
                .createMatteBorder(0, 1, 0, 0,
                        getLeftBorderColor(row, windowHasFocus)),
                BorderFactory.createEmptyBorder(1, 4, 0, 4));

        // Outer border: a 1-pixel bottom line in the theme's bottom border color and a 1-pixel
        // right line colored by row state.
        Border bottomRightBorder = BorderFactory
                .createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
                        bcolor), BorderFactory.createMatteBorder(0, 0, 0, 1,
                        getRightBorderColor(row, windowHasFocus)));

        setBorder(BorderFactory.createCompoundBorder(bottomRightBorder,
                leftSpacerBorder));

        // Stored for paintComponent, which must run after this call for the same row.
        topColor_ = getTopColor(row, windowHasFocus);
        bottomColor_ = getBottomColor(row, windowHasFocus);

        return this;
    }

    /**
     * An unfocused window always gets the unselected color; otherwise the checks go
     * pressed-and-selected, selected, pressed, then unselected. getBottomColor follows the same
     * order.
     */
    private Color getTopColor(int row, boolean windowHasFocus) {
        if (!windowHasFocus) {
            return theme_.getColor(ThemeKey.UNSELECTED_TOP_COLOR);
        }

        if (isSelectedRow(row) && isPressedRow(row)) {
            return theme_.getColor(ThemeKey.PRESSED_SELECTED_TOP_COLOR);
        } else if (isSelectedRow(row)) {
            return theme_.getColor(ThemeKey.SELECTED_TOP_COLOR);
        } else if (isPressedRow(row)) {
            return theme_.getColor(ThemeKey.PRESSED_UNSELECTED_TOP_COLOR);
        } else {
            return theme_.getColor(ThemeKey.UNSELECTED_TOP_COLOR);
        }

    }

    private Color getBottomColor(int row, boolean windowHasFocus) {
        if (!windowHasFocus) {
            return theme_.getColor(ThemeKey.UNSELECTED_BOTTOM_COLOR);
        }

        if (isSelectedRow(row) && isPressedRow(row)) {
            return theme_.getColor(ThemeKey.PRESSED_SELECTED_BOTTOM_COLOR);
        } else if (isSelectedRow(row)) {
            return theme_.getColor(ThemeKey.SELECTED_BOTTOM_COLOR);
        } else if (isPressedRow(row)) {
            return theme_.getColor(ThemeKey.PRESSED_UNSELECTED_BOTTOM_COLOR);
        } else {
            return theme_.getColor(ThemeKey.UNSELECTED_BOTTOM_COLOR);
        }

    }

    /**
     * Unlike the gradient, a selected row uses the same left color whether or not it is also
     * pressed.
     */
    private Color getLeftBorderColor(int row, boolean windowHasFocus) {
        if (!windowHasFocus) {
            return theme_.getColor(ThemeKey.LEFT_UNSELECTED_BORDER_COLOR);
        }

        if (isSelectedRow(row) && isPressedRow(row)) {
            return theme_.getColor(ThemeKey.LEFT_SELECTED_BORDER_COLOR);
        } else if (isSelectedRow(row)) {
            return theme_.getColor(ThemeKey.LEFT_SELECTED_BORDER_COLOR);
        } else if (isPressedRow(row)) {
            return theme_.getColor(ThemeKey.LEFT_PRESSED_UNSELECTED_BORDER_COLOR);
        } else {
            return theme_.getColor(ThemeKey.LEFT_UNSELECTED_BORDER_COLOR);
        }

    }

    /**
     * Only selection changes the right line; pressing alone leaves it at the unselected color.
     */
    private Color getRightBorderColor(int row, boolean windowHasFocus) {
        if (!windowHasFocus) {
            return theme_.getColor(ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR);
        }

        if (isSelectedRow(row)) {
            return theme_.getColor(ThemeKey.RIGHT_SELECTED_BORDER_COLOR);
        } else {
            return theme_.getColor(ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR);
        }

    }

    /**
     * Endpoints may come in either order: pressed rows (5, 2) match rows 2 through 5 inclusive,
     * exactly as (2, 5) does.
     */
    private boolean isPressedRow(int row) {
        if ((pressedRows_[0] == -1) || (pressedRows_[1] == -1)) {
            return false;
        }

        if (pressedRows_[1] < pressedRows_[0]) {
            return (row >= pressedRows_[1]) & (row <= pressedRows_[0]);
        }

        return (row >= pressedRows_[0]) & (row <= pressedRows_[1]);
    }

    private boolean isSelectedRow(int row) {
        if ((selectedRows_[0] == -1) || (selectedRows_[1] == -1)) {
            return false;
        }

        if (selectedRows_[1] < selectedRows_[0]) {
            return (row >= selectedRows_[1]) & (row <= selectedRows_[0]);
        }

        return (row >= selectedRows_[0]) & (row <= selectedRows_[1]);
    }

    @Override
    public void paintComponent(Graphics g) {
        // All drawing, the label text included, goes through this antialiased Graphics2D.
        Graphics2D g2d = GraphicUtils.createAntialiasedGfx(g);
        Paint paint = new GradientPaint(0.0f, 0.0f, topColor_, 0.0f,
                getHeight(), bottomColor_);
        g2d.setPaint(paint);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g2d);

        /* Release the antialiased graphics copy. */
        g2d.dispose();
    }

}
