/*
 * Lets the user edit the default settings for new maps and writes each change straight into the
 * shared prefs store. These settings cover projection, center point, graticule, shading,
 * background and border. The constructor builds the components, attaches listeners, then loads
 * every component from the prefs, so the panel starts out showing the stored values. The
 * refreshing_ flag is set while components are filled from the prefs, and the listeners check it
 * so that refreshing does not write the same values back. Changing the projection rebuilds the
 * rows of extra projection parameters, whose values are kept per projection name in
 * GpProjectionPrefs, and may repack the enclosing GpFrame to fit them.
 */
package gov.nasa.giss.projector.prefsui;

import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.gfx.StrokeStyle;
import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.map.proj.ui.ProjBooleanComponent;
import gov.nasa.giss.map.proj.ui.ProjDoubleComponent;
import gov.nasa.giss.map.proj.ui.ProjIntegerComponent;
import gov.nasa.giss.map.proj.ui.ProjListComponent;
import gov.nasa.giss.map.proj.ui.ProjParamComponent;
import gov.nasa.giss.map.ui.StrokeStyleComboBox;
import gov.nasa.giss.projector.prefs.GpProjectionPrefs;
import gov.nasa.giss.projector.ui.GpFloatComboBox;
import gov.nasa.giss.projector.ui.GpFrame;
import gov.nasa.giss.projector.ui.GpGridLabelStepComboBox;
import gov.nasa.giss.projector.ui.GpGridSpacingComboBox;
import gov.nasa.giss.projector.ui.GpGuiConstants;
import gov.nasa.giss.projector.ui.GpProjectionComboBox;
import gov.nasa.giss.projector.util.GpConstants;
import gov.nasa.giss.text.LatitudeDocument;
import gov.nasa.giss.text.LongitudeDocument;
import gov.nasa.giss.text.StringUtils;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.ui.color.ColorCombo;
import gov.nasa.giss.ui.color.PaletteType;
import gov.nasa.giss.ui.spinner.IntSpinner;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.util.EventObject;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.renvovel.ui.FGConstraint;
import net.renvovel.ui.FlexingGridLayout;

