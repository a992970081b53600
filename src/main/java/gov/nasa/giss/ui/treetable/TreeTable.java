/*
 * Presents a hierarchical TreeTableModel as a single-selection table, with one column drawn by a
 * tree renderer and edited through TreeTableCellEditor. Mouse and keyboard handlers turn user
 * input into TreeTableEvents sent to registered TreeTableListeners: selections, double clicks and
 * popup requests go through fireSelectionMade, and deletions go through fireRemovalRequested. The
 * arrow keys also expand or collapse nodes in the model. Row and node lookups go through the
 * model, which maps the visible rows to nodes.
 */
package gov.nasa.giss.ui.treetable;

import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.event.TreeTableEvent;
import gov.nasa.giss.ui.event.TreeTableListener;
import gov.nasa.giss.ui.table.GissTable;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.invoke.MethodHandles;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************************************
 * Table implementation that acts like a tree.
 *****************************************************************************/
public class TreeTable extends GissTable {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Guards listener registration; the fire methods read a snapshot array from listenerList
     * without taking it.
     */
    private final Object lock_ = new Object();
    /**
     * The renderer and its editor are replaced together by setTreeTableCellRenderer, so the editor
     * always uses the current renderer's geometry.
     */
    private TreeTableCellRenderer ttCellRenderer_;
    private TreeTableCellEditor ttCellEditor_;

    private TreeTableModel ttModel_;
    /**
     * Keystroke bound to the look and feel's cut action in the ancestor input map, or null when
     * there is no such binding; found once in addListeners.
     */
    private KeyStroke cutKS_;

    /**
     * The model is installed before the renderer setup and the alignment loop, because both read
     * column classes through it.
     */
    public TreeTable(TreeTableModel model) {
        ttModel_ = model;
        super.setModel(model);
        addListeners();
        ListSelectionModel lsm = getSelectionModel();
        lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setTreeTableCellRenderer(new TreeTableCellRenderer());

        /*
         * Give String columns a renderer that honours the model's column
         * alignment.
         */
        TableColumnModel tcm = getColumnModel();
        // The column count comes from the column model JTable built from the tree model.
        int ccount = tcm.getColumnCount();
        for (int i = 0; i < ccount; i++) {
            Class<?> c = model.getColumnClass(i);
            if (c == String.class) {
                DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
                tcr.setHorizontalAlignment(model.getColumnAlignment(i));
                tcm.getColumn(i).setCellRenderer(tcr);
            }
        }

        // Rows are 3 pixels taller than the default height.
        setRowHeight(getRowHeight() + 3);
        getColumnModel().setColumnSelectionAllowed(false);

        // No column reordering for treetables.
        getTableHeader().setReorderingAllowed(false);
        // The node at row 0 is expanded before the root is hidden.
        expandNodeAtRow(0);
        ttModel_.setRootVisible(false);
    }

    private void addListeners() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                LOGGER.trace("");

