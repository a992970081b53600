/*
 * Edits the tree column's text in a TreeTableTextField shifted right to where the renderer draws
 * the node's text. It also decides from mouse events whether a click starts editing, toggles a
 * node or does nothing, using the renderer's positions for the disclosure triangle, icon and text.
 */
package gov.nasa.giss.ui.treetable;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

/******************************************************************************
 * Component used to edit cells within TreeTable instances.
 *****************************************************************************/
public class TreeTableCellEditor extends DefaultCellEditor {
    private TreeTable       ttable_;
    private TreeTableCellRenderer renderer_;

    public TreeTableCellEditor(TreeTable ttable, TreeTableCellRenderer renderer) {
        super(new TreeTableTextField());
        ttable_ = ttable;
        renderer_ = renderer;
    }

    public Component getTableCellEditorComponent(JTable table,
            Object value, boolean isSelected, int row, int col)
    {
        // The text offset is recomputed for each edited row, since the renderer computes it per
        // node.
        Component component =
                super.getTableCellEditorComponent(table, value, isSelected, row, col);

        TreeTableModel tmodel = ttable_.getTreeTableModel();
        TreeTableNode node = tmodel.getNodeForRow(row);
        int textX = renderer_.getTextX(ttable_, node, null);

        ((TreeTableTextField) getComponent()).setOffset(textX);
        return component;
    }

    public boolean isCellEditable(EventObject e) {
        // A null event, as from a programmatic editCellAt, always allows editing.
        if (e == null)
            return true;
        // Key and other non-mouse events never start editing.
        if (!(e instanceof MouseEvent))
            return false;
        MouseEvent me = (MouseEvent) e;
        if ((me.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
            return false;
        }

        TreeTableNode node = ttable_.getNodeForPoint(me.getPoint());
        if (node == null) { return false; }

        // See if the user clicked on the icon or the disclosure triangle.
        int x = me.getX();
        int isize = ttable_.getColumnCount();
        TreeTableModel model = ttable_.getTreeTableModel();

        // The checks run on the first tree-typed column; a click left of its triangle moves on to
        // later columns and ends with no edit.
        for (int col = 0; col < isize; ++col) {
            if (ttable_.getColumnClass(col) != TreeTableModel.class) {
                continue;
            }

            int discloseX = renderer_.getDisclosureX(ttable_, node, null);
            int iconX = renderer_.getIconX(ttable_, node, null);

            // Any modifier set other than plain button 1 ends the decision here: only Alt with
            // button 1, past the icon on an editable node, starts editing.
            if (me.getModifiers() != InputEvent.BUTTON1_MASK) {
                // Alt-click on the text of an editable node starts editing.
                if (me.getModifiers() == (InputEvent.ALT_MASK|InputEvent.BUTTON1_MASK)) {
                    if (node.isEditable() && (x > iconX)) {
                        return true;
                    }
                }

                return false;
            }

            if (!node.getAllowsChildren()) { return false; }

            // A plain click at or right of the triangle toggles the node, except a single click on
            // the icon or text. With discloseX 20 and iconX 36, a click at 25 toggles, a single
            // click at 40 does nothing and a double click at 40 toggles; toggling never starts
            // editing.
            if (x >= discloseX) {
                if ((x >= iconX)
                        && (me.getClickCount() <= 1)) {
                    return false;
                }

                model.toggleNode(node);
                ttable_.repaint();
                return false;
            }
        }

        return false;
    }
}