/** 
 GP Prefs UI - panel for default map settings.
*/
public class
GpMapPrefsPanel
	extends GpAbstractPrefsPanel
{

// PRIVATE MEMBERS
	// Projection

	private GpProjectionComboBox projectionCombo_ ;
	/**
	 * Text for the center-of-projection longitude and latitude. They are checked and saved to
	 * map:proj.lon0 and map:proj.lat0 when the user presses Enter or the field loses focus.
	 */
	private JTextField copLonTF_ ;
	private JTextField copLatTF_ ;
	private QuickBox copLonBox_ ;
	private QuickBox copLatBox_ ;
	/**
	 * Snapshot of copLatBox_'s children (label, field, unit label), taken once in createLayout.
	 * projectionChanged empties copLatBox_ and re-adds these only when the latitude can be
	 * recentered.
	 */
	private Component[] copLatBoxKids_ ;
	/**
	 * paramBox1_ receives extra projection parameters 0 and 1, and paramBox2_ receives parameter 2
	 * onward. Both are emptied and refilled on every projection change.
	 */
	private QuickBox paramBox1_ ;
	private QuickBox paramBox2_ ;

	// Graticule

	private GpGridSpacingComboBox gridLonSpacingCombo_ ;
	private GpGridSpacingComboBox gridLatSpacingCombo_ ;
	private JCheckBox gridLatOffsetCB_ ;

	private StrokeStyleComboBox gridStyleCombo_ ;
	private ColorCombo gridColorCombo_ ;
	private IntSpinner gridWeightSpinner_ ;
	private GpGridLabelStepComboBox gridLabelStepCombo_ ;
	private GpFloatComboBox gridLabelSizeCombo_ ;

	// Background

	private ColorCombo backgroundMenu_ ;

	// Border

	private ColorCombo borderColorCombo_ ;
	private IntSpinner borderWeightSpinner_ ;

	// Shading

	private JCheckBox shadingCB_ ;
	/**
	 * Nightside darkness in percent, saved as map:shading.opacity.
	 */
	private IntSpinner sOpacitySpinner_ ;
	/**
	 * Subsolar point fields. They use the same Enter and focus-loss handling as the center fields,
	 * but save to map:subsolar.lon and map:subsolar.lat.
	 */
	private JTextField subsolarLonTF_ ;
	private JTextField subsolarLatTF_ ;


//==============================================================
// CONSTRUCTORS
//==============================================================

public
GpMapPrefsPanel()
{

	// The order matters. attachListeners needs the components that createLayout creates, and
	// refreshPrivate needs both. createLayout also reads the inherited prefs_, which the
	// superclass constructor has already run for.
	createLayout() ;
	attachListeners() ;

	// Loads all components from the prefs and builds the parameter rows for the stored projection.
	refreshPrivate() ;

}


//==============================================================
// PRIVATE METHODS
//==============================================================

/**
Creates the panel components and lays them out.
*/
private void
createLayout()
{

	projectionCombo_ = new GpProjectionComboBox() ;
	copLonTF_ = new JTextField(7) ;
	copLatTF_ = new JTextField(7) ;
	copLonTF_.setHorizontalAlignment(SwingConstants.RIGHT) ;
	copLatTF_.setHorizontalAlignment(SwingConstants.RIGHT) ;
	copLonBox_ = QuickBox.createHorizontalBox() ;
	copLatBox_ = QuickBox.createHorizontalBox() ;
	paramBox1_ = QuickBox.createHorizontalBox() ;
	paramBox2_ = QuickBox.createHorizontalBox() ;

	copLonBox_.add(new JLabel("Lon ")) ;
	copLonBox_.add(copLonTF_) ;
	copLonBox_.add(new JLabel("\u00b0E")) ;

	copLatBox_.add(new JLabel(", Lat ")) ;
	copLatBox_.add(copLatTF_) ;
	copLatBox_.add(new JLabel("\u00b0N")) ;
	// getComponents returns an array of the current children, so this list survives
	// copLatBox_.removeAll() in projectionChanged.
	copLatBoxKids_ = copLatBox_.getComponents() ;

	gridLonSpacingCombo_ = new GpGridSpacingComboBox() ;
	gridLatSpacingCombo_ = new GpGridSpacingComboBox() ;
	// Some components get initial values from the prefs here. refreshPrivate sets them all again
	// from the prefs right after.
	gridLatOffsetCB_ = new JCheckBox("Offset parallels",
		prefs_.getBoolean("map:grid.offset.lat")) ;

	gridStyleCombo_ = new StrokeStyleComboBox() ;
	gridColorCombo_ = new ColorCombo(PaletteType.RAINBOW) ;
	gridWeightSpinner_ = new IntSpinner(0, 0, 200, 1) ;
	gridLabelStepCombo_ = new GpGridLabelStepComboBox() ;
	gridLabelSizeCombo_ = GpFloatComboBox.create(6f, 16f) ;

	backgroundMenu_ = new ColorCombo(PaletteType.GRAYSCALE) ;

	borderColorCombo_ = new ColorCombo(PaletteType.RAINBOW) ;
	borderWeightSpinner_ = new IntSpinner(0, 0, 300, 1) ;
	borderWeightSpinner_.setValue(prefs_.getInt("map:border.weight")) ;

	shadingCB_ = new JCheckBox("Darken nightside",
		prefs_.getBoolean("map:shading.vis")) ;
	sOpacitySpinner_ = new IntSpinner(75, 0, 100, 1) ;
	sOpacitySpinner_.setValue(prefs_.getInt("map:shading.opacity")) ;
	// The documents attached to the subsolar fields constrain what can be typed; the initial text
	// is the stored value formatted with PFORMAT_5G.
	subsolarLonTF_ =
		new JTextField(new LongitudeDocument(),
		GpConstants.PFORMAT_5G.sprintg(prefs_.getDouble("map:subsolar.lon")), 6) ;
	subsolarLatTF_ =
		new JTextField(new LatitudeDocument(),
		GpConstants.PFORMAT_5G.sprintg(prefs_.getDouble("map:subsolar.lat")), 6) ;
	subsolarLonTF_.setHorizontalAlignment(SwingConstants.RIGHT) ;
	subsolarLatTF_.setHorizontalAlignment(SwingConstants.RIGHT) ;

	// Apply size constrains

	projectionCombo_.setMaximumSize(
		projectionCombo_.getPreferredSize()) ;
	// Capping the maximum size at the preferred size stops the box layouts from stretching these
	// controls across the row. The grid color combo gets a minimum size instead, so it is not
	// squeezed below its preferred width.
	gridLonSpacingCombo_.setMaximumSize(
		gridLonSpacingCombo_.getPreferredSize()) ;
	gridLatSpacingCombo_.setMaximumSize(
		gridLatSpacingCombo_.getPreferredSize()) ;
	gridStyleCombo_.setMaximumSize(
		gridStyleCombo_.getPreferredSize()) ;
	gridColorCombo_.setMinimumSize(
		gridColorCombo_.getPreferredSize());
	gridWeightSpinner_.setMaximumSize(
		gridWeightSpinner_.getPreferredSize());
	backgroundMenu_.setMaximumSize(
		backgroundMenu_.getPreferredSize()) ;
	borderWeightSpinner_.setMaximumSize(
		borderWeightSpinner_.getPreferredSize());

	// Set up panel layout

	FlexingGridLayout fgl = 
		new FlexingGridLayout(new Dimension(3, 30), 0, 4) ;
	// Column 2 holds no component here, yet gets a weight far above the others.
	fgl.setColumnWeight(2, 9999f) ;
	setLayout(fgl) ;
	setBorder(GpGuiConstants.PREF_BORDER) ;

	// Every add below places its component with FGConstraint(column, row): section labels go in
	// column 0 and controls in column 1. row is incremented after each row, so the rows stack in
	// source order.
	int row = 0 ;

	// Title row
	add(new JLabel("Initialize new maps using\u2026"), new FGConstraint(1, row)) ;
	row++ ;

	// Vertical strut
	add(Box.createVerticalStrut(8), new FGConstraint(0, row)) ;
	row++ ;

	// Projection row
	add(new JLabel("Projection: "), new FGConstraint(0, row)) ;
	add(projectionCombo_, new FGConstraint(1, row)) ;
	row++ ;
	
	// Centered on lon/lat row and additional projection params
	add(QuickBox.createLeftBox(new JLabel("Centered on: "), copLonBox_, copLatBox_),
		new FGConstraint(1, row)) ;
	row++ ;
	// The two parameter rows start empty; projectionChanged fills them.
	add(QuickBox.createLeftBox(paramBox1_), new FGConstraint(1, row)) ;
	row++ ;
	add(QuickBox.createLeftBox(paramBox2_), new FGConstraint(1, row)) ;
	row++ ;

	// Vertical strut
	add(Box.createVerticalStrut(4), new FGConstraint(1, row)) ;
	row++ ;

	// Grid row and additional params
	add(new JLabel("Graticule: "), new FGConstraint(0, row)) ;
	add(QuickBox.createLeftBox(
		new JLabel("Spacing: "),
		gridLonSpacingCombo_, new JLabel("\u00b0E-W"), new JLabel(" \u00d7 "),
		gridLatSpacingCombo_, new JLabel("\u00b0N-S"),
		Box.createHorizontalStrut(12),
		gridLatOffsetCB_), new FGConstraint(1, row)) ;
	row++ ;
	add(QuickBox.createLeftBox(
		new JLabel("Stroke: "),
		gridStyleCombo_, new JLabel(", Color: "), gridColorCombo_,
		new JLabel(", Weight: "), gridWeightSpinner_, new JLabel("%")),
		new FGConstraint(1, row)) ;
	row++ ;
	add(QuickBox.createLeftBox(
		new JLabel("Labels: "), gridLabelStepCombo_, new JLabel(", Size: "), gridLabelSizeCombo_),
		new FGConstraint(1, row)) ;
	row++ ;

	// Vertical strut
	add(Box.createVerticalStrut(4), new FGConstraint(1, row)) ;
	row++ ;

	// Shading row
	add(new JLabel("Shading: "), new FGConstraint(0, row)) ;
	add(QuickBox.createLeftBox(shadingCB_),
		new FGConstraint(1, row)) ;
	row++ ;
	add(QuickBox.createLeftBox(new JLabel("Darkness: "), sOpacitySpinner_, new JLabel("%")),
		new FGConstraint(1, row)) ;
	row++ ;
	add(QuickBox.createLeftBox(new JLabel("Subsolar Pt: "),
		new JLabel("Lon: "), subsolarLonTF_, new JLabel("\u00b0E, "),
		new JLabel("Lat: "), subsolarLatTF_, new JLabel("\u00b0N")),
		new FGConstraint(1, row)) ;
	row++ ;

	// Vertical strut
	add(Box.createVerticalStrut(4), new FGConstraint(1, row)) ;
	row++ ;

	// Background row
	add(new JLabel("Background: "), new FGConstraint(0, row)) ;
	add(QuickBox.createLeftBox(backgroundMenu_), new FGConstraint(1, row)) ;
	row++ ;

	// Border row
	add(new JLabel("Border: "), new FGConstraint(0, row)) ;
	add(QuickBox.createLeftBox(
		new JLabel("Color: "), borderColorCombo_,
		new JLabel(", Weight: "), borderWeightSpinner_,
		new JLabel("%")),
		new FGConstraint(1, row)) ;


}


/**
@see #refreshing_
@see #prefs_
*/
private void
attachListeners()
{
	
	// Text Fields and Combos

	LonlatTFFocusListener lonlatTFFL = new LonlatTFFocusListener() ;
	// One listener instance serves all four lon/lat fields, because handleLonLat works out which
	// pair to check from the event source.
	copLonTF_.addFocusListener(lonlatTFFL) ;
	copLatTF_.addFocusListener(lonlatTFFL) ;
	copLonTF_.addActionListener(e -> handleLonLat(e)) ;
	copLatTF_.addActionListener(e -> handleLonLat(e)) ;

	// Every item listener returns during a refresh so that loading values writes nothing back.
	// Listeners that test for SELECTED act on only the selected half of the deselect/select pair a
	// selection change produces.
	projectionCombo_.addItemListener(e -> {
		if(refreshing_)
			return ;
		if(e.getStateChange() != ItemEvent.SELECTED)
			return ;
		projectionChanged() ;
	}) ;

	gridLonSpacingCombo_.addItemListener(e -> {
		if(refreshing_)
			return ;
		if(e.getStateChange() != ItemEvent.SELECTED)
			return ;
		prefs_.setDouble("map:grid.spacing.lon", gridLonSpacingCombo_.getSpacing()) ;
	}) ;

	gridLatSpacingCombo_.addItemListener(e -> {
		if(refreshing_)
			return ;
		if(e.getStateChange() != ItemEvent.SELECTED)
			return ;
		prefs_.setDouble("map:grid.spacing.lat", gridLatSpacingCombo_.getSpacing()) ;
	}) ;

	gridLatOffsetCB_.addItemListener(e -> {
		prefs_.setBoolean("map:grid.offset.lat", gridLatOffsetCB_.isSelected()) ;
	}) ;

	gridStyleCombo_.addItemListener(e -> {
		if(refreshing_)
			return ;
		if(e.getStateChange() != ItemEvent.SELECTED)
			return ;
		prefs_.setString("map:grid.style", gridStyleCombo_.getSelectedItem().toString()) ;
	}) ;
	
	gridColorCombo_.addItemListener(e -> {
		if(refreshing_)
			return ;
		if(e.getStateChange() != ItemEvent.SELECTED)
			return ;
		// Colors are stored as objects through prefs_.set rather than through a typed setter.
		prefs_.set("map:grid.color", gridColorCombo_.getSelectedColor()) ;
	}) ;
	
	// Spinners send change events with no selected/deselected pair, so only the refreshing_ guard
	// applies.
	gridWeightSpinner_.addChangeListener(e -> {
		if(refreshing_)
			return ;
		IntSpinner spinner = (IntSpinner) e.getSource() ;
		prefs_.setInt("map:grid.weight", spinner.getIntValue()) ;
		spinner.repaint() ;
	}) ;

	gridLabelStepCombo_.addItemListener(e -> {
		if(refreshing_)
			return ;
		prefs_.setInt("map:grid.label.step", gridLabelStepCombo_.getStep()) ;
	}) ;

	gridLabelSizeCombo_.addItemListener(e -> {
		if(refreshing_)
			return ;
		if(e.getStateChange() != ItemEvent.SELECTED)
			return ;
		prefs_.setFloat("map:grid.label.size", gridLabelSizeCombo_.getValue()) ;
	}) ;

	shadingCB_.addItemListener(e -> {
		if(refreshing_)
			return ;
		prefs_.setBoolean("map:shading.vis", shadingCB_.isSelected()) ;
	}) ;

	sOpacitySpinner_.addChangeListener(e -> {
		if(refreshing_)
			return ;
		prefs_.setInt("map:shading.opacity", sOpacitySpinner_.getIntValue()) ;
	}) ;

	// subsolarLon and Lat components

	subsolarLonTF_.addFocusListener(lonlatTFFL) ;
	// The subsolar fields share the focus listener and the action handler used by the center
	// fields.
	subsolarLatTF_.addFocusListener(lonlatTFFL) ;
	subsolarLonTF_.addActionListener(e -> handleLonLat(e)) ;
	subsolarLatTF_.addActionListener(e -> handleLonLat(e)) ;

	backgroundMenu_.addItemListener(e -> {
		if(refreshing_)
			return ;
		if(e.getStateChange() != ItemEvent.SELECTED)
			return ;
		prefs_.set("map:background", backgroundMenu_.getSelectedColor()) ;
	}) ;

	borderColorCombo_.addItemListener(e -> {
		if(refreshing_)
			return ;
		if(e.getStateChange() != ItemEvent.SELECTED)
			return ;
		prefs_.set("map:border.color", borderColorCombo_.getSelectedColor()) ;
	}) ;

	borderWeightSpinner_.addChangeListener(e -> {
		if(refreshing_)
			return ;
		prefs_.setInt("map:border.weight", borderWeightSpinner_.getIntValue()) ;
		borderWeightSpinner_.repaint() ;
	}) ;

}


/**
<ul>
<li>Remove the proj-param fields, add new ones (after saving prefs)
<li>Enables/disables COP lon/lat fields depending on projection
<li>Validates dialog width (to allow more params)
</ul>
*/
private void
projectionChanged()
{

	// Saves the projection name, builds a projection from it, and uses it to set which controls
	// are enabled. Then it rebuilds the parameter components and relays out the panel, repacking
	// the frame when the panel sits in a GpFrame.
	GpProjectionPrefs pprefs = GpProjectionPrefs.getSharedInstance() ;
	String projname = projectionCombo_.getSelectedItem().toString() ;
	// The name is saved before the projection is built, so map:proj.name is updated even if a
	// later step fails.
	prefs_.setString("map:proj.name", projname) ;
	final AbstractProjection proj =
		ProjectionFactory.create(projname) ;

	// Emptying copLatBox_ hides the latitude label and field entirely. They return below only when
	// the projection allows recentering in latitude.
	copLatBox_.removeAll() ;
	paramBox1_.removeAll() ;
	paramBox2_.removeAll() ;

	gridLabelStepCombo_.setEnabled(proj.canLabelGrid()) ;
	gridLabelSizeCombo_.setEnabled(proj.canLabelGrid()) ;

	// Projections with this property flag leave copLatBox_ empty and keep the latitude field
	// disabled. The parameter listener below also refreshes the longitude field for them.
	if(proj.hasProperty(16777216)) {
		copLonTF_.setEnabled(proj.isRecenterableLon()) ;
			// Projections with this property never have
			// a recenterable lat.
		copLatTF_.setEnabled(false) ;
	} else {
		copLonTF_.setEnabled(proj.isRecenterableLon()) ;
		copLatTF_.setEnabled(proj.isRecenterableLat()) ;
		if(copLatTF_.isEnabled()) {
			for(Component component : copLatBoxKids_)
				copLatBox_.add(component) ;
		}
	}

	// Placement example: with 3 parameters, paramBox1_ holds p0, ", ", p1 and paramBox2_ holds p2.
	// With 4, paramBox2_ holds p2, ", ", p3. A fifth or later parameter goes into paramBox2_ with
	// no separator.
	int pcount = proj.getExtraParamCount();
	for(int i = 0; i < pcount; ++i) {
		final int pid = i ;

		if(i == 1)
			paramBox1_.add(new JLabel(", ")) ;
		else if(i == 3)
			paramBox2_.add(new JLabel(", ")) ;

		final ProjParamComponent pf = proj.getParamComponent(i) ;
		pf.setMaximumSize(pf.getPreferredSize()) ;
		
		if(i < 2)
			paramBox1_.add(pf) ;
		else
			paramBox2_.add(pf) ;

		// Save parameter changes to the projection prefs.

		pf.addChangeListener(e -> {
			if(refreshing_)
				return ;
			// Parameter values are stored by projection name and index, so each projection keeps
			// its own settings. For flagged projections a parameter can change the center, so the
			// longitude field's enabled state and text are reset from proj.getCenter().
			pprefs.setParam(projname, pid, pf.getStringValue()) ;
			if(proj.hasProperty(16777216)) {
				copLonTF_.setEnabled(proj.isRecenterableLon()) ;
				copLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(proj.getCenter().getLon())) ;
			}
		}) ;

		// Retrieve initial projection parameter values.

		String value = pprefs.getParam(projname, pid) ;
		// With no stored value, the component keeps whatever value the projection gave it.
		if(value == null || value.isEmpty())
			continue ;

		// A stored value that does not parse, or a component of another type, leaves the component
		// at its default.
		try {
		if(pf instanceof ProjDoubleComponent)
			((ProjDoubleComponent)pf).setValue(StringUtils.parseDouble(value)) ;
		else if(pf instanceof ProjIntegerComponent)
			((ProjIntegerComponent)pf).setValue(Integer.parseInt(value)) ;
		else if(pf instanceof ProjBooleanComponent)
			((ProjBooleanComponent)pf).setSelected(Boolean.valueOf(value)) ;
		else if(pf instanceof ProjListComponent)
			((ProjListComponent)pf).setValue(value) ;
		} catch(Exception e) {
		}
	}
	
	// Glue after the parameters keeps them packed against the left edge of their row.
	paramBox1_.add(Box.createHorizontalGlue()) ;

	copLonBox_.invalidate() ;
	copLatBox_.invalidate() ;
	paramBox1_.invalidate() ;
	paramBox2_.invalidate() ;
	validate() ;
	// Packing the top-level GpFrame lets the window grow or shrink to fit the new parameter
	// components.
	Object o = getTopLevelAncestor() ;
	if(o instanceof GpFrame) {
		invalidate() ;
		GpFrame f = (GpFrame) o ;
		f.validate() ;
		f.pack() ;
	}
	repaint() ;

	return ;
}


