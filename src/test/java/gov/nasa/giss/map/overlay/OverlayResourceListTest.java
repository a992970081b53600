/*
 * Tests OverlayResourceList, which merges a built-in default outline with the outline files of the
 * user library directory and with files added from elsewhere. setUp points the shared ResourceList
 * base directory at a temporary home, so the library is home/overlays. tearDown restores the
 * previous base so the static setting does not leak into other tests. A ListDataListener records
 * adds and removals to check the events the list fires.
 */
package gov.nasa.giss.map.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.util.ResourceList;
import gov.nasa.giss.util.ResourceListEntry.LocType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayResourceListTest
{
	private static final String DEFAULT = "MWDB_Coasts_Lakes_3.cnob";

	@TempDir
	Path home;
	private File oldBase_;
	private File lib_;

	@BeforeEach
	void setUp() throws Exception
	{
		oldBase_ = ResourceList.getAppSupportBaseDirectory();
		ResourceList.setAppSupportBaseDirectory(home.toFile());
		lib_ = home.resolve("overlays").toFile();
		lib_.mkdirs();
		Files.writeString(new File(lib_, "rivers.cno").toPath(), "0 0\n1 1\n");
		// notes.txt has valid content but the wrong extension; the size of 2 below shows it is not
		// listed.
		Files.writeString(new File(lib_, "notes.txt").toPath(), "0 0\n1 1\n");
	}

	@AfterEach
	void tearDown()
	{
		ResourceList.setAppSupportBaseDirectory(oldBase_);
	}

	/**
	 * Linear search by display name, returning -1 when the name is absent.
	 */
	private static int indexOf(final OverlayResourceList list, final String name)
	{
		for (int i = 0; i < list.size(); i++) {
			if (list.getName(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	void listsDefaultAndUserOverlays()
	{
		OverlayResourceList list = new OverlayResourceList();
		assertEquals(2, list.size());
		assertEquals(LocType.BUILTIN, list.getLocType(indexOf(list, DEFAULT)));
		assertEquals(LocType.USERLIB, list.getLocType(indexOf(list, "rivers.cno")));

		OutlineOverlay coasts = (OutlineOverlay) list.getBackingObject(DEFAULT);
		assertEquals(DEFAULT, coasts.getName());
		// real coastlines: many segments reaching both polar regions
		assertTrue(coasts.getArea(0).size() > 100);
		assertTrue(coasts.getBounds().getNorth() > 80 && coasts.getBounds().getSouth() < -80);
		// the legacy rename gives upper-case extensions
		assertSame(coasts, list.getBackingObject("MWDB_Coasts_Lakes_3.CNOB"));
		assertNull(list.getBackingObject("none.cno"));
	}

	@Test
	void addsAndRemovesWithEvents() throws Exception
	{
		OverlayResourceList list = new OverlayResourceList();
		List<Integer> events = new ArrayList<>();
		list.addListDataListener(new ListDataListener() {
			@Override public void intervalAdded(final ListDataEvent e) { events.add(e.getIndex0()); }
			// Removals are stored as -1 - index, so a removal at 0 (stored as -1) is told apart
			// from an add at 0.
			@Override public void intervalRemoved(final ListDataEvent e) { events.add(-1 - e.getIndex0()); }
			@Override public void contentsChanged(final ListDataEvent e) { }
		});

		File other = home.resolve("Alps.cno").toFile();
		Files.writeString(other.toPath(), "10 46\n11 47\n");
		list.addAlphabetic(other);
		// Alps.cno sorts ahead of the other names, giving index 0 and one add event.
		assertEquals(0, indexOf(list, "Alps.cno"));
		assertEquals(LocType.OTHER, list.getLocType(0));
		// adding the same file again changes nothing
		list.addAlphabetic(other);
		assertEquals(List.of(0), events);

		File bad = home.resolve("bad.cno").toFile();
		Files.writeString(bad.toPath(), "ten forty\n");
		// Unparseable content, an unsupported extension and removing the built-in entry are all
		// rejected with IllegalArgumentException, and none of them fires an event.
		assertThrows(IllegalArgumentException.class, () -> list.addAlphabetic(bad));
		assertThrows(IllegalArgumentException.class, () -> list.addAlphabetic(home.resolve("x.txt").toFile()));
		assertThrows(IllegalArgumentException.class, () -> list.remove(indexOf(list, DEFAULT)));

		int rivers = indexOf(list, "rivers.cno");
		list.remove(rivers);
		assertNull(list.getBackingObject("rivers.cno"));
		// Removing a library entry deletes its file from the library directory as well as from the
		// list.
		assertFalse(new File(lib_, "rivers.cno").exists());
		assertEquals(List.of(0, -1 - rivers), events);
	}
}
