/*
 * Builds a window's menu bar according to the frame's type. File and Help are always added, View
 * only for a GpZoomableFrame, and the map-only File items only for a GpMapFrame. Item texts are
 * looked up by key, and shortcuts use the platform's menu modifier key. Actions go to shared
 * windows (Preferences, About), to the frame's own map, or to the static openImage and quit
 * methods, which are public so other code can call them without a menu bar.
 */
package gov.nasa.giss.projector.menu;

import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.projector.about.GpAboutFrame;
import gov.nasa.giss.projector.action.GpShowHelpPageAction;
import gov.nasa.giss.projector.io.GpFileUtils;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.prefsui.GpPreferencesFrame;
import gov.nasa.giss.projector.source.GpSourceMap;
import gov.nasa.giss.projector.ui.GpFrame;
import gov.nasa.giss.projector.ui.GpZoomableFrame;
import gov.nasa.giss.projector.util.GpPrefsSaver;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.projector.util.GpVersionUtils;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.invoke.MethodHandles;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application menu bar of a window. Map items (Save Image As, Save
 * Settings as Defaults) appear only in map windows and the zoom items only
 * in zoomable windows. Texts come from GpProperties.MENU_PROPS.
 */
@SuppressWarnings("serial")
public class GpMenuBar extends JMenuBar {

	private static final Logger LOGGER = LoggerFactory.getLogger(
			MethodHandles.lookup().lookupClass());

	private final GpFrame frame_;

	/**
	 * @param frame window the menu bar belongs to
	 */
	public GpMenuBar(GpFrame frame) {
		super();
		frame_ = frame;
		add(createFileMenu());
		if (frame instanceof GpZoomableFrame) {
			add(createViewMenu((GpZoomableFrame) frame));
		}
		add(createHelpMenu());
	}

	private static String text(String key) {
		return GpProperties.MENU_PROPS.getString(key);
	}

	/**
	 * A keyCode of 0 means no shortcut; any other key is combined with the toolkit's menu shortcut
	 * modifier. A null listener leaves the item with no action.
	 */
	private static JMenuItem item(String key, int keyCode, ActionListener l) {
		JMenuItem mi = new JMenuItem(text(key));
		if (keyCode != 0) {
			mi.setAccelerator(KeyStroke.getKeyStroke(keyCode,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		}
		if (l != null)
			mi.addActionListener(l);
		return mi;
	}

	private JMenu createFileMenu() {
		JMenu menu = new JMenu(text("file-menu"));
		menu.add(item("open-image", KeyEvent.VK_O, e -> openImage()));
		menu.add(item("open-overlay", 0, e -> openOverlay()));

		if (frame_ instanceof GpMapFrame) {
			GpMapFrame mapFrame = (GpMapFrame) frame_;
			menu.addSeparator();
			// Built from the frame's action, so the item follows that action's enabled state. The
			// text and shortcut set next replace whatever the action supplied.
			JMenuItem save = new JMenuItem(mapFrame.getSaveImageAsAction());
			save.setText(text("save-image-as"));
			save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			menu.add(save);
			menu.add(item("save-settings-as-defaults", 0,
					e -> mapFrame.getMap().saveSettingsToPreferences()));
		}

		menu.addSeparator();
		menu.add(item("preferences", KeyEvent.VK_COMMA,
				e -> GpPreferencesFrame.getSharedInstance().reveal()));

		// On macOS Quit is in the application menu (GpMacApplication).
		if (!PlatformUtils.isMacintosh()) {
			menu.addSeparator();
			menu.add(item("quit", KeyEvent.VK_Q, e -> quit()));
		}
		return menu;
	}

	private JMenu createViewMenu(GpZoomableFrame zframe) {
		JMenu menu = new JMenu(text("view-menu"));
		// VK_EQUALS is the key that carries "+" on common keyboards, so zoom in sits next to zoom
		// out on VK_MINUS.
		JMenuItem zoomIn = item("zoom-in", KeyEvent.VK_EQUALS, e -> zframe.zoomIn());
		JMenuItem zoomOut = item("zoom-out", KeyEvent.VK_MINUS, e -> zframe.zoomOut());
		JMenuItem zoomReset = item("zoom-reset", KeyEvent.VK_0, e -> zframe.zoomReset());
		menu.add(zoomIn);
		menu.add(zoomOut);
		menu.add(zoomReset);
		// Whether the window can zoom changes with its content (the map's projection), so the
		// items are enabled as the menu opens.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				zoomIn.setEnabled(zframe.canZoomIn());
				zoomOut.setEnabled(zframe.canZoomOut());
				// Reset is offered whenever the window can still zoom in either direction.
				zoomReset.setEnabled(zframe.canZoomIn() || zframe.canZoomOut());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// Enabled again so that the accelerators work while the menu is closed.
				zoomIn.setEnabled(true);
				zoomOut.setEnabled(true);
				zoomReset.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent e) {
				menuDeselected(e);
			}
		});
		return menu;
	}

	private JMenu createHelpMenu() {
		JMenu menu = new JMenu(text("help-menu"));
		GpShowHelpPageAction helpAction = new GpShowHelpPageAction("index.html");
		// The action has no name of its own.
		helpAction.putValue(Action.NAME, text("help"));
		menu.add(new JMenuItem(helpAction));
		menu.add(item("check-for-updates", 0,
				e -> GpVersionUtils.getSharedInstance().checkForUpdate(true)));
		menu.addSeparator();
		menu.add(item("about", 0, e -> GpAboutFrame.getSharedInstance().reveal()));
		return menu;
	}

	// -------------------- actions --------------------

	private void openImage() {
		File f = GpFileUtils.showOpenMapImageDialog(frame_);
		if (f != null)
			openImage(frame_, f);
	}

	/**
	 * Load an image file and show it in a map window: the given window if it
	 * is one, else a visible map window, else a new one.
	 * @param parent window asking, may be null
	 * @param f image or KML file
	 * @return the map window showing the image, or null if it was not loaded
	 */
	public static GpMapFrame openImage(GpFrame parent, File f) {
		// Target order: the calling window if it is a map window, otherwise the first visible map
		// window found, otherwise a new one.
		GpMapFrame target = (parent instanceof GpMapFrame) ? (GpMapFrame) parent : null;
		if (target == null) {
			// Frame.getFrames also returns hidden frames, so the isVisible check skips map windows
			// that are not shown.
			for (Frame fr : Frame.getFrames()) {
				if (fr instanceof GpMapFrame && fr.isVisible()) {
					target = (GpMapFrame) fr;
					break;
				}
			}
		}
		// The file is loaded before any new window is made, so a failed load leaves no empty
		// window behind. The dialog parent is the chosen map window, otherwise the caller's
		// window, which may be null.
		GpSourceMap source = GpFileUtils.loadSource((target != null) ? target : parent, f);
		if (source == null)
			return null;
		if (target == null)
			target = new GpMapFrame();
		target.setSource(source);
		// The window is titled with the file name's root.
		target.setTitle(FileUtils.extractFnameRoot(f));
		target.reveal();
		return target;
	}

	private void openOverlay() {
		File f = GpFileUtils.showOpenOverlayDialog(frame_);
		if (f != null) {
			// Added to the overlay library, from which the map windows' overlay choosers pick.
			GpFileUtils.loadOverlay(frame_, f);
		}
	}

	/**
	 * Save the preferences and end the program.
	 */
	public static void quit() {
		LOGGER.debug("Quit");
		// Preferences are saved first because System.exit does not return.
		GpPrefsSaver.saveNow();
		System.exit(0);
	}
}
