/*
 * Turns an outline file into a MapOverlay of areas with geographic bounds. open picks a reader by
 * the lower-cased extension. readCno and readCnob collect segments that toArea wraps as one area,
 * while readShp makes one area per non-Null record through readShpRecord and readPoints. Every
 * vertex passes checkLonLat, and makeArea gives each area the box of its vertices. open then joins
 * the area boxes with union, using the {west, north, east, south} order shared by all the array
 * helpers, and widens or clamps the result in validBounds before setting it on the overlay.
 */
package gov.nasa.giss.map;

import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OutlineArea;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.map.overlay.OutlineSegment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads map overlay files into {@link OutlineOverlay}s. The type is chosen by the file name
 * extension, in any case. All coordinates are longitude and latitude in degrees (east and north
 * positive). A file of another type, or one whose content does not follow its layout, fails with
 * an exception rather than giving a partial overlay.
 *
 * <h2>.cno (text outline)</h2>
 * UTF-8 or ASCII text, one vertex per line: longitude then latitude, separated by blanks, tabs or
 * a comma. A segment (one polyline or ring) is a run of vertex lines; segments are separated by
 * one or more empty lines or by a line starting with '&gt;'. Lines starting with '#' are comments.
 * <pre>
 * # two segments
 * -10.5 51.4
 * -6.0  55.2
 *
 * 12.0, 45.1
 * 13.5, 45.6
 * </pre>
 *
 * <h2>.cnob (binary outline)</h2>
 * The same data in binary, all values big-endian:
 * <pre>
 * 4 bytes   ASCII "CNOB"
 * int32     format version, 1
 * int32     segment count N
 * N times:  int32 vertex count M, then M pairs of float32 longitude, float32 latitude
 * </pre>
 * The file ends right after the last segment.
 *
 * <h2>.shp (ESRI shapefile)</h2>
 * The main file of an ESRI shapefile in geographic coordinates, as in ESRI's shapefile technical
 * description: a 100-byte header (file code 9994, version 1000), then records of Null, Point,
 * MultiPoint, PolyLine and Polygon shapes and their Z and M forms (Z and M values are ignored).
 * Each record becomes one area; each part of a PolyLine or Polygon becomes one segment, and the
 * points of a Point or MultiPoint record become a point-set segment. Other shape types, and
 * coordinates that are not degrees, are rejected.
 * <br>
 * .cno and .cnob files give one area holding all their segments.
 */
public final class OverlayFactory
{
	private static final byte[] CNOB_MAGIC = {'C', 'N', 'O', 'B'};
	private static final int CNOB_VERSION = 1;
	private static final int SHP_FILE_CODE = 9994;
	private static final int SHP_VERSION = 1000;
	private static final int SHP_HEADER_BYTES = 100;

	private OverlayFactory()
	{
		// static methods only
	}

	/**
	 * Read an overlay file.
	 * @param f .cno, .cnob or .shp file
	 * @return the overlay, named after the file
	 * @throws IllegalArgumentException for another file type
	 * @throws IOException if the file cannot be read or is damaged
	 */
	public static MapOverlay open(final File f)
		throws IOException
	{
		// Locale.ROOT keeps the lower-casing independent of the default locale, so FILE.CNO
		// matches .cno even where 'I' lowers to a dotless i.
		String name = f.getName().toLowerCase(Locale.ROOT);
		OutlineOverlay overlay = new OutlineOverlay(f);
		if (name.endsWith(".cno")) {
			overlay.addArea(toArea(readCno(f), f));
		} else if (name.endsWith(".cnob")) {
			overlay.addArea(toArea(readCnob(f), f));
		} else if (name.endsWith(".shp")) {
			for (OutlineArea area : readShp(f)) {
				overlay.addArea(area);
			}
		} else {
			throw new IllegalArgumentException("Not a map overlay file type: " + f.getName());
		}
		// Only a shapefile can get here with no areas, when every record is a Null shape; the text
		// and binary readers have already thrown through toArea.
		if (overlay.size() == 0) {
			throw new IOException("No outlines in " + f.getName());
		}
		// Starting from null lets union return the first area's box as it is, with no sentinel
		// values needed.
		double[] b = null;
		for (int i = 0; i < overlay.size(); i++) {
			b = union(b, toArray(overlay.getArea(i).getBounds()));
		}
		overlay.setBounds(validBounds(b));
		return overlay;
	}

