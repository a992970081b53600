package gov.nasa.giss.projector.map;

import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.map.proj.AzimuthalProjection;
import gov.nasa.giss.map.proj.ConicProjection;
import gov.nasa.giss.map.proj.Equirectangular;
import gov.nasa.giss.map.proj.EquirectangularOblique;
import gov.nasa.giss.map.proj.EquirectangularRegional;
import gov.nasa.giss.map.proj.ProjDoubleParameter;
import gov.nasa.giss.map.proj.ui.ProjBooleanComponent;
import gov.nasa.giss.map.proj.ui.ProjDoubleComponent;
import gov.nasa.giss.map.proj.ui.ProjIntegerComponent;
import gov.nasa.giss.map.proj.ui.ProjListComponent;
import gov.nasa.giss.map.proj.ui.ProjParamComponent;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.prefs.GpProjectionPrefs;
import gov.nasa.giss.projector.ui.GpProjectionComboBox;
import gov.nasa.giss.projector.util.GpConstants;
import gov.nasa.giss.projector.util.GpMapUtils;
import gov.nasa.giss.text.StringUtils;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.ui.plaf.GissComboBoxUI;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.lang.invoke.MethodHandles;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Projection control panel for the map frame.
 */
class GpMapProjectionControls extends GpMapControlsPanel {

	private static final Logger LOGGER = LoggerFactory.getLogger(
			MethodHandles.lookup().lookupClass());

	/**
	 * zoomIn divides extents by 1.5 and zoomOut by about 0.667, so one step in and one out return
	 * to the same size unless a bound was hit.
	 */
	private static final double ZOOM_FACTOR = 3.0/2.0;
	
	private GpProjectionComboBox projectionCombo_;
	private JTextField copLonTF_;
	private JTextField copLatTF_;
	
	private QuickBox copLonBox_;
	private QuickBox copLatBox_;
	private QuickBox paramBox_;

	private ProjParamComponent[] paramComponents_ = new ProjParamComponent[8];
	
	/*	Values of projection parameter fields modified this session,
		keyed by projection name and parameter index.
	 */
	private final Hashtable<String, String> paramHash_ =
		new Hashtable<String, String>(25,
			(float) 0.75);
	
	// -------------------- CONSTRUCTION --------------------
	
	/**
	 * Sole constructor.
	 */
	public GpMapProjectionControls(GpMapFrame pframe, GpMapHolder map) {
		// Layout must come first because listeners and refreshPrivate use the fields and boxes it
		// creates.
		super(pframe, map);
		
		createLayout();
		attachListeners();
		refreshPrivate();
	}
	
