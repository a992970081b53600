package gov.nasa.giss.ui.event;

import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.awt.Point;
import java.util.EventObject;

/**
 * Event carrying a tree-table node, an id from the constants below and an optional point.
 */
public class TreeTableEvent extends EventObject {

	public static final int SELECTION_MADE = 101;
	public static final int SELECTION_MADE_DCLICK = 102;
	public static final int SELECTION_MADE_POPUP = 103;
	
	public static final int ITEM_ADDED = 111;
	public static final int ITEM_REMOVED = 112;
	public static final int ITEM_EXPANDED = 113;
	public static final int ITEM_COLLAPSED = 114;
	
	public static final int DELETE_REQUESTED = 121;

	//--------------Fields-----------------------//
	
	private int id_;
	private TreeTableNode node_;
	private Point point_;
	
	//-------------Constructor-------------------//

	public TreeTableEvent(Object source, TreeTableNode node, int id) {
		this(source, node, id, null);
	}
	
	/**
	 * Stores node, id and point as given. The three-argument form passes a null point, so getPoint
	 * returns null for those events.
	 */
	public TreeTableEvent(Object source, TreeTableNode node, int id, Point point) {
		super(source);
		id_ = id;
		node_ = node;
		point_ = point;
	}
	
	//-------------Methods-----------------------//


	/**
	* This will be a non-null value item, or a SELECTION_MADE_POPUP action
	* may be null
	*/
	public TreeTableNode getNode() {
		return node_;
	}
	
	public int getID() {
		return id_;
	}
	
	/** May be null unless it is a popup */
	public Point getPoint() {
		return point_;
	}
	
}
