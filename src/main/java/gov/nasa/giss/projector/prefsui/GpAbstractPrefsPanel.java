/*
 * Gives each Preferences panel the shared preference store and a refreshing_ flag. Subclasses set
 * the flag around refresh() so their listeners can tell filling by code from edits by the user.
 */
package gov.nasa.giss.projector.prefsui;

import gov.nasa.giss.projector.prefs.GpPreferences;

import javax.swing.JPanel;

/**
 * Base of the panels of the Preferences window. Each panel shows some of the application
 * preferences, writes a value as soon as the user changes its control, and fills its controls
 * from the preferences in refresh().
 */
@SuppressWarnings("serial")
public abstract class GpAbstractPrefsPanel extends JPanel
{
	/**
	 * The shared preferences. Set by this class's initializer, so it is ready before a subclass
	 * constructor builds its controls from it.
	 */
	protected final GpPreferences prefs_ = GpPreferences.getSharedInstance();

	/**
	 * True while refresh() fills the controls from the preferences; the control listeners then
	 * write nothing back.
	 */
	protected boolean refreshing_;

	/**
	 * Protected, since only subclasses are ever built.
	 */
	protected GpAbstractPrefsPanel()
	{
		super();
	}

	/**
	 * Set the panel's controls from the current preferences.
	 */
	protected abstract void refresh();
}