	private void createLayout() {
		GpPreferences prefs = GpPreferences.getSharedInstance();

		JLabel projectionLabel = new JLabel("Projection: ");
		projectionCombo_ = new GpProjectionComboBox();

		// Restore the saved projection selection.
		projectionCombo_.setSelectionByName(prefs.getString("map:proj.name"));
		
		JLabel spacerLabel = new JLabel(" ");
		
		JLabel copLonLabel = new JLabel("Centered on Lon: ");
		JLabel lonUnitLabel = new JLabel("°E");
		JLabel copLatLabel = new JLabel(", Lat ");
		JLabel latUnitLabel = new JLabel("°N");

		copLonTF_ = new JTextField(
				GpConstants.PFORMAT_5G.sprintg(prefs.getDouble("map:proj.lon0")), 6);

		copLatTF_ = new JTextField(
				GpConstants.PFORMAT_5G.sprintg(prefs.getDouble("map:proj.lat0")), 6);
		copLonTF_.setHorizontalAlignment(JTextField.RIGHT);
		copLatTF_.setHorizontalAlignment(JTextField.RIGHT);
		
		copLonBox_ = QuickBox.createHorizontalBox();
		copLatBox_ = QuickBox.createHorizontalBox();
		
		copLonBox_.add(copLonLabel);
		copLonBox_.add(copLonTF_);
		copLonBox_.add(lonUnitLabel);

		copLatBox_.add(copLatLabel);
		copLatBox_.add(copLatTF_);
		copLatBox_.add(latUnitLabel);
		
		// param fields are created in refreshPrivate()
		JLabel paramLabel = new JLabel(" ");
		paramBox_ = QuickBox.createHorizontalBox();
		
		// Lay 'em out!
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(QuickBox.createLeftBox(
				projectionLabel,
				projectionCombo_));
		this.add(javax.swing.Box.createVerticalStrut(4));
		this.add(QuickBox.createLeftBox(
				spacerLabel,
				copLonBox_,
				copLatBox_));
		this.add(javax.swing.Box.createVerticalStrut(4));
		this.add(QuickBox.createLeftBox(
				paramLabel,
				paramBox_));
		
		GuiUtils.setSizeSmall(this);
		GuiUtils.matchLabelWidths(projectionLabel, spacerLabel, paramLabel);
		// Fixing maximum sizes at the preferred sizes keeps BoxLayout from widening the combo box
		// and the text fields.
		projectionCombo_.setMaximumSize(projectionCombo_.getPreferredSize());
		copLonTF_.setMaximumSize(copLonTF_.getPreferredSize());
		copLatTF_.setMaximumSize(copLatTF_.getPreferredSize());
	}
	
