/*
 * Flattens a tree into table rows. rows_ holds the shown nodes in depth-first order and expanded_
 * holds the folders that show their children. rebuildRows recomputes rows_ from root_ after every
 * change of expansion, root visibility or tree. Row lookups and cell values read rows_, so reload
 * must run after the tree is edited before the rows reflect it. Expanding and collapsing compare
 * the row count before and after the rebuild to fire one insert or delete event for the rows just
 * below the node.
 */
package gov.nasa.giss.ui.treetable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeNode;

/******************************************************************************
 * Table model of a tree of TreeTableNodes. Each shown node is one row, in
 * depth-first order; the children of a node are shown while it is expanded.
 * Column 0 is the tree column: its class is TreeTableModel.class and its
 * value is the node itself. The other columns are String columns whose
 * values come from getValueAt(TreeTableNode, int).
 *
 * Expanding and collapsing fire row insert and delete events, so a JTable
 * keeps the selection of the rows that stay.
 *****************************************************************************/
public abstract class TreeTableModel extends AbstractTableModel {

    private final TreeTableNode root_;
    private boolean rootVisible_ = true;
    /**
     * Identity-based, so nodes are matched by reference and two distinct nodes that are equal are
     * tracked apart.
     */
    private final Set<TreeTableNode> expanded_ =
            Collections.newSetFromMap(new IdentityHashMap<TreeTableNode, Boolean>());
    /**
     * Cleared and refilled on every rebuild; never patched in place.
     */
    private final List<TreeTableNode> rows_ = new ArrayList<TreeTableNode>();

    /**
     * Creates model with the root shown and collapsed.
     * @param root root node
     */
    public TreeTableModel(TreeTableNode root) {
        if (root == null) {
            throw new IllegalArgumentException("Root cannot be null");
        }
        root_ = root;
        // With the root shown and nothing expanded, this gives one row, the root.
        rebuildRows();
    }

    public TreeTableNode getRoot() {
        return root_;
    }

    /**
     * Returns the value of a non-tree column for a node.
     * @param node row node
     * @param col model column, 1 or more
     */
    public abstract Object getValueAt(TreeTableNode node, int col);

    /**
     * Stores the value of a non-tree column. Does nothing unless overridden.
     * @param value new value
     * @param node row node
     * @param col model column, 1 or more
     */
    public void setValueAt(Object value, TreeTableNode node, int col) {
    }

    /**
     * Returns the horizontal alignment of a String column.
     * @return a SwingConstants alignment; LEADING unless overridden
     */
    public int getColumnAlignment(int col) {
        return SwingConstants.LEADING;
    }

    /**
     * Returns TreeTableModel.class for the tree column 0, String.class for
     * the others and Object.class for a column index below 0 (as asked for
     * when no column is being edited).
     */
    @Override
    public Class<?> getColumnClass(int col) {
        if (col < 0) {
            return Object.class;
        }
        // Column 0 reports TreeTableModel.class, so a JTable can choose the tree renderer and
        // editor by column class.
        return (col == 0) ? TreeTableModel.class : String.class;
    }

    @Override
    public int getRowCount() {
        return rows_.size();
    }

    /**
     * Returns the node for the tree column and getValueAt(node, col) for the
     * others.
     */
    @Override
    public Object getValueAt(int row, int col) {
        TreeTableNode node = getNodeForRow(row);
        if (node == null) {
            return null;
        }
        // Returns null for rows out of range; column 0 gives the node itself for the tree
        // renderer.
        return (col == 0) ? node : getValueAt(node, col);
    }

    /**
     * The tree cell is editable for folders (a click on it may toggle the
     * node) and for editable nodes; the cell editor decides which clicks
     * start editing.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        TreeTableNode node = getNodeForRow(row);
        if (node == null) {
            return false;
        }
        if (col == 0) {
            // Folders count as editable so clicks on them reach the editor; non-tree columns never
            // do here, even when setValueAt is overridden.
            return node.isEditable() || node.getAllowsChildren();
        }
        return false;
    }

    /**
     * A value for the tree column renames the node: it becomes the node's
     * user object.
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
        TreeTableNode node = getNodeForRow(row);
        if (node == null) {
            return;
        }
        if (col == 0) {
            // Column 0 of a non-editable node, such as a plain folder, stores nothing and fires no
            // event.
            if (!node.isEditable()) {
                return;
            }
            node.setUserObject(value);
        } else {
            setValueAt(value, node, col);
        }
        // The event fires only after the value was stored, for either column kind.
        fireTableCellUpdated(row, col);
    }

    /**
     * Returns the node shown in a row.
     * @return node, or null if row is out of range
     */
    public TreeTableNode getNodeForRow(int row) {
        if ((row < 0) || (row >= rows_.size())) {
            return null;
        }
        return rows_.get(row);
    }

