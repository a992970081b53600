package gov.nasa.giss.ui.event;

import java.util.EventListener;

/**
 * Listener for the notifications of a TreeTable or TreeTablePanel. The event id tells which kind
 * of selection or change happened (see TreeTableEvent).
 */
public interface TreeTableListener extends EventListener {

	/**
	 * A node was selected: id 101 for a single selection, 102 for a multi-click and 103 for a
	 * popup request, which also carries the point.
	 */
	void selectionMade(TreeTableEvent e);

	/**
	 * The user asked to remove the selected node (Delete, Backspace or the cut keystroke); id 121.
	 */
	void removalRequested(TreeTableEvent e);

	/**
	 * A node was added; id 111.
	 */
	void itemAdded(TreeTableEvent e);

	/**
	 * A node was removed; id 112.
	 */
	void itemRemoved(TreeTableEvent e);
}