                // Popup triggers are checked on both press and release because platforms report
                // them on different events.
                if (e.isPopupTrigger()) {
                    doPopup(e);
                } else {
                    Point p = e.getPoint();
                    TreeTableNode node = getNodeForPoint(p);
                    // A press reports click count 0, which maps to a plain selection; a double
                    // click therefore gives plain selections on the presses and a double-click
                    // event from mouseClicked.
                    fireSelectionMade(node, 0,
                            e.getModifiers(), e.getPoint());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                LOGGER.trace("");

                if (e.isPopupTrigger()) {
                    doPopup(e);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                Point p = e.getPoint();
                LOGGER.trace("{}", p);

                TreeTableNode node = getNodeForPoint(p);
                fireSelectionMade(node, e.getClickCount(), e.getModifiers(),
                        e.getPoint());
            }

            private void doPopup(MouseEvent e) {
                Point p = e.getPoint();
                TreeTableNode node = getNodeForPoint(p);
                // Popups are reported only over a row, whereas a plain press on empty space still
                // fires with a null node.
                if (node == null) {
                    return;
                }
                // A click count of -1 marks a popup request.
                fireSelectionMade(node, -1,
                        e.getModifiers(), e.getPoint());
            }
        });

        // Finds which ActionMap key holds the shared cut action, then which keystroke in the
        // ancestor input map names that key, so removal follows whatever cut shortcut the look and
        // feel binds.
        Action cut = TransferHandler.getCutAction();
        ActionMap am = getActionMap();
        Object cutKey = null;

        for (Object key : am.allKeys()) {
            Action a = am.get(key);
            if (a == cut) {
                cutKey = key;
                break;
            }
        }

        InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        for (KeyStroke ks : im.allKeys()) {
            Object o = im.get(ks);

            // If no action key was found, cutKey is null, nothing equals it and cutKS_ stays null,
            // leaving only Delete and Backspace.
            if (o.equals(cutKey)) {
                cutKS_ = ks;
                break;
            }
        }

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // node is null when no row is selected, and listeners receive it as is.
                TreeTableNode node = getSelectedNode();

                KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);

                // Delete or the cut shortcut asks listeners to remove the selected node; the model
                // itself is not changed here.
                if (((cutKS_ != null) && ks.equals(cutKS_))
                        || (e.getKeyCode() == KeyEvent.VK_DELETE)) {
                    fireRemovalRequested(node, e.getModifiers());
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                TreeTableNode node = getSelectedNode();

                // Up and Down are handled on release, after the press has moved the selection, so
                // the event carries the new row's node as a single-click selection with no point.
                if ((e.getKeyCode() == KeyEvent.VK_DOWN)
                        || (e.getKeyCode() == KeyEvent.VK_UP)) {
                    fireSelectionMade(node, 1, e.getModifiers(), null);
                } else if ((e.getKeyCode() == KeyEvent.VK_LEFT)
                        || (e.getKeyCode() == KeyEvent.VK_KP_LEFT)) {
                    // Left collapses and Right expands only nodes that can have children; the
                    // table repaints either way.
                    if ((node != null) && node.getAllowsChildren()) {
                        ttModel_.collapseNode(node);
                    }
                    repaint();
                } else if ((e.getKeyCode() == KeyEvent.VK_RIGHT)
                        || (e.getKeyCode() == KeyEvent.VK_KP_RIGHT)) {
                    if ((node != null) && node.getAllowsChildren()) {
                        ttModel_.expandNode(node);
                    }
                    repaint();
                }

                // Delete already fired on press; Backspace fires only here.
                if ((e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
                        && (e.getModifiers() == 0)) {
                    fireRemovalRequested(node, e.getModifiers());
                }

                KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);
                if ((cutKS_ != null) && ks.equals(cutKS_)) {
                    fireRemovalRequested(node, e.getModifiers());
                }
            }
        });
    }

    /**
     * Creates an editor bound to the new renderer and installs both on the first column whose
     * class is TreeTableModel; other columns keep their renderers.
     */
    public void setTreeTableCellRenderer(TreeTableCellRenderer ttcr) {
        ttCellRenderer_ = ttcr;
        ttCellEditor_ = new TreeTableCellEditor(this, ttCellRenderer_);

        TableColumnModel tcm = getColumnModel();
        int ccount = tcm.getColumnCount();

        for (int i = 0; i < ccount; i++) {
            Class<?> c = ttModel_.getColumnClass(i);
            if (c == TreeTableModel.class) {
                tcm.getColumn(i).setCellRenderer(ttCellRenderer_);
                tcm.getColumn(i).setCellEditor(ttCellEditor_);
                break;
            }
        }
    }

    public TreeTableModel getTreeTableModel() {
        return ttModel_;
    }

    /**
     * Scrolls the node's row into view, and the row after it when there is one; a node with no row
     * (-1) is ignored.
     */
    public void makeNodeVisible(TreeTableNode node) {
        int row = getRowForNode(node);

        if (row < 0) {
            return;
        }

        makeRowVisible(row);
        if ((row + 1) < getRowCount()) {
            makeRowVisible(row + 1);
        }
    }

    /**
     * A null node maps to -1 without reaching the model.
     */
    public int getRowForNode(TreeTableNode node) {
        if (node == null) {
            return -1;
        }

        return ttModel_.getRowForNode(node);
    }

    /**
     * A negative row, as rowAtPoint or getSelectedRow return for none, maps to null without
     * reaching the model.
     */
    public TreeTableNode getNodeForRow(int row) {
        if (row < 0) {
            return null;
        }

        return ttModel_.getNodeForRow(row);
    }

    public TreeTableNode getNodeForPoint(Point pt) {
        if (pt == null) {
            return null;
        }

        int row = rowAtPoint(pt);
        return getNodeForRow(row);
    }

    public TreeTableNode getSelectedNode() {
        return getNodeForRow(getSelectedRow());
    }

    /**
     * Selects exactly the node's row; a node with no row leaves the selection unchanged.
     */
    public void setSelectedNode(TreeTableNode node) {
        int row = getRowForNode(node);
        if (row < 0) {
            return;
        }

        setRowSelectionInterval(row, row);
    }

    /**
     * The row being edited renders as selected, and as focused only while this table's window has
     * OS focus; a focused cell in a background window therefore gets the unfocused colors.
     */
    @Override
    protected Component prepareComponent(Component c, int row, int col,
            boolean focused, boolean selected, boolean editing) {
        // Only use the focused foreground colors if our window is actually
        // the focused window in the O/S.
        boolean xfocused = (focused || (row == editingRow))
                && GuiUtils.isParentWindowFocused(this);
        boolean xselected = selected || (row == editingRow);

        return super.prepareComponent(c, row, col, xfocused, xselected,
                editing);
    }

    @Override
    public int getEditingRow() {
        // Reports no editing row while the tree column is being edited, so code asking
        // getEditingRow treats that row as not being edited; prepareComponent reads the editingRow
        // field directly and still highlights it.
        return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1
                : editingRow;
    }

    public boolean isRootVisible() {
        return ttModel_.isRootVisible();
    }

    public void setRootVisible(boolean isVisible) {
        ttModel_.setRootVisible(isVisible);
    }

    public void setLeafIcon(Icon icon) {
        ttCellRenderer_.setLeafIcon(icon);
    }

    public void setClosedIcon(Icon icon) {
        ttCellRenderer_.setClosedIcon(icon);
    }

    public void setOpenIcon(Icon icon) {
        ttCellRenderer_.setOpenIcon(icon);
    }

    public boolean isExpanded(int row) {
        return ttModel_.isExpanded(row);
    }

    public void expandNode(final TreeTableNode node) {
        LOGGER.trace("node {}", node);
        ttModel_.expandNode(node);
    }

    public void expandNodeAtRow(int row) {
        LOGGER.trace("row {}", row);

        ttModel_.expandNodeAtRow(row);
    }

    public void addTreeTableListener(TreeTableListener l) {
        synchronized (lock_) {
            listenerList.add(TreeTableListener.class, l);
        }
    }

    public void removeTreeTableListener(TreeTableListener l) {
        synchronized (lock_) {
            listenerList.remove(TreeTableListener.class, l);
        }
    }

    /**
     * Maps click counts to event ids: -1 is a popup request, 0 or 1 a plain selection, and 2 or
     * more a double click.
     */
    protected void fireSelectionMade(TreeTableNode node, int clicks,
            int modifiers, Point point) {
        LOGGER.trace("{}, {}, {}", clicks, modifiers, point);

        int id;
        if (clicks == -1) {
            id = TreeTableEvent.SELECTION_MADE_POPUP;
        } else if (clicks < 2) {
            id = TreeTableEvent.SELECTION_MADE;
        } else {
            id = TreeTableEvent.SELECTION_MADE_DCLICK;
        }

        TreeTableEvent e = new TreeTableEvent(this, node, id, point);
        // Listeners are called in the order getListeners returns them, on the calling thread.
        TreeTableListener[] listeners = listenerList
                .getListeners(TreeTableListener.class);

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].selectionMade(e);
        }
    }

    /**
     * Sends DELETE_REQUESTED with no point to every registered listener.
     */
    protected void fireRemovalRequested(TreeTableNode node, int modifiers) {
        TreeTableEvent e = new TreeTableEvent(this, node,
                TreeTableEvent.DELETE_REQUESTED, null);
        TreeTableListener[] listeners = listenerList
                .getListeners(TreeTableListener.class);

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].removalRequested(e);
        }
    }
}
