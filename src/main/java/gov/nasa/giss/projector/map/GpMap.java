/*
 * Renders a source image in a chosen map projection and layers outline overlays, a graticule and a
 * border over it, either into an offscreen buffer for screen painting or into a new image for
 * export. Settings arrive as string-keyed parameters through setParam, which routes each key to a
 * field or to the current projection and then flags a redraw; the constructor reads stored
 * preferences through the same path. Source images pass through optional day/night shading before
 * the projection receives them. The shading is rebuilt lazily under paintLock_ by whichever of
 * paintPiece or getImage runs first after a change. getSettings and saveSettingsToPreferences read
 * the same fields back out under the same keys.
 */
package gov.nasa.giss.projector.map;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.graphics.plot.PlotHolder;
import gov.nasa.giss.graphics.plot.PlotPiece;
import gov.nasa.giss.map.DayNightMap;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.SymbolID;
import gov.nasa.giss.map.gfx.StrokeStyle;
import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.map.proj.ProjExtraParameter;
import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.prefs.GpProjectionPrefs;
import gov.nasa.giss.projector.prefsui.GpPreferencesFrame;
import gov.nasa.giss.projector.source.GpSourceMap;
import gov.nasa.giss.projector.util.GpGraphicUtils;
import gov.nasa.giss.projector.util.GpOutputOption;
import gov.nasa.giss.projector.util.GpParameterKeys;
import gov.nasa.giss.projector.util.GpUtils;
import gov.nasa.giss.text.StringUtils;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plot piece that draws a projected source image together with overlays,
 * graticule grid and map border.
 */
public class GpMap extends PlotPiece {

	private static final Logger LOGGER 
		= LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	// default map dimensions if no display bounds are available
	private static final int DFLT_CORE_WIDTH = 2400;
	private static final int DFLT_CORE_HEIGHT = 1200;

	/** Margin in pixels */
	public static final int DFLT_MARGIN = 5;


	/**
	 * Serializes the reshade step and buffer drawing in paintPiece with the reshade step in
	 * getImage, so the two never rebuild shadedImage_ at the same time.
	 */
	private final Object paintLock_ = new Object();

	/** one source image at a time */
	private BufferedImage sourceImage_; 
	/** Source that provided sourceImage_ if any */
	private GpSourceMap source_; 
	/** Image source with shading added (if shading enabled). */
	private BufferedImage shadedImage_; 

 	/** Bounds of the source image. If no source is specified, then the
	 * entire globe is assumed.
	 */
	private LonLatBounds sourceLLBounds_ = LonLatBounds.ENTIRE_GLOBE;

	// Basemap (Map surface)
	private Color borderColor_ = Color.BLACK;
	/**
	 * Used by drawMap as the border stroke width, scaled by lineWgtScaling; 0 or less skips the
	 * border. The initial 150 is replaced by the stored preference in the constructor.
	 */
	private int borderWeight_ = 150;
	private Color gridColor_ = Color.BLACK;
	private final Font gridFont_ = new Font("SansSerif", Font.PLAIN, 8);
	/**
	 * Grid labels are turned on only when this is positive; the value is also passed to the
	 * projection as the label step.
	 */
	private int gridLabelStep_;
	/**
	 * Point size of the grid label font, held within 6 to 16 by setParamSelf and multiplied by
	 * lineWgtScaling when drawn.
	 */
	private float gridLabelSize_;
	private double gridSpacingLon_;
	private double gridSpacingLat_;
	private boolean gridOffsetLat_;
	private StrokeStyle gridStyle_ = StrokeStyle.SOLID;
	/**
	 * Held within 0 to 200; 0 turns the grid off.
	 */
	private int gridWeight_;

	/** Projection and current projected image */
	private AbstractProjection projection_;

	/** Current Center Of Projection. */
	private final PointLL cop_ = new PointLL();

	/**
	 * Shared by all instances and built on first use in describePoint, using the default locale's
	 * number format.
	 */
	private static NumberFormat degFormat_;

	/**
	 * Set by any parameter change, by redraw() and by getImage; paintPiece repaints the buffer
	 * only while this is true and then clears it.
	 */
	private boolean needsRedraw_ = true;
	/**
	 * Set when the source image or a shading parameter changes; the next paintPiece or getImage
	 * rebuilds shadedImage_ and hands it to the projection, and createShadedImage clears it.
	 */
	private boolean needsReshade_ = true;

	/** Main buffer where source image is rendered to */
	private BufferedImage buffer_;


	// properties for overlays. Indices in arrays match
	// the overlay key indices in GpParameterKeys

	/** Overlays being drawn */
	private MapOverlay[] overlays_;
	/**
	 * Color, style, weight and symbol for the overlay in the same slot; before preferences are
	 * applied each starts as black, solid, 0 and no symbol.
	 */
	private Color[] overlayColors_;
	private StrokeStyle[] overlayStyles_;
	private int[] overlayWeights_;
	private SymbolID[] overlayPtSymbols_;


