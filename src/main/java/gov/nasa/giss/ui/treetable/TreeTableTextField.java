/*
 * Text field for editing a tree cell in place that leaves its left part unpainted. The getInsets
 * overrides, paintComponent and paintBorder all read the one offset, so a single setOffset call
 * moves the text start, the background fill and the border together.
 */
package gov.nasa.giss.ui.treetable;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.border.Border;

/******************************************************************************
 * Text field that edits the tree column of a TreeTable. It covers the whole
 * cell but is transparent left of its offset, so the disclosure triangle and
 * icon drawn there stay visible, and its text starts at the offset, where
 * the renderer draws the text.
 *****************************************************************************/
public class TreeTableTextField extends JTextField {

    private int offset_;

    public TreeTableTextField() {
        super();
        // Not opaque, so the superclass never fills the whole field; paintComponent fills only the
        // part right of the offset.
        setOpaque(false);
    }

    public int getOffset() {
        return offset_;
    }

    /**
     * Sets where the editable part starts.
     * @param x pixels from the left edge of the cell
     */
    public void setOffset(int x) {
        // Negative offsets clamp to 0; revalidate follows because the left inset, and with it the
        // preferred size, changes.
        offset_ = Math.max(0, x);
        revalidate();
        repaint();
    }

    @Override
    public Insets getInsets() {
        // Copied before the offset is added, so the Insets object the superclass returned is left
        // as it was.
        Insets ins = (Insets) super.getInsets().clone();
        ins.left += offset_;
        return ins;
    }

    @Override
    public Insets getInsets(Insets insets) {
        // The result is a fresh copy, not the passed object, for the same reason.
        Insets ins = (Insets) super.getInsets(insets).clone();
        ins.left += offset_;
        return ins;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(offset_, 0, getWidth() - offset_, getHeight());
        super.paintComponent(g);
    }

    @Override
    protected void paintBorder(Graphics g) {
        Border b = getBorder();
        if (b != null) {
            b.paintBorder(this, g, offset_, 0, getWidth() - offset_, getHeight());
        }
    }
}
