/*
 * Builds one window that first serves as the undecorated start-up splash and, after
 * setLaunched(true), as a decorated About window. getSharedInstance creates it lazily and always
 * returns the same object. The launched_ flag decides whether a click hides the window and whether
 * the title bar and the "Starting" line are shown. setLaunched rebuilds the native window so the
 * decoration can change, and keeps the window shown if it was shown.
 */
package gov.nasa.giss.projector.about;

import gov.nasa.giss.projector.ui.GpFrame;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.util.PropertyList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About window. At start-up it is the splash: no title bar, with a
 * "Starting" line, until GProjector calls setLaunched(true); from then on it
 * is an ordinary window, shown from the About menu items. It shows the
 * application name, version and build from GpProperties.VERSION_PROPS.
 */
@SuppressWarnings("serial")
public final class GpAboutFrame extends GpFrame {

	/**
	 * Guarded by the class lock that getSharedInstance holds.
	 */
	private static GpAboutFrame instance_;

	private final JLabel startingLabel_;
	private boolean launched_;

	/**
	 * @return the one About window, made on first use (on the event thread)
	 */
	public static synchronized GpAboutFrame getSharedInstance() {
		if (instance_ == null)
			instance_ = new GpAboutFrame();
		return instance_;
	}

	private GpAboutFrame() {
		super();
		PropertyList vp = GpProperties.VERSION_PROPS;
		String appName = vp.getString("application-name");
		setTitle("About " + appName);
		setName("about");
		setResizable(false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// Set before pack, which makes the window displayable, after which the decoration can no
		// longer be changed.
		setUndecorated(true);

		JLabel nameLabel = new JLabel(appName);
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 28f));
		JLabel versionLabel = new JLabel("Version " + vp.getString("version")
				+ " (build " + vp.getString("build-id") + ")");
		JLabel dateLabel = new JLabel("Built " + vp.getString("build-date"));
		// The only label that setLaunched hides, which is why it is kept in a field.
		startingLabel_ = new JLabel("Starting\u2026");
		startingLabel_.setForeground(Color.DARK_GRAY);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(24, 48, 24, 48)));
		// A Y-axis BoxLayout centres a label only when its X alignment is CENTER_ALIGNMENT, so all
		// four labels are set alike.
		for (JLabel l : new JLabel[] { nameLabel, versionLabel, dateLabel, startingLabel_ }) {
			l.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		panel.add(nameLabel);
		panel.add(Box.createVerticalStrut(12));
		panel.add(versionLabel);
		panel.add(Box.createVerticalStrut(4));
		panel.add(dateLabel);
		panel.add(Box.createVerticalStrut(12));
		panel.add(startingLabel_);
		setContentPane(panel);

		// Once launched, a click closes the About window.
		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// While the window is the splash, a click does nothing.
				if (launched_)
					setVisible(false);
			}
		});

		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * @return true once the window is the About window rather than the splash
	 */
	public boolean isLaunched() {
		return launched_;
	}

	/**
	 * Switch between the splash (false) and the About window (true).
	 * @param launched true once the program has started
	 */
	public void setLaunched(boolean launched) {
		// Repeating the current state returns at once, so a second call does not tear down and
		// rebuild the native window.
		if (launched == launched_)
			return;
		launched_ = launched;
		// Visibility is read before dispose, which hides the window, so that it can be restored
		// afterwards.
		boolean visible = isVisible();
		// The title bar can only be changed while the window is not displayable.
		dispose();
		setUndecorated(!launched);
		startingLabel_.setVisible(!launched);
		// Packing again sizes the window for the label just shown or hidden and for the added or
		// removed title bar, and the next line centres it again.
		pack();
		setLocationRelativeTo(null);
		if (visible)
			setVisible(true);
	}
}