	/**
	 * Shading state; any change to these through setParamSelf sets needsReshade_.
	 */
	protected boolean shadingEnabled_;
	protected int shadingOpacity_;
	protected double subsolarLon_;
	protected double subsolarLat_;


	/** CONSTRUCTOR */
	public GpMap() {
		super();
		setMargins(5, 5, 5, 5);

		// One slot per overlay key in GpParameterKeys, so index i here matches OVERLAY_NAME[i],
		// OVERLAY_COLOR[i] and the other key arrays.
		int numOverlays = GpParameterKeys.OVERLAY_NAME.length;
		overlays_ = new MapOverlay[numOverlays];
		overlayColors_ = new Color[numOverlays];
		overlayStyles_ = new StrokeStyle[numOverlays];
		overlayWeights_ = new int[numOverlays];
		overlayPtSymbols_ = new SymbolID[numOverlays];

		for(int i = 0; i < numOverlays; i++) {
			overlayColors_[i] = Color.BLACK;
			overlayStyles_[i] = StrokeStyle.SOLID;
			overlayPtSymbols_[i] = SymbolID.NONE;
		}

		// Must run before setSize below: it creates the projection through the map:proj.name
		// parameter, and setSize calls into projection_.
		initFromPrefs();

		// Headless runs skip the screen query and use the default size, 2400+10 by 1200+10.
		Rectangle rr = PlatformUtils.isHeadless() ? null : GuiUtils.getActiveScreenBounds();
		if(rr == null) {
			setSize(DFLT_CORE_WIDTH + 2*DFLT_MARGIN, DFLT_CORE_HEIGHT + 2*DFLT_MARGIN);
		} else {
			Insets sins = GuiUtils.getActiveScreenInsets();

			// 100 is extra "cushion" that we hope is plenty
			int width = rr.width - sins.left - sins.right - 100;
			int height = rr.height - sins.top - sins.bottom - 100;
			LOGGER.trace("available display area {}, {}", width, height);
			// The 10 taken off and added back is the two 5-pixel margins, so the shape rules below
			// apply to the drawing area alone.
			width -= 10;
			height -= 10;
			// Trims the drawing area to width twice height with an even height; e.g. a 1920x1080
			// screen with a 40-pixel bottom inset gives 1810x930, height capped at 905, made even
			// to 904, width cut to 1808, final size 1818x914.
			if(height > width/2) height = width/2;
			if(height % 2 > 0) --height;
			if(width > height * 2) width = height*2;
			width += 10;
			height += 10;

			setSize(width, height);
			LOGGER.trace("size {}, {}", width, height);
		}

	}


	/** Called by constructor */
	private void initFromPrefs() {
		// Key order matters: map:proj.name goes first because the center and background keys that
		// follow act on projection_.
		GpPreferences prefs = GpPreferences.getSharedInstance();

		setParamSelf("map:proj.name", prefs.getString("map:proj.name"));
		setParamSelf("map:proj.lonlat0", new double[] {
			prefs.getDouble("map:proj.lon0"),
			prefs.getDouble("map:proj.lat0") });

		setParamSelf("map:grid.style", prefs.getString("map:grid.style"));
		setParamSelf("map:grid.spacing.lon", prefs.getDouble("map:grid.spacing.lon"));
		setParamSelf("map:grid.spacing.lat", prefs.getDouble("map:grid.spacing.lat"));
		setParamSelf("map:grid.offset.lat", prefs.getBoolean("map:grid.offset.lat"));
		setParamSelf("map:grid.color", prefs.getColor("map:grid.color"));
		setParamSelf("map:grid.weight", prefs.getInt("map:grid.weight"));
		setParamSelf("map:grid.label.step", prefs.getInt("map:grid.label.step"));
		setParamSelf("map:grid.label.size", prefs.getFloat("map:grid.label.size"));

		int numOverlays = GpParameterKeys.OVERLAY_NAME.length;
		for (int i = 0; i < numOverlays; i++) {
			// A missing name becomes an empty string, which setParamSelf treats as no overlay;
			// passing null would fail its non-null check.
			Object oname = prefs.get(GpParameterKeys.OVERLAY_NAME[i]);
			if(oname == null) oname = "";
			setParamSelf(GpParameterKeys.OVERLAY_NAME[i], oname);
			
			setParamSelf(GpParameterKeys.OVERLAY_COLOR[i], prefs.getColor(GpParameterKeys.OVERLAY_COLOR[i]));
			setParamSelf(GpParameterKeys.OVERLAY_STYLE[i], prefs.getString(GpParameterKeys.OVERLAY_STYLE[i]));
			setParamSelf(GpParameterKeys.OVERLAY_WEIGHT[i], prefs.getInt(GpParameterKeys.OVERLAY_WEIGHT[i]));
			setParamSelf(GpParameterKeys.OVERLAY_SYMBOL[i], prefs.getString(GpParameterKeys.OVERLAY_SYMBOL[i]));
		}

		setParamSelf("map:shading.vis", prefs.getBoolean("map:shading.vis"));
		setParamSelf("map:shading.opacity",prefs.getInt("map:shading.opacity"));
		setParamSelf("map:subsolar.lon",prefs.getDouble("map:subsolar.lon"));
		setParamSelf("map:subsolar.lat",prefs.getDouble("map:subsolar.lat"));
		setParamSelf("map:background",prefs.getColor("map:background"));
		setParamSelf("map:border.color",prefs.getColor("map:border.color"));
		setParamSelf("map:border.weight",prefs.getInt("map:border.weight"));

	}