/**
Refreshes the panel components from the prefs.
*/
@Override
protected void
refresh()
{
	refreshPrivate() ;
}


/**
Refreshes the panel components to reflect the current prefs values.<br>
Note: <em>Calling projectionChanged() at the end re-sets
the extra projection params from the projection prefs.</em>

@see #refreshing_
@see #projectionChanged()

*/
private void
refreshPrivate()
{

	// While this flag is set, every listener returns early, so filling the components writes
	// nothing back to the prefs.
	refreshing_ = true ;

	paramBox1_.removeAll() ;
	paramBox2_.removeAll() ;

	// Setting the selection fires the projection listener, which returns because of the guard.
	// That is why projectionChanged is called explicitly at the end.
	projectionCombo_.setSelectionByName(prefs_.getString("map:proj.name")) ;
	copLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(prefs_.getDouble("map:proj.lon0"))) ;
	copLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(prefs_.getDouble("map:proj.lat0"))) ;

	gridLonSpacingCombo_.setSelectedItem(prefs_.getDouble("map:grid.spacing.lon")) ;
	gridLatSpacingCombo_.setSelectedItem(prefs_.getDouble("map:grid.spacing.lat")) ;
	gridLatOffsetCB_.setSelected(prefs_.getBoolean("map:grid.offset.lat")) ;
	gridStyleCombo_.setSelectedItem(StrokeStyle.matching
		(prefs_.getString("map:grid.style"))) ;
	gridColorCombo_.setSelectedColor(prefs_.getColor("map:grid.color")) ;
	gridWeightSpinner_.setValue(prefs_.getInt("map:grid.weight")) ;
	gridLabelStepCombo_.setStep(prefs_.getInt("map:grid.label.step")) ;
	gridLabelSizeCombo_.setValue(prefs_.getFloat("map:grid.label.size")) ;

	shadingCB_.setSelected(prefs_.getBoolean("map:shading.vis")) ;
	sOpacitySpinner_.setValue(prefs_.getInt("map:shading.opacity")) ;
	subsolarLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(prefs_.getDouble("map:subsolar.lon"))) ;
	subsolarLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(prefs_.getDouble("map:subsolar.lat"))) ;

	backgroundMenu_.setSelectedColor(prefs_.getColor("map:background")) ;

	borderColorCombo_.setSelectedColor(prefs_.getColor("map:border.color")) ;
	borderWeightSpinner_.setValue(prefs_.getInt("map:border.weight")) ;

	// This is done last, while refreshing_ is still true, so parameter values loaded from
	// GpProjectionPrefs are not saved back.
	projectionChanged() ;

	// From here on, user edits write to the prefs again.
	refreshing_ = false ;

}


