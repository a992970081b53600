/*
 * Decides once per run whether development mode is on. A non-blank system property wins; otherwise
 * the is-devo entry is read straight from the version table's XML resource. isDevo caches the
 * answer in a volatile field, so later calls, and later changes to the property, do not change it.
 */
package gov.nasa.giss.projector.util;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Whether this is a development ("devo") build, which enables extra
 * projections, finer grid spacings and more verbose logging.
 * <p>
 * The system property {@value #DEVO_PROPERTY} ("true" or "false") decides
 * when it is set; otherwise the version table's "is-devo" entry does.
 * <p>
 * This is called before logging is set up, so it must not create a logger,
 * directly or through PropertyList: it reads the version table with the
 * plain JDK XML parser.
 */
public final class GpDevoMode
{
	/** System property that overrides the build's devo flag. */
	public static final String DEVO_PROPERTY = "gov.nasa.giss.projector.devo";

	private static volatile Boolean devo_;

	private GpDevoMode() { }

	/**
	 * @return true in a development build or when the system property says so
	 */
	public static boolean isDevo()
	{
		Boolean d = devo_;
		if (d == null)
			{
			String p = System.getProperty(DEVO_PROPERTY);
			// Any non-blank value other than "true" (in any case), such as "yes", gives false; a
			// blank value falls through to the table.
			d = (p != null && !p.trim().isEmpty())
				? Boolean.valueOf(p.trim())
				: Boolean.valueOf(readVersionFlag());
			devo_ = d;
			}
		return d.booleanValue();
	}

	/**
	 * Read "is-devo" from the version table; false if it cannot be read.
	 */
	private static boolean readVersionFlag()
	{
		// The bundle name becomes an absolute class path, e.g.
		// /gov/nasa/giss/projector/util/resources/VersionProps.properties; only this base file is
		// read, never a localized variant.
		String rname = "/" + GpProperties.VERSION_BUNDLE.replace('.', '/') + ".properties";
		try (InputStream is = GpDevoMode.class.getResourceAsStream(rname))
			{
			if (is == null)
				return false;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(is);
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("property");
			for (int i = 0; i < nodes.getLength(); i++)
				{
				Element e = (Element)nodes.item(i);
				// The first property named is-devo, in any case, decides; its text must be "true",
				// ignoring case and surrounding space.
				if ("is-devo".equalsIgnoreCase(e.getAttribute("name")))
					return "true".equalsIgnoreCase(e.getTextContent().trim());
				}
			}
		catch (Exception exc)
			{
			// No logging yet: treat an unreadable table as a release build.
			}
		return false;
	}
}
