/*
 * Checks that LandmarkList reads an XML landmark file and keeps the entries in name order.
 * Coordinates are accepted either as coords attributes or as longitude and latitude elements. The
 * test then checks that the sorts and a change to the marked flag reach a listener.
 */
package gov.nasa.giss.map.landmarks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LandmarkListTest
{
	@TempDir
	Path dir;

	@Test
	void readsSortsFindsAndNotifies() throws Exception
	{
		File f = dir.resolve("marks.xml").toFile();
		Files.writeString(f.toPath(), "<landmarklist><version value=\"1\"/>"
			+ "<landmark><name>Olympus Mons</name><code>OLY</code><type>feature</type>"
			+ "<coords lon=\"133.8\" lat=\"18.65\" scheme=\"pg\"/></landmark>"
			+ "<landmark marked=\"yes\"><name>Curiosity</name><code>MSL</code><type>active lander</type>"
			+ "<longitude>222.6</longitude><latitude>-4.6</latitude></landmark>"
			+ "<landmark><name>Beagle 2</name><code>B2</code><type>crash site</type>"
			+ "<coords lon=\"-90.4\" lat=\"11.5\" scheme=\"planetocentric\"/></landmark>"
			+ "</landmarklist>");
		LandmarkList list = new LandmarkList(f);
		assertEquals(3, list.count());
		// Load order is alphabetical by name: Beagle 2, Curiosity, Olympus Mons.
		assertEquals("Beagle 2", list.get(0).getName());
		// A query that starts with a landmark's full name still finds it, while lookup by code is
		// case-sensitive.
		assertEquals("Olympus Mons", list.findByName("Olympus Mons summit").getName());
		assertEquals("Curiosity", list.findByCode("MSL").getName());
		assertNull(list.findByCode("msl"));

		List<int[]> events = new ArrayList<>();
		list.addLandmarksListener(e -> events.add(new int[]{e.getIndex(), e.getType()}));
		list.sortByType();
		assertEquals(LandmarkType.ACTIVE_LANDER, list.get(0).getType());
		assertEquals(LandmarkType.FEATURE, list.get(2).getType());
		list.get(2).setMarked(true);
		list.sortByMarked();
		assertEquals("Curiosity", list.get(0).getName());
		assertEquals("Olympus Mons", list.get(1).getName());
		// Three events arrive: RESET with index -1 from sortByType, CHANGED at index 2 from
		// setMarked, and one from sortByMarked whose type is not checked.
		assertEquals(3, events.size());
		assertEquals(LandmarkEvent.RESET, events.get(0)[1]);
		assertEquals(-1, events.get(0)[0]);
		assertEquals(2, events.get(1)[0]);
		assertEquals(LandmarkEvent.CHANGED, events.get(1)[1]);
	}
}
