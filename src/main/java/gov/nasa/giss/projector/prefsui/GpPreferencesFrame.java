/*
 * Keeps one Preferences window, made on first request. Its constructor builds the menu bar and
 * both tab panels, fills the panels from the preferences, then packs and places the window.
 * refresh passes the request on to the map panel and then the overlay panel.
 */
package gov.nasa.giss.projector.prefsui;

import gov.nasa.giss.projector.menu.GpMenuBar;
import gov.nasa.giss.projector.ui.GpFrame;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.util.PlatformUtils;

import javax.swing.JTabbedPane;

/**
 * The Preferences window: one tab with the defaults for new maps (GpMapPrefsPanel) and one with
 * the overlay library (GpOverlayLibPrefsPanel). Every change is written to the preferences at
 * once; there is no OK or Cancel. Closing the window only hides it.
 */
@SuppressWarnings("serial")
public final class GpPreferencesFrame extends GpFrame
{
	private static GpPreferencesFrame instance_;

	private final GpMapPrefsPanel mapPanel_;
	private final GpOverlayLibPrefsPanel overlayPanel_;

	/**
	 * @return the one Preferences window, made on first use (on the event thread)
	 */
	public static synchronized GpPreferencesFrame getSharedInstance()
	{
		// The method is synchronized, so two callers cannot build two windows.
		if (instance_ == null) {
			instance_ = new GpPreferencesFrame();
		}
		return instance_;
	}

	private GpPreferencesFrame()
	{
		super("Preferences");
		setName("preferences");
		if (PlatformUtils.isWindows()) {
			setTitle(GpProperties.VERSION_PROPS.getString("application-name") + ": " + getTitle());
		}
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// With its own menu bar, the File and Help menus and their shortcuts also work while this
		// window has focus.
		setGpMenuBar(new GpMenuBar(this));

		mapPanel_ = new GpMapPrefsPanel();
		overlayPanel_ = new GpOverlayLibPrefsPanel();
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Map Defaults", mapPanel_);
		tabs.addTab("Overlay Library", overlayPanel_);
		setContentPane(tabs);

		// The panels are filled before pack, so the window is sized to their filled contents.
		refresh();
		pack();
		placeOnScreen();
	}

	/**
	 * Set both panels from the current preferences, e.g. after the map settings were saved as
	 * the defaults.
	 */
	public void refresh()
	{
		mapPanel_.refresh();
		overlayPanel_.refresh();
	}
}
