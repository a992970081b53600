package gov.nasa.giss.projector.prefs;

import gov.nasa.giss.graphics.ColorUtils;
import gov.nasa.giss.graphics.PaperSize;
import gov.nasa.giss.map.SymbolID;
import gov.nasa.giss.map.gfx.StrokeStyle;
import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OverlayResourceList;
import gov.nasa.giss.prefs.AbstractPreferences;
import gov.nasa.giss.prefs.PreferencesHash;
import gov.nasa.giss.projector.util.GpConstants;
import gov.nasa.giss.projector.util.GpParameterKeys;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.projector.util.GpUtils;
import gov.nasa.giss.util.EasyXmlParser;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Class to handle persistent application preferences.  These are read from
* and saved to an XML file in the .gissjava directory.
*/

@SuppressWarnings("serial")
public final class GpPreferences
	extends AbstractPreferences
{

private static final Logger LOGGER =
	LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

/**
* Version of the latest prefs file.
*/
private static final String
	LATEST_PREFS_VERSION = "1.9.9";

/**
* Persistent static holder class
*/
private static class Singleton
	{
	private static final GpPreferences
		INSTANCE = new GpPreferences();
	}

/**
* Get the single shared instance of this singleton class. Lazy instantiation.
*
* @return Application singleton UI props
*/
public static GpPreferences getSharedInstance()
	{ return Singleton.INSTANCE; }

private GpPreferences()
	{
	super("Projector", "gov.nasa.giss", ".gissjava");
	}

@Override
public void restoreDefaults()
	{
	// Defaults are written as one block so no other synchronized access sees a half-reset set.
	synchronized (this)
		{
		super.set("file:open.path", "");
		super.set("file:save.path", "");
		super.set("file:launch.dialog", Boolean.TRUE);
		super.set("app:version.enabled", Boolean.TRUE);
		super.set("app:version.count", 0);
		super.set("app:version.last",
			GpProperties.VERSION_PROPS.getString("build-date"));
		super.set("app:version.next",
			GpProperties.VERSION_PROPS.getString("build-date"));
		super.set("file:save.image.extension", "PNG");
		super.set("file:save.image.margin", Boolean.TRUE);
		super.set("file:save.image.quality", 10);
		super.set("file:save.pspdf.paper",
			PaperSize.LETTER.name().toLowerCase());
		super.set("file:autoimport.overlays", Boolean.FALSE);
		// readProperty keeps a file value only for a key already present and parses it by the
		// class of the value found. The type of each default therefore fixes how its stored text
		// is read: 85 is read as an Integer and 6.5F as a Float.
		super.set("map:proj.name", "Orthographic");
		super.set("map:proj.lon0", -74.01);
		super.set("map:proj.lat0", 40.71);
		super.set("map:background", new Color(223, 223, 223));
		super.set("map:border.color", Color.BLACK);
		super.set("map:border.weight", 150);
		super.set("map:grid.color", Color.WHITE);
		super.set("map:grid.spacing.lon", 15.);
		super.set("map:grid.spacing.lat", 15.);
		super.set("map:grid.offset.lat", Boolean.FALSE);
		super.set("map:grid.style", StrokeStyle.DOTS.name());
		super.set("map:grid.weight", 100);
		super.set("map:grid.label.step", 0);
		super.set("map:grid.label.size", 6.5F);
		super.set("map:shading.vis", Boolean.FALSE);
		super.set("map:shading.opacity", 85);
		super.set("map:subsolar.lon", -74.0059);
		super.set("map:subsolar.lat", 5.);

		// initialize the default overlays
		int numOverlays = GpParameterKeys.OVERLAY_NAME.length;
		super.set(GpParameterKeys.OVERLAY_NAME[0], "MWDB_Coasts_Lakes_3.cnob");
		super.set(GpParameterKeys.OVERLAY_COLOR[0], new Color(204, 204, 255));
		super.set(GpParameterKeys.OVERLAY_STYLE[0], StrokeStyle.SOLID.name());
		super.set(GpParameterKeys.OVERLAY_SYMBOL[0], SymbolID.SALTIRE.name());
		super.set(GpParameterKeys.OVERLAY_WEIGHT[0], 67);
		for (int i = 1; i < numOverlays; i++)
			{
			super.set(GpParameterKeys.OVERLAY_NAME[i], "<none>");
			super.set(GpParameterKeys.OVERLAY_COLOR[i], new Color(204, 255, 204));
			super.set(GpParameterKeys.OVERLAY_STYLE[i], StrokeStyle.SOLID.name());
			super.set(GpParameterKeys.OVERLAY_SYMBOL[i], SymbolID.CROSS.name());
			super.set(GpParameterKeys.OVERLAY_WEIGHT[i], 67);
			}
		
		// also, use this opportunity to restore the built-in projections prefs
		GpProjectionPrefs.getSharedInstance();
		}
	}

@Override
protected void readStream(InputStream istream)
		throws IOException, JDOMException
	{
	Document document = EasyXmlParser.parseDocument(istream);
	Element root = document.getRootElement();

	// root must be "application" and carry the matching app name;
	// if the locale differs from the current one, only part is read

	String rootName = root.getName();
	if (!"application".equals(rootName))
		{
		LOGGER.warn("Root of prefs file XML tree is not 'application'.");
		LOGGER.warn("Prefs file content will not be read.");
		LOGGER.warn("Prefs file content will be overwritten when G.Projector is exited.");
		return;
		}
	try
		{
		String name = root.getAttribute("name").getValue();
		// saveStream writes the name lowercased, so the match must ignore case.
		if (!name.equalsIgnoreCase(getAppName()))
			{
			LOGGER.warn("Root of prefs file XML tree has wrong application name.");
			LOGGER.warn("Prefs file content will not be read.");
			LOGGER.warn("Prefs file content will be overwritten when G.Projector is exited.");
			return;
			}
		}
	catch (Exception exc)
		{
		LOGGER.warn("Could not read application name in prefs.");
		LOGGER.warn("Prefs file content will not be read.");
		LOGGER.warn("Prefs file content will be overwritten when G.Projector is exited.");
		return;
		}

	// prefs that lack a version attribute are not read
	String version = LATEST_PREFS_VERSION;
	try
		{
		// A missing version attribute makes getAttribute return null. The exception that follows
		// aborts the whole read. An empty value is treated as the current version.
		Attribute versionA = root.getAttribute("version");
		version = versionA.getValue();
		if ((version == null) || (version.isEmpty()))
			version = LATEST_PREFS_VERSION;	// default back to current
		}
	catch (Exception exc)
		{
		LOGGER.warn("Exception trying to read prefs version.");
		LOGGER.warn("Prefs file will not be read.");
		LOGGER.warn("Prefs file will be overwritten when G.Projector exits.");
		return;
		}
	// Versions are compared as plain strings, character by character, so "1.9.0" sorts before
	// "1.9.9".
	if (version.compareTo(LATEST_PREFS_VERSION) < 0)
		{
		// old pref file; read what we can
		LOGGER.warn("Prefs file is older version.");
		LOGGER.warn("Defunct pref keys will be skipped if encountered.");
		}

	// When skipMost is set, property elements directly under the root are still read. Only group
	// elements, including projections, are skipped.
	boolean skipMost = false;
	try
		{
		Attribute plocaleA = root.getAttribute("locale");
		if (plocaleA == null)
			{
			LOGGER.info("No Locale in prefs.");
			LOGGER.info("There may be unfortunate results if implicit Locale " +
				"does not match system Locale.");
			}
		else
			{
			String locale = Locale.getDefault().toString();
			String plocale = plocaleA.getValue();
			// saveStream writes Locale.getDefault(), so a file is read in full again only under
			// the same default locale.
			if (!plocale.equalsIgnoreCase(locale))
				{
				LOGGER.warn("Prefs file Locale does not match default system Locale.");
				LOGGER.warn("Prefs file will not be read except for bookmarks and history.");
				LOGGER.warn("Prefs file will be overwritten when G.Projector exits.");
				skipMost = true;
				}
			}
		}
	catch (Exception exc)
		{
		LOGGER.warn("Exception trying to read prefs Locale.");
		LOGGER.warn("Prefs file will not be read except for bookmarks and history.");
		LOGGER.warn("Prefs file will be overwritten when G.Projector exits.");
		skipMost = true;
		}

	List<Element> elems = root.getChildren();
	Iterator<Element> rootIter = elems.iterator();
	while (rootIter.hasNext())
		{
		Element child = rootIter.next();
		String tagName = child.getName();
		if ("property".equals(tagName))
			readProperty(this, child);

		else if ("group".equals(tagName))
			{
			// the projections group is read separately
			String pkey;
			try
				{
				pkey = child.getAttribute("key").getValue();
				if ("projections".equals(pkey) && !skipMost)
					{
					readProjections(child);
					continue;
					}
				}
			catch (Exception exc)
				{
				LOGGER.warn("Unable to parse pref group key.");
				// A group without a key stops the read here. Elements already read stay applied,
				// and the rest of the file is skipped.
				return;
				}
			// otherwise, read it the standard group way
			if (!skipMost)
				readGroup(this, child);
			}

		else
			LOGGER.warn("Ignoring unknown pref key {} in root group.", tagName);
		}
	}

/**
* Call gives PreferenceHash to read into.  This is a sub-group.
*
* @param parent The group into which we wish to read data
* @param newGroup New group element
*/
private void readGroup(PreferencesHash parent, Element newGroup)
	{
	String pkey = null;
	try
		{
		pkey = newGroup.getAttribute("key").getValue();
		}
	catch (Exception exc)
		{
		LOGGER.warn("Unable to parse pref property.");
		return;
		}
	if (pkey == null)
		{
		LOGGER.warn("Pref property has no key.");
		return;
		}

	// the key has to exist; else it's a defunct old key
	Object already = parent.get(pkey);
	if (already == null)
		{
		LOGGER.warn("Ignoring unknown pref group with key {}.", pkey);
		return;
		}
	if (!(already instanceof PreferencesHash))
		{
		LOGGER.warn("Existing pref {} is not a subgroup.", pkey);
		return;
		}

	// otherwise, parse and set this group from its file content
	PreferencesHash pg = (PreferencesHash)already;
	List<Element> elems = newGroup.getChildren();
	Iterator<Element> fiter = elems.iterator();
	while (fiter.hasNext())
		{
		Element child = fiter.next();
		String tagName = child.getName();
		if ("property".equals(tagName))
			readProperty(pg, child);

		else if ("group".equals(tagName))
			readGroup(pg, child);

		else
			LOGGER.warn("Ignoring pref key {} in group {};" +
				" probably an old pref ID.", tagName, pkey);
		}
	}

/**
* Call gives PreferenceHash group to read property into.  This will be a new
* property.
*/
private void readProperty(PreferencesHash parent, Element child)
	{
	String pkey = null;
	String pvalue = null;
	try
		{
		pkey = child.getAttribute("key").getValue();
		// A property without a value attribute throws here and is skipped.
		pvalue = child.getAttribute("value").getValue();
		}
	catch (Exception exc)
		{
		LOGGER.warn("Unable to parse a pref property.");
		return;
		}
	if (pkey == null)
		{
		LOGGER.warn("Pref property has no key.");
		return;
		}

	// the key has to exist; else it's a defunct old key
	if (!parent.containsKey(pkey))
		{
		LOGGER.warn("Ignoring unknown pref key {} in {}", pkey, parent.getName());
		return;
		}

	// otherwise, parse and set this pref from its file content
	Object already = parent.get(pkey);
	if (already == null)
		{
		// the overlay names may be null; anything else without a value
		// has no known type
		if (!(parent.getName() + ":" + pkey).equals(GpParameterKeys.OVERLAY_NAME[0]) &&
			!(parent.getName() + ":" + pkey).equals(GpParameterKeys.OVERLAY_NAME[1]))
			{
			LOGGER.warn("Ignoring pref for key {} as type is unknown", pkey);
			return;
			}
		}

	// if it's an overlay name, we have to handle it funny if its name is
	// old style
	if ((((parent.getName() + ":" + pkey).equals(GpParameterKeys.OVERLAY_NAME[0])) ||
		((parent.getName() + ":" + pkey).equals(GpParameterKeys.OVERLAY_NAME[1]))) &&
		(pkey.endsWith("name")))
		{

		if (pvalue == null)
			{
			// this is apparently allowed
			parent.set(pkey, null);
			return;
			}

		OverlayResourceList pol = GpUtils.getOverlayResourceList();

		// try for the original name
		Object o = GpUtils.getOverlayResourceList().getBackingObject(pvalue);

		// try replacing an " outline" suffix with .CNO
		if (o == null)
			{
			pvalue = pvalue.replaceAll(" outline$", ".CNO");
			o = pol.getBackingObject(pvalue);
			}

		// try replacing a .CNO extension with .CNOB
		if (o == null)
			{
			pvalue = pvalue.replaceAll("\\.CNO$", ".CNOB");
			o = pol.getBackingObject(pvalue);
			}

		parent.set(pkey, o);
		return;
		}

	if (already instanceof Double)
		{
		try
			{
			// a single grid spacing setting is applied to both lon and lat
			if (pkey.equals("map:grid.spacing"))
				{
				parent.setDouble("map:grid.spacing.lon", pvalue);
				parent.setDouble("map:grid.spacing.lat", pvalue);
				}
			else
				parent.setDouble(pkey, pvalue);
			}
		catch (Exception exc)
			{ LOGGER.warn("Bad double for key {}", pkey); }
		}	
	else if (already instanceof Float)
		{
		try { parent.setFloat(pkey, pvalue); }
		catch (Exception exc) { LOGGER.warn("Bad float for key {}", pkey); }
		}	
	else if (already instanceof Integer)
		{
		try { parent.setInt(pkey, pvalue); }
		catch (Exception exc) { LOGGER.warn("Bad int for key {}", pkey); }
		}	
	else if (already instanceof Boolean)
		{
		// Any text other than "true", ignoring case, gives false, with no warning.
		boolean b = Boolean.valueOf(pvalue);
		parent.set(pkey, b);
		}
	else if (already instanceof String)
		{
		parent.set(pkey, pvalue);
		}
	else if (already instanceof Color)
		{
		try	{ parent.setColor(pkey, pvalue); }
		catch (Exception exc) { LOGGER.warn("Bad color for key {}", pkey); }
		}
	else
		{
		LOGGER.warn("No class handler for pref property key {}", pkey);
		return;
		}
	}

/**
* Parse, store, settings for built-in projections
*
* @param projections the projections group element
*/
private void readProjections(Element projections)
	{
	Iterator<Element> piter = projections.getChildren().iterator();

	if (!piter.hasNext())
		return;

	// consider each projection in the projection folder
	GpProjectionPrefs pprefs = GpProjectionPrefs.getSharedInstance();
	while (piter.hasNext())
		{
		Element lchild = piter.next();
		String lchildName = lchild.getName();
		if ("projection".equals(lchildName))
			{
			Attribute nattrib = lchild.getAttribute("name");
			if (nattrib == null)
				continue;
			String lname = nattrib.getValue();
			if ((lname == null) || (lname.isEmpty()))
				continue;
			// read the parameters, if we have some
			for (int i = 0; i < 5; i++)
				{
				Attribute param = lchild.getAttribute("param" + i);
				if (param != null)
					pprefs.setParam(lname, i, param.getValue());
				}
			}
		else
			LOGGER.debug("Unknown projections setting '{}'", lchildName);
		}
	}

@Override
protected void saveStream(OutputStream ostream) throws IOException
	{
	Objects.requireNonNull(ostream, "Null output stream.");

	// Create the application root
	Element root = new Element("application");
	// The name, version and locale written here are what readStream checks before reading the file
	// back.
	root.setAttribute("name", getAppName().toLowerCase());
	root.setAttribute("version", LATEST_PREFS_VERSION);
	root.setAttribute("locale", Locale.getDefault().toString());

	// write main preferences, other than projections
	writeGroup(this, root);

	// write the projection preferences
	writeProjections(root);

	// now write out the prefs
	Document d = new Document(root);
	XMLOutputter outputter;
	outputter = new XMLOutputter(Format.getPrettyFormat());
	// A failure while writing is printed and swallowed, so the caller gets no IOException from
	// this step.
	try { outputter.output(d, ostream); }
	catch (Exception exc) { exc.printStackTrace(); }
	}

private void writeGroup(PreferencesHash group, Element element)
	{
	Iterator<String> iter = group.keySet().iterator();
	while (iter.hasNext())
		{
		String pkey = iter.next();
		Object pvalue = group.get(pkey);
		Element ex = null;
		if (pvalue instanceof PreferencesHash)
			{
			PreferencesHash pg = (PreferencesHash)pvalue;
			ex = new Element("group");
			ex.setAttribute("key", pkey);
			// Nesting is written recursively, mirroring readGroup, so a subgroup round-trips only
			// if it already exists as a subgroup when the file is read.
			writeGroup(pg, ex);
			}
		else
			{
			ex = new Element("property");
			ex.setAttribute("key", pkey);
			// the overlay file name is written as "NONE" where
			// it has not been set
			if (((group.getName() + ":" + pkey).equals(GpParameterKeys.OVERLAY_NAME[0])
				|| (group.getName() + ":" + pkey).equals(GpParameterKeys.OVERLAY_NAME[1]))
				&& (pvalue == null))
				{
				// A null overlay name is written as the text "NONE", not omitted.
				ex.setAttribute("value", "NONE");
				}
			// doubles and floats are written in 10G format
			// everything else gets a string form
			else if ((pvalue instanceof Double) ||
				(pvalue instanceof Float))
				{
				// Doubles and floats are written with the 10G format. On reading back they are
				// parsed according to the type of the current value.
				ex.setAttribute("value",
					GpConstants.PFORMAT_10G.sprintg(pvalue));
				}
			else if (pvalue instanceof Color)
				{
				String s = ColorUtils.colorToString((Color)pvalue);
				ex.setAttribute("value", s);
				}
			else if (pvalue instanceof MapOverlay)
				{
				ex.setAttribute("value", ((MapOverlay)pvalue).toString());
				}
			else
				ex.setAttribute("value", pvalue.toString());
			}
		element.addContent(ex);
		}
	}

private void writeProjections(Element parent)
	throws IOException
	{
	GpProjectionPrefs pprefs = GpProjectionPrefs.getSharedInstance();
	Element projex = new Element("group");
	projex.setAttribute("key", "projections");
	for (String pname: pprefs.getNames())
		{
		boolean hasParams = false;
		Element fex = new Element("projection");
		fex.setAttribute("name", pname);
		for (int i = 0; i < 5; i++)
			{
			String pval = pprefs.getParam(pname, i);
			if (pval != null)
				{
				fex.setAttribute("param" + i, pval);
				hasParams = true;
				}
			}
		// if there are parameters for this projection, write them
		if (hasParams)
			projex.addContent(fex);
		}
	parent.addContent(projex);
	}

} // end of class
