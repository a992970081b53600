/*
 * Assembles a map window from a GpMap in a centred holder, three control panels below it and a
 * lon/lat readout, and turns mouse drags over the map into zooms. Mouse positions arrive in holder
 * coordinates and are shifted by the map's bounds into map pixels before the map converts them. A
 * drag is drawn on the glass pane; if it is large enough and lies wholly on the globe, its centre
 * and edge midpoints become lon/lat limits handed to the projection controls. Zoom commands go to
 * the same controls, and refresh makes every panel show the map again and grows the window when
 * the panels need more room.
 */
package gov.nasa.giss.projector.map;

import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.projector.action.GpSaveImageAsAction;
import gov.nasa.giss.projector.menu.GpMenuBar;
import gov.nasa.giss.projector.source.GpSourceMap;
import gov.nasa.giss.projector.ui.GpZoomableFrame;
import gov.nasa.giss.projector.util.GpMapUtils;
import gov.nasa.giss.projector.util.GpOutputOption;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main window: a map with its projection, shading and overlay controls,
 * the lon/lat under the mouse and the application menu. Dragging a
 * rectangle over a zoomable projection zooms to it.
 */
@SuppressWarnings("serial")
public class GpMapFrame extends GpZoomableFrame {

	private static final Logger LOGGER = LoggerFactory.getLogger(
			MethodHandles.lookup().lookupClass());

	/** Title of a map without an image file; it is the first name Save Image As proposes. */
	static final String UNTITLED = "Untitled";

	/** A drag smaller than this many pixels either way is a click, not a zoom. */
	private static final int MIN_DRAG = 4;

	/**
	 * Zoom factor of Reset Zoom. Each zoom clamps the extent or clip angle to the projection's
	 * maximum, so this tiny factor zooms all the way out.
	 */
	private static final double RESET_FACTOR = 1e-6;

	private final GpMap map_;
	private final GpMapHolder holder_;
	private final DragGlass glass_ = new DragGlass();
	private final JLabel positionLabel_ = new JLabel(" ");
	private final List<GpMapControlsPanel> controls_ = new ArrayList<>();
	private final GpMapProjectionControls projectionControls_;
	private final GpSaveImageAsAction saveImageAsAction_;

	/** Last file the map was saved to, and the options it was saved with. */
	private File outputFile_;
	private Hashtable<GpOutputOption, Object> outputOpts_;

	/** Map position where a drag started, or null. */
	private Point dragStart_;

	/**
	 * A map made from the preferences, showing no image until setSource.
	 */
	public GpMapFrame() {
		super(UNTITLED);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The glass pane must exist before the controls, which clear it while they are built.
		setGlassPane(glass_);

		// The holder needs the map, and every controls panel takes the map from the holder, so
		// they are made in this order.
		map_ = new GpMap();
		holder_ = new GpMapHolder(map_);
		holder_.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

		projectionControls_ = new GpMapProjectionControls(this, holder_);
		GpMapShadingControls shadingControls = new GpMapShadingControls(this, holder_);
		GpMapOverlayControls overlayControls = new GpMapOverlayControls(this, holder_);
		projectionControls_.setBorder(GuiUtils.createPaddedTitleBorder("Projection"));
		shadingControls.setBorder(GuiUtils.createPaddedTitleBorder("Day/Night"));
		overlayControls.setBorder(GuiUtils.createPaddedTitleBorder("Overlays"));
		controls_.add(projectionControls_);
		controls_.add(shadingControls);
		controls_.add(overlayControls);

		// Made before the menu bar, so getSaveImageAsAction already returns it while that bar is
		// built from this frame.
		saveImageAsAction_ = new GpSaveImageAsAction(this);
		setGpMenuBar(new GpMenuBar(this));

		createLayout(shadingControls, overlayControls);
		attachMouseListeners();

		pack();
		placeOnScreen();
	}

