/*
 * Keeps a list of entries ordered by name ignoring case. Each entry pairs a location type and a
 * link, a File or a jar URL, with the object the subclass's createObject reads from a file.
 * Subclasses fill the list with scanJarDirectory for bundled resources and scanAppSupportDirectory
 * for the user's library; both pass each file through addEntry, which skips unreadable files,
 * while addAlphabetic and importAlphabetic throw instead. All insertions go through
 * insertAlphabetic and all removals through remove, which keep the order and fire the matching
 * list data events.
 */
package gov.nasa.giss.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.AbstractListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A catalog of resources of one kind: those bundled with the program (in a JAR or on the plain
 * classpath, under a folder beside an anchor class), those in the user's library folder, and
 * files added during the session. Each entry maps a display name (the file name) to the object
 * read from the file. Entries are kept in alphabetical order, ignoring case.
 * <br>
 * The user's library folder is &lt;app-support&gt;/&lt;dirName&gt;, where app-support is
 * ${user.home}/.gissjava unless the program sets another with
 * {@link #setAppSupportBaseDirectory(File)} before the list is built.
 * <br>
 * The list is a {@link javax.swing.ListModel}: adding and removing entries fires list data events.
 */
public abstract class ResourceList
	extends AbstractListModel<ResourceListEntry>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceList.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every ResourceList and guarded by the synchronized static accessors;
	 * getAppSupportDirectory reads it anew on each call, so a change affects later scans and
	 * imports.
	 */
	private static File appSupportBase_ =
		new File(System.getProperty("user.home"), ".gissjava");

	/**
	 * Applied to folder listings, to names inside a JAR (with a null folder) and to files passed
	 * to addAlphabetic.
	 */
	private final FilenameFilter filter_;
	/**
	 * Sorted by name ignoring case; entries with equal names keep the order in which they were
	 * inserted.
	 */
	private final ArrayList<ResourceListEntry> entries_ = new ArrayList<>();
	/** Folder holding copies of JAR resources, which createObject reads as files. */
	private transient Path tempDir_;

	/**
	 * @param filter accepts the file names of this resource kind
	 */
	protected ResourceList(final FilenameFilter filter)
	{
		filter_ = filter;
	}

	/**
	 * Set the base folder under which each resource kind has its library folder.
	 * @param dir base folder, e.g. ${user.home}/.gissjava
	 */
	public static synchronized void setAppSupportBaseDirectory(final File dir)
	{
		appSupportBase_ = dir;
	}

	public static synchronized File getAppSupportBaseDirectory()
	{
		return appSupportBase_;
	}

	/**
	 * @return the user's library folder for this resource kind
	 */
	public File getAppSupportDirectory()
	{
		return new File(getAppSupportBaseDirectory(), getAppSupportDirectoryName());
	}

	/**
	 * @return singular description, e.g. "map overlay"
	 */
	public abstract String getResourceDescription();

	/**
	 * @return plural description, e.g. "map overlays"
	 */
	public abstract String getResourceDescriptionPlural();

	/**
	 * @return name of the library folder under the app-support folder
	 */
	public abstract String getAppSupportDirectoryName();

	/**
	 * @param f file to read
	 * @return object read from the file, or null if it cannot be read
	 */
	protected abstract Object createObject(File f);

	/**
	 * @param loctype where the resource lives
	 * @param link File or URL of the resource
	 * @param o object read from it, may be null
	 * @return new entry
	 */
	protected abstract ResourceListEntry createSetEntry(ResourceListEntry.LocType loctype,
			Object link, Object o);

	/**
	 * Add the resources in folder dirName beside the anchor class, in a JAR or in a classpath
	 * folder, as built-in entries. Nothing is added if the folder does not exist.
	 * @param anchor class whose package holds the folder
	 * @param dirName folder name relative to the anchor's package
	 */
	protected void scanJarDirectory(final Class<?> anchor, final String dirName)
	{
		// An anchor loaded from a JAR gives a jar: URL, and then the whole JAR is scanned even if
		// dirUrl is null; otherwise the folder's own URL chooses between the plain folder and the
		// JAR case.
		URL classUrl = anchor.getResource(anchor.getSimpleName() + ".class");
		URL dirUrl = anchor.getResource(dirName);
		try {
			if (classUrl != null && "jar".equals(classUrl.getProtocol())) {
				scanJar(anchor, dirName, classUrl);
			} else if (dirUrl != null && "file".equals(dirUrl.getProtocol())) {
				File dir = new File(dirUrl.toURI());
				for (File f : listFiles(dir)) {
					// For a classpath folder the file is both the link and the file that is read.
					addEntry(ResourceListEntry.LocType.BUILTIN, f, f);
				}
			} else if (dirUrl != null && "jar".equals(dirUrl.getProtocol())) {
				scanJar(anchor, dirName, dirUrl);
			} else {
				LOGGER.debug("No resource folder {} beside {}", dirName, anchor.getName());
			}
		} catch (IOException | URISyntaxException exc) {
			// A failed scan is logged, and the entries added before the failure stay.
			LOGGER.warn("Could not scan {} {}: {}", getResourceDescriptionPlural(), dirName,
				exc.toString());
		}
	}

	private void scanJar(final Class<?> anchor, final String dirName, final URL jarUrl)
		throws IOException
	{
		// JAR entry names use slashes, so for package a.b and folder maps the prefix is a/b/maps/.
		String prefix = anchor.getPackage().getName().replace('.', '/') + "/" + dirName + "/";
		URLConnection conn = jarUrl.openConnection();
		if (!(conn instanceof JarURLConnection)) {
			return;
		}
		// With caching off, the connection hands out a JarFile of its own, so closing it at the
		// end of the try block leaves other users of that JAR alone.
		conn.setUseCaches(false);
		try (JarFile jar = ((JarURLConnection) conn).getJarFile()) {
			Enumeration<JarEntry> en = jar.entries();
			while (en.hasMoreElements()) {
				JarEntry je = en.nextElement();
				String ename = je.getName();
				if (je.isDirectory() || !ename.startsWith(prefix)) {
					continue;
				}
				String fname = ename.substring(prefix.length());
				// Entries in subfolders below the prefix are skipped, and the filter gets a null
				// folder because the name is not a file on disk.
				if (fname.indexOf('/') >= 0 || !filter_.accept(null, fname)) {
					continue;
				}
				// createObject reads files, so the entry is copied out under its own name.
				File copy = new File(getTempDir().toFile(), fname);
				try (InputStream in = jar.getInputStream(je)) {
					Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				copy.deleteOnExit();
				// For jar:file:/app.jar!/a/b/X.class the file part is file:/app.jar!/a/b/X.class;
				// dropping everything from !/ on and appending !/ plus the entry name gives that
				// entry's own jar URL.
				URL link = new URL("jar:" + jarUrl.getFile().replaceFirst("!/.*$", "") + "!/" + ename);
				addEntry(ResourceListEntry.LocType.BUILTIN, link, copy);
			}
		}
	}

	private Path getTempDir()
		throws IOException
	{
		if (tempDir_ == null) {
			tempDir_ = Files.createTempDirectory("resources");
			// Registered before any copy, and deleteOnExit deletes in reverse order of
			// registration, so the copies are removed first and the folder is empty when its turn
			// comes.
			tempDir_.toFile().deleteOnExit();
		}
		return tempDir_;
	}

	/**
	 * Add the resources in the user's library folder &lt;app-support&gt;/dirName as USERLIB
	 * entries. Nothing is added if the folder does not exist.
	 * @param dirName library folder name
	 */
	protected void scanAppSupportDirectory(final String dirName)
	{
		File dir = new File(getAppSupportBaseDirectory(), dirName);
		for (File f : listFiles(dir)) {
			addEntry(ResourceListEntry.LocType.USERLIB, f, f);
		}
	}

	private List<File> listFiles(final File dir)
	{
		File[] files = dir.listFiles(filter_);
		// listFiles gives null for a missing or unreadable folder, which becomes an empty list.
		if (files == null) {
			return new ArrayList<>();
		}
		// Sorting by path only fixes the order in which entries are added and events fired; the
		// list's own order comes from insertAlphabetic.
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	/**
	 * Reads the file and adds its entry, or logs and skips a file that cannot be read.
	 */
	private ResourceListEntry addEntry(final ResourceListEntry.LocType loctype, final Object link,
			final File f)
	{
		Object o = createObject(f);
		// A failed read skips the file, so a scan never throws for a bad file.
		if (o == null) {
			LOGGER.warn("Skipping {} {}", getResourceDescription(), f);
			return null;
		}
		ResourceListEntry entry = createSetEntry(loctype, link, o);
		insertAlphabetic(entry);
		return entry;
	}

	private synchronized void insertAlphabetic(final ResourceListEntry entry)
	{
		int index = 0;
		// Moves past every name that is less than or equal, ignoring case: inserting b.cpt into
		// [a.cpt, C.cpt] stops at C.cpt and gives index 1.
		while (index < entries_.size()
				&& entries_.get(index).getName().compareToIgnoreCase(entry.getName()) <= 0) {
			index++;
		}
		entries_.add(index, entry);
		// Fired while the lock is held, so listeners see the new entry at this index.
		fireIntervalAdded(this, index, index);
	}

	/**
	 * Read the files and add them in alphabetical order: as USERLIB if a file lies in the user's
	 * library folder, otherwise as OTHER. A file already listed is skipped.
	 * @param files files to add
	 * @throws IllegalArgumentException if a file is not of this kind, cannot be read, or has the
	 * name of another listed resource
	 */
	public void addAlphabetic(final File... files)
	{
		// Made absolute so that it compares equal with the absolute parent of a file given by a
		// relative path.
		File libDir = getAppSupportDirectory().getAbsoluteFile();
		for (File f : files) {
			if (!filter_.accept(f.getParentFile(), f.getName())) {
				throw new IllegalArgumentException(f.getName() + " is not a " + getResourceDescription()
					+ " file.");
			}
			int index = indexOf(f.getName());
			if (index >= 0) {
				// The same file given twice is skipped; a match whose link is a URL never equals a
				// file, because asFile gives null for it, so that case throws.
				if (f.getAbsoluteFile().equals(asFile(entries_.get(index).getLink()))) {
					continue;
				}
				throw new IllegalArgumentException("A " + getResourceDescription() + " named "
					+ f.getName() + " is already listed.");
			}
			Object o = createObject(f);
			if (o == null) {
				throw new IllegalArgumentException("Could not read " + f.getName() + " as a "
					+ getResourceDescription() + ".");
			}
			// A file directly in the library folder becomes USERLIB, which remove later deletes
			// from disk; a file anywhere else becomes OTHER.
			ResourceListEntry.LocType loctype = libDir.equals(f.getAbsoluteFile().getParentFile())
				? ResourceListEntry.LocType.USERLIB : ResourceListEntry.LocType.OTHER;
			insertAlphabetic(createSetEntry(loctype, f, o));
		}
	}

	/**
	 * Copy the files into the user's library folder and add the copies, as USERLIB entries, as
	 * addAlphabetic does. A file already in the library folder is only added.
	 * @param files files to import
	 * @throws IllegalArgumentException as addAlphabetic, or if the library folder already holds
	 * another file of that name, or the file cannot be copied
	 */
	public void importAlphabetic(final File... files)
	{
		File libDir = getAppSupportDirectory().getAbsoluteFile();
		for (File f : files) {
			File copy = new File(libDir, f.getName());
			// Files already in the library and files the filter rejects go straight to
			// addAlphabetic, which adds the first without copying and throws for the second.
			if (copy.equals(f.getAbsoluteFile()) || !filter_.accept(f.getParentFile(), f.getName())) {
				addAlphabetic(f);
				continue;
			}
			// An existing library file of that name is never overwritten.
			if (copy.exists()) {
				throw new IllegalArgumentException("The library already holds a "
					+ getResourceDescription() + " named " + f.getName() + ".");
			}
			try {
				// Creates the library folder on the first import.
				Files.createDirectories(libDir.toPath());
				Files.copy(f.toPath(), copy.toPath());
			} catch (IOException exc) {
				throw new IllegalArgumentException("Could not copy " + f.getName() + " into "
					+ libDir + ": " + exc.getMessage());
			}
			try {
				addAlphabetic(copy);
			} catch (IllegalArgumentException exc) {
				// A copy that is not listed would turn up unasked at the next start.
				copy.delete();
				throw exc;
			}
		}
	}

	private static File asFile(final Object link)
	{
		return (link instanceof File) ? ((File) link).getAbsoluteFile() : null;
	}

	/**
	 * Remove an entry. A USERLIB entry's file is deleted from the library folder too, so it does
	 * not come back at the next start.
	 * @param index entry index
	 * @return the removed entry
	 * @throws IllegalArgumentException for a built-in entry
	 */
	public synchronized ResourceListEntry remove(final int index)
	{
		ResourceListEntry entry = entries_.get(index);
		// Built-in entries stay, and the list is unchanged when this throws.
		if (entry.getLocType() == ResourceListEntry.LocType.BUILTIN) {
			throw new IllegalArgumentException("Built-in " + getResourceDescriptionPlural()
				+ " cannot be removed.");
		}
		entries_.remove(index);
		// A failed delete is only logged; the entry is removed either way.
		if (entry.getLocType() == ResourceListEntry.LocType.USERLIB
				&& entry.getLink() instanceof File && !((File) entry.getLink()).delete()) {
			LOGGER.warn("Could not delete {}", entry.getLink());
		}
		fireIntervalRemoved(this, index, index);
		return entry;
	}

	/**
	 * @param displayName name of the resource, matched ignoring case
	 * @return the object read from it, or null if no entry has that name
	 */
	public synchronized Object getBackingObject(final String displayName)
	{
		int index = indexOf(displayName);
		// When several names match ignoring case, the first in list order wins.
		return (index < 0) ? null : entries_.get(index).getObject();
	}

	private synchronized int indexOf(final String displayName)
	{
		for (int i = 0; i < entries_.size(); i++) {
			if (entries_.get(i).getName().equalsIgnoreCase(displayName)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized ResourceListEntry.LocType getLocType(final int index)
	{
		return entries_.get(index).getLocType();
	}

	public synchronized String getName(final int index)
	{
		return entries_.get(index).getName();
	}

	public synchronized ResourceListEntry get(final int index)
	{
		return entries_.get(index);
	}

	public synchronized int size()
	{
		return entries_.size();
	}

	@Override
	public int getSize()
	{
		// The ListModel methods delegate to the synchronized accessors.
		return size();
	}

	@Override
	public ResourceListEntry getElementAt(final int index)
	{
		return get(index);
	}
}
