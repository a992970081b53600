/*
 * Lets the user pick a JPEG quality on an integer slider and keeps a committed value to go back to
 * on cancel. The starting value comes from the preferences through MathUtils.constrain with the
 * scale's bounds. finish copies the slider value into oldQuality_, and reset copies it back to the
 * slider.
 */
package gov.nasa.giss.projector.io;

import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;

/**
 * GUI for the JPEG quality of a saved image, on a scale of 0 (smallest file)
 * to 10 (best image). GpImageUtils scales the value by a tenth for the JPEG
 * writer. It starts at the preference file:save.image.quality.
 */
@SuppressWarnings("serial")
public class GpOutputQualityPanel extends GpOutputOptionsPanel {

	/** Lowest and highest quality on the panel's scale. */
	private static final int MIN_QUALITY = 0;
	private static final int MAX_QUALITY = 10;

	private final JSlider slider_;

	/** Quality last committed by finish; reset returns to it. */
	private int oldQuality_;

	public GpOutputQualityPanel() {
		super();

		final GpPreferences prefs = GpPreferences.getSharedInstance();
		setBorder(GuiUtils.createPaddedTitleBorder("JPEG Quality"));

		oldQuality_ = MathUtils.constrain(MIN_QUALITY, MAX_QUALITY,
			prefs.getInt("file:save.image.quality"));

		// The slider starts at the committed value, so a Cancel straight away changes nothing.
		slider_ = new JSlider(MIN_QUALITY, MAX_QUALITY, oldQuality_);
		slider_.setMajorTickSpacing(1);
		slider_.setSnapToTicks(true);
		slider_.setPaintTicks(true);
		// JSlider's label table maps slider values to components and must be a Dictionary, hence
		// the Hashtable; only 0, 5 and 10 get labels.
		final Hashtable<Integer, JLabel> labels = new Hashtable<>();
		labels.put(MIN_QUALITY, new JLabel("Low"));
		labels.put(5, new JLabel("Medium"));
		labels.put(MAX_QUALITY, new JLabel("High"));
		for(JLabel label : labels.values()) {
			GuiUtils.setSizeSmall(label);
		}
		slider_.setLabelTable(labels);
		slider_.setPaintLabels(true);

		setLayout(new BorderLayout());
		add(slider_, BorderLayout.CENTER);
	}

	@Override
	public void finish() {
		oldQuality_ = slider_.getValue();
	}

	@Override
	public void reset() {
		slider_.setValue(oldQuality_);
	}

	/**
	 * @return JPEG quality from 0 to 10
	 */
	public int getQuality() {
		// Reads the slider, not oldQuality_; after OK the two are equal, and after Cancel reset
		// has already put the slider back.
		return slider_.getValue();
	}
}