	private void createLayout(GpMapControlsPanel shading, GpMapControlsPanel overlays) {
		// The map keeps its own size; the holder sits centered in the scrolled area.
		JPanel mapPanel = new JPanel(new GridBagLayout());
		mapPanel.add(holder_);
		JScrollPane scroller = new JScrollPane(mapPanel);
		scroller.setBorder(BorderFactory.createEmptyBorder());

		JPanel controlsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		// Only the projection column takes spare width; the shading panel keeps its preferred
		// width beside it, and the overlays panel spans both columns below them.
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		controlsPanel.add(projectionControls_, c);
		c.weightx = 0;
		c.gridx = 1;
		controlsPanel.add(shading, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		controlsPanel.add(overlays, c);

		positionLabel_.setName("lonlat");
		positionLabel_.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
		GuiUtils.setSizeSmall(positionLabel_);

		JPanel south = new JPanel(new BorderLayout());
		south.add(controlsPanel, BorderLayout.CENTER);
		south.add(positionLabel_, BorderLayout.SOUTH);

		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		content.add(scroller, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
	}

	private void attachMouseListeners() {
		MouseInputAdapter mouse = new MouseInputAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				showPosition(e.getX(), e.getY());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				positionLabel_.setText(" ");
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// A drag is tracked only for the left button and a zoomable projection; otherwise
				// dragStart_ is null, and dragging only updates the position readout.
				dragStart_ = (SwingUtilities.isLeftMouseButton(e) && canZoomIn()) ? e.getPoint() : null;
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				showPosition(e.getX(), e.getY());
				if (dragStart_ == null)
					return;
				Rectangle r = dragRectangle(dragStart_, e.getPoint());
				// The rectangle is in holder coordinates and is converted into those of the glass
				// pane, which covers the whole frame.
				glass_.setRect(SwingUtilities.convertRectangle(holder_, r, glass_));
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (dragStart_ == null)
					return;
				Rectangle r = dragRectangle(dragStart_, e.getPoint());
				// Cleared first, so the next mouse events are not read as part of this drag.
				dragStart_ = null;
				if (r.width >= MIN_DRAG && r.height >= MIN_DRAG) {
					zoomTo(r);
				}
				// The glass is cleared after small drags too, which end without a zoom.
				clearGlass();
			}
		};
		holder_.addMouseListener(mouse);
		holder_.addMouseMotionListener(mouse);
	}

	/** The rectangle between two holder points, kept within the map. */
	private Rectangle dragRectangle(Point p1, Point p2) {
		// A zero-size rectangle at p1 grown to include p2 works for a drag in any direction:
		// pressing at (50,30) and releasing at (10,10) gives x 10, y 10, width 40 and height 20.
		// For a drag wholly off the map, clipping leaves no positive area, and the size test in
		// mouseReleased rejects it.
		Rectangle r = new Rectangle(p1);
		r.add(p2);
		return r.intersection(map_.getBounds());
	}

	/** Show the lon/lat at a holder position, or nothing off the map. */
	private void showPosition(int x, int y) {
		Rectangle mb = map_.getBounds();
		String s = null;
		if (mb.contains(x, y)) {
			// The map sits at an offset inside the holder, so the holder position is shifted by
			// the corner of the bounds into map pixels.
			s = map_.describePoint(x - mb.x, y - mb.y);
		}
		// A single space rather than an empty string keeps the label's height when there is
		// nothing to show.
		positionLabel_.setText((s == null) ? " " : s.trim());
	}

	/**
	 * Zoom to a rectangle of the holder: centred on its middle, reaching its
	 * edges' middles. Nothing happens if part of it is off the globe.
	 */
	private void zoomTo(Rectangle r) {
		Rectangle mb = map_.getBounds();
		// All five sample points are in map pixels: a rectangle spanning x 100 to 140 on a map
		// whose bounds start at x 20 gives x0 = 80, x1 = 120 and xc = 100.
		double x0 = r.x - mb.x, x1 = x0 + r.width, xc = r.getCenterX() - mb.x;
		double y0 = r.y - mb.y, y1 = y0 + r.height, yc = r.getCenterY() - mb.y;
		PointLL center = map_.transformXY2LL(xc, yc);
		PointLL left = map_.transformXY2LL(x0, yc);
		PointLL right = map_.transformXY2LL(x1, yc);
		PointLL top = map_.transformXY2LL(xc, y0);
		PointLL bottom = map_.transformXY2LL(xc, y1);
		// Any null point, or a NaN in a value that is used, cancels the zoom; only the coordinate
		// each edge supplies is checked.
		if (center == null || left == null || right == null || top == null || bottom == null
				|| Double.isNaN(center.getLon()) || Double.isNaN(center.getLat())
				|| Double.isNaN(left.getLon()) || Double.isNaN(right.getLon())
				|| Double.isNaN(top.getLat()) || Double.isNaN(bottom.getLat())) {
			LOGGER.debug("Drag rectangle is not all on the map");
			return;
		}
		double llon = left.getLon();
		// Example: a left edge at 170 and a right edge at -170 makes rlon 190, a span of 20
		// degrees across the date line; equal longitudes are taken as a full turn.
		double rlon = right.getLon();
		// A rectangle across the date line
		if (rlon <= llon)
			rlon += 360;
		projectionControls_.dragZoom(center.getLon(), center.getLat(),
				llon, top.getLat(), rlon, bottom.getLat());
	}

