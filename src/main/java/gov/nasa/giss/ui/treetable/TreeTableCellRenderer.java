/*
 * Paints one cell of a tree table's tree column. getTableCellRendererComponent stores the node,
 * text, depth, expanded and selected state in fields, and getPreferredSize and paintComponent draw
 * from those. Each size query or paint must therefore follow that call for the same cell. Every
 * horizontal position comes from the same constants through textX, and getDisclosureX, getIconX
 * and getTextX give those same values for code that must line up with the painting.
 */
package gov.nasa.giss.ui.treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/******************************************************************************
 * Renderer of the tree column of a TreeTable. From left to right it paints
 * the indentation for the node's depth, a disclosure triangle for folder
 * nodes (pointing right when collapsed and down when expanded), the node's
 * icon and its text.
 *
 * The x positions returned by getDisclosureX, getIconX and getTextX are in
 * cell coordinates, so the cell editor and drag markers can line up with
 * what is painted.
 *****************************************************************************/
public class TreeTableCellRenderer extends JComponent implements TableCellRenderer {

    /** Blank space left of the top level. */
    private static final int LEFT_PAD = 4;
    /** Indentation per level. */
    private static final int INDENT = 16;
    /** Width of the disclosure triangle's area. */
    private static final int DISCLOSURE_W = 14;
    /** Size of the painted triangle. */
    private static final int TRIANGLE = 8;
    /** Gap after the icon. */
    private static final int ICON_GAP = 4;

    /**
     * The colour of an unselected row's triangle; a selected row draws the triangle in the
     * selection foreground.
     */
    private static final Color TRIANGLE_COLOR = new Color(0x6e6e6e);

    /**
     * These start as the look and feel's tree icons and may be null; a null icon is neither
     * painted nor counted in the icon column width.
     */
    private Icon leafIcon_;
    private Icon closedIcon_;
    private Icon openIcon_;

    /* State of the cell being painted. */
    private TreeTableNode node_;
    /**
     * Starts empty, so a size query before the first cell has no text to measure.
     */
    private String text_ = "";
    private int level_;
    private boolean expanded_;
    private boolean selected_;

    public TreeTableCellRenderer() {
        leafIcon_ = UIManager.getIcon("Tree.leafIcon");
        closedIcon_ = UIManager.getIcon("Tree.closedIcon");
        openIcon_ = UIManager.getIcon("Tree.openIcon");
        // Opaque, so paintComponent fills the cell with the colours the table chose.
        setOpaque(true);
    }

    public void setLeafIcon(Icon icon) {
        leafIcon_ = icon;
    }

    public void setClosedIcon(Icon icon) {
        closedIcon_ = icon;
    }

    public void setOpenIcon(Icon icon) {
        openIcon_ = icon;
    }

    /**
     * Returns the x of the disclosure triangle's area for a node.
     * @param table table that shows the node
     * @param node row node; null counts as the top level
     * @param g unused; may be null
     */
    public int getDisclosureX(JTable table, TreeTableNode node, Graphics g) {
        // Level 2 gives 4 + 16 × 2 = 36.
        return LEFT_PAD + INDENT * getLevel(table, node);
    }

    /**
     * Returns the x of the icon for a node.
     * @param g unused; may be null
     */
    public int getIconX(JTable table, TreeTableNode node, Graphics g) {
        // Level 2 gives 36 + 14 = 50.
        return getDisclosureX(table, node, g) + DISCLOSURE_W;
    }

    /**
     * Returns the x where the text of a node starts.
     * @param g unused; may be null
     */
    public int getTextX(JTable table, TreeTableNode node, Graphics g) {
        return textX(getLevel(table, node));
    }

    /**
     * The x where the text starts at a depth: past the indentation, the disclosure area and
     * the icon column.
     */
    private int textX(int level) {
        int w = getIconWidth();
        // Level 2 with 16-pixel icons gives 4 + 32 + 14 + 16 + 4 = 70; with no icons at all, the
        // text starts right after the disclosure area at 50.
        return LEFT_PAD + INDENT * level + DISCLOSURE_W + (w > 0 ? w + ICON_GAP : 0);
    }

