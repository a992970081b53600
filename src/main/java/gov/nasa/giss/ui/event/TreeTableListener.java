package gov.nasa.giss.ui.event;

import java.util.EventListener;

/**
 * Listener for the notifications of a TreeTable or TreeTablePanel. The event id tells which kind
 * of selection or change happened (see TreeTableEvent).
 */
public interface TreeTableListener extends EventListener {

	/**
	 * A node was selected: id SELECTION_MADE for a single selection, SELECTION_MADE_DCLICK for a
	 * multi-click and SELECTION_MADE_POPUP for a popup request, which also carries the point.
	 */
	void selectionMade(TreeTableEvent e);

	/**
	 * The user asked to remove the selected node (Delete, Backspace or the cut keystroke); id DELETE_REQUESTED.
	 */
	void removalRequested(TreeTableEvent e);

	/**
	 * A node was added; id ITEM_ADDED.
	 */
	void itemAdded(TreeTableEvent e);

	/**
	 * A node was removed; id ITEM_REMOVED.
	 */
	void itemRemoved(TreeTableEvent e);
}
