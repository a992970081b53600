/*
 * Loads landmarks from a landmarklist XML document, read from a File, URL or InputStream, and
 * keeps them as an ArrayList sorted by name. Each constructor stores its source in address_ and
 * calls build, which opens a stream and hands it to buildFromStream; reset repeats this for File
 * and URL sources. Sorting and reloading send a RESET event with index -1. A landmark edit
 * reported through landmarkChanged sends a CHANGED event that carries the landmark's position.
 * Listener access locks on listenerList_, and events go out from a copied array.
 */
package gov.nasa.giss.map.landmarks;

import gov.nasa.giss.util.EasyXmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.EventListenerList;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a list of Landmarks, and provides searching options and
 * notification of changes.
 *
 */
public class LandmarkList
  extends ArrayList<Landmark>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LandmarkList.class);
    private static final long serialVersionUID = 181L;

    /**
     * Oblateness handed to every Landmark built; it is 0.0 until an oblate element with a value is
     * read.
     */
    private double oblate_;
    /**
     * The File, URL or InputStream given to the constructor, kept so that build and reset know
     * where to read from.
     */
    private Object address_;
    private final EventListenerList listenerList_ = new EventListenerList();


    /**
     * Hidden so that every list is created with a source to read.
     */
    private LandmarkList()
    {
        // not allowed
    }

    public LandmarkList(final File f)
        throws  FileNotFoundException,IOException, JDOMException
    {
        super(50);
        address_ = f;
        build();
    }

    public LandmarkList(final URL urlBase, final String fname)
       throws  IOException, JDOMException, MalformedURLException
    {
        // The file name is resolved relative to urlBase; a name that cannot be resolved throws
        // MalformedURLException.
        this(new URL(urlBase, fname));
    }

    public LandmarkList(final URL url)
            throws IOException, JDOMException 
    {
        super(50);
        address_ = url;
        build();
    }

    public LandmarkList(final InputStream istream)
            throws IOException, JDOMException 
    {
        super(50);
        address_ = istream;
        build();
    }

    public void reset()
            throws IOException, JDOMException 
    {
        // Checked before clearing, so a stream-based list keeps its contents when the reset is
        // refused.
        if (address_ instanceof InputStream)
            {throw new IllegalArgumentException("Cannot rebuild from an InputStream.");}
        // If build then throws, the list is left empty and no reset event is sent from here.
        clear();
        build();
        fireLandmarksReset();
    }

    private void build()
            throws IOException, JDOMException 
    {
        if (address_ == null) {
            throw new IllegalArgumentException("Address is null");
        } else if (address_ instanceof File) {
            // try-with-resources closes the file stream after parsing, even when parsing throws;
            // the URL branch below does the same.
            try (FileInputStream fstream = new FileInputStream((File) address_)) {
                buildFromStream(fstream);
            }
        } else if (address_ instanceof URL) {
            try (InputStream istream = ((URL) address_).openStream()) {
                buildFromStream(istream);
            }
        } else if (address_ instanceof InputStream) {
            // A caller-supplied stream is read as is; build itself does not close it.
            buildFromStream((InputStream) address_);
        } else {
            throw new IllegalArgumentException("Address is unknown type");
        }
    }

    private void buildFromStream(final InputStream istream)
            throws IOException, JDOMException
    {
        final Document document = EasyXmlParser.parseDocument(istream);
        final Element root = document.getRootElement();
        if (!root.getName().equals("landmarklist")) {
            throw new IllegalArgumentException("File root element is not 'landmarklist'.");
        }
        // This first pass only picks up settings, so the oblateness is known before any Landmark
        // is built, even when the oblate element comes after the landmark elements.
        Iterator<Element> iter =  root.getChildren().iterator();

        // Prescan for initial data such as calculated earth oblateness.
        while (iter.hasNext())
        {
            final Element child = iter.next();
            final String childName = child.getName();
            if ("version".equals(childName)) {
                // not yet used
                Attribute value = child.getAttribute("value");

            }
            else if ("oblate".equals(childName)) {
                Attribute value = child.getAttribute("value");
                if (value != null) {
                    try {
                        // A value that getDoubleValue cannot parse aborts the whole load; a
                        // missing value attribute leaves oblate_ unchanged.
                        oblate_ = value.getDoubleValue();
                    } catch (Exception exc) {
                        throw new IllegalArgumentException("Bad longitude data in oblateness field "+value.getValue());
                    }
                }
            }
        }

        // Now run through the document and add new Landmarks.
        iter =  root.getChildren().iterator();
        // In the second pass only landmark elements are used, and the list passes itself and the
        // oblateness to each one.
        while (iter.hasNext())
        {
            final Element child = iter.next();
            final String childName = child.getName();

            if ("landmark".equals(childName)) {
                try {
                    add(new Landmark(this, child, oblate_));
                } catch (Exception exc) {
                    // A landmark that fails to build is logged and skipped, so the rest still
                    // load.
                    LOGGER.warn("Landmark error : {}",exc.toString());
                }
            }
        }

        // Leaves the list in name order after every load; the RESET event this sends reaches
        // nobody during construction, because no listener can be registered yet.
        sortByName();
    }

     /**
     * Return count of landmarks in list
     */
    public int count()
    {
        return size();
    }

    /** Sort handler */
    public void sortByMarked()
    {
        // Each sort handler reorders the list in place with the matching Landmark comparison and
        // then sends a RESET event, since many positions may have changed.
        sort(
        (Landmark l1, Landmark l2) -> { return l1.compareByMark(l2);});
        fireLandmarksReset();
    }

    /** Sort handler */
    public void sortByType()
    {
        sort(
        (Landmark l1, Landmark l2) -> { return l1.compareByType(l2);});
        fireLandmarksReset();
    }

    /** Sort handler */
    public void sortByCode()
    {
        sort(
        (Landmark l1, Landmark l2) -> { return l1.compareByCode(l2);});
        fireLandmarksReset();
    }
    /** Sort handler */
    public void sortByName()
    {
        sort(
        (Landmark l1, Landmark l2) -> { return l1.compareByName(l2);});
        fireLandmarksReset();
    }
    /** Sort handler */
    public void sortByLongitude()
    {
        sort(
        (Landmark l1, Landmark l2) -> { return l1.compareByLongitude(l2);});
        fireLandmarksReset();
    }
    /** Sort handler */
    public void sortByLatitude()
    {
        sort(
        (Landmark l1, Landmark l2) -> { return l1.compareByLatitude(l2);});
        fireLandmarksReset();
    }

    /**
     * Find the first landmark whose name occurs within the given string.
     * @param lname String to search the landmark names in.
     * @return Landmark if found, else null.
     */
    public Landmark findByName(final String lname)
    {
        for (int i = 0; i < count(); i++) {
            final Landmark l = get(i);
            // Matches when the landmark's name is a substring of lname: lname "near Paris today"
            // matches a landmark named "Paris". The first match in the current sort order wins.
            if (lname.indexOf(l.getName()) > -1) {
                return l;
            }
        }
        return null;
    }

    /**
     * Find the indicated landmark by exact code.
     * @param lcode Code to search against.
     * @return Landmark if found, else null.
     */
    public Landmark findByCode(final String lcode)
    {
        for (int i = 0; i < count(); i++) {
            Landmark l = get(i);
            // Exact, case-sensitive match; lcode must not be null.
            if (lcode.equals(l.getCode())) {
                return l;
            }
        }
        return null;
    }


    /**
     * Callback for a changed landmark.
     *
     * @param l Changed landmark object
     */
    void landmarkChanged(final Landmark l)
    {
        fireLandmarkChanged(l);
    }

    /*
      * LandmarkListeners 
      */

     /**
      * Add a listener for landmark changes.
      */
     public void addLandmarksListener(final LandmarksListener l)
     {
         synchronized(listenerList_)
         {
             listenerList_.add(LandmarksListener.class, l);
         }
     }

     /**
      * Remove a listener for landmark changes.
      */
     public void removeLandmarksListener(final LandmarksListener l)
     {
         synchronized(listenerList_)
         {
             listenerList_.remove(LandmarksListener.class, l);
         }
     }

     public LandmarksListener[] getLandmarkListeners()
     {
        LandmarksListener[] listeners;
        synchronized(listenerList_) {
            // getListeners returns a new array, so callers can iterate it without holding the
            // lock.
            listeners = listenerList_.
                getListeners(LandmarksListener.class);
        }
        return listeners;
     }

     private void fireLandmarkChanged(final Landmark landmark)
     {
         int index = -1;
         // Looks the landmark up by identity; if it is not in this list, the event carries index
         // -1.
         for (int i = 0; i < count(); i++) {
            final Landmark lx = get(i);
            if (lx == landmark) {
                index = i;
                break;
            }
         }
         LandmarkEvent e = new LandmarkEvent(this, index, LandmarkEvent.CHANGED);
         LandmarksListener[] listeners = getLandmarkListeners();
         for (LandmarksListener l:listeners) {
             l.landmarkChanged(e);
         }
     }

     private void fireLandmarksReset()
     {
         LandmarkEvent e = new LandmarkEvent(this, -1, LandmarkEvent.RESET);
         LandmarksListener[] listeners = getLandmarkListeners();
         for (LandmarksListener l:listeners) {
             l.landmarkChanged(e);
         }
    }
}
