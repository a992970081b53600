/*
 * A Swing panel where the user sets the pixel size of a saved image, with the width kept at
 * exactly twice the height. Both text fields feed handleTF, on Enter (which also notifies the
 * panel's action listeners) and on loss of focus. handleTF parses the edited field, derives the
 * other dimension, clamps to limits fixed once per JVM from the maximum heap size, and writes both
 * values back. iwidth_ and iheight_ hold the accepted size that getOptions reports, while
 * oldIwidth_ and oldIheight_ hold the size last committed by finish, which reset restores.
 */
package gov.nasa.giss.projector.io;

import gov.nasa.giss.projector.GProjector;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.util.GpOutputOption;
import gov.nasa.giss.text.DoubleDocument;
import gov.nasa.giss.text.StringUtils;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.invoke.MethodHandles;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.renvovel.ui.FGConstraint;
import net.renvovel.ui.FlexingGridLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GUI for selecting the output file size. Just two text fields: for the width
 * and height. They update one another so as to preserve the 2:1 aspect ratio
 * of the map image. The maximum size depends on the available memory.
 */
@SuppressWarnings("serial")
public class GpOutputSizePanel extends GpOutputOptionsPanel {

	private static final Logger LOGGER
		= LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static int maxWidth_  = -1;
	private static int maxHeight_ = -1;

	static {
		final Runtime runtime = Runtime.getRuntime();
		// Traced for a 4 GiB heap: 4294967296 / 1024 / 1204 is 3483, times 2.5 is 8707, and
		// trimming 207 leaves 8500. That lies within the 7500 to 20000 bounds, so the limits are
		// 8500 by 4250.
		final int max  = (int) (2.5 * (runtime.maxMemory() / 1024 / 1204));
		final int trim = max % 500;
		LOGGER.trace("max {}, trim {}", max, trim);
		maxWidth_  = Math.max(max - trim, 7500);
		maxWidth_  = Math.min(maxWidth_, 20000);
		maxHeight_ = maxWidth_ / 2;
		LOGGER.trace("max W {}, max H {}", maxWidth_, maxHeight_);
	}

	/**
	 * Guards only listener registration on listenerList.
	 */
	private final Object lock_ = new Object();
	private final JTextField widthTF_, heightTF_;

	private final JCheckBox marginCB_;

	private int iwidth_, iheight_;
	private int oldIwidth_, oldIheight_;

	public GpOutputSizePanel(final GpMapFrame parent) {
		super();

		final GpPreferences prefs = GpPreferences.getSharedInstance();
		setBorder(GuiUtils.createPaddedTitleBorder("Dimensions"));

		// Starts from the map's current size, which is also what reset returns to until finish is
		// first called.
		final Dimension d = parent.getMap().getSize();
		iwidth_    = d.width;
		iheight_   = d.height;
		oldIwidth_  = iwidth_;
		oldIheight_ = iheight_;

		final JLabel wlabel    = new JLabel("Width: ");
		final JLabel hlabel    = new JLabel("Height: ");
		final JLabel wmaxlabel = new JLabel("  (max. " + maxWidth_ + " pxl)");
		final JLabel hmaxlabel = new JLabel("  (max. " + maxHeight_ + " pxl)");

		widthTF_  = new JTextField(new DoubleDocument(true),
			Integer.toString(iwidth_),  5);
		heightTF_ = new JTextField(new DoubleDocument(true),
			Integer.toString(iheight_), 5);
		widthTF_.setHorizontalAlignment(JTextField.RIGHT);
		heightTF_.setHorizontalAlignment(JTextField.RIGHT);

		widthTF_.setMinimumSize(widthTF_.getPreferredSize());
		heightTF_.setMinimumSize(heightTF_.getPreferredSize());

		// Now center the padlock icon.
		JLabel lockLabel = null;
		try {
			lockLabel = new JLabel(
				new ImageIcon(GProjector.class.getResource(
					"resources/images/lockscaling.png")));
			lockLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			lockLabel.setMaximumSize(lockLabel.getPreferredSize());
		} catch(Exception ev) {
		}
		
		// The initial state comes from the file:save.image.margin preference; getOptions reports
		// it as the MARGIN option.
		marginCB_ = new JCheckBox("Add small margin to above");
		marginCB_.setSelected(prefs.getBoolean("file:save.image.margin"));
		GuiUtils.setSizeSmall(marginCB_);

		final FlexingGridLayout fgl = new FlexingGridLayout(5, 5, 0, 2);
		fgl.setColumnWeight(4, 9999.0f);
		setLayout(fgl);
		add(wlabel,    new FGConstraint(0, 0));
		add(widthTF_,  new FGConstraint(1, 0));
		add(wmaxlabel, new FGConstraint(3, 0));
		add(Box.createVerticalStrut(4), new FGConstraint(0, 1));
		add(hlabel,    new FGConstraint(0, 2));
		add(heightTF_, new FGConstraint(1, 2));
		add(hmaxlabel, new FGConstraint(3, 2));
		add(lockLabel, new FGConstraint(2, 0, 1, 3));

		add(marginCB_, new FGConstraint(1, 4, 4, 1));

		final TFFocusListener tfFL = new TFFocusListener();
		widthTF_.addFocusListener(tfFL);
		heightTF_.addFocusListener(tfFL);
		widthTF_.addActionListener(e -> {
			handleTF(e);
			fireAction();
		});
		heightTF_.addActionListener(e -> {
			handleTF(e);
			fireAction();
		});
	}

