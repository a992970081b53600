/*
 * Collects the available map overlays through the ResourceList base class, scanning the resources
 * directory found via this class and then the application support directory named overlays. Files
 * accepted by OverlayFilenameFilter are opened with OverlayFactory, and each result is wrapped in
 * an OverlayResourceListEntry.
 */
package gov.nasa.giss.map.overlay;

import gov.nasa.giss.map.OverlayFactory;
import gov.nasa.giss.util.ResourceList;
import gov.nasa.giss.util.ResourceListEntry;

import java.io.File;

/**
 * Maintains a list of available map overlays bundled with the software.
 *
 * This looks in the following directories:<br>
 * 1) any JAR that holds this code, in directory <i>resources</i><br>
 * 2) the config directory associated with the application
 *
 */
public class OverlayResourceList
    extends ResourceList
{
    private static final String RESOURCE_DESC = "map overlay";
    private static final String RESOURCE_DESC_PLURAL = "map overlays";
    private static final String RESOURCES_DIR = "resources";
    private static final String APP_SUPPORT_DIR = "overlays";

    public OverlayResourceList()
    {
        super(new OverlayFilenameFilter());
        scanJarDirectory(OverlayResourceList.class, RESOURCES_DIR);
        scanAppSupportDirectory(APP_SUPPORT_DIR);
    }

    @Override
    public String getResourceDescription()
    {
        return RESOURCE_DESC;
    }

    @Override
    public String getResourceDescriptionPlural()
    {
        return RESOURCE_DESC_PLURAL;
    }

    @Override
    public String getAppSupportDirectoryName()
    {
        return APP_SUPPORT_DIR;
    }

    @Override
    protected Object createObject(File f)
    {
        try {
            // Any failure to open a file is reported on standard error and becomes a null object
            // instead of an exception.
            return OverlayFactory.open(f);
        } catch (Exception exc) {
            System.err.printf("WARNING: Could not create object: %s%n", exc.toString());
            return null;
        }
    }

    @Override
    protected ResourceListEntry createSetEntry(final ResourceListEntry.LocType loctype,
            final Object link, final Object o)
    {
        // A null object is accepted and wrapped as is; any non-null object must be a MapOverlay.
        if (o != null && !(o instanceof MapOverlay)) {
            throw new IllegalArgumentException("Object is not a "+getResourceDescription());
        }
        return new OverlayResourceListEntry(loctype, link, o);
    }

}
