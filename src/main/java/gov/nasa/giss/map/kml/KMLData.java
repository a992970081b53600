/*
 * Locates a ground overlay in a KML document, plain or zipped, keeps its image reference and
 * bounding box, and later loads the image. parse must run before getGroundOverlayImage and the
 * getters, because it sets kmz_ and href_. getGroundOverlayImage uses these to choose between a
 * zip entry, a URL and a file path. Box edges not given in the file keep their whole-globe
 * defaults.
 */
package gov.nasa.giss.map.kml;

import gov.nasa.giss.util.EasyXmlParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Reads the first GroundOverlay of a KML file, or of the first .kml entry of a KMZ (zip) file:
 * the image its Icon/href names and its LatLonBox north, south, east and west. Elements are
 * matched by local name in any namespace. A LatLonBox rotation is ignored.
 */
public class KMLData
{
	private final File file_;
	private boolean kmz_;
	private String href_;
	private double north_ = 90.0;
	private double south_ = -90.0;
	private double east_ = 180.0;
	private double west_ = -180.0;

	/**
	 * @param f .kml or .kmz file
	 */
	public KMLData(final File f)
	{
		file_ = f;
	}

	/**
	 * Read the file and its first ground overlay, if any.
	 * @throws IOException if the file cannot be read or has no KML document
	 * @throws JDOMException if the KML is not well-formed XML
	 */
	public void parse()
		throws IOException, JDOMException
	{
		byte[] kml = null;
		// Detected from the first bytes, not the extension, so a zipped file named .kml is still
		// read as KMZ.
		kmz_ = isZip(file_);
		if (kmz_) {
			try (ZipFile zip = new ZipFile(file_)) {
				// Takes the first non-directory entry, in the zip's own order, whose name ends in
				// .kml in any case.
				ZipEntry entry = zip.stream()
					.filter(e -> !e.isDirectory() && e.getName().toLowerCase(Locale.ROOT).endsWith(".kml"))
					.findFirst().orElse(null);
				if (entry == null) {
					throw new IOException("No KML document in " + file_.getName());
				}
				try (InputStream in = zip.getInputStream(entry)) {
					kml = in.readAllBytes();
				}
			}
		} else {
			try (InputStream in = new FileInputStream(file_)) {
				kml = in.readAllBytes();
			}
		}
		// Parsed from the bytes already read, after the zip has been closed.
		Document doc = EasyXmlParser.parseDocument(new ByteArrayInputStream(kml));
		Element overlay = findFirst(doc.getRootElement(), "GroundOverlay");
		// Cleared before the search, so a document without a GroundOverlay yields no image.
		href_ = null;
		if (overlay == null) {
			return;
		}
		Element icon = child(overlay, "Icon");
		Element href = (icon == null) ? null : child(icon, "href");
		// A blank href counts as no image.
		if (href != null && !href.getTextTrim().isEmpty()) {
			href_ = href.getTextTrim();
		}
		Element box = child(overlay, "LatLonBox");
		if (box != null) {
			north_ = value(box, "north", north_);
			south_ = value(box, "south", south_);
			east_ = value(box, "east", east_);
			west_ = value(box, "west", west_);
		}
	}

	/**
	 * Read the ground overlay image: a KMZ entry, a file relative to the KML's folder, or an
	 * absolute file or URL.
	 * @return the image, or null if there is no ground overlay image
	 * @throws IOException if the image cannot be read
	 */
	public BufferedImage getGroundOverlayImage()
		throws IOException
	{
		if (href_ == null) {
			return null;
		}
		BufferedImage img = null;
		if (kmz_) {
			try (ZipFile zip = new ZipFile(file_)) {
				// Looks up the exact entry name; when no such entry exists, the href is tried
				// below as a URL or a path.
				ZipEntry entry = zip.getEntry(href_);
				if (entry != null) {
					try (InputStream in = zip.getInputStream(entry)) {
						return ImageIO.read(in);
					}
				}
			}
		}
		URI uri = null;
		try {
			// Spaces are escaped so that names containing them still parse; if parsing fails
			// anyway, href_ is used as a path.
			uri = new URI(href_.replace(" ", "%20"));
		} catch (java.net.URISyntaxException exc) {
			// read as a plain path below
		}
		// A one-letter scheme is a drive letter, so C:/maps/a.png is read as a file, while http:
		// or file: URIs go to ImageIO as URLs.
		if (uri != null && uri.isAbsolute() && uri.getScheme().length() > 1) {
			img = ImageIO.read(uri.toURL());
		} else {
			File f = new File(href_);
			if (!f.isAbsolute()) {
				// Relative paths resolve against the KML file's folder, not the working directory;
				// getAbsoluteFile ensures there is a parent.
				f = new File(file_.getAbsoluteFile().getParentFile(), href_);
			}
			if (!f.isFile()) {
				throw new IOException("Ground overlay image not found: " + href_);
			}
			img = ImageIO.read(f);
		}
		// ImageIO.read returns null when no installed reader accepts the data.
		if (img == null) {
			throw new IOException("Ground overlay image format not readable: " + href_);
		}
		return img;
	}

	public double getNorth()
	{
		return north_;
	}

	public double getSouth()
	{
		return south_;
	}

	public double getEast()
	{
		return east_;
	}

	public double getWest()
	{
		return west_;
	}

	private static boolean isZip(final File f)
		throws IOException
	{
		try (InputStream in = new FileInputStream(f)) {
			byte[] b = new byte[2];
			// Zip files begin with the bytes 'P' 'K'; a file shorter than two bytes is not treated
			// as a zip.
			return in.read(b) == 2 && b[0] == 'P' && b[1] == 'K';
		}
	}

	/**
	 * Depth-first in document order, checking the element itself first. getName is the local name,
	 * so any namespace prefix is ignored.
	 */
	private static Element findFirst(final Element e, final String name)
	{
		if (name.equals(e.getName())) {
			return e;
		}
		for (Element c : e.getChildren()) {
			Element found = findFirst(c, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Checks direct children only; the first match wins.
	 */
	private static Element child(final Element e, final String name)
	{
		for (Element c : e.getChildren()) {
			if (name.equals(c.getName())) {
				return c;
			}
		}
		return null;
	}

	/**
	 * A missing element keeps dflt, while text that is not a number fails the whole parse.
	 */
	private static double value(final Element box, final String name, final double dflt)
		throws IOException
	{
		Element c = child(box, name);
		if (c == null) {
			return dflt;
		}
		try {
			return Double.parseDouble(c.getTextTrim());
		} catch (NumberFormatException exc) {
			throw new IOException("Bad LatLonBox " + name + ": " + c.getTextTrim(), exc);
		}
	}
}
