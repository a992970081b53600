/*
 * Checks that OverlayFactory.open chooses a reader by file extension and builds an OutlineOverlay
 * of areas that hold segments. Valid text, binary and shapefile inputs are written to a temporary
 * directory, and their coordinates and bounds are compared. An unsupported extension must raise
 * IllegalArgumentException, while damaged content of a supported type must raise IOException. The
 * cnob, point, polygon and writeShp helpers build the binary files byte by byte.
 */
package gov.nasa.giss.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.map.overlay.OutlineSegment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayFactoryTest
{
	@TempDir
	Path dir;

	private static OutlineSegment seg(final OutlineOverlay o, final int area, final int s)
	{
		return o.getArea(area).getSegment(s);
	}

	@Test
	void opensCnoCnobAndShp() throws Exception
	{
		File cno = dir.resolve("coast.cno").toFile();
		// The text holds a comment line, a comma-separated pair, a blank line and a line starting
		// with '>'. Two segments in area 0 show that the '>' line splits the points into
		// (-10,50),(-5,55) and then (20,-30),(25,-35),(30,-30).
		Files.writeString(cno.toPath(), "# test\n-10 50\n-5, 55\n\n> next\n20 -30\n25 -35\n30 -30\n");
		OutlineOverlay o = (OutlineOverlay) OverlayFactory.open(cno);
		assertEquals("coast.cno", o.getName());
		assertEquals(2, o.getArea(0).size());
		assertEquals(-5.0, seg(o, 0, 0).getLon(1));
		assertEquals(-35.0, seg(o, 0, 1).getLat(1));
		// The bounds are the extremes over all five points: longitude -10 to 30, latitude -35 to
		// 55.
		assertEquals(new LonLatBounds(-10, 55, 30, -35), o.getBounds());

		File cnob = dir.resolve("COAST.CNOB").toFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cnob))) {
			out.writeBytes("CNOB");
			out.writeInt(1);
			out.writeInt(1);
			out.writeInt(2);
			out.writeFloat(170f); out.writeFloat(10f);
			out.writeFloat(-170f); out.writeFloat(20f);
		}
		o = (OutlineOverlay) OverlayFactory.open(cnob);
		// Points are kept as written: -170 is not shifted toward the first point's 170.
		assertEquals(-170.0, seg(o, 0, 0).getLon(1));
		assertEquals(20.0, seg(o, 0, 0).getLat(1));

		// a polygon of two parts and a point
		File shp = writeShp(dir.resolve("world.shp").toFile(),
			polygon(new int[]{0, 4}, 0, 0, 10, 0, 10, 10, 0, 0, 40, 40, 41, 41, 40, 42, 40, 40),
			point(-75.5, 39.9));
		o = (OutlineOverlay) OverlayFactory.open(shp);
		// Each shapefile record becomes its own area, and each polygon part becomes a segment of
		// that area. Part 0 covers points 0 to 3 and part 1 covers points 4 to 7, so the second
		// segment's second longitude is 41.
		assertEquals(2, o.size());
		assertEquals(2, o.getArea(0).size());
		assertEquals(41.0, seg(o, 0, 1).getLon(1));
		assertEquals(4, seg(o, 0, 1).size());
		assertTrue(seg(o, 1, 0).isPointSet());
		assertEquals(39.9, seg(o, 1, 0).getLat(0));
	}

	@Test
	void otherTypesAndDamagedFilesFail() throws Exception
	{
		File txt = dir.resolve("coast.txt").toFile();
		Files.writeString(txt.toPath(), "-10 50\n-5 55\n");
		assertThrows(IllegalArgumentException.class, () -> OverlayFactory.open(txt));

		File badLine = dir.resolve("bad.cno").toFile();
		Files.writeString(badLine.toPath(), "-10 50\n-5 north\n");
		assertThrows(IOException.class, () -> OverlayFactory.open(badLine));
		File badLat = dir.resolve("badlat.cno").toFile();
		Files.writeString(badLat.toPath(), "-10 95\n");
		assertThrows(IOException.class, () -> OverlayFactory.open(badLat));
		File empty = dir.resolve("empty.cno").toFile();
		Files.writeString(empty.toPath(), "# nothing\n");
		// A file with only comments yields no points and counts as damaged, not as an empty
		// overlay.
		assertThrows(IOException.class, () -> OverlayFactory.open(empty));

		// a .cno that is really the binary form
		File good = dir.resolve("good.cnob").toFile();
		Files.write(good.toPath(), cnob(1, 2, 1f, 2f, 3f, 4f));
		File binAsText = dir.resolve("bin.cno").toFile();
		Files.write(binAsText.toPath(), Files.readAllBytes(good.toPath()));
		assertThrows(IOException.class, () -> OverlayFactory.open(binAsText));

		byte[] whole = cnob(1, 2, 1f, 2f, 3f, 4f);
		File truncated = dir.resolve("trunc.cnob").toFile();
		// The whole buffer is 4 + 12 + 16 = 32 bytes, so cutting 3 leaves the last float
		// incomplete.
		Files.write(truncated.toPath(), Arrays.copyOf(whole, whole.length - 3));
		assertThrows(IOException.class, () -> OverlayFactory.open(truncated));
		File badMagic = dir.resolve("magic.cnob").toFile();
		Files.writeString(badMagic.toPath(), "-10 50\n-5 55\n");
		assertThrows(IOException.class, () -> OverlayFactory.open(badMagic));
		File hugeCount = dir.resolve("huge.cnob").toFile();
		// The header claims a million points while only one lon/lat pair follows, so the read must
		// fail.
		Files.write(hugeCount.toPath(), cnob(1, 1000000, 1f, 2f));
		assertThrows(IOException.class, () -> OverlayFactory.open(hugeCount));

		File shp = writeShp(dir.resolve("ok.shp").toFile(), point(1, 2));
		byte[] sb = Files.readAllBytes(shp.toPath());
		File shpTrunc = dir.resolve("trunc.shp").toFile();
		// The one-point file is 100 + 8 + 20 = 128 bytes, and dropping 4 cuts into the record's y
		// double.
		Files.write(shpTrunc.toPath(), Arrays.copyOf(sb, sb.length - 4));
		assertThrows(IOException.class, () -> OverlayFactory.open(shpTrunc));
		// projected (metre) coordinates are not lon/lat
		File metres = writeShp(dir.resolve("metres.shp").toFile(), point(500000, 4649776));
		assertThrows(IOException.class, () -> OverlayFactory.open(metres));
		// a polygon whose part index points past its points
		File badPart = writeShp(dir.resolve("part.shp").toFile(), polygon(new int[]{0, 9}, 0, 0, 1, 1));
		assertThrows(IOException.class, () -> OverlayFactory.open(badPart));
		// MultiPatch is not an outline type
		ByteBuffer patch = le(4);
		patch.putInt(31);
		File multipatch = writeShp(dir.resolve("patch.shp").toFile(), patch.array());
		assertThrows(IOException.class, () -> OverlayFactory.open(multipatch));
	}

	/**
	 * Writes big-endian through DataOutputStream and puts nseg and npts into the header as given,
	 * whatever number of floats follows, so tests can build inconsistent files.
	 */
	private static byte[] cnob(final int nseg, final int npts, final float... lonlat)
		throws IOException
	{
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bos)) {
			out.writeBytes("CNOB");
			out.writeInt(1);
			out.writeInt(nseg);
			out.writeInt(npts);
			for (float v : lonlat) {
				out.writeFloat(v);
			}
		}
		return bos.toByteArray();
	}

	private static ByteBuffer le(final int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] point(final double x, final double y)
	{
		ByteBuffer b = le(20);
		b.putInt(1).putDouble(x).putDouble(y);
		return b.array();
	}

	private static byte[] polygon(final int[] parts, final double... xy)
	{
		// The size is 4 for the type, 32 for the four zeroed box doubles, 8 for the part and point
		// counts, then 4 per part index and 8 per coordinate. For parts {0, 4} with 16 coordinates
		// that gives 44 + 8 + 128 = 180.
		ByteBuffer b = le(44 + 4 * parts.length + 8 * xy.length);
		b.putInt(5);
		b.putDouble(0).putDouble(0).putDouble(0).putDouble(0);
		b.putInt(parts.length).putInt(xy.length / 2);
		for (int p : parts) {
			b.putInt(p);
		}
		for (double v : xy) {
			b.putDouble(v);
		}
		return b.array();
	}

	/** ESRI layout: 100-byte header, then records with big-endian headers. */
	private static File writeShp(final File f, final byte[]... records)
		throws IOException
	{
		int len = 100;
		for (byte[] r : records) {
			len += 8 + r.length;
		}
		ByteBuffer b = ByteBuffer.allocate(len);
		// The file length at offset 24 and each record length are stored halved, as counts of
		// 16-bit words. A single point record gives 128 bytes, stored as 64.
		b.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, len / 2);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5);
		b.position(100);
		int n = 1;
		for (byte[] r : records) {
			b.order(ByteOrder.BIG_ENDIAN).putInt(n++).putInt(r.length / 2);
			b.put(r);
		}
		Files.write(f.toPath(), b.array());
		return f;
	}
}
