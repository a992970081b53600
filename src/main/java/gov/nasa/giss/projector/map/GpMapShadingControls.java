/*
 * Builds a map panel of nightside shading controls: a checkbox to turn shading on, a darkness
 * percent spinner, and longitude and latitude fields for the subsolar point. Starting values come
 * from the shared preferences, and each edit is sent to the map holder through setParam under a
 * "map:" key. The constructor must create the widgets before it attaches listeners, because the
 * listeners read those fields. The subsolar fields are checked when they lose focus or on Enter,
 * and then both values are sent together.
 */
package gov.nasa.giss.projector.map;

import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.util.GpConstants;
import gov.nasa.giss.text.LatitudeDocument;
import gov.nasa.giss.text.LongitudeDocument;
import gov.nasa.giss.text.StringUtils;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.ui.spinner.IntSpinner;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.invoke.MethodHandles;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GpMapShadingControls
	extends GpMapControlsPanel
{

private static final Logger LOGGER =
	LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

private JCheckBox
	shadingCB_;

private IntSpinner
	sOpacitySpinner_;

private JTextField
	subsolarLonTF_,
	subsolarLatTF_;

public GpMapShadingControls(GpMapFrame pframe, GpMapHolder map)
	{
	super(pframe, map);
	createLayout();
	// Must come after createLayout, since every listener here is attached to a field that
	// createLayout assigns.
	attachListeners();
	refreshPrivate();
	}

private void createLayout()
	{
	GpPreferences prefs = GpPreferences.getSharedInstance();

	JLabel s1Label = new JLabel("Shading: ");
	shadingCB_ = new JCheckBox("Darken nightside",
		   prefs.getBoolean("map:shading.vis"));
	QuickBox s1Box = QuickBox.createLeftBox(s1Label, shadingCB_);

	JLabel s2Label1 = new JLabel(" ");
	JLabel s2Label2 = new JLabel("Darkness: ");
	JLabel s2Label3 = new JLabel("%");
	// The stored preference set on the next line replaces the 75 given here.
	sOpacitySpinner_ = new IntSpinner(75, 0, 100, 1);
	sOpacitySpinner_.setValue(prefs.getInt("map:shading.opacity"));
	QuickBox s2Box = QuickBox.createLeftBox(
	   s2Label1, s2Label2, sOpacitySpinner_, s2Label3);

	JLabel s3Label1 = new JLabel(" ");
	JLabel s3Label2 = new JLabel("Subsolar Pt: ");
	JLabel s3Label3 = new JLabel("Lon: ");
	JLabel s3Label4 = new JLabel("\u00B0E, Lat: ");
	JLabel s3Label5 = new JLabel("\u00B0N");
	subsolarLonTF_ = new JTextField
	   (new LongitudeDocument(),
	   GpConstants.PFORMAT_5G.sprintg(prefs.getDouble("map:subsolar.lon")),
	   6);
	subsolarLatTF_ = new JTextField
	   (new LatitudeDocument(),
	   GpConstants.PFORMAT_5G.sprintg(prefs.getDouble("map:subsolar.lat")),
	   6);
	subsolarLonTF_.setHorizontalAlignment(JTextField.RIGHT);
	subsolarLatTF_.setHorizontalAlignment(JTextField.RIGHT);
	QuickBox s3Box = QuickBox.createLeftBox
	   (s3Label1, s3Label2, s3Label3, subsolarLonTF_, s3Label4, subsolarLatTF_,
	   s3Label5);

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	add(s1Box);
	add(Box.createVerticalStrut(4));
	add(s2Box);
	add(Box.createVerticalStrut(4));
	add(s3Box);
	add(Box.createVerticalStrut(4));

	GuiUtils.setSizeSmall(this);
	// The blank leading labels of rows two and three act as indents, sized to match the "Shading:
	// " label.
	GuiUtils.matchLabelWidths(s1Label, s2Label1, s3Label1);
	}

private void attachListeners()
	{

	// toggle nightside shading when this is clicked
	shadingCB_.addItemListener( (e) -> {
		map_.setParam("map:shading.vis", shadingCB_.isSelected());
		});

	// change the opacity when this changes
	sOpacitySpinner_.addChangeListener( (e) -> {
		map_.setParam("map:shading.opacity", sOpacitySpinner_.getIntValue());
		});

	// configure the subsolar pt widgets
	FocusAdapter lonlatFL = new FocusAdapter()
		{
		@Override
		public void focusLost(FocusEvent e)
			{ handleSubsolarTF(); }
		};
	subsolarLonTF_.addFocusListener(lonlatFL);
	subsolarLatTF_.addFocusListener(lonlatFL);
	subsolarLonTF_.addActionListener( (e) -> {
		handleSubsolarTF();
		});
	subsolarLatTF_.addActionListener( (e) -> {
		 handleSubsolarTF();
		});
	}

private void handleSubsolarTF()
	{
	// Returns without effect if either field has not been created yet.
	if ((subsolarLonTF_ == null) || (subsolarLatTF_ == null))
		return;
	double lon = getSubsolarLon();
	// NaN means the text did not parse, so the field is reset to "0." and 0 is used.
	if (Double.isNaN(lon))
		{
		lon = 0.0;
		subsolarLonTF_.setText("0.");
		}
	double lat = getSubsolarLat();
	if (Double.isNaN(lat))
		{
		lat = 0.0;
		subsolarLatTF_.setText("0.");
		}
	// Only latitude is range-checked. For example, 95 is clamped to 90 and the field is rewritten
	// in 7G format, so the field shows what the map gets.
	if ((lat < -90. ) || (lat > 90.))
		{
		lat = MathUtils.constrain(-90., 90., lat);
		subsolarLatTF_.setText(GpConstants.PFORMAT_7G.sprintg(lat));
		}
	// Sends the pair even when only one field changed, so the map always gets a matching lon and
	// lat.
	map_.setParam("map:subsolar.pt", new double[]{lon, lat});
	}

private double getSubsolarLon()
	{
	String s = subsolarLonTF_.getText();
	double lon;
	try	{
		// Any parse failure is caught and turned into NaN, so handleSubsolarTF can handle it
		// without an exception.
		lon = StringUtils.parseDouble(s);
		}
	catch (Exception exc)
		{
		LOGGER.warn("Could not parse lon TF '{}'", s);
		lon = Double.NaN;
		}
	return lon;
	}

private double getSubsolarLat()
	{
	String s = subsolarLatTF_.getText();
	double lat;
	try {
		lat = StringUtils.parseDouble(s);
		}
	catch (Exception exc)
		{
		LOGGER.warn("Could not parse lat TF '{}')", s);
		lat = Double.NaN;
		}
	return lat;
	}

/**
* public refresh call does refresh; we can't make a call to an overridden
* method in a constructor.
*/
@Override
public void refresh()
	{
	refreshPrivate();
	}

private void refreshPrivate()
	{
	}

}
