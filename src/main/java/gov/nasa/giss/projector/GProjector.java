/*
 * Starts the application: main initializes logging and the constructor runs the whole startup
 * sequence on the launching thread. Shared preferences are read first, then system properties,
 * macOS integration and the look and feel are set before any window appears. An about frame serves
 * as a splash while overlay resources load, then the launch file dialog may run and the map frame
 * is built on the event thread. Finally timers for the quit watcher (not on macOS) and preference
 * autosave start, and an update check is queued.
 */
package gov.nasa.giss.projector;

import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.projector.about.GpAboutFrame;
import gov.nasa.giss.projector.io.GpFileUtils;
import gov.nasa.giss.projector.macos.GpMacApplication;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.source.GpSourceMap;
import gov.nasa.giss.projector.util.GpDevoMode;
import gov.nasa.giss.projector.util.GpLoggingUtils;
import gov.nasa.giss.projector.util.GpPrefsSaver;
import gov.nasa.giss.projector.util.GpQuitWatcher;
import gov.nasa.giss.projector.util.GpUtils;
import gov.nasa.giss.projector.util.GpVersionUtils;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.EventQueue;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Timer;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launching point for the GISS Projector application.
 */
public final class GProjector {
    
    /**
     * Minimum splash time; it also caps the wait loop at 2751/100 = 27 sleeps, so at most 28
     * sleeps of 100 ms run.
     */
    private static final long SPLASH_MILLIS = 2751L;
    /**
     * Quit watcher period; its first run comes after 4 * 5001 = 20004 ms.
     */
    private static final long CLOSE_MILLIS = 5001L;
    /**
     * Preferences are saved first after 45011 ms and then every 45011 ms.
     */
    private static final long AUTOSAVE_MILLIS = 45011L;

    
    /**
     * Written by one event-thread task and read by a later one; tasks run in queue order, so the
     * hide task sees the frame the show task stored.
     */
    private static GpAboutFrame aboutFrame_;
    /**
     * Selects macOS application setup and skips the quit watcher on macOS.
     */
    private static boolean isMacOS_;
    
    public static void main(String... args) {
        GpLoggingUtils.initLogging(GpDevoMode.isDevo());
        new GProjector();
    }
    
    
    private GProjector() {
        Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
        
        if (GpDevoMode.isDevo()) {
            logger.trace("Enabling devo mode (projections)");
            ProjectionFactory.enableDevoProjections();
        }

        isMacOS_ = PlatformUtils.isMacintosh();
        
        // Load preferences as near to the start as possible
        GpPreferences prefs = GpPreferences.getSharedInstance();
        // Must come before any preference lookup, such as the launch dialog flag read after the
        // splash.
        prefs.read();
        
        setProperties();

        // Initiate macOS app
        if (isMacOS_) {
            try {
                GpMacApplication.initiate();
            } catch (Exception exc) {
                logger.warn("Failed to initiate GpMacApplication");
                if (logger.isDebugEnabled()) exc.printStackTrace();
            }
        }

        // Load native look and feel
        try {
            // On Linux only Nimbus is tried and a failure keeps the default look; other systems
            // take the platform look and feel.
            String os = System.getProperty("os.name").toString().toLowerCase();
            if (os.startsWith("linux")){
                // On Linux, attempt to install Nimbus (if available)
                String lnfName = null;
                for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                    if ("Nimbus".equals(info.getName())) {
                        lnfName = info.getClassName();
                        break;
                    }
                }
                if (lnfName != null) {
                    logger.trace("Attempting to install {} L&F", lnfName);
                    try {
                        UIManager.setLookAndFeel(lnfName);
                    } catch (Exception exc) {
                        logger.warn("Unable to install {} L&F", lnfName);
                    }
                }
           
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        } catch (Exception exc) {
            logger.warn("Unable to load native look and feel -- {}", exc.toString());
        }
        
        // Put up about dialog as soon as possible
        long splashStop = System.currentTimeMillis() + SPLASH_MILLIS;
        // Queued rather than run here, so the overlay preload and splash wait below proceed on
        // this thread meanwhile.
        EventQueue.invokeLater(() -> {
            aboutFrame_ = GpAboutFrame.getSharedInstance();
            aboutFrame_.setVisible(true);
        });
        
        // Pre-load overlay resource list while the splash is showing
        GpUtils.getOverlayResourceList();

        // Keep the splash up until its intended stop time
        if (splashStop > 0) {
            // Counts sleeps so the wait ends even if the clock never reaches the stop time.
            int counter=0;
            while(System.currentTimeMillis() < splashStop) {
                try { Thread.sleep(100); } catch (Exception exc) {}
                // Guard against waiting indefinitely
                if (++counter > SPLASH_MILLIS/100) {
                    logger.trace("splash counter > {}", SPLASH_MILLIS/100);
                    break;
                }
            }
        }
        

        // Queued after the show task, so aboutFrame_ is normally set; the null check covers it not
        // being set.
        EventQueue.invokeLater(() -> {
            if (aboutFrame_ != null) {
                aboutFrame_.setVisible(false);
                aboutFrame_.setLaunched(true);
            }
        });

        // Optionally ask for an image file to open at launch
        File imgff = prefs.getBoolean("file:launch.dialog") ? GpFileUtils.showOpenMapImageDialog(null) : null;

        // Create and show the map frame on the EDT
        EventQueue.invokeLater(() -> {
            // If no file was chosen or loading returns null, the frame opens without a source and
            // keeps its default title.
            GpMapFrame mapfr = new GpMapFrame();
            if (imgff != null) {
                GpSourceMap source = GpFileUtils.loadSource(null, imgff);
                if (source != null) {
                    mapfr.setSource(source);
                    mapfr.setTitle(FileUtils.extractFnameRoot(imgff));
                }
            }
            mapfr.toFront();
            mapfr.setVisible(true);
        });

        // Watch for quit on platforms other than macOS
        if (! isMacOS_) {
            EventQueue.invokeLater(() -> {
                // The timer is created from the event thread after the map frame task is queued.
                new Timer().schedule(new GpQuitWatcher(), CLOSE_MILLIS * 4, CLOSE_MILLIS);
            });
        }

        // Set up periodic writes for prefs
        new Timer().schedule(new GpPrefsSaver(), AUTOSAVE_MILLIS, AUTOSAVE_MILLIS);
        
        // Check for updates
        EventQueue.invokeLater(() -> {
            // Queued after the map frame task, so the check starts once the frame is built; it
            // runs only when isTimeForCheck allows.
            logger.trace("Check for updates");
            GpVersionUtils vc = GpVersionUtils.getSharedInstance();
            if (vc.isTimeForCheck()) {
                vc.checkForUpdate(false);
            }
        });
    }
    
    
    private void setProperties() {
        // Set here, before any window is created, to ask for LCD antialiased text and to name the
        // KCMS color management provider.
        System.setProperty("awt.useSystemAAFontSettings", "lcd");

        System.setProperty ("sun.java2d.cmm", 
            "sun.java2d.cmm.kcms.KcmsServiceProvider");
    }
        
}
