/*
 * Keeps an application's preferences in one XML file under the user's home directory and moves
 * them between that file and memory. The constructor fixes the file path and fills every key with
 * its default through the subclass's restoreDefaults. read starts again from the defaults and lets
 * readStream overwrite them from the file. save has saveStream write a temporary file, which then
 * replaces the target. Both methods are synchronized on the instance, so a save cannot run while a
 * read is filling in values, and both log I/O, parse and runtime failures rather than throw them.
 */
package gov.nasa.giss.prefs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
	Application preferences kept in an XML file in a directory of the user's
	home directory: {@code <user.home>/<dirName>/<domain>.<appname>.xml},
	e.g. ~/.gissjava/gov.nasa.giss.projector.xml. The subclass sets the
	defaults and turns the file content into preferences and back.
 */
public abstract class AbstractPreferences extends PreferencesHash {

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	// Name of the application the preferences belong to.
	private final String appName_;

	// The preferences file.
	private final File file_;

	/**	Creates the preferences with their defaults; the file is read by read().
		@param appName Name of the application, e.g. "Projector"
		@param domain Reverse domain of the maker, e.g. "gov.nasa.giss"
		@param dirName Directory in the user's home directory, e.g. ".gissjava" */
	protected AbstractPreferences(String appName, String domain, String dirName) {
		Objects.requireNonNull(appName, "Application name cannot be null.");
		Objects.requireNonNull(domain, "Domain cannot be null.");
		Objects.requireNonNull(dirName, "Directory name cannot be null.");
		appName_ = appName;
		setName(appName);
		File dir = new File(System.getProperty("user.home"), dirName);
		file_ = new File(dir, domain + "." + appName.toLowerCase(Locale.ROOT) + ".xml");
		// Every key exists from the start, so the preferences work without a file, and the
		// subclass's reader, which keeps only keys already present, knows each type.
		restoreDefaults();
	}

	//---------------------------------------------------------------------

	/** Return the name of the application. */
	public String getAppName ()
	{ return appName_; }

	//---------------------------------------------------------------------

	/** Set every preference to its default value. */
	public abstract void restoreDefaults ();

	//---------------------------------------------------------------------

	/** Read preferences from the content of the preferences file. */
	protected abstract void readStream (InputStream istream)
		throws IOException, JDOMException;

	//---------------------------------------------------------------------

	/** Write the preferences as the content of the preferences file. */
	protected abstract void saveStream (OutputStream ostream)
		throws IOException;

	//---------------------------------------------------------------------

	/**	Restore the defaults, then read the preferences file over them if it
		exists. Problems with the file are logged, and the defaults stay
		for whatever could not be read. */
	public synchronized void read () {
		// Defaults come back first, so a key missing from the file, or left unread when parsing
		// stops partway, holds its default rather than a value from an earlier read or edit.
		restoreDefaults();
		if (!file_.isFile()) {
			LOGGER.info("No preferences file {}; using defaults.", file_);
			return;
		}
		try (InputStream is = new BufferedInputStream(Files.newInputStream(file_.toPath()))) {
			readStream(is);
		} catch (IOException | JDOMException | RuntimeException exc) {
			// RuntimeException is caught too, so a subclass reader that meets an unexpected value
			// cannot stop the caller; keys it set before failing keep the values read from the
			// file.
			LOGGER.warn("Could not read preferences file {}: {}", file_, exc.toString());
		}
	}

	//---------------------------------------------------------------------

	/**	Write the preferences file, creating its directory if needed. The
		content goes to a temporary file first, which then replaces the
		old file, so a failed write leaves the old file whole. Problems are
		logged.
		@return True if the file was written */
	public synchronized boolean save () {
		Path target = file_.toPath();
		Path tmp = null;
		try {
			// The user.home path plus the directory name always gives file_ a parent, so getParent
			// is not null here.
			Files.createDirectories(target.getParent());
			// The temporary file goes in the target's own directory, so the move below is a rename
			// within one file system, which is what lets it be atomic.
			tmp = Files.createTempFile(target.getParent(), file_.getName(), ".tmp");
			try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(tmp))) {
				saveStream(os);
			}
			try {
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException exc) {
				// Where the file system cannot rename atomically, a plain replacing move is used;
				// the new content is already complete in the temporary file either way.
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException | RuntimeException exc) {
			LOGGER.warn("Could not save preferences file {}: {}", file_, exc.toString());
			// tmp stays null when the failure came before the temporary file was made, and then
			// there is nothing to delete.
			if (tmp != null) {
				try { Files.deleteIfExists(tmp); }
				catch (IOException exc2) { LOGGER.debug("Could not delete {}", tmp); }
			}
			return false;
		}
	}

}
