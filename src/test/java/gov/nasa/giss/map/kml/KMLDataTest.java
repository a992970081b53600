/*
 * Tests that KMLData.parse reads a GroundOverlay's LatLonBox edges, and that getGroundOverlayImage
 * loads the image named by the Icon href. The image comes either from beside a plain KML file or
 * from inside a KMZ zip archive. A temporary directory holds the generated KML text and PNG
 * images, whose distinct sizes show which image was read.
 */
package gov.nasa.giss.map.kml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KMLDataTest
{
	@TempDir
	Path dir;

	/**
	 * Builds a one-overlay document with the given href and fixed edges: north 60.5, south -10,
	 * east 40, west -20.25. The values are all different, so a swapped edge would show.
	 */
	private static String kml(final String href)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Folder><name>f</name>"
			+ "<GroundOverlay><name>g</name><Icon><href>" + href + "</href></Icon>"
			+ "<LatLonBox><north>60.5</north><south>-10</south><east>40</east><west>-20.25</west>"
			+ "<rotation>0</rotation></LatLonBox></GroundOverlay></Folder></kml>";
	}

	private static byte[] png(final int w, final int h) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", bos);
		return bos.toByteArray();
	}

	@Test
	void readsKmlAndKmzGroundOverlays() throws Exception
	{
		Files.createDirectories(dir.resolve("img"));
		// The relative href img/map.png must resolve against the KML file's own directory.
		Files.write(dir.resolve("img/map.png"), png(8, 4));
		File kmlFile = dir.resolve("overlay.kml").toFile();
		Files.writeString(kmlFile.toPath(), kml("img/map.png"));
		KMLData kd = new KMLData(kmlFile);
		kd.parse();
		assertEquals(8, kd.getGroundOverlayImage().getWidth());
		assertEquals(60.5, kd.getNorth());
		assertEquals(40.0, kd.getEast());
		assertEquals(-10.0, kd.getSouth());
		assertEquals(-20.25, kd.getWest());

		File kmz = dir.resolve("overlay.KMZ").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(kmz))) {
			// Inside the KMZ, the href files/pic.png names another entry of the same archive, and
			// the upper-case .KMZ extension must still be treated as zipped.
			zos.putNextEntry(new ZipEntry("doc.kml"));
			zos.write(kml("files/pic.png").getBytes(StandardCharsets.UTF_8));
			zos.putNextEntry(new ZipEntry("files/pic.png"));
			zos.write(png(6, 3));
		}
		kd = new KMLData(kmz);
		kd.parse();
		BufferedImage img = kd.getGroundOverlayImage();
		assertEquals(6, img.getWidth());
		assertEquals(3, img.getHeight());
		assertEquals(-20.25, kd.getWest());
	}

	@Test
	void missingOverlayOrImage() throws Exception
	{
		File noOverlay = dir.resolve("empty.kml").toFile();
		Files.writeString(noOverlay.toPath(), "<kml><Document/></kml>");
		KMLData kd = new KMLData(noOverlay);
		kd.parse();
		// A document with no GroundOverlay parses and gives a null image rather than an exception.
		assertNull(kd.getGroundOverlayImage());

		File missing = dir.resolve("missing.kml").toFile();
		Files.writeString(missing.toPath(), kml("nothere.png"));
		KMLData km = new KMLData(missing);
		km.parse();
		// Parsing succeeds with an href to a file that is not there; the IOException comes only
		// when the image is requested.
		assertThrows(IOException.class, km::getGroundOverlayImage);

		File notXml = dir.resolve("bad.kml").toFile();
		Files.writeString(notXml.toPath(), "<kml><GroundOverlay>");
		assertThrows(Exception.class, () -> new KMLData(notXml).parse());
	}
}
