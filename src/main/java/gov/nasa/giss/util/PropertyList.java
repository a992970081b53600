package gov.nasa.giss.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
   The PropertyList is a replacement for Java's ResourceBundle, for those times
   when additional nuance is needed in storing properties in a persistent file.
   This class still uses the Java properties file as a storage medium, but
   individual properties are stored as XML elements instead of lines of strings.
 */

public class PropertyList
{
private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles
    .lookup().lookupClass());

/**
 * Cache keyed by bundle name only. The locale in effect at the first load is the one kept for that
 * name.
 */
private static Hashtable<String, PropertyList> bundles_ = new Hashtable<String, PropertyList>();

private Class<?> tclass_;
private Hashtable<String, Object[]> phash_;
private String resourceID_;

/**
 * Gets the cached PropertyList for the named bundle, loading it with the
 * current Locale if it has not been loaded yet.
 */

public static PropertyList getBundle(String bname) {
	LOGGER.trace("{}", bname);
	if (bundles_.containsKey(bname)) {
		return bundles_.get(bname);
	}
	PropertyList bundle = null;
	try {
		bundle = new PropertyList(bname);
		bundles_.put(bname, bundle);
	} catch (Exception exc) {
		// Any failure returns null and caches nothing, so the next call for the same name tries to
		// load again.
		LOGGER.error("IOException getting bundle {}", bname);
		if (LOGGER.isTraceEnabled()) {
			exc.printStackTrace();
		}
	}
	return bundle;
}

/**
 * Create based on a default resource bundle
 * 
 * filename is assumed to use the following naming convention:
 * 
 * "filename[_language[_country[_variant]]].properties", where "language" is a
 * valid ISO Language Code. These codes are the lower-case two-letter codes as
 * defined by ISO-639.
 * 
 * country is an valid ISO Country Code. These codes are the upper-case
 * two-letter codes as defined by ISO-3166.
 * 
 * variant is an arbitrary value used by PropertyList or Java properties file
 * editors to indicate, among other things, the operating system being used.
 * 
 * These are the possible combinations:
 * 
 * filename_zh_TW_Win/Unix/Mac.properties filename_zh_TW.properties
 * filename_zh.properties filename_en.properties
 * 
 * If none of these combinations are found, then the default filename.properties
 * will be used as a last resort.
 * 
 */

public PropertyList(String bname) {
	this(bname, Locale.getDefault());
}

/**
 * As above, but allows a path and default resource bundle to be specified.
 */
public PropertyList(String bpath, String bname) {
	// The path is joined to the name directly, so bpath must end with its own '.' or '/'
	// separator.
	this(bpath + bname, Locale.getDefault());
}

/**
 * As getBundle(String), but for when an explicit locale is requested,
 * overriding the default. This is designed for situations such as a user
 * selecting a locale via a drop-down menu which doesn't match the general
 * locale at startup.
 */

public PropertyList(String bname, Locale locale) {
	LOGGER.trace("{}, {}", bname, locale);
	Objects.requireNonNull(bname, "Bundle name cannot be null.");
	Objects.requireNonNull(locale, "Locale cannot be null.");

	// localized filename.properties
	String basePath = "/" + bname.replace('.', '/');
	// resource belongs to this class
	tclass_ = getClass();

	// basePath is made absolute on the classpath by turning dots into slashes, e.g. "a.b.Msgs"
	// becomes "/a/b/Msgs".
	String country = locale.getCountry();
	String language = locale.getLanguage();
	String variant = locale.getVariant();
	LOGGER.trace("language {}, country {}, variant {}", language, country,
	    variant);

	// try filename_[lang]_[cntry]_[variant].properties
	String s = basePath + "_" + language + "_" + country + "_" + variant
	    + ".properties";
	// The first match wins. Only one file is loaded, with no merging of less specific files.
	if (readResourceNamed(s)) {
		resourceID_ = s;
		return;
	}

	// try filename_[lang]_[cntry].properties
	s = basePath + "_" + language + "_" + country + ".properties";
	if (readResourceNamed(s)) {
		resourceID_ = s;
		return;
	}

	// try filename_[lang].properties
	s = basePath + "_" + language + ".properties";
	if (readResourceNamed(s)) {
		resourceID_ = s;
		return;
	}

	// try filename.properties
	s = basePath + ".properties";
	if (readResourceNamed(s)) {
		resourceID_ = s;
		return;
	}

	// give up
	LOGGER.warn("No match for property bundle " + basePath);
}