//==============================================================
// Inner Classes
//==============================================================

//----------------------------------------
/**
Subclass of FocusAdapter that redirects focusLost() events
to handleLonLat(). Useful for combining Actions and
FocusEvents to handle text fields in one method.
*/
private class
LonlatTFFocusListener
	extends FocusAdapter
{
@Override
public void
focusLost(FocusEvent e)
{
	// Leaving a field saves it just as pressing Enter does.
	handleLonLat(e) ;
}
}


/**
Validates and saves lon/lat typed in to the projection center
or subsolar point fields.
*/
private void
handleLonLat(EventObject e)
{

	// Both fields of a pair are checked and saved together, whichever one raised the event.
	// Checking first means the saved text has been wrapped, clamped or restored.
	Object source = e.getSource() ;
	if(copLonTF_.equals(source) || copLatTF_.equals(source)) {
		validateProjCOP() ;
		// The text goes straight to the prefs store, so it must already be parseable, which the
		// validation just before ensures.
		prefs_.setDouble("map:proj.lon0", copLonTF_.getText()) ;
		prefs_.setDouble("map:proj.lat0", copLatTF_.getText()) ;
	} else if(subsolarLonTF_.equals(source) || subsolarLatTF_.equals(source)) {
		validateSubsolarLL() ;
		prefs_.setDouble("map:subsolar.lon", subsolarLonTF_.getText()) ;
		prefs_.setDouble("map:subsolar.lat", subsolarLatTF_.getText()) ;
	}
}