    /**
     * Returns the row of a node.
     * @return row, or -1 if the node is not shown
     */
    public int getRowForNode(TreeTableNode node) {
        // A linear search by reference over the shown rows, so its cost grows with the row count.
        for (int i = 0; i < rows_.size(); i++) {
            if (rows_.get(i) == node) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the indentation level of a node: 0 for the top shown level.
     */
    public int getIndentLevel(TreeTableNode node) {
        if (node == null) {
            return 0;
        }
        int level = node.getLevel();
        // With the root hidden, the root's children have getLevel 1 and are shown at level 0; the
        // max keeps the root itself at 0.
        return rootVisible_ ? level : Math.max(0, level - 1);
    }

    public boolean isExpanded(TreeTableNode node) {
        return expanded_.contains(node);
    }

    /**
     * Returns true if the node in a row is expanded.
     */
    public boolean isExpanded(int row) {
        TreeTableNode node = getNodeForRow(row);
        return (node != null) && expanded_.contains(node);
    }

    /**
     * Expands a folder node. Its ancestors are not expanded, so its children
     * show only when the node itself is shown.
     */
    public void expandNode(TreeTableNode node) {
        // Null nodes, leaves and nodes already expanded are ignored, so the inserted range below
        // is never counted twice.
        if ((node == null) || !node.getAllowsChildren() || expanded_.contains(node)) {
            return;
        }
        // The row is looked up before the rebuild, while rows_ still matches what the table shows.
        int row = getRowForNode(node);
        expanded_.add(node);
        // Rows change only when the node is shown, or for a hidden root, whose row is -1, so its
        // children insert from row 0. A node at row 3 whose rebuild adds 2 rows gives inserted
        // rows 4 to 5. The added count includes descendants that were left expanded. A node that
        // is not shown is only marked, and its children appear once it is shown.
        if (row >= 0 || (node == root_ && !rootVisible_)) {
            int before = rows_.size();
            rebuildRows();
            int added = rows_.size() - before;
            if (added > 0) {
                fireTableRowsInserted(row + 1, row + added);
            }
        }
    }

    /**
     * Collapses a folder node, hiding its descendants.
     */
    public void collapseNode(TreeTableNode node) {
        if ((node == null) || !expanded_.contains(node)) {
            return;
        }
        int row = getRowForNode(node);
        expanded_.remove(node);
        // A node at row 3 whose 5 shown descendants disappear gives deleted rows 4 to 8; its
        // descendants keep their own expanded state for the next expansion.
        if (row >= 0 || (node == root_ && !rootVisible_)) {
            int before = rows_.size();
            rebuildRows();
            int removed = before - rows_.size();
            if (removed > 0) {
                fireTableRowsDeleted(row + 1, row + removed);
            }
        }
    }

    /**
     * Expands a collapsed node or collapses an expanded one.
     */
    public void toggleNode(TreeTableNode node) {
        // Uses the node overload of isExpanded; a null node is not expanded, and expandNode
        // ignores it.
        if (isExpanded(node)) {
            collapseNode(node);
        } else {
            expandNode(node);
        }
    }

    /**
     * Expands the node shown in a row.
     */
    public void expandNodeAtRow(int row) {
        expandNode(getNodeForRow(row));
    }

    public boolean isRootVisible() {
        return rootVisible_;
    }

    /**
     * Shows or hides the root row. A hidden root's children are shown at
     * the top level while the root is expanded.
     */
    public void setRootVisible(boolean visible) {
        // An unchanged setting rebuilds nothing and fires no event.
        if (visible == rootVisible_) {
            return;
        }
        rootVisible_ = visible;
        rebuildRows();
        // Every row may shift when the root row appears or vanishes, so the whole table is
        // reported as changed.
        fireTableDataChanged();
    }

    /**
     * Updates the rows after nodes were added to or removed from the tree.
     */
    public void reload() {
        // Forget expanded nodes that left the tree.
        expanded_.removeIf(n -> (n != root_) && (n.getRoot() != root_));
        rebuildRows();
        fireTableDataChanged();
    }

    private void rebuildRows() {
        rows_.clear();
        // A shown root is always row 0; a hidden root adds its children only while it is expanded,
        // and otherwise there are no rows at all.
        if (rootVisible_) {
            addRows(root_);
        } else if (expanded_.contains(root_)) {
            addChildRows(root_);
        }
    }

    private void addRows(TreeTableNode node) {
        rows_.add(node);
        if (expanded_.contains(node)) {
            addChildRows(node);
        }
    }

    private void addChildRows(TreeTableNode node) {
        int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            TreeNode child = node.getChildAt(i);
            // Children that are not TreeTableNodes are skipped together with their subtrees.
            if (child instanceof TreeTableNode) {
                addRows((TreeTableNode) child);
            }
        }
    }
}