/**
 * Creates a PropertyList based on a parsed URL.
 */
public PropertyList(URL url) throws IOException, JDOMException {
	LOGGER.trace("url");
	// resourceID_ is never set for URL or stream input.
	try (InputStream is = url.openStream()) {
		parse(is);
	} 
}

/**
 * Creates a PropertyList based on InputStream.
 */
public PropertyList(InputStream is) throws IOException, JDOMException {
	LOGGER.trace("is");
	// The stream is not closed here, so the caller owns it.
	parse(is);
}

/**
 * Loads in a resource with the given name. Returns false if the resource is
 * missing or cannot be read.
 */

private boolean readResourceNamed(String rname) {
	LOGGER.trace("trying resource  {}", rname);
	// A NullPointerException counts as a missing resource and returns false without logging. Any
	// other failure is logged.
	try (InputStream is = tclass_.getResourceAsStream(rname)) {
		parse(is);
		return true;
	} catch (NullPointerException npe) {
		return false;
	} catch (Exception exc) {
		LOGGER.error("Exception reading resource {}: {}", rname, exc.toString());
		return false;
	}
}

/**
 * Reads an InputStream with data in Property List format and stores the values
 * into this PropertyList.
 */

private synchronized void parse(InputStream is)
	throws FileNotFoundException, IOException, JDOMException {
	Document document = EasyXmlParser.parseDocument(is);

	String nodeName;
	Element root = document.getRootElement();

	// The table is created once. Further parses add to it, and a repeated property name replaces
	// the earlier entry.
	if (phash_ == null)
		phash_ = new Hashtable<String, Object[]>(root.getChildren().size());

	for (Element node : root.getChildren()) {
		nodeName = node.getName();
		// Only <property> children are stored. Other elements are logged and skipped.
		if (nodeName.equals("property"))
			parseProperty(node);
		else
			LOGGER.warn("Unrecognized element '{}'", nodeName);
	}
}

/**
 * Nodes must be delivered in this format: <<br>
 * property name="symbolname(mandatory)" color="0FF0000" legendheight="#" ...<br>
 * Attributes ...<br>
 * >
 *
 * @param node
 */

private synchronized void parseProperty(Element node) {
	if (node.getAttribute("name") == null) {
		LOGGER.warn("Node is missing 'name' attribute'");
		return;
	}

	// put attributes in a hash
	Hashtable<String, String> ahash = new Hashtable<String, String>(
	    node.getAttributes().size());
	for (Attribute attribute : node.getAttributes()) {
		if (attribute != null)
			ahash.put(attribute.getName().toLowerCase(), attribute.getValue());
	}

	// store the property name, value and its attributes
	phash_.put(node.getAttribute("name").getValue().toLowerCase(),
	    new Object[] { node.getText(), ahash });
}

/**
 * Gets a property from the list.
 * 
 * @throws PropertyNotFoundException
 *           if not found
 */

public String getString(String pkey) {
	// Property keys ignore case, matching the lowercased keys stored by parseProperty. A null key
	// throws NullPointerException.
	if (phash_ == null)
		throw new PropertyNotFoundException("Property list is not initialized.");

	Object[] prop = phash_.get(pkey.toLowerCase());
	if (prop == null)
		throw new PropertyNotFoundException("No property named " + pkey);

	if (prop[0] == null)
		throw new PropertyNotFoundException("Property " + pkey + " has no value");

	return (String) prop[0];
}

/**
 * Gets an attribute assigned to a property.
 * 
 * @throws PropertyNotFoundException
 *           if property is missing
 */

public String getAttribute(String pkey, String akey) {
	if (phash_ == null)
		throw new PropertyNotFoundException("Property list is not initialized.");

	Object[] prop = phash_.get(pkey.toLowerCase());
	if (prop == null)
		throw new PropertyNotFoundException("No property named " + pkey);

	// A missing attribute returns null, unlike a missing property, which throws.
	if (prop[1] == null)
		return null;

	if (prop[1] instanceof Hashtable) {
		@SuppressWarnings("unchecked")
    Hashtable<String, String> ahash = (Hashtable<String, String>) prop[1];
		return ahash.get(akey.toLowerCase());
	}

	return null;
}

public String getResourceID() {
	return resourceID_;
}

}