private void
validateProjCOP()
{

	// Wraps the longitude into [-180, 180] by steps of 360 and clamps the latitude to [-90, 90].
	// For example, 370 becomes 10, -200 becomes 160, and a latitude of 95 becomes 90. In-range
	// text is left exactly as typed.
	double lon ;
	try{
		lon = StringUtils.parseDouble(copLonTF_.getText()) ;
		if((lon < -180.0) || (lon > 180.0)) {
			while(lon > 180.0)
				lon = lon - 360.0;
			while(lon < -180.0)
				lon = lon + 360.0;
			copLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(lon)) ;
		}
	} catch(Exception e) {
		// Text that does not parse is replaced by the value currently stored, so the following
		// save writes that value back.
		copLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(prefs_.get("map:proj.lon0"))) ;
	}

	double lat ;
	try{
		lat = StringUtils.parseDouble(copLatTF_.getText()) ;
		if((lat < -90.0) || (lat > 90.0)) {
			// Clamped rather than wrapped: 120 becomes 90, and -100 becomes -90.
			lat = Math.min(lat, 90.0) ;
			lat = Math.max(lat, -90.0) ;
			copLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(lat)) ;
		}
	} catch(Exception e) {
		copLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(prefs_.get("map:proj.lat0"))) ;
	}

	return ;

}

/**
Wraps the subsolar lon into [-180, 180] and clamps the lat to [-90, 90];
unparseable values are reset from the prefs.
*/
private void
validateSubsolarLL()
{

	double lon ;
	try{
		lon = StringUtils.parseDouble(subsolarLonTF_.getText()) ;
		if((lon < -180.0) || (lon > 180.0)) {
			// Example: 540 - 360 = 180, which stops the loop, while -190 + 360 = 170.
			while(lon > 180.0)
				lon = lon - 360.0;
			while(lon < -180.0)
				lon = lon + 360.0;
			subsolarLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(lon)) ;
		}
	} catch(Exception e) {
		subsolarLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(prefs_.get("map:subsolar.lon"))) ;
	}

	double lat ;
	try{
		lat = StringUtils.parseDouble(subsolarLatTF_.getText()) ;
		if((lat < -90.0) || (lat > 90.0)) {
			lat = Math.min(lat, 90.0) ;
			lat = Math.max(lat, -90.0) ;
			subsolarLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(lat)) ;
		}
	} catch(Exception e) {
		subsolarLatTF_.setText(GpConstants.PFORMAT_5G.sprintg(prefs_.get("map:subsolar.lat"))) ;
	}

	return ;

}


} // end of class GpMapPrefsPanel
