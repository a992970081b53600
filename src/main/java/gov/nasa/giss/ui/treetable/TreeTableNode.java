/*
 * Adds an editable flag to Swing's DefaultMutableTreeNode, while the superclass keeps the children
 * and the user object. The one-argument constructor gives a leaf that cannot be renamed, and
 * setEditable can change the flag later.
 */
package gov.nasa.giss.ui.treetable;

import javax.swing.tree.DefaultMutableTreeNode;

/******************************************************************************
 * Node of the tree shown by a TreeTable. The user object is the text of the
 * tree column. A node that allows children is a folder, which can be
 * expanded and collapsed; an editable node can be renamed in place.
 *****************************************************************************/
public class TreeTableNode extends DefaultMutableTreeNode {

    /**
     * False unless set by the three-argument constructor or setEditable; it has no effect on
     * whether the node may hold children.
     */
    private boolean editable_;

    /**
     * Creates a leaf node that cannot be renamed.
     */
    public TreeTableNode(Object userObject) {
        this(userObject, false, false);
    }

    /**
     * Creates node.
     * @param userObject node value, shown in the tree column
     * @param allowsChildren true for a folder node
     * @param editable true if the user may rename the node
     */
    public TreeTableNode(Object userObject, boolean allowsChildren,
            boolean editable) {
        super(userObject, allowsChildren);
        editable_ = editable;
    }

    public boolean isEditable() {
        return editable_;
    }

    public void setEditable(boolean editable) {
        editable_ = editable;
    }
}