	@Override
	public void finish() {
		// Parses neither field; it rewrites both from the accepted values and then records those
		// values as the state that reset restores.
		handleTF(null);
		oldIwidth_  = iwidth_;
		oldIheight_ = iheight_;
	}

	@Override
	public void reset() {
		iwidth_  = oldIwidth_;
		iheight_ = oldIheight_;
		widthTF_.setText(Integer.toString(iwidth_));
		heightTF_.setText(Integer.toString(iheight_));
		// Posting an action on the width field runs handleTF for that field and notifies
		// listeners, so they see the restored size.
		widthTF_.postActionEvent();
		widthTF_.requestFocus();
	}

	/**
	 * Reads only the field named by the event source; with a null event the source is the panel
	 * itself, and both fields are simply refreshed from the current values.
	 */
	private void handleTF(final AWTEvent e) {
		final Object source = (e != null ? e.getSource() : this);
		int w = iwidth_, h = iheight_;
		if(source.equals(widthTF_)) {
			final String text = widthTF_.getText();
			try {
				final double dw = StringUtils.parseDouble(text);
				// Rounds half up, so 1234.6 becomes 1235 and the height becomes 617 by integer
				// division. A parse failure leaves w at the current width, so the size is
				// unchanged.
				w = (int) (dw + 0.5);
			} catch(Exception exc) {
				LOGGER.debug("Exception parsing {} as double", text);
				if(LOGGER.isDebugEnabled()) {
					exc.printStackTrace();
				}
			}

			// Widths above the limit snap to the maximum pair. Widths of 100 or less are ignored,
			// and the fields below revert to the previous values.
			if(w > maxWidth_) {
				iwidth_  = maxWidth_;
				iheight_ = maxHeight_;
			} else if(w > 100) {
				iwidth_  = w;
				iheight_ = w / 2;
			}
		} else if(source.equals(heightTF_)) {
			final String text = heightTF_.getText();
			try {
				final double dh = StringUtils.parseDouble(text);
				h = (int) (dh + 0.5);
			} catch(Exception exc) {
				LOGGER.debug("Exception parsing {} as double", text);
				if(LOGGER.isDebugEnabled()) {
					exc.printStackTrace();
				}
			}

			// The same rules apply to height, with 50 as the lower cutoff; the width becomes twice
			// the accepted height.
			if(h > maxHeight_) {
				iwidth_  = maxWidth_;
				iheight_ = maxHeight_;
			} else if(h > 50) {
				iwidth_  = 2 * h;
				iheight_ = h;
			}
		} else if(source.equals(this)) {
			/* Nothing to parse; just refresh the fields below. */
		}

		widthTF_.setText(Integer.toString(iwidth_));
		heightTF_.setText(Integer.toString(iheight_));
		repaint();
	}

	/**
	 * Reports the last accepted size, which can differ from text still being typed in a field that
	 * has not yet sent Enter or lost focus.
	 */
	public Hashtable<GpOutputOption, Object> getOptions() {
		final Hashtable<GpOutputOption, Object> opts = new Hashtable<>();
		opts.put(GpOutputOption.SIZE, new Dimension(iwidth_, iheight_));
		opts.put(GpOutputOption.MARGIN, marginCB_.isSelected());
		return opts;
	}

	@Override
	public void addActionListener(final ActionListener l) {
		synchronized(lock_) {
			listenerList.add(ActionListener.class, l);
		}
	}

	@Override
	public void removeActionListener(final ActionListener l) {
		synchronized(lock_) {
			listenerList.remove(ActionListener.class, l);
		}
	}

	/**
	 * Commits a field's edit when it loses focus, without notifying action listeners.
	 */
	private class TFFocusListener extends FocusAdapter {

		@Override
		public void focusLost(final FocusEvent e) {
			handleTF(e);
		}

	}
}