	// -------------------- map --------------------

	/**
	 * @return the map shown
	 */
	public GpMap getMap() {
		return map_;
	}

	/**
	 * Show a source image on the map.
	 * @param src the image and its lon/lat bounds, or null for none
	 */
	public void setSource(GpSourceMap src) {
		map_.setSource(src);
		// Each new source is followed by a refresh of every control panel and, if the panels grew,
		// of the window size.
		refresh();
	}

	/**
	 * Make every control panel show the map's current settings, at once.
	 */
	public void refresh() {
		for (GpMapControlsPanel p : controls_) {
			p.refresh();
		}
		// A projection with more parameters makes the controls taller; the window grows to fit
		// them, as the preferences window does, rather than hide part of the map behind scroll
		// bars.
		if (isDisplayable()) {
			// validate comes first so the preferred size reflects the panels' new contents; pack
			// runs only when that size exceeds the window, so smaller controls leave the window at
			// its current size.
			validate();
			Dimension pref = getPreferredSize();
			if (pref.width > getWidth() || pref.height > getHeight())
				pack();
		}
	}

	/** Remove any drag rectangle drawn over the map. */
	public void clearGlass() {
		glass_.setRect(null);
	}

	/**
	 * @return the action that saves this map as an image
	 */
	public GpSaveImageAsAction getSaveImageAsAction() {
		return saveImageAsAction_;
	}

	/**
	 * Remember the file the map was last saved to.
	 * @param f the file
	 */
	public void setOutputdFile(File f) {
		outputFile_ = f;
		LOGGER.debug("Saved to {}", f);
	}

	/**
	 * Remember the options the map was last saved with.
	 * @param opts the options (empty for PDF and PostScript)
	 */
	public void setOutputOpts(Hashtable<GpOutputOption, Object> opts) {
		outputOpts_ = opts;
	}

	// -------------------- GpZoomableFrame methods --------------------

	@Override
	public boolean canZoomIn() {
		// Both zoom directions, and starting a drag zoom, depend only on whether the current
		// projection is zoomable.
		return GpMapUtils.isZoomable(map_.getProjection());
	}

	@Override
	public boolean canZoomOut() {
		return GpMapUtils.isZoomable(map_.getProjection());
	}

	@Override
	public void zoomIn() {
		projectionControls_.zoomIn();
	}

	@Override
	public void zoomOut() {
		projectionControls_.zoomOut();
	}

	@Override
	public void zoomReset() {
		projectionControls_.zoom(RESET_FACTOR);
	}

	// -------------------- INNER CLASSES --------------------

	/**
	 * Glass pane showing the rectangle being dragged. It is visible only while
	 * there is one, so it never hides the cursor of the map.
	 */
	private static final class DragGlass extends JComponent {

		private Rectangle rect_;

		void setRect(Rectangle r) {
			rect_ = r;
			setVisible(r != null);
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			if (rect_ == null)
				return;
			// Drawing goes through a copy of the graphics, which is then disposed, so the colour
			// changes do not reach later painting.
			Graphics2D g2d = (Graphics2D) g.create();
			// Translucent white, alpha 64 of 255, lightens the map under the rectangle; the
			// outline is one pixel smaller in each direction so it lies inside the filled area.
			g2d.setColor(new Color(255, 255, 255, 64));
			g2d.fill(rect_);
			g2d.setColor(Color.RED);
			g2d.drawRect(rect_.x, rect_.y, rect_.width - 1, rect_.height - 1);
			g2d.dispose();
		}
	}
}