    /**
     * Widest of the three icons, so text of all nodes at one level lines up.
     */
    private int getIconWidth() {
        // The widest of the three icons; null icons add nothing, and with all three null the
        // result is 0 and textX leaves out the gap.
        int w = 0;
        if (leafIcon_ != null) {
            w = Math.max(w, leafIcon_.getIconWidth());
        }
        if (closedIcon_ != null) {
            w = Math.max(w, closedIcon_.getIconWidth());
        }
        if (openIcon_ != null) {
            w = Math.max(w, openIcon_.getIconWidth());
        }
        return w;
    }

    private static int getLevel(JTable table, TreeTableNode node) {
        // A null node, or a table that is not a TreeTable, puts the cell at the top level.
        if ((node == null) || !(table instanceof TreeTable)) {
            return 0;
        }
        return ((TreeTable) table).getTreeTableModel().getIndentLevel(node);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int col) {
        // The tree column's value is normally the node itself; any other value falls back to the
        // TreeTable's node for that row.
        node_ = (value instanceof TreeTableNode) ? (TreeTableNode) value : null;
        if ((node_ == null) && (table instanceof TreeTable)) {
            node_ = ((TreeTable) table).getNodeForRow(row);
        }
        // String.valueOf uses the node's toString; without a node the value's own text is shown,
        // and null shows as empty.
        text_ = (node_ != null) ? String.valueOf(node_)
                : (value == null ? "" : value.toString());
        level_ = getLevel(table, node_);
        // The expanded state is asked of the TreeTable by row; other tables always draw nodes as
        // collapsed.
        expanded_ = (table instanceof TreeTable) && ((TreeTable) table).isExpanded(row);
        selected_ = isSelected;
        setFont(table.getFont());
        // Selected cells take the table's selection colours, others its normal ones.
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }

    private Icon getNodeIcon() {
        // A null node and nodes that allow no children get the leaf icon; folders get the open or
        // closed icon by expanded state.
        if ((node_ == null) || !node_.getAllowsChildren()) {
            return leafIcon_;
        }
        return expanded_ ? openIcon_ : closedIcon_;
    }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int x = textX(level_);
        Icon icon = getNodeIcon();
        // With level 0, 16-pixel icons and 40-pixel-wide text, x is 4 + 14 + 16 + 4 = 38, so the
        // width is 38 + 40 + 4 = 82. The height is the taller of the font line and the icon, plus
        // 2.
        int h = Math.max(fm.getHeight(), icon == null ? 0 : icon.getIconHeight());
        return new Dimension(x + fm.stringWidth(text_) + 4, h + 2);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy, so the hints, colour and font set below do not leak into the caller's
        // Graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        int w = getWidth();
        int h = getHeight();
        if (isOpaque()) {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, w, h);
        }

        // The same positions that getDisclosureX, getIconX and getTextX return for this level.
        int dx = LEFT_PAD + INDENT * level_;
        int ix = dx + DISCLOSURE_W;
        int tx = textX(level_);

        if ((node_ != null) && node_.getAllowsChildren()) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(selected_ ? getForeground() : TRIANGLE_COLOR);
            // The triangle is centred in the disclosure area; TRIANGLE 8 gives a half-size t of 4.
            int cx = dx + DISCLOSURE_W / 2;
            int cy = h / 2;
            int t = TRIANGLE / 2;
            Polygon p = new Polygon();
            // With t 4, the expanded triangle has points (cx-4, cy-2), (cx+4, cy-2) and (cx,
            // cy+4), pointing down. The collapsed one has (cx-2, cy-4), (cx+4, cy) and (cx-2,
            // cy+4), pointing right.
            if (expanded_) {
                p.addPoint(cx - t, cy - t / 2);
                p.addPoint(cx + t, cy - t / 2);
                p.addPoint(cx, cy + t);
            } else {
                p.addPoint(cx - t / 2, cy - t);
                p.addPoint(cx + t, cy);
                p.addPoint(cx - t / 2, cy + t);
            }
            g2.fillPolygon(p);
        }

        Icon icon = getNodeIcon();
        if (icon != null) {
            // The icon is centred vertically: a cell height of 20 and a 16-pixel icon give y 2.
            icon.paintIcon(this, g2, ix, (h - icon.getIconHeight()) / 2);
        }

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(getFont());
        g2.setColor(getForeground());
        FontMetrics fm = g2.getFontMetrics();
        // Centres the font line in the cell: a height of 20, font height 16 and ascent 12 give a
        // baseline of 2 + 12 = 14.
        int ty = (h - fm.getHeight()) / 2 + fm.getAscent();
        g2.drawString(text_, tx, ty);
        g2.dispose();
    }
}