	/** Overrides normal method
	 * @param width
	 * @param height
	 */
	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		if(width > 2 && height > 2) {
			// Tiny size results in negative drawing area when margins are applied
			projection_.setSizeAndMargins(width, height, DFLT_MARGIN, DFLT_MARGIN);
		}
		// The next paint makes a buffer of the new size.
		buffer_ = null;
		// Also flags a redraw and asks the plot holder, if any, to repaint.
		redraw();
	}


	/**
	 * Returns the field itself, so a caller that changes the returned point changes cop_.
	 */
	public PointLL getCenter() {
		return cop_;
	}


	/** Overrides normal method */
	@Override
	public void setBackground(Color bgcolor) {
		super.setBackground(bgcolor);
		// The guard covers calls made before any projection exists.
		if(projection_ != null) projection_.setBackground(bgcolor);
	}



	public GpSourceMap getSource() { return source_; }

	/**
	 * Stores the source, then hands its equirectangular image and bounds to the private overload;
	 * null clears the image and resets bounds to the whole globe.
	 */
	public void setSource(GpSourceMap source) {
		source_ = source;
		if(source == null) {
			setSource(null, null);
		} else {
			BufferedImage img = source.getEquirectImage();
			setSource(img, source.getBounds());
		}
	}

	/** To set a lon-lat projected image via API.
	 */
	public void setSourceImg(BufferedImage img) {
		// An image given directly has no GpSourceMap, so getSource returns null afterwards and the
		// image is taken to span the whole globe.
		source_ = null;
		setSource(img, LonLatBounds.ENTIRE_GLOBE);
	}


	/**
	 * Passes the unshaded image to the projection at once; because needsReshade_ is set, the next
	 * paintPiece or getImage replaces it with the shaded version.
	 */
	private void setSource(BufferedImage img, LonLatBounds bounds) {
		sourceLLBounds_ = (bounds == null) ? LonLatBounds.ENTIRE_GLOBE : bounds;
		sourceImage_ = img;
		needsReshade_ = true;
		if(img == null) shadedImage_ = null;
		projection_.setSourceImage(img, sourceLLBounds_);
		redraw();
	}


	public final void setParam(String pkey, Object pval) {
		setParamSelf(pkey, pval);
	}

	/**
	 * Both key and value must be non-null or NullPointerException is thrown; an unknown key is
	 * only logged. Checks run in the order written, so a key containing xparam is handled there
	 * even if it also contains overlay.
	 */
	private void setParamSelf(String pkey, Object pval) {
		Objects.requireNonNull(pkey, "Parameter key cannot be null");
		Objects.requireNonNull(pval, "Parameter value cannot be null");

		if(pkey.equals("map:proj.name")) {
			setProjection((String)pval);
		} else if(pkey.equals("map:proj.lonlat0")) {
			// Accepts either a PointLL or a {lon, lat} array; any other type leaves the center
			// unchanged but still triggers a redraw.
			if(pval instanceof PointLL) {
				PointLL p = (PointLL)pval;
				cop_.set(p);
				projection_.setCenter(cop_);
			} else if(pval instanceof double[]){
				double[] pvals = (double[])pval;
				cop_.setLon(pvals[0]);
				cop_.setLat(pvals[1]);
				projection_.setCenter(cop_);
			}
			
		} else if(pkey.equals("map:proj.lon0")) {
			cop_.setLon(GpUtils.convertToDouble(pval));
			projection_.setCenter(cop_);
		} else if(pkey.equals("map:proj.lat0")) {
			cop_.setLat(GpUtils.convertToDouble(pval));
			projection_.setCenter(cop_);
		} else if(pkey.contains("xparam")) {
			// last character of the key is the 1-based parameter index
			String idxp1 = pkey.substring(pkey.length() - 1);
			// For a key ending in 3 this asks for parameter 2; a non-digit last character makes
			// Integer.valueOf throw NumberFormatException, so only indices 1 to 9 can be named.
			int pid = Integer.valueOf(idxp1) - 1;
			ProjExtraParameter xparam = projection_.getParameter(pid);
			if(xparam == null) {
				throw new IllegalArgumentException("Projection has no extra parameter " + idxp1);
			}
			LOGGER.trace("pid {}, val {}, xparam {}", pid, pval, xparam.getClass());
			xparam.setValue(pval);


		} else if(pkey.equals("map:background")) {
			setBackground(GpUtils.convertToColor(pval));

		} else if(pkey.equals("map:border.color")) {
			borderColor_ = GpUtils.convertToColor(pval);
		} else if(pkey.equals("map:border.weight")) {
			borderWeight_ = GpUtils.convertToInt(pval);

		} else if(pkey.equals("map:grid.style")) {
			// An unmatched name keeps the current grid style.
			StrokeStyle ss = StrokeStyle.matching((String)pval);
			if(ss == null) {
				LOGGER.warn("No stroke style matched '{}'", pval);
			} else {
				gridStyle_ = ss;
			}
		} else if(pkey.equals("map:grid.spacing")) {
			// One value sets both spacings by recursing on the specific keys, each of which flags
			// its own redraw.
			setParamSelf("map:grid.spacing.lon", pval);
			setParamSelf("map:grid.spacing.lat", pval);
		} else if(pkey.equals("map:grid.spacing.lon")) {
			gridSpacingLon_ = GpUtils.convertToDouble(pval);
		} else if(pkey.equals("map:grid.spacing.lat")) {
			gridSpacingLat_ = GpUtils.convertToDouble(pval);
		} else if(pkey.equals("map:grid.offset.lat")) {
			// The value must be a Boolean; another type throws ClassCastException, as for
			// map:shading.vis below.
			gridOffsetLat_ = (boolean)(Boolean)pval;
		} else if(pkey.equals("map:grid.color")) {
			gridColor_ = GpUtils.convertToColor(pval);
		} else if(pkey.equals("map:grid.weight")) {
			gridWeight_ = MathUtils.constrain(0, 200, GpUtils.convertToInt(pval));
		} else if(pkey.equals("map:grid.label.step")) {
			gridLabelStep_ = GpUtils.convertToInt(pval);
		} else if(pkey.equals("map:grid.label.size")) {
			gridLabelSize_ = MathUtils.constrain(6f, 16f, GpUtils.convertToFloat(pval));

	
		// OVERLAY PROPERTIES
		} else if(pkey.contains("overlay")) {
			// Each slot's five keys are compared against the key; a key containing overlay that
			// matches none of them changes nothing but the redraw flag.
			int numOverlays = GpParameterKeys.OVERLAY_NAME.length;
			for(int i = 0; i < numOverlays; i++) {
				if (pkey.equals(GpParameterKeys.OVERLAY_NAME[i])) {
					MapOverlay mo = null;
					if(pval instanceof MapOverlay) {
						mo = (MapOverlay)pval;
					} else if(pval instanceof String) {
						String sval = (String)pval;
						// An empty name, or one containing none in any case, clears the slot;
						// otherwise the name is looked up in the overlay resource list, and a
						// failed lookup also clears it.
						if(sval.isEmpty() || sval.toLowerCase().contains("none")) {
							mo = null;
						} else {
							try {
								mo = (MapOverlay)GpUtils.getOverlayResourceList()
									.getBackingObject(sval);
							} catch(Exception exc) {
								LOGGER.debug("Exception matching {}: {}", 
									sval, exc.toString());
								mo = null;
							}
						}
					} else {
						// mo is still null here, so a value of another type clears the slot.
						LOGGER.debug("Unexpected type for {}, {}", 
							GpParameterKeys.OVERLAY_NAME[i], pval.getClass());
					}
					overlays_[i] = mo;
				} else if(pkey.equals(GpParameterKeys.OVERLAY_COLOR[i])) {
					overlayColors_[i] = GpUtils.convertToColor(pval);
				} else if(pkey.equals(GpParameterKeys.OVERLAY_STYLE[i])) {
					overlayStyles_[i] = StrokeStyle.matching((String)pval);
				} else if(pkey.equals(GpParameterKeys.OVERLAY_WEIGHT[i])) {
					overlayWeights_[i] = MathUtils.constrain(0, 200,
						GpUtils.convertToInt(pval));
				} else if(pkey.equals(GpParameterKeys.OVERLAY_SYMBOL[i])) {
					overlayPtSymbols_[i] = SymbolID.matching((String)pval);
				}
			}

		} else if(pkey.equals("map:shading.vis")) {
			shadingEnabled_ = (boolean)(Boolean)pval;
			needsReshade_ = true;
		} else if(pkey.equals("map:shading.opacity")) {
			shadingOpacity_ = GpUtils.convertToInt(pval);
			needsReshade_ = true;
		} else if(pkey.equals("map:subsolar.lon")) {
			subsolarLon_ = GpUtils.convertToDouble(pval);
			needsReshade_ = true;
		} else if(pkey.equals("map:subsolar.lat")) {
			subsolarLat_ = GpUtils.convertToDouble(pval);
			needsReshade_ = true;
		} else if(pkey.equals("map:subsolar.pt")) {
			// array is {lon, lat}
			double[] pvals = (double[])pval;
			subsolarLon_ = pvals[0];
			subsolarLat_ = pvals[1];
			needsReshade_ = true;


		} else {
			LOGGER.warn("Unknown parameter key {}", pkey);
		}
		// Reached for every key that did not throw, including unknown ones.
		needsRedraw_ = true;
		redraw();
	}


	public AbstractProjection getProjection() { return projection_; }


	/** When projection changes, parameter values stored in the projection
	 * prefs for that projection are applied to it.
	 * @param name
	 */
	private void setProjection(String name) {
		// Creates the named projection at least 400 by 200 pixels so it works before the piece has
		// a real size.
		AbstractProjection old = projection_;
		int ww = Math.max(400, getWidth());
		int hh = Math.max(200, getHeight());
		String xname = name;
		try {
			projection_ = ProjectionFactory.create(name,
				ww, hh, DFLT_MARGIN, DFLT_MARGIN);
		} catch(Exception exc) {
			// The first projection falls back to Equirectangular and later ones keep the old
			// projection; xname follows the fallback so stored extra parameters are read for the
			// projection actually in use.
			LOGGER.warn("Could not create projection '{}': {}", name,
				 exc.toString());
			if(old == null) {
				LOGGER.info("Defaulting to Equirectangular");

				xname = "Equirectangular";
				projection_ = ProjectionFactory.create(xname,
					ww, hh, DFLT_MARGIN, DFLT_MARGIN);

			} else {
				LOGGER.info("Reverting to {}", old.getName());
				projection_ = old;
			}

			if(LOGGER.isDebugEnabled()) exc.printStackTrace();
		}

		// Background, center and zoom carry over from the previous projection, so switching keeps
		// the view.
		if(old != null) {
			// copy a few settings
			projection_.setBackground(old.getBackground());
			projection_.setCenter(old.getCenter());
			projection_.setZoom(old.getZoom());
		}
		// The shaded image is preferred so a projection switch does not drop existing shading.
		if(shadedImage_ != null) {
			projection_.setSourceImage(shadedImage_, sourceLLBounds_);
		} else if(sourceImage_ != null){
			projection_.setSourceImage(sourceImage_, sourceLLBounds_);
		} else {
			projection_.setSourceImage(null);
		}

		int pcount = projection_.getExtraParamCount();
		GpProjectionPrefs pprefs = GpProjectionPrefs.getSharedInstance();
		// Stored extra parameters are strings; setProjectionParam converts them by the type of
		// each parameter's default.
		for(int i = 0; i < pcount; ++i) {
			String value = pprefs.getParam(xname, i);
			if(value != null) {
				setProjectionParam(i, value);
			}
		}

		redraw();
	}


	/**
	 * Doubles and Booleans go straight to the parameter; any exception while converting or setting
	 * a String value is logged, not thrown, and any other value class throws
	 * IllegalArgumentException.
	 */
	private void setProjectionParam(int pid, Object value) {
		ProjExtraParameter xp = projection_.getParameter(pid);
		LOGGER.trace("id {}, value {}, xtype {}", pid, value, xp.getClass());
		// String values are converted to the type of the parameter's default
		if(value instanceof Double) {
			xp.setValue((Double)value);
		} else if(value instanceof Boolean) {
			xp.setValue((Boolean)value);
		} else if(value instanceof String) {
			Object o = xp.getDefaultObject();
			try {
			if(o instanceof String) {
				xp.setValue((String)value);
			} else if(o instanceof Double) {
				xp.setValue(Double.valueOf(StringUtils.parseDouble((String)value)));
			} else if(o instanceof Boolean) {
				xp.setValue(Boolean.valueOf((String)value));
			} else {
				LOGGER.debug("Unknown type for {}, {}", pid, value.getClass());
			}
			} catch(Exception exc) {
				LOGGER.warn("Could not parse {} parameter {} : {}",
					projection_.getName(), pid, value);
			}
		} else {
			throw new IllegalArgumentException("Cannot handle param of class " + value.getClass());
		}
		redraw();
	}


	/** Use this method to force a re-render at next paint. */
	public void redraw() {
		// With no plot holder yet, only the flag is set and the change shows at the first paint.
		needsRedraw_ = true;
		PlotHolder ph = getPlotHolder();
		if(ph != null) ph.repaint();
	}


	// DRAWING

	/** Main drawing method. When printing, the map is drawn directly to
	 * the given graphics; otherwise it is rendered into an offscreen buffer
	 * which is then drawn.
	 * @param gx
	 * @param printing
	 */
	@Override	// PlotPiece method
	public void paintPiece(Graphics2D gx, boolean printing) {
		// Held across reshading and buffer drawing so getImage cannot rebuild the shaded image at
		// the same moment.
		synchronized(paintLock_) {
			int w = getWidth();
			int h = getHeight();

			// Reshading comes first so the frame drawn below already uses the new source.
			if(needsReshade_) {
				createShadedImage();
				// send the new image to the projection
				projection_.setSourceImage(shadedImage_, sourceLLBounds_);
			}

			// Printing draws straight to the given graphics and leaves needsRedraw_ as it is, so
			// the screen buffer is still refreshed on the next normal paint.
			if(printing) {
				drawMap(gx, w, h, DFLT_MARGIN, 1f);
			} else {
				// Allocated at the current size after setSize discards the old buffer; later
				// paints with no changes just copy it to the screen.
				if(buffer_ == null) buffer_ = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				if(needsRedraw_) {
					Graphics2D g2d = buffer_.createGraphics();
					drawMap(g2d, w, h, DFLT_MARGIN, 1f);
					g2d.dispose();
					needsRedraw_ = false;
				}
				gx.drawImage(buffer_, 0, 0, this);
			}
		}
	}


	/** Core drawing method. Draws the projected map, overlays, grid and
	 * border. Also used for generating output images.
	 */
	public void drawMap(Graphics g, int w, int h, int mm,
		float lineWgtScaling) {

		// Works on a copy of the graphics so the antialiasing set here does not leak back to the
		// caller; the copy is disposed at the end.
		Graphics2D g2d = (Graphics2D)g.create();
		GraphicUtils.antialias(g2d);
		// Sizing the projection on each call lets one projection serve both the on-screen size and
		// export sizes.
		projection_.setSizeAndMargins(w, h, mm, mm);

		// Point symbol size for overlays, fixed and not scaled by lineWgtScaling.
		float symbolSize = 6;

		// Layers are painted in the order image, overlays, grid, border, so each later layer lies
		// on top.
		projection_.paintMap(g2d);


		int numOverlays = overlays_.length;
		// A slot is drawn only with an overlay present, a positive weight and a style other than
		// NONE; stroke, symbol and color are set on the projection again for each one.
		for(int i = 0; i < numOverlays; i++) {
			// only support rendering OutlineOverlay subtypes for now
			if(overlays_[i] != null
					&& overlayWeights_[i] > 0
					&& overlays_[i] instanceof OutlineOverlay
					&& overlayStyles_[i] != StrokeStyle.NONE
					) {
				// OUTLINE OVERLAYS
				// "round" width so no sawtooth issues with
				// neighboring widths, and so width is matched
				// in on-screen and printing modes
				BasicStroke ostroke = GpGraphicUtils.roundStroke(
					overlayStyles_[i], overlayWeights_[i], lineWgtScaling);
				projection_.setPathStroke(ostroke);
				projection_.setPointSymbol(overlayPtSymbols_[i], symbolSize);
				projection_.setPathColor(overlayColors_[i]);
				projection_.drawPath(g2d, (OutlineOverlay)overlays_[i]);
			}
		}


		// GRATICULE grid
		if(gridWeight_ > 0 && gridStyle_ != StrokeStyle.NONE) {
			// Labels appear only for a positive label step; the label font size is gridLabelSize_
			// times lineWgtScaling, so size 10 at scaling 2 gives 20-point labels.
			BasicStroke gridStroke =
				GpGraphicUtils.buttMiterStroke(
					gridStyle_, gridWeight_, lineWgtScaling);
			projection_.setGridSpacing(gridSpacingLon_, gridSpacingLat_);
			projection_.setLatGridOffset(gridOffsetLat_);
			projection_.setGridColor(gridColor_);
			projection_.setGridStroke(gridStroke);
			projection_.setGridLabeled(gridLabelStep_ > 0);
			projection_.setGridLabelStep(gridLabelStep_);
			projection_.setGridFont(gridFont_.deriveFont(
				gridLabelSize_ * lineWgtScaling));
			projection_.drawGrid(g2d);
		}



		// MAP BORDER
		if(borderWeight_ > 0) {
			// The border stroke is always solid; only its weight and color come from settings.
			BasicStroke bstroke = GpGraphicUtils.roundStroke(
				StrokeStyle.SOLID, borderWeight_, lineWgtScaling);
			projection_.setBorderColor(borderColor_);
			projection_.setBorderStroke(bstroke);
			projection_.drawBorder(g2d);
		}

		g2d.dispose();
	}



	/** Useful for map mouse movements. 
	 * @param x x position
	 * @param y y position
	 * @return lon-lat point at the center of the pixel at the given
	 * position, or null if there is no valid point.
	 */
	public PointLL transformXY2LL(double x, double y) {
		// Positions outside the piece give null, with both far edges counted as inside; the
		// half-pixel shift asks for the pixel center, so x=10 maps at 10.5.
		if(projection_ == null) return null;
		if(x < 0 || y < 0 || x > this.getWidth() || y > this.getHeight()) return null;
		return projection_.transformXY2LL(x+0.5, y+0.5);
	}


	/** Return a text description of the lon-lat of the given location.
	 * @param x x position
	 * @param y y position
	 * @return Description of point, or null if not valid.
	 */
	public String describePoint(int x, int y) {
		if(degFormat_ == null) {
			degFormat_ = NumberFormat.getNumberInstance();
			degFormat_.setMinimumFractionDigits(2);
			degFormat_.setMaximumFractionDigits(5);
		}
		// Uses the pixel center as transformXY2LL does; a null from the projection returns null.
		PointLL ll = projection_.transformXY2LL(x+0.5, y+0.5);
		if(ll == null) return null;

		StringBuilder sb = new StringBuilder();

		// Negative values are shown as positive with W or S; e.g. lon -73.5 and lat 40.25 give
		// 73.50°W, two spaces, 40.25°N and a newline, in the default locale's format.
		if(ll.getLon() < 0) {
			sb.append(degFormat_.format(-ll.getLon())).append("\u00b0W ");
		} else {
			sb.append(degFormat_.format(ll.getLon())).append("\u00b0E ");
		}
		sb.append(' ');
		if(ll.getLat() < 0) {
			sb.append(degFormat_.format(-ll.getLat())).append("\u00b0S");
		} else {
			sb.append(degFormat_.format(ll.getLat())).append("\u00b0N");
		}

		sb.append('\n');

		return sb.toString();
	}


	// IMAGE CORE RELATED

	/** To be called only when something has changed in one of
	 * the shading parameters, or the source image. Triggered
	 * from paintPiece() when a reshade is needed.
	 */
	private void createShadedImage() {
		// Without a source image the day/night map is sized to the piece; with one it is built
		// over the source at the source's own pixel size and bounds.
		if(shadingEnabled_) {
			DayNightMap dnmap = null;
			if(sourceImage_ == null) {
				dnmap = new DayNightMap(getWidth(), getHeight());
			} else {
				dnmap = new DayNightMap(sourceImage_,
					sourceLLBounds_,
					sourceImage_.getWidth(), sourceImage_.getHeight());
			}
			dnmap.setDarkness(shadingOpacity_);
			dnmap.setSubsolarPoint(subsolarLon_, subsolarLat_);
			dnmap.setBrightAngle(85);
			shadedImage_ = dnmap.getMap();
		} else {
			// With shading off the projection receives the raw source image itself, which may be
			// null.
			shadedImage_ = sourceImage_;
		}
		needsReshade_ = false;

	}


	/**
	 * Renders a fresh image at the displayed or requested size by calling drawMap directly,
	 * without the screen buffer.
	 */
	public BufferedImage getImage(Hashtable<GpOutputOption, Object> opts) {

		// force a redraw so we don't export an image that hasn't
		// yet been painted with latest settings
		needsRedraw_ = true;

		Dimension displayedSize = getSize();
		float lineWgtScaling = 1;

		// if user has specified desired output size, use that
		// for image and scale line weights to match
		Dimension outputSize;
		// Without SIZE the output core is the displayed size less both 5-pixel margins and line
		// weights keep scale 1; with SIZE, weights scale by requested width over displayed core
		// width, e.g. 3616 over 1808 gives 2.
		if(opts == null || !opts.containsKey(GpOutputOption.SIZE)) {
			// no size given, so use the displayed size without margins
			outputSize = getSize();
			outputSize.width -= 10;
			outputSize.height -= 10;
		} else {
			outputSize = (Dimension)opts.get(GpOutputOption.SIZE);
			lineWgtScaling = (float)outputSize.width / (displayedSize.width-10);
		}

		
		// The shading is applied here too: with no screen paint (GpCLMap) paintPiece never runs.
		synchronized(paintLock_) {
			if(needsReshade_) {
				createShadedImage();
				projection_.setSourceImage(shadedImage_, sourceLLBounds_);
			}
		}

		// Margins default to on; an absent or true MARGIN adds 5 pixels each side, so a 1808x904
		// core becomes 1818x914, while false gives exactly the core size.
		boolean addMargins = opts == null || !opts.containsKey(GpOutputOption.MARGIN) ?
			true : (Boolean)opts.get(GpOutputOption.MARGIN);
		int mm = addMargins ? DFLT_MARGIN : 0;
		int wOut = outputSize.width + 2*mm;
		int hOut = outputSize.height + 2*mm;

		BufferedImage img = new BufferedImage(wOut, hOut,
			BufferedImage.TYPE_INT_RGB);
		Graphics g = img.createGraphics();
		drawMap(g, wOut, hOut, mm, lineWgtScaling);
		g.dispose();
		return img;

	}



	/**
	 * @return All current settings.
	 */
	public Hashtable<String, Object> getSettings() {
		// Overlays with no overlay or zero weight report only an empty name, and shading reports
		// only vis false unless enabled with a positive opacity.
		Hashtable<String, Object> settings =
			new Hashtable<String, Object>(50);

		settings.put("map:proj.name", projection_.getName());
		settings.put("map:proj.lon0", projection_.getCenter().getLon());
		settings.put("map:proj.lat0", projection_.getCenter().getLat());

		int pcount = projection_.getExtraParamCount();
		for(int i = 0; i < pcount; ++i) {
			ProjExtraParameter xp = projection_.getParameter(i);
			Object v = xp.getValueObject();
			// Extra parameters use the generic PROJ_XPARAM keys, not keys tied to the projection's
			// name.
			settings.put(GpParameterKeys.PROJ_XPARAM[i], v);
		}

		// OVERLAY PROPERTIES
		int numOverlays = GpParameterKeys.OVERLAY_NAME.length;
		for (int i = 0; i < numOverlays; i++) {
			if(overlays_[i] != null && overlayWeights_[i] != 0) {
				settings.put(GpParameterKeys.OVERLAY_NAME[i], overlays_[i].getName());
				settings.put(GpParameterKeys.OVERLAY_COLOR[i], overlayColors_[i]);
				settings.put(GpParameterKeys.OVERLAY_STYLE[i], overlayStyles_[i].name());
				settings.put(GpParameterKeys.OVERLAY_SYMBOL[i], overlayPtSymbols_[i].toString());
				settings.put(GpParameterKeys.OVERLAY_WEIGHT[i], overlayWeights_[i]);
			} else {
				settings.put(GpParameterKeys.OVERLAY_NAME[i], "");
			}
		}

		settings.put("map:grid.spacing.lon", gridSpacingLon_);
		settings.put("map:grid.spacing.lat", gridSpacingLat_);
		settings.put("map:grid.offset.lat", gridOffsetLat_);
		settings.put("map:grid.style", gridStyle_.toString());
		settings.put("map:grid.color", gridColor_);
		settings.put("map:grid.weight", gridWeight_);
		settings.put("map:grid.label.step", gridLabelStep_);
		settings.put("map:grid.label.size", gridLabelSize_);

		if(shadingEnabled_ && shadingOpacity_ > 0) {
			settings.put("map:shading.vis", shadingEnabled_);
			settings.put("map:shading.opacity", shadingOpacity_);
			settings.put("map:subsolar.lon", subsolarLon_);
			settings.put("map:subsolar.lat", subsolarLat_);
		} else {
			settings.put("map:shading.vis", false);
		}

		// MAP BORDER
		settings.put("map:background", getBackground());
		settings.put("map:border.color", borderColor_);
		settings.put("map:border.weight", borderWeight_);

		return settings;
	}


	/**
	 * Save all settings to prefs.
	 */
	public void saveSettingsToPreferences() {
		// Unlike getSettings, this writes every overlay and shading value unconditionally.
		String pname = projection_.getName();
		GpPreferences prefs = GpPreferences.getSharedInstance();
			// Projection
		prefs.setString("map:proj.name", projection_.getName());
		prefs.setDouble("map:proj.lon0", projection_.getCenter().getLon());
		prefs.setDouble("map:proj.lat0", projection_.getCenter().getLat());

		int pcount = projection_.getExtraParamCount();
		GpProjectionPrefs pprefs = GpProjectionPrefs.getSharedInstance();
		for(int i = 0; i < pcount; ++i) {
			ProjExtraParameter xp = projection_.getParameter(i);
			Object v = xp.getValueObject();
			// Extra parameter values are stored as strings under the projection's name;
			// setProjection reads them back for that projection and setProjectionParam parses
			// them.
			pprefs.setParam(pname, i, v.toString());
		}

		// OVERLAY PROPERTIES
		int numOverlays = GpParameterKeys.OVERLAY_NAME.length;
		for (int i = 0; i < numOverlays; i++) {
			if(overlays_[i] == null) {
				prefs.set(GpParameterKeys.OVERLAY_NAME[i], "");
			} else {
				prefs.set(GpParameterKeys.OVERLAY_NAME[i], overlays_[i].getName());
			}
			prefs.setColor(GpParameterKeys.OVERLAY_COLOR[i], overlayColors_[i]);
			prefs.setString(GpParameterKeys.OVERLAY_STYLE[i], overlayStyles_[i].name());
			prefs.setString(GpParameterKeys.OVERLAY_SYMBOL[i], overlayPtSymbols_[i].toString());
			prefs.setInt(GpParameterKeys.OVERLAY_WEIGHT[i], overlayWeights_[i]);
		}

		// GRATICULE
		prefs.setDouble("map:grid.spacing.lon", gridSpacingLon_);
		prefs.setDouble("map:grid.spacing.lat", gridSpacingLat_);
		prefs.setBoolean("map:grid.offset.lat", gridOffsetLat_);
		prefs.setString("map:grid.style", gridStyle_.toString());
		prefs.setColor("map:grid.color", gridColor_);
		prefs.setInt("map:grid.weight", gridWeight_);
		prefs.setInt("map:grid.label.step", gridLabelStep_);
		prefs.setFloat("map:grid.label.size", gridLabelSize_);

		// DAY/NIGHT SHADING
		prefs.setBoolean("map:shading.vis", shadingEnabled_);
		prefs.setInt("map:shading.opacity", shadingOpacity_);
		prefs.setDouble("map:subsolar.lon", subsolarLon_);
		prefs.setDouble("map:subsolar.lat", subsolarLat_);

		// MAP BORDER
		prefs.setColor("map:background", getBackground());
		prefs.setColor("map:border.color", borderColor_);
		prefs.setInt("map:border.weight", borderWeight_);


		// Refreshes the shared preferences window so it shows the values just saved.
		GpPreferencesFrame.getSharedInstance().refresh();


	}

}