	private static ArrayList<OutlineSegment> readCno(final File f)
		throws IOException
	{
		// pts buffers the vertices of the segment being read; endSegment turns it into a segment
		// and empties it.
		ArrayList<OutlineSegment> segs = new ArrayList<>();
		ArrayList<double[]> pts = new ArrayList<>();
		int lineNo = 0;
		try (BufferedReader br = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = br.readLine()) != null) {
				lineNo++;
				// Trimming first makes indented '#' lines comments and whitespace-only lines
				// separators.
				String s = line.trim();
				if (s.startsWith("#")) {
					continue;
				}
				// A run of separators costs nothing, since endSegment ignores an empty buffer.
				if (s.isEmpty() || s.startsWith(">")) {
					endSegment(segs, pts);
					continue;
				}
				// A run of blanks, tabs and commas counts as one separator, so "12.0, 45.1" and
				// "12.0 45.1" both give two tokens; a third number is an error, not ignored.
				String[] tok = s.split("[\\s,]+");
				if (tok.length != 2) {
					throw new IOException("Line " + lineNo + " of " + f.getName()
						+ " is not a lon/lat pair: " + s);
				}
				try {
					// Unparsable numbers and range failures from checkLonLat are rethrown with the
					// line number and the line's text.
					pts.add(checkLonLat(Double.parseDouble(tok[0]), Double.parseDouble(tok[1])));
				} catch (NumberFormatException | IOException exc) {
					throw new IOException("Line " + lineNo + " of " + f.getName() + ": " + s, exc);
				}
			}
		} catch (java.nio.charset.CharacterCodingException exc) {
			throw new IOException(f.getName() + " is not a text file.", exc);
		}
		// Flushes the last segment when the file does not end with a separator.
		endSegment(segs, pts);
		return segs;
	}

	/**
	 * Moves the buffered pairs into parallel longitude and latitude arrays in the order read. An
	 * empty buffer adds nothing, and the buffer is cleared so the next segment can reuse it.
	 */
	private static void endSegment(final ArrayList<OutlineSegment> segs, final ArrayList<double[]> pts)
	{
		if (pts.isEmpty()) {
			return;
		}
		double[] lons = new double[pts.size()];
		double[] lats = new double[pts.size()];
		for (int i = 0; i < lons.length; i++) {
			lons[i] = pts.get(i)[0];
			lats[i] = pts.get(i)[1];
		}
		segs.add(new OutlineSegment(lons, lats));
		pts.clear();
	}

	private static ArrayList<OutlineSegment> readCnob(final File f)
		throws IOException
	{
		// The number of bytes left unread bounds each count before any array is allocated, so a
		// damaged count cannot ask for more memory than the file could fill.
		long remaining = f.length();
		ArrayList<OutlineSegment> segs = new ArrayList<>();
		try (InputStream in = Files.newInputStream(f.toPath());
			DataInputStream din = new DataInputStream(new java.io.BufferedInputStream(in))) {
			byte[] magic = new byte[4];
			din.readFully(magic);
			if (!java.util.Arrays.equals(magic, CNOB_MAGIC)) {
				throw new IOException(f.getName() + " is not a CNOB file.");
			}
			int version = din.readInt();
			if (version != CNOB_VERSION) {
				throw new IOException("Unknown CNOB version " + version + " in " + f.getName());
			}
			int nseg = din.readInt();
			// 12 bytes are now used: magic, version and segment count.
			remaining -= 12;
			// Each segment needs at least its 4-byte point count; a 100-byte file leaves 88 bytes,
			// which allows at most 22 segments.
			if (nseg < 0 || nseg > remaining / 4) {
				throw new IOException("Bad segment count " + nseg + " in " + f.getName());
			}
			for (int i = 0; i < nseg; i++) {
				int npts = din.readInt();
				remaining -= 4;
				// Each point takes 8 bytes (two float32), so 40 bytes left allows at most 5
				// points.
				if (npts < 0 || npts > remaining / 8) {
					throw new IOException("Bad point count " + npts + " in " + f.getName());
				}
				double[] lons = new double[npts];
				double[] lats = new double[npts];
				for (int j = 0; j < npts; j++) {
					double[] ll = checkLonLat(din.readFloat(), din.readFloat());
					lons[j] = ll[0];
					lats[j] = ll[1];
				}
				remaining -= 8L * npts;
				// A zero point count is valid but adds no segment.
				if (npts > 0) {
					segs.add(new OutlineSegment(lons, lats));
				}
			}
			// One more read must hit the end of the file; a leftover byte means the counts and the
			// length disagree.
			if (din.read() != -1) {
				throw new IOException("Extra data after the last segment of " + f.getName());
			}
		} catch (EOFException exc) {
			throw new IOException(f.getName() + " is truncated.", exc);
		}
		return segs;
	}

	private static ArrayList<OutlineArea> readShp(final File f)
		throws IOException
	{
		// The whole file is read into memory, and records are then addressed by absolute offset.
		byte[] bytes = Files.readAllBytes(f.toPath());
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// order() changes the buffer's byte order and returns the same buffer, so this big-endian
		// setting also applies to getInt(24) below.
		if (bytes.length < SHP_HEADER_BYTES || bb.order(ByteOrder.BIG_ENDIAN).getInt(0) != SHP_FILE_CODE) {
			throw new IOException(f.getName() + " is not a shapefile.");
		}
		// The header stores the length in 16-bit words, and the long multiplication keeps a large
		// value from wrapping. A value of 50 means a 100-byte file: a header only, with no
		// records.
		long fileLength = 2L * bb.getInt(24);
		if (fileLength != bytes.length) {
			throw new IOException(f.getName() + " is damaged: length " + bytes.length
				+ " instead of " + fileLength + " bytes.");
		}
		// The version is little-endian, unlike the file code and the length, because the shapefile
		// layout mixes byte orders. This leaves bb little-endian, which is why each record header
		// switches back.
		if (bb.order(ByteOrder.LITTLE_ENDIAN).getInt(28) != SHP_VERSION) {
			throw new IOException("Unknown shapefile version in " + f.getName());
		}
		ArrayList<OutlineArea> areas = new ArrayList<>();
		int pos = SHP_HEADER_BYTES;
		while (pos < bytes.length) {
			if (pos + 8 > bytes.length) {
				throw new IOException(f.getName() + " is damaged at byte " + pos);
			}
			// The record number and content length are big-endian, and the order set here still
			// holds for the length read on the next line.
			int recNo = bb.order(ByteOrder.BIG_ENDIAN).getInt(pos);
			// Also counted in 16-bit words, so 10 means 20 bytes of content.
			int contentBytes = 2 * bb.getInt(pos + 4);
			int start = pos + 8;
			// At least the 4-byte shape type must be present; the long cast keeps start +
			// contentBytes from overflowing near the int limit.
			if (contentBytes < 4 || start + (long) contentBytes > bytes.length) {
				throw new IOException(f.getName() + " is damaged in record " + recNo);
			}
			// The slice has index 0 at the start of the record content and its limit at
			// contentBytes. Offsets in readShpRecord are therefore relative to the content, and
			// any read past the record throws instead of reading into the next one.
			ByteBuffer rec = ByteBuffer.wrap(bytes, start, contentBytes).slice()
				.order(ByteOrder.LITTLE_ENDIAN);
			try {
				OutlineArea area = readShpRecord(rec);
				if (area != null) {
					areas.add(area);
				}
			} catch (java.nio.BufferUnderflowException | IndexOutOfBoundsException exc) {
				throw new IOException(f.getName() + " is damaged in record " + recNo, exc);
			} catch (IOException exc) {
				// Keeps the message from checkCount, checkLonLat or the shape type check, prefixed
				// with the record number.
				throw new IOException(f.getName() + ", record " + recNo + ": " + exc.getMessage(), exc);
			}
			// Steps over the 8-byte record header and the content to reach the next record.
			pos = start + contentBytes;
		}
		return areas;
	}

	/**
	 * @return the record's area, or null for a Null shape
	 */
	private static OutlineArea readShpRecord(final ByteBuffer rec)
		throws IOException
	{
		// The shape type is little-endian like all of the content, since the slice was set to
		// LITTLE_ENDIAN.
		int type = rec.getInt(0);
		ArrayList<OutlineSegment> segs = new ArrayList<>();
		switch (type) {
			case 0:
				return null;
			// Point and its Z and M forms: x (longitude) is at offset 4 and y (latitude) at 12,
			// each a double. The single vertex becomes a segment with the point-set flag.
			case 1:
			case 11:
			case 21: {
				double[] ll = checkLonLat(rec.getDouble(4), rec.getDouble(12));
				segs.add(new OutlineSegment(new double[]{ll[0]}, new double[]{ll[1]}, true));
				break;
			}
			case 8:
			case 18:
			case 28: {
				// MultiPoint: the type and a 32-byte bounding box come first, then the point count
				// at 36 and 16-byte x, y pairs from 40; for example, 3 points need 88 bytes.
				int npts = rec.getInt(36);
				checkCount(npts, rec, 40, 16);
				double[][] ll = readPoints(rec, 40, 0, npts);
				segs.add(new OutlineSegment(ll[0], ll[1], true));
				break;
			}
			case 3:
			case 13:
			case 23:
			case 5:
			case 15:
			case 25: {
				// PolyLine and Polygon: the part count is at 36, the point count at 40, and one
				// int start index per part from 44, followed by the points; for example, 2 parts
				// put the points at 52.
				int nparts = rec.getInt(36);
				int npts = rec.getInt(40);
				checkCount(nparts, rec, 44, 4);
				int ptStart = 44 + 4 * nparts;
				// This check runs after the part array is bounded, so ptStart lies inside the
				// record before the points are measured against the limit.
				checkCount(npts, rec, ptStart, 16);
				for (int p = 0; p < nparts; p++) {
					int first = rec.getInt(44 + 4 * p);
					// A part runs to the next part's start, and the last part runs to the point
					// count; starts {0, 5} with 8 points give points 0 to 4 and 5 to 7.
					int last = (p + 1 < nparts) ? rec.getInt(44 + 4 * (p + 1)) : npts;
					if (first < 0 || last > npts || first > last) {
						throw new IOException("bad part index " + first);
					}
					// Empty parts, where two start indices are equal, add no segment.
					if (last > first) {
						double[][] ll = readPoints(rec, ptStart, first, last);
						segs.add(new OutlineSegment(ll[0], ll[1]));
					}
				}
				break;
			}
			default:
				throw new IOException("unsupported shape type " + type);
		}
		// Z and M values, stored after the points, are never read, so the three forms of each
		// shape give the same area.
		return makeArea(segs);
	}

	private static void checkCount(final int n, final ByteBuffer rec, final int offset, final int size)
		throws IOException
	{
		// The long product keeps a huge count from wrapping to a small value. The check fails when
		// n items of size bytes, starting at offset, would pass the end of the record.
		if (n < 0 || offset + (long) n * size > rec.limit()) {
			throw new IOException("bad count " + n);
		}
	}

	private static double[][] readPoints(final ByteBuffer rec, final int offset, final int first,
			final int last)
		throws IOException
	{
		// i indexes the whole record's point array, so point i sits at offset + 16 * i, while the
		// result arrays start at zero.
		double[] lons = new double[last - first];
		double[] lats = new double[last - first];
		for (int i = first; i < last; i++) {
			int at = offset + 16 * i;
			double[] ll = checkLonLat(rec.getDouble(at), rec.getDouble(at + 8));
			lons[i - first] = ll[0];
			lats[i - first] = ll[1];
		}
		return new double[][]{lons, lats};
	}

	/**
	 * Longitudes up to 540 degrees either way are accepted, so data in 0 to 360 or crossing the
	 * date line passes; anything else means the data are not degrees or are damaged.
	 */
	private static double[] checkLonLat(final double lon, final double lat)
		throws IOException
	{
		// Written as negated <= so that NaN, for which every comparison is false, is rejected too.
		if (!(Math.abs(lat) <= 90.0) || !(Math.abs(lon) <= 540.0)) {
			throw new IOException("not a lon/lat in degrees: " + lon + ", " + lat);
		}
		return new double[]{lon, lat};
	}

	private static OutlineArea toArea(final ArrayList<OutlineSegment> segs, final File f)
		throws IOException
	{
		// Keeps a .cno or .cnob file with no vertices, such as one holding only comments, from
		// becoming an empty overlay.
		if (segs.isEmpty()) {
			throw new IOException("No outlines in " + f.getName());
		}
		return makeArea(segs);
	}

	/**
	 * @return an area of the segments, bounded by their vertices
	 */
	private static OutlineArea makeArea(final ArrayList<OutlineSegment> segs)
	{
		OutlineArea area = new OutlineArea();
		for (OutlineSegment s : segs) {
			area.addSegment(s);
		}
		area.setBounds(segmentBounds(segs));
		return area;
	}

	/**
	 * @return {west, north, east, south} of all vertices
	 */
	private static double[] segmentBounds(final ArrayList<OutlineSegment> segs)
	{
		// The infinite starting values let the first vertex set all four edges.
		double w = Double.POSITIVE_INFINITY, e = Double.NEGATIVE_INFINITY;
		double s = Double.POSITIVE_INFINITY, n = Double.NEGATIVE_INFINITY;
		for (OutlineSegment seg : segs) {
			for (int i = 0; i < seg.size(); i++) {
				w = Math.min(w, seg.getLon(i));
				e = Math.max(e, seg.getLon(i));
				s = Math.min(s, seg.getLat(i));
				n = Math.max(n, seg.getLat(i));
			}
		}
		return new double[]{w, n, e, s};
	}

	private static double[] toArray(final LonLatBounds b)
	{
		// Uses the same order as segmentBounds, so union can combine boxes from either source.
		return new double[]{b.getWest(), b.getNorth(), b.getEast(), b.getSouth()};
	}

	private static double[] union(final double[] a, final double[] b)
	{
		if (a == null) {
			return b;
		}
		return new double[]{Math.min(a[0], b[0]), Math.max(a[1], b[1]),
			Math.max(a[2], b[2]), Math.min(a[3], b[3])};
	}

	/**
	 * Widens single-point extents and clamps spans of a full turn or more, which MapOverlay
	 * would reject, to the whole globe.
	 */
	private static double[] validBounds(final double[] b)
	{
		double w = b[0], n = b[1], e = b[2], s = b[3];
		// A span of a full turn or more, such as data from 0 to 360, becomes -180 to 180.
		if (e - w >= 360.0) {
			w = -180.0;
			e = 180.0;
		} else if (e - w < 1e-6) {
			w -= 1e-3;
			e += 1e-3;
		}
		// Latitude widens the same way but stays inside the poles: a single point at latitude 90
		// gives 89.999 to 90.
		if (n - s < 1e-6) {
			n = Math.min(90.0, n + 1e-3);
			s = Math.max(-90.0, s - 1e-3);
		}
		return new double[]{w, n, e, s};
	}
}
