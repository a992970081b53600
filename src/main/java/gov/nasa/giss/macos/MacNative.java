/*
 * Bridges to native macOS open and save panels through a library named giss, which is loaded once
 * when the class initialises. Each public dialog method checks the load result first. If loading
 * failed, it returns null, just as a cancelled panel does, so callers need only one fallback path.
 */
package gov.nasa.giss.macos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Java side of the macOS native library libgiss, which supplies the native macOS open and
 * save panels.
 * <br>
 * This is a stand-in: the native library cannot be had here. The class still tries to load
 * it with {@code System.loadLibrary("giss")}; when that fails (as it does everywhere here),
 * {@link #isLoaded()} returns false and the dialog methods return null, as if the user had
 * cancelled, so callers fall back to the Swing file choosers.
 */
public class MacNative {

	private static final Logger LOGGER = LoggerFactory.getLogger(MacNative.class);

	/**
	 * Set once in the static initialiser; every public method reads it instead of retrying the
	 * load.
	 */
	private static final boolean LOADED;

	static {
		boolean loaded = false;
		try {
			// loadLibrary maps "giss" to the platform's library file name and searches
			// java.library.path.
			System.loadLibrary("giss");
			loaded = true;
		} catch (UnsatisfiedLinkError | SecurityException err) {
			// Only link and security errors are caught, and they are logged at debug level, so a
			// missing library stays quiet.
			LOGGER.debug("Native library giss not loaded: {}", err.getMessage());
		}
		// Assigned through a local because a static final field must be set exactly once, failure
		// path included.
		LOADED = loaded;
	}

	/**
	 * Creates a handle on the native dialogs.
	 */
	public MacNative() {
	}

	/**
	 * @return Whether the native library was loaded
	 */
	public static boolean isLoaded() {
		return LOADED;
	}

	/**
	 * Shows the native open panel.
	 * @param title Panel title
	 * @param ftypeData File type filters, one row per type
	 * @param startDir Directory to start in, or null for the default
	 * @param selectedKey Key of the initially selected filter
	 * @param multiple Whether several files may be chosen
	 * @param filesOnly Whether only files (not directories) may be chosen
	 * @return The chosen paths, or null if cancelled or the library is not loaded
	 */
	public String[] showOpenDialog(String title, String[][] ftypeData, String startDir,
			String selectedKey, boolean multiple, boolean filesOnly) {
		// The guard comes first, because calling a native method without the library loaded would
		// throw UnsatisfiedLinkError.
		if (!LOADED) {
			return null;
		}
		return nativeShowOpenDialog(title, ftypeData, startDir, selectedKey, multiple,
			filesOnly);
	}

	/**
	 * Shows the native save panel.
	 * @param title Panel title
	 * @param ftypeData File type filters, one row per type
	 * @param startDir Directory to start in, or null for the default
	 * @param defaultName Suggested file name
	 * @param defaultExt Suggested extension
	 * @return The chosen path, or null if cancelled or the library is not loaded
	 */
	public String showSaveDialog(String title, String[][] ftypeData, String startDir,
			String defaultName, String defaultExt) {
		if (!LOADED) {
			return null;
		}
		return nativeShowSaveDialog(title, ftypeData, startDir, defaultName, defaultExt);
	}

	/**
	 * Kept private, so every call goes through the LOADED guard in the public methods.
	 */
	private native String[] nativeShowOpenDialog(String title, String[][] ftypeData,
		String startDir, String selectedKey, boolean multiple, boolean filesOnly);

	private native String nativeShowSaveDialog(String title, String[][] ftypeData,
		String startDir, String defaultName, String defaultExt);
}