	private void attachListeners() {
		
		// Adjust projection based on selection
		projectionCombo_.addItemListener((ItemEvent e) -> {
			// A selection change also fires a DESELECTED event for the old item. Only the new
			// selection is acted on.
			if (e.getStateChange() != ItemEvent.SELECTED)
				return;
			pframe_.clearGlass();
			// desired projection is the one returned by the combo box
			String pname = projectionCombo_.getSelectedItem().toString();
			map_.setParam("map:proj.name", pname);
			pframe_.refresh();
		});

		// Listen to COP lon and lat fields, change projection on update
		FocusAdapter lonlatFL = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				handleLonlat();
			}
		};
		
		copLonTF_.addFocusListener(lonlatFL);
		copLatTF_.addFocusListener(lonlatFL);
		copLonTF_.addActionListener((ActionEvent e) -> {
			handleLonlat();
		});
		copLatTF_.addActionListener((ActionEvent e) -> {
			handleLonlat();
		});
	}	

	/**
	 * Returns NaN rather than throwing when the field cannot be parsed.
	 */
	private double getCopLon() {
		String s = copLonTF_.getText();
		try {
			return StringUtils.parseDouble(s);
		} catch (Exception exc) {
			LOGGER.warn("Could not parse lon TF '{}'", s);
			return Double.NaN;
		}
	}
	
	private double getCopLat() {
		final String s = copLatTF_.getText();
		try {
			return StringUtils.parseDouble(s);
		} catch (Exception exc) {
			LOGGER.warn("Could not parse lat TF '{}')", s);
			return Double.NaN;
		}
	}
	
	private void handleLonlat() {
		// Fixes the fields first, so the parse below sees in-range values. If parsing still fails,
		// the map's center is left unchanged.
		validateCOP();
		try {
			double lon = StringUtils.parseDouble(copLonTF_.getText());
			double lat = StringUtils.parseDouble(copLatTF_.getText());
			map_.setParam("map:proj.lonlat0", new double[] {lon, lat});
		} catch (Exception exc) {
			LOGGER.debug("Bad lon or lat value");
			if (LOGGER.isTraceEnabled())
				exc.printStackTrace();
		}
		pframe_.clearGlass();
	}
	
	private void validateCOP() {
		if (copLonTF_.isEnabled()) {
			try {
				double lon;
				lon = StringUtils.parseDouble(copLonTF_.getText());
				// Only values beyond ±360 are brought back, and what is left is still within ±360:
				// 725 becomes 365, then 5. Values such as 300 or -300 stay as typed. Unparseable
				// text is replaced by 0.
				if (lon < -360 || lon > 360) {
					while (lon > 360)
						lon -= 360;
					while (lon < -360)
						lon += 360;
					copLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(lon));
				}
			} catch (Exception exc) {
				// could not parse, set to 0
				copLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(0d));
			}
		}
		
		if (copLatTF_.isEnabled()) {
			try {
				double lat = StringUtils.parseDouble(copLatTF_.getText());
				// Latitude is clamped rather than wrapped, so 95 becomes 90 and -120 becomes -90.
				if (lat < -90 || lat > 90) {
					lat = Math.min(lat, 90);
					lat = Math.max(lat, -90);
					copLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(lat));
				}
			} catch (Exception exc) {
				// could not parse, set to 0 
				copLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(0d));
			}
		}
	}
	
	// -------------------- GpMapControlsPanel methods --------------------

	@Override
	public void refresh() {
		refreshPrivate();
	}
	
	private void refreshPrivate() {
		
		GpProjectionPrefs pprefs = GpProjectionPrefs.getSharedInstance();
		
		// Remove any previous parameter components.
		paramBox_.removeAll();
		String projname = projectionCombo_.getSelectedItem().toString();
		
		// Configure projection controls
		AbstractProjection proj = map_.getProjection();
		copLonTF_.setEnabled(proj.isRecenterableLon());
		copLatTF_.setEnabled(proj.isRecenterableLat());
		
		// Inject parameter components for projections that use them
		int pcount = proj.getExtraParamCount();
		for (int i = 0; i < pcount; i++) {
			if (i > 0)
				paramBox_.add(new JLabel(", "));
			
			// pf = param field
			ProjParamComponent pf = proj.getParamComponent(i);
			paramComponents_[i] = pf;
			GuiUtils.setSizeSmall(pf);
			if (pf instanceof ProjListComponent) {
				((ProjListComponent) pf).getComboBox().setUI(
						new GissComboBoxUI());
			}
			
			// Allow container to pass appropriate sizes
			try {
				// The maximum size is pinned to the preferred size so the horizontal box does not
				// stretch the component. Glue added after the loop takes up the spare width.
				Dimension psize = pf.getPreferredSize();
				pf.setMaximumSize(psize);
			} catch (Exception exc) {
				LOGGER.warn("Layout error getting proj component pref size: {}, {}", 
						i, pf);
				if (LOGGER.isTraceEnabled())
					exc.printStackTrace();
			}
			
			paramBox_.add(pf);
			
			// Listen to value changes and remember them
			pf.addChangeListener(new ParamFieldListener(projname, i, pf));
	
			// Populate last-saved values if available.
			// Last-modified-this-session values supersede saved ones.
			String value = paramHash_.get(projname + "-" + i);
			if (value == null || value.isEmpty()) {
				value = pprefs.getParam(projname, i);
			}
			if (value != null && !value.isEmpty()) {
				try {
					if (pf instanceof ProjDoubleComponent)
						((ProjDoubleComponent)pf).setValue(StringUtils.parseDouble(value));
					else if (pf instanceof ProjBooleanComponent) {
						((ProjBooleanComponent)pf).setSelected(Boolean.valueOf(value));
						// Set all components to same height (Windows only)
						if (PlatformUtils.isWindows()) {
							// On Windows, boolean components get the lon field's maximum height so
							// the row lines up.
							int maxh = copLonTF_.getMaximumSize().height;
							Dimension d = pf.getPreferredSize();
							d.height = maxh;
							pf.setPreferredSize(d);
							pf.setMaximumSize(d);
						}
					}
					else if (pf instanceof ProjIntegerComponent)
						((ProjIntegerComponent)pf).setValue(Integer.valueOf(value));
					else if (pf instanceof ProjListComponent)
						((ProjListComponent)pf).setValue(value);
				} catch (Exception e) {
					// ignore bad saved values
				}
			}
		}
		
		paramBox_.add(Box.createHorizontalGlue());
		GuiUtils.setSizeSmall(copLatBox_);
		GuiUtils.setSizeSmall(paramBox_);
		// Reapplies the lon/lat fields to the map after each rebuild, since enabling can change
		// with the projection.
		handleLonlat();
		copLonBox_.invalidate();
		copLatBox_.invalidate();
		paramBox_.invalidate();
		this.validate();
	}
	
	/** Set COP lon, lat, e.g. to center at result of search. */
	public void setCenter(final double lon, final double lat) {
		// Only latitude is checked here. Longitude is written as given, and a field that is
		// disabled is left untouched.
		if (lat > 90d || lat < -90d)
			throw new IllegalArgumentException("Invalid latitude.");
		if (copLonTF_.isEnabled())
			copLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(lon));
		if (copLatTF_.isEnabled())
			copLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(lat));
	}
	
	public void zoomIn() {
		zoom(ZOOM_FACTOR);
	}

	public void zoomOut() {
		zoom(1d / ZOOM_FACTOR);
	}

	public void zoomIn(double lon, double lat) {
		zoom(ZOOM_FACTOR, lon, lat);
	}

	public void zoomOut(double lon, double lat) {
		zoom(1d / ZOOM_FACTOR, lon, lat);
	}

	/**
	 * Zoom in or out, keeping zoom position at current lon and current or new
	 * lat. Zooms in a set sensible zoom increment for the projection type.
	 * @param factor amount to zoom in by (> 1 to zoom in, < 1 to zoom out).
	 */
	public void zoom(final double factor) {
		AbstractProjection proj = map_.getProjection();
		if (!GpMapUtils.isZoomable(proj))
			return; // nothing to do
		// Read the current center from the map.
		double lon = 0d, lat = 0d;
		if (copLonTF_.isEnabled()) {
			lon = map_.getCenter().getLon();
			if (Double.isNaN(lon)) {
				LOGGER.warn("Using default longitude 0.");
				lon = 0d;
			}
		}
		// Equirectangular is zoomed with latitude forced to 0 in both the field and the passed
		// value, whatever the field held.
		if (proj instanceof Equirectangular) {
			// Force latitude to zero
			copLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(0d));
			lat = 0d;
		} else if (copLatTF_.isEnabled()) {
			lat = map_.getCenter().getLat();
			if (Double.isNaN(lat)) {
				LOGGER.warn("Using default latitude 0.");
				lat = 0d;
			}
		}
		// ...then call the variant that REALLY does the work.
		zoom(factor, lon ,lat);
	}
	
	/**
	 * Zoom in or out, recentering around provided lon, lat. Zooms in a set
	 * sensible zoom increment for the projection type.
	 * @param factor amount to zoom in by (> 1 to zoom in, < 1 to zoom out).
	 * @param lon longitude to recenter on.
	 * @param lat latitude to recenter on.
	 */
	public void zoom(final double factor, final double lon, final double lat) {
		AbstractProjection proj = map_.getProjection();
		if (!GpMapUtils.isZoomable(proj))
			return; // nothing to do
		
		// Reset center of projection if necessary.
		if (copLonTF_.isEnabled()) {
			double oldLon = map_.getCenter().getLon();
			// A NaN center becomes -9999, so any ordinary lon differs from it and the field gets
			// rewritten.
			if (Double.isNaN(oldLon))
				oldLon = -9999;
			if (lon != oldLon)
				copLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(lon));
		}
		if (copLatTF_.isEnabled()) {
			double oldLat = map_.getCenter().getLat();
			if (Double.isNaN(oldLat))
				oldLat = -9999;
			if (lat != oldLat)
				copLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(lat));
		}
		
		if (proj instanceof Equirectangular
				|| proj instanceof EquirectangularRegional) {
			double w = 360, h = 180;
			if (proj instanceof EquirectangularRegional) {
				try {
					w = ((ProjDoubleComponent) paramComponents_[0]).getDoubleValue();
					h = ((ProjDoubleComponent) paramComponents_[1]).getDoubleValue();
				} catch (Exception exc) {
					if (LOGGER.isDebugEnabled())
						exc.printStackTrace();
					// return, cannot recenter or change projection.
					return; 
				}
			}
			// Dividing by the factor shrinks the extent when zooming in: 360x180 at 1.5 gives
			// 240x120. Zooming out is capped at the world extent.
			w = Math.min(w / factor, 360d);
			h = Math.min(h / factor, 180d);
			// Both caps must be reached before switching to the world projection. A 360-wide but
			// shorter view stays regional.
			if (w == 360 && h == 180) {
				// Zoomed all the way out-- switch to world
				projectionCombo_.setSelectionByName("Equirectangular");
				setCenter(lon, lat);
			} else {
				// Zooming to some region in REGIONAL.
				// If at either pole, adjust lat to show full vertical extent.
				double newlat = lat;
				double halfH = .5 * h;
				// Keeps the region inside ±90. With lat 80 and h 60, halfH is 30 and 80 + 30 > 90,
				// so the center moves to 60.
				if (lat + halfH > 90d) {
					newlat = 90d - halfH;
					copLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(newlat));
				} else if (lat - halfH < -90d) {
					newlat = -90d + halfH;
					copLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(newlat));
				}
				
				projectionCombo_.setSelectionByName("Equirectangular Regional");
				setCenter(lon, newlat);
				((ProjDoubleComponent) paramComponents_[0]).setValue(w);
				((ProjDoubleComponent) paramComponents_[1]).setValue(h);
			}
		} else if (proj instanceof EquirectangularOblique) {
			try {
				ProjDoubleParameter hp = (ProjDoubleParameter) 
				proj.getParameter(0);
				double h = hp.getValue();
				h /= factor;
				h = Math.min(h, hp.getMaximum());
				h = Math.max(h, hp.getMinimum());
				setCenter(lon, lat);
				((ProjDoubleComponent) paramComponents_[0]).setValue(h);
			} catch (Exception exc) {
				if (LOGGER.isDebugEnabled())
					exc.printStackTrace();
				// gracefully exit
			}
		} else if (proj.hasProperty(64)
				&& ((AzimuthalProjection) proj).getClipAngleParameter() != null) {
			// Zoom by changing the clip angle
			try {
				ProjDoubleParameter cap = ((AzimuthalProjection) proj).getClipAngleParameter();
				if (cap != null) {
					double angle = cap.getValue();
					angle /= factor;
					angle = Math.min(angle, cap.getMaximum());
					angle = Math.max(angle, cap.getMinimum());
					setCenter(lon, lat);
					((ProjDoubleComponent) proj.getParamComponent(cap)).setValue(angle);
				}
			} catch (Exception exc) {
				if (LOGGER.isDebugEnabled())
					exc.printStackTrace();
				// fall through
			}
		} else if (proj.hasProperty(16)) {
					
			try { // conic projections
				ProjDoubleParameter hp = ((ConicProjection) proj).getHeightParameter();
				double hh = hp.getValue();
				hh /= factor;
				hh = Math.min(hh, hp.getMaximum());
				hh = Math.max(hh, hp.getMinimum());
				setCenter(lon, lat);
				((ProjDoubleComponent) proj.getParamComponent(hp)).setValue(hh);
			} catch (Exception exc) {
				if (LOGGER.isDebugEnabled())
					exc.printStackTrace();
				// fall through
			}
		}
		refreshPrivate();
	}
	
	/**
	 * Recenter at given lon/lat and zoom to selection.
	 * @param clon center of projection longitude, passed in case it changed
	 * @param clat center of projection latitude, passed in case it changed
	 * @param llon selected area west edge
	 * @param tlat selected area north edge
	 * @param rlon selected area east edge
	 * @param blat selected area south edge
	 */
	public void dragZoom(double clon, double clat, double llon, double tlat, double rlon, double blat) {
		AbstractProjection proj = map_.getProjection();
		if (!GpMapUtils.isZoomable(proj))
			return; // nothing to do
		
		// Reset center of projection if necessary.
		double oldLon = getCopLon();
		// Compares with the field text, not the map center, so only a changed value rewrites the
		// field.
		if (Double.isNaN(oldLon))
			oldLon = -9999;
		if (clon != oldLon)
			copLonTF_.setText(GpConstants.PFORMAT_7G.sprintg(clon)); // high precision
		
		double oldLat = getCopLat();
		if (Double.isNaN(oldLat))
			oldLat = -9999;
		if (clat != oldLat)
			copLatTF_.setText(GpConstants.PFORMAT_7G.sprintg(clat)); // high precision
		
		// Zoom to fit the rectangle without preserving aspect ratio
		if (proj instanceof Equirectangular
				|| proj instanceof EquirectangularRegional) { 
			// Width and height are set independently, so the selection fills the view without
			// keeping its aspect ratio. The caps match the world extent of 360x180.
			double w = Math.min(rlon - llon, 360d);
			double h = Math.min(tlat - blat, 180d);
			if (proj instanceof Equirectangular)
				projectionCombo_.setSelectionByName("Equirectangular Regional");
			// Pushes the current field values onto the map before the extent parameters change.
			handleLonlat(); // forces current COP onto projection
			((ProjDoubleComponent) paramComponents_[0]).setValue(w);
			((ProjDoubleComponent) paramComponents_[1]).setValue(h);
		
		} else if (proj.hasProperty(64)
				&& ((AzimuthalProjection) proj).getClipAngleParameter() != null) {
			
			ProjDoubleParameter rp = ((AzimuthalProjection) proj).getClipAngleParameter();
			ProjDoubleComponent ff = (ProjDoubleComponent) paramComponents_[0];
			// Use the larger latitude distance from the center as the
			// clip radius.
			double r = Math.max(Math.abs(tlat - clat), Math.abs(blat - clat));
			// Still must bound the thing.
			r = Math.min(r, rp.getMaximum());
			r = Math.max(r, rp.getMinimum());
			handleLonlat();
			ff.setValue(r);
		} else {
			LOGGER.warn("Tried to set edges on non-zoomable projection.");
			return;
		}
		
	}
	
	// -------------------- INNER CLASSES --------------------
	
	/**
	 * Update projection parameters on change.
	 */
	private class ParamFieldListener implements ChangeListener {

		/**
		 * The projection is captured when the listener is made. refreshPrivate builds new
		 * listeners each time, so each one tracks the projection current at that refresh.
		 */
		AbstractProjection proj_;
		final String pname_;
		int paramid_; // parameter id
		String pkey_;
		ProjParamComponent pf_;
		
		ParamFieldListener(String pname, int paramid, ProjParamComponent pf) {
			pname_ = pname; // projection name
			paramid_ = paramid;
			pf_ = pf;
			pkey_ = pname + "-" + paramid;
			proj_ = map_.getProjection();
		}
		
		@Override
		public void stateChanged(ChangeEvent e) {
			
			String pval = pf_.getStringValue();
			
			// Remember this value for next time
			paramHash_.put(pkey_, pval);
			
			// Recenterability in longitude may have changed with a
			// parameter update.
			if (proj_.hasProperty(16777216)) {
				// The lon field is re-enabled and reset from the projection's own center, since a
				// parameter change may move it or fix it.
				copLonTF_.setEnabled(proj_.isRecenterableLon());
				
				// Show the projection's center longitude in case it changed.
				copLonTF_.setText(GpConstants.PFORMAT_5G
						.sprintg(proj_.getCenter().getLon()));
			}
			
			map_.redraw();
		
		}

		@Override
		public String toString() {
			return "ParamFieldListener+(" + pkey_ + ")";
		}
	}

}
