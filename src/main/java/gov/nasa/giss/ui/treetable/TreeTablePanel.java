package gov.nasa.giss.ui.treetable;

import gov.nasa.giss.ui.event.TreeTableEvent;
import gov.nasa.giss.ui.event.TreeTableListener;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;
import java.lang.invoke.MethodHandles;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
   The TreeTablePanel enhances the JScrollPane, which implements the outer 
   window of a JTable. 
 */

public class TreeTablePanel
extends JScrollPane
implements TreeTableListener
{
private static final Logger LOGGER
  = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

public enum DragMode
{
  NONE, BEFORE, ONTO, AFTER, END
}

/**
 * Stroke for every drag marker drawn in paint: insertion lines, the rounded outline for ONTO and
 * the line under the row for END.
 */
private static final BasicStroke DSTROKE = new BasicStroke(1.75f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

private final Object lock_ = new Object();

/**
 * Shared by all panels. It is read from the look and feel once, when the first panel is built, and
 * later panels reuse it.
 */
private static Color dragColor_;
private static Border activeBorder_;

private TreeTable ttable_;
private TreeTableModel ttModel_;
private boolean activeBorderEnabled_;
/**
 * -1 means no row is highlighted. paint draws drag markers only for rows above -1 whose mode is
 * not NONE.
 */
private int dragOverRow_ = -1;
private DragMode dragOverMode_ = DragMode.BEFORE;

/*****************************************************************************/
/*****************************************************************************/
/*****************************************************************************/

public TreeTablePanel(TreeTableModel model)
  {
  if (PlatformUtils.isMacintosh())
    setOpaque(true);

  ttModel_ = model;
  ttable_ = new TreeTable(model);
  setViewportView(ttable_);

  if (activeBorder_ == null)
    {
    dragColor_ = UIManager.getColor("Table.focusCellForeground");
    activeBorder_ = BorderFactory.createMatteBorder(2, 2, 2, 2, dragColor_);
    }

  // The panel listens to its own table so table events can be passed on with this panel as their
  // source.
  ttable_.addTreeTableListener(this);
  }

/******************************************************************************/

/**
  Gets the TreeTable contained within this object.
 */

public TreeTable getTreeTable() { return ttable_; }

/**
  Gets the model for the TreeTable in  this object.
 */

public TreeTableModel getModel() { return ttModel_; }

/******************************************************************************/

/**
  Toggles the active status of this panel, as signified by a colored outline.
  Usually this represents the status of the parent window.
  
  @param active  If true, the panel will be outlined with a special color to show
                 it is active. Usually this status is tied to the parent window's
                 status.
 */

public void toggleBorderActive(boolean active) 
  { 
  activeBorderEnabled_ = active; 
  repaint();
  }

/**
  Sets a drag highlight based on the position being dragged over.
  
  @param row  The row being dragged over.
  
  @param mode Indicates whether the highlight should occur before, after or
              on the item being dragged over.
 */

public void setDragHighlight(int row, DragMode mode)
  { 
  dragOverRow_ = row;
  dragOverMode_ = mode;
  repaint();
  }

/******************************************************************************/

public void paint(Graphics g)
  {
  // The table is painted first so the drag markers and active border are drawn on top of it.
  super.paint(g);
  Graphics2D g2d = (Graphics2D)g;

  if (dragOverRow_ > -1 && dragOverMode_ != DragMode.NONE)
    {
    JViewport jv = getViewport();
    Point p1 = jv.getLocation();
    Point vp = jv.getViewPosition();
    Rectangle r1 = ttable_.getCellRect(dragOverRow_, 0, false);
    // The cell rectangle of column 0 is shifted by the viewport's location within the panel, less
    // the scroll offset, because paint draws in panel coordinates.
    int x = p1.x + r1.x - vp.x;
    int y1 = p1.y + r1.y - vp.y;
    int y2 = p1.y + r1.y + r1.height - vp.y;
    int w = r1.width;
    
    g2d.setColor(dragColor_);
    g2d.setStroke(DSTROKE);
    
    if (dragOverMode_ == DragMode.BEFORE || dragOverMode_ == DragMode.AFTER)
      {
      // The renderer of column 0 must be a TreeTableCellRenderer, or this cast throws
      // ClassCastException.
      TreeTableCellRenderer ttcr = (TreeTableCellRenderer)ttable_.getColumnModel().getColumn(0).getCellRenderer();
      TreeTableNode node = ttModel_.getNodeForRow(dragOverRow_);
      int dx = ttcr.getDisclosureX(ttable_, node, null);
      int ix = ttcr.getIconX(ttable_, node, null);
      // The insertion line starts midway between the disclosure control and the icon, so it is
      // indented to the node's depth. For example, disclosure x 20 and icon x 36 give 28.
      int xx = (dx + ix) / 2;
      
      if (dragOverMode_ == DragMode.BEFORE)
        g2d.drawLine(x + xx, y1, w, y1);
      
      else
        g2d.drawLine(x + xx, y2, w, y2);
      }
    
    // Outline cell being dragged over with rounded edges.
    else if (dragOverMode_ == DragMode.ONTO)
      {
      // Width is reduced by 1 so the right edge stays inside the cell. Corner arcs are 30% of the
      // row height, so a 20-pixel row gives arcs of 6.
      RoundRectangle2D.Float r2d = new RoundRectangle2D.Float(x, y1, r1.width - 1, r1.height, .3f * r1.height, .3f * r1.height);
      g2d.draw(r2d);
      }
      
    else if (dragOverMode_ == DragMode.END)
      g2d.drawLine(x, y2, w, y2);
    
    }

  // draw active outline
  if (activeBorderEnabled_)
    {
    JViewport jv = getViewport();
    // Drawn last, over the viewport bounds, so the outline is not covered by the table or the drag
    // markers.
    activeBorder_.paintBorder(jv, g2d, jv.getX(), jv.getY(),  jv.getWidth(), jv.getHeight());
    }
  }

/******************************************************************************/
/*  TreeTableListener Methods                                                 */
/*     Methods that are called when an event related to the TreeTable needs   */
/*  to be reported across the application, such as when a selection is made   */
/*  on the TreeTable.                                                         */
/******************************************************************************/

public void itemAdded(TreeTableEvent e) {}

/**
 * Add and remove events from the table are not passed on to this panel's listeners.
 */
public void itemRemoved(TreeTableEvent e) {}

/******************************************************************************/

public void selectionMade(TreeTableEvent e)
  {
  Point p = e.getPoint();
  LOGGER.trace("{}", p);
  // This translates the point on the panel to the point on the viewport
  //  which can be used by other classes to position screen elements in a
  //  consistent fashion
  if (p != null)
    {
    // The point is moved from table coordinates to panel coordinates by removing the scroll offset
    // and adding the viewport's location. For example, p.y 300, visible y 250 and viewport y 20
    // give 70. A null point is passed on unchanged.
    Point vp = getViewport().getLocation();
    p.x = p.x - this.getTreeTable().getVisibleRect().x + vp.x;
    p.y = p.y - this.getTreeTable().getVisibleRect().y + vp.y;
    }

  fireSelectionMade(e.getNode(), e.getID(), p);
  }

/******************************************************************************/

public void removalRequested(TreeTableEvent e)
  { fireRemovalRequested(e.getNode()); }

/******************************************************************************/
/*  TreeTabePanel Methods                                                     */
/*     Methods that are used to define algorithms for this object's behaviour */
/******************************************************************************/

public void addTreeTableListener(TreeTableListener l)
  {
  // lock_ guards registration only. The fire methods read the listeners through getListeners
  // without taking it.
  synchronized (lock_)
    { listenerList.add(TreeTableListener.class, l); }
  }

public void removeTreeTableListener(TreeTableListener l)
  {
  synchronized (lock_)
    { listenerList.remove(TreeTableListener.class, l); }
  }

/******************************************************************************/

/**
  Generates a selection event, indicating an item in this list was selected.
  
  @param node The node that was selected; can be null, such as when something
              is dragged onto a blank section.
  
  @param selectionID  The ID of the selection mechanism that was used to 
                make this selection, such as mouse click or keyboard specifier.
  
  @param p    The point where the selection occured, if appropriate.
 */

protected void fireSelectionMade(TreeTableNode node, int selectionID, Point p)
  {
  TreeTableEvent e = new TreeTableEvent(this, node, selectionID, p);
  // getListeners returns a new array, so listeners added or removed during dispatch do not change
  // this loop.
  TreeTableListener[] listeners = getListeners(TreeTableListener.class);
  for (TreeTableListener l : listeners) { l.selectionMade(e); }
  }

/******************************************************************************/

/**
  Generates a removal request 
  
  @param node The node for which removal is being requested; can be null, such
              as when something is dragged onto a blank section.
 */

protected void fireRemovalRequested(TreeTableNode node)
  {
  TreeTableEvent e = new TreeTableEvent(this, node, TreeTableEvent.DELETE_REQUESTED, null);
  TreeTableListener[] listeners = getListeners(TreeTableListener.class);
  for (TreeTableListener l : listeners) { l.removalRequested(e); }
  }

/******************************************************************************/

protected void fireItemAdded(TreeTableNode node)
  {
  TreeTableEvent e = new TreeTableEvent(this, node, TreeTableEvent.ITEM_ADDED);
  TreeTableListener[] listeners = getListeners(TreeTableListener.class);
  for (TreeTableListener l : listeners) { l.itemAdded(e); }
  }

/******************************************************************************/

protected void fireItemRemoved(TreeTableNode node)
  {
  TreeTableEvent e = new TreeTableEvent(this, node, TreeTableEvent.ITEM_REMOVED);
  TreeTableListener[] listeners = getListeners(TreeTableListener.class);
  for (TreeTableListener l : listeners) { l.itemRemoved(e); }
  }

}
