package gov.nasa.giss.ui.windoid;

import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.invoke.MethodHandles;

import javax.swing.event.MouseInputAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
   The WindoidHeaderMouseAdapter is a MouseListener and MouseMotionListener
   which allows users to drag the header's top-level window to a different
   location on the screen. This type of listener also determines if the user's
   mouse has clicked the close button, which will hide the window.
 */
public class WindoidHeaderMouseAdapter
  extends MouseInputAdapter
{
private static final Logger LAGGER =
  LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

protected WindoidHeader header_;

/**
 * True from press to release. While it is set, enter and exit events leave the highlights alone,
 * since the pointer can leave the header during a fast drag.
 */
private boolean dragInProgress_;
/**
 * Window location and mouse point are captured on press. windowPoint_ is then shifted in place on
 * every move.
 */
private Point windowPoint_;
private Point mousePoint_;



/******************************************************************************/
/******************************************************************************/
/******************************************************************************/

public WindoidHeaderMouseAdapter(WindoidHeader header)
  {
  LAGGER.trace("");
  header_ = header;
  }

/******************************************************************************/

/**
  Called when the mouse is clicked atop this component.
 */

public void mouseClicked(MouseEvent e)
  {
  super.mouseClicked(e);
  LAGGER.trace("{}", header_.isCloseable());
  if (header_.isCloseable())
    {
    // The close button hides the top-level window without disposing it. That ancestor must be a
    // Window, or the cast throws ClassCastException.
    if (header_.inCloseButton(e.getPoint()))
      { // Close window
      LAGGER.trace("close button");
      ((Window) header_.getTopLevelAncestor()).setVisible(false);
      }
    else if (e.getClickCount() == 2)
      {
      LAGGER.trace("double click");
      }
    }
  }

/******************************************************************************/

/**
  Moves the window as the mouse is dragged.
 */

public void mouseDragged(MouseEvent e)
  {
  moveWindow(e.getPoint());
  }

/******************************************************************************/

/**
  Sets the highlight status of the close button to indicate its action when
  the mouse moves over the area.
 */

public void mouseEntered(MouseEvent e)
  {
  if (!dragInProgress_)
    {
    header_.setCloseHighlighted(header_.isCloseable());
    header_.setResizeHighlighted(header_.isResizeable());
    header_.repaint();
    }
  }

/**
  Restores the normal highlight status of the close button status when the mouse
  moves out of the area.
 */

public void mouseExited(MouseEvent e)
  {
  if (!dragInProgress_)
    {
    header_.setCloseHighlighted(false);
    header_.setResizeHighlighted(false);
    header_.repaint();
    }
  }

/******************************************************************************/

/**
  Sets the virtual reference points when a click action starts. These are used
  to calculate the offset to find the new position of the window.
 */

public void mousePressed(MouseEvent e)
  {
  dragInProgress_ = true;
  Container parent = header_.getTopLevelAncestor();
  if (parent != null)
    {
    windowPoint_ = parent.getLocation();
    mousePoint_ = e.getPoint();
    }
  }

/******************************************************************************/

/**
  Moves the window to its final position when the click action ends.
 */

public void mouseReleased(MouseEvent e)
  {
  // Release makes the final move and then ends the drag, so later drag events are ignored until
  // the next press.
  moveWindow(e.getPoint());
  dragInProgress_ = false;
  }

/******************************************************************************/

/**
  Moves the window by the offset of the given point, in header coordinates,
  from the point where the mouse was pressed.
 */

private void moveWindow(Point p)
  {
  // Motion that did not start with a press on this header does not move the window.
  if (!dragInProgress_)
    return;

  // The header moves with the window, so each delta is measured from the original press point. For
  // example, a press at (10,5) and a drag event at (13,5) move the window 3 right, after which
  // that screen point maps back to (10,5).
  int dx = p.x - mousePoint_.x;
  int dy = p.y - mousePoint_.y;
  windowPoint_.translate(dx, dy);
  Container parent = header_.getTopLevelAncestor();
  parent.setLocation(windowPoint_);
  }

}
