/*
 * Draws a title strip: a vertical gradient, a bottom rule, an optional round close box near the
 * left edge, an optional three-stroke resize mark near the right edge and a centred title. The
 * close box area comes from getCloseBounds, which both paintComponent and inCloseButton use, so
 * drawing and hit testing always agree. The two highlight flags are set through their setters and
 * only change the colours chosen at the next paint. The preferred size reserves the same room on
 * both sides, because the title is centred on the full width.
 */
package gov.nasa.giss.ui.windoid;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
   The WindoidHeader is the title strip of a windoid, a small undecorated
   floating window. It paints the title, a close box at the left and, for a
   resizeable windoid, a resize mark at the right. Dragging the header moves
   its window and a click on the close box hides it (see
   WindoidHeaderMouseAdapter, which the header installs on itself).
 */
public class WindoidHeader
  extends JComponent
{
/**
 * Minimum height in pixels; getPreferredSize uses the larger of this and the font's line height
 * plus 2.
 */
private static final int HEIGHT = 16;
/**
 * Side of the square close box in pixels; the resize mark's lowest point also sits at the bottom
 * of a band of this height centred vertically.
 */
private static final int BOX = 10;
private static final int MARGIN = 4;

private static final Color TOP_COLOR = new Color(0xececec);
private static final Color BOTTOM_COLOR = new Color(0xcbcbcb);
private static final Color LINE_COLOR = new Color(0x8e8e8e);
private static final Color BOX_COLOR = new Color(0x707070);
private static final Color HIGHLIGHT_COLOR = new Color(0xd04040);

private String title_;
private final boolean closeable_;
private final boolean resizeable_;
private boolean closeHighlighted_;
private boolean resizeHighlighted_;

/******************************************************************************/

/**
  Creates a header.

  @param title      Text shown in the middle; may be null.
  @param closeable  If the header shows a close box.
  @param resizeable If the header shows a resize mark.
 */

public WindoidHeader(String title, boolean closeable, boolean resizeable)
  {
  title_ = title;
  closeable_ = closeable;
  resizeable_ = resizeable;
  // Label.font shrunk to 10 points; the same font both sizes the header and draws the title.
  setFont(UIManager.getFont("Label.font").deriveFont(10f));
  // Opaque because paintComponent fills every pixel with the gradient.
  setOpaque(true);
  WindoidHeaderMouseAdapter adapter = new WindoidHeaderMouseAdapter(this);
  addMouseListener(adapter);
  addMouseMotionListener(adapter);
  }

/******************************************************************************/

public String getTitle() { return title_; }

public void setTitle(String title)
  {
  title_ = title;
  repaint();
  }

public boolean isCloseable() { return closeable_; }

public boolean isResizeable() { return resizeable_; }

public boolean isCloseHighlighted() { return closeHighlighted_; }

/**
 * Only records the flag; paintComponent picks HIGHLIGHT_COLOR from it on the next paint.
 */
public void setCloseHighlighted(boolean highlighted) { closeHighlighted_ = highlighted; }

public boolean isResizeHighlighted() { return resizeHighlighted_; }

public void setResizeHighlighted(boolean highlighted) { resizeHighlighted_ = highlighted; }

/******************************************************************************/

/**
  Returns the area of the close box in header coordinates.
 */

public Rectangle getCloseBounds()
  {
  // Centred vertically: with a height of 16 the box is the rectangle (4, 3, 10, 10).
  return new Rectangle(MARGIN, (getHeight() - BOX) / 2, BOX, BOX);
  }

/**
  Returns true if the point, in header coordinates, is on the close box of a
  closeable header.
 */

public boolean inCloseButton(Point p)
  {
  if (!closeable_ || p == null)
    return false;
  Rectangle r = getCloseBounds();
  // One pixel of slack around the small box
  r.grow(1, 1);
  // With a height of 16 the grown rectangle is (3, 2, 12, 12), so x from 3 to 14 and y from 2 to
  // 13 hit the box.
  return r.contains(p);
  }

/******************************************************************************/

public Dimension getPreferredSize()
  {
  if (isPreferredSizeSet())
    return super.getPreferredSize();
  FontMetrics fm = getFontMetrics(getFont());
  // A box plus two margins is reserved on each side: with a 60-pixel title the width is 2 * (10 +
  // 8) + 60 = 96.
  int w = 2 * (BOX + 2 * MARGIN) + (title_ == null ? 0 : fm.stringWidth(title_));
  // A 13-pixel line height gives 16; a 16-pixel line height gives 18.
  return new Dimension(w, Math.max(HEIGHT, fm.getHeight() + 2));
  }

public Dimension getMaximumSize()
  {
  if (isMaximumSizeSet())
    return super.getMaximumSize();
  // Width unbounded, height fixed at the preferred height, so a layout that honours maximum sizes
  // stretches the header only sideways.
  return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
  }

/******************************************************************************/

protected void paintComponent(Graphics g)
  {
  // Drawn on a copy of the graphics so the paint, stroke and hints set here do not carry over to
  // later painting; the copy is disposed at the end.
  Graphics2D g2 = (Graphics2D)g.create();
  int w = getWidth();
  int h = getHeight();
  g2.setPaint(new GradientPaint(0f, 0f, TOP_COLOR, 0f, h, BOTTOM_COLOR));
  g2.fillRect(0, 0, w, h);
  g2.setColor(LINE_COLOR);
  // Row h - 1 is the last visible row.
  g2.drawLine(0, h - 1, w, h - 1);

  g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
  if (closeable_)
    {
    // A round box with an x in it, red while the pointer is over the header
    Rectangle r = getCloseBounds();
    g2.setColor(closeHighlighted_ ? HIGHLIGHT_COLOR : BOX_COLOR);
    g2.fillOval(r.x, r.y, r.width, r.height);
    g2.setColor(Color.WHITE);
    g2.setStroke(new BasicStroke(1.25f));
    // The x is inset 3 pixels from each side, so in a 10-pixel box the strokes run from r.x + 3 to
    // r.x + 7.
    g2.drawLine(r.x + 3, r.y + 3, r.x + r.width - 3, r.y + r.height - 3);
    g2.drawLine(r.x + r.width - 3, r.y + 3, r.x + 3, r.y + r.height - 3);
    }
  if (resizeable_)
    {
    // Three diagonal lines at the right end
    g2.setColor(resizeHighlighted_ ? HIGHLIGHT_COLOR : BOX_COLOR);
    g2.setStroke(new BasicStroke(1f));
    // Each line ends at the corner (w - 4, (h + 10) / 2) and runs diagonally from d pixels left of
    // it to d pixels above it, with d = 3, 6 and 9; for h = 16 the corner is at y = 13.
    int x1 = w - MARGIN;
    int y1 = (h + BOX) / 2;
    for (int i = 0; i < 3; i++)
      {
      int d = 3 + 3 * i;
      g2.drawLine(x1 - d, y1, x1, y1 - d);
      }
    }

  if (title_ != null)
    {
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setFont(getFont());
    g2.setColor(isEnabled() ? Color.BLACK : Color.GRAY);
    FontMetrics fm = g2.getFontMetrics();
    int tw = fm.stringWidth(title_);
    // Baseline that centres the line height: with h = 16, line height 13 and ascent 10 the
    // baseline is 1 + 10 = 11.
    int ty = (h - fm.getHeight()) / 2 + fm.getAscent();
    g2.drawString(title_, (w - tw) / 2, ty);
    }
  g2.dispose();
  }

}
