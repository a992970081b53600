package gov.nasa.giss.projector.help;

import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.projector.menu.GpMenuBar;
import gov.nasa.giss.projector.ui.GpZoomableFrame;
import gov.nasa.giss.ui.BottomBar;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.lang.invoke.MethodHandles;
import java.net.URL;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BoxLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * Help window that shows the bundled HTML help pages in a JavaFX WebView
 * embedded in a JFXPanel. Web, file and mailto links are opened outside
 * the help window.
 */
public final class GpHelpFrameJFX extends GpZoomableFrame
{
    private static final Logger LOGGER =
	LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    // Resource directory of the help pages
    private static final String HELP_PATH = "resources/";

    private static final String START_PAGE = "index.html";


    private static final int INIT_WIDTH = 640;
    private static final int INIT_HEIGHT = 480;
    private static final int MIN_WIDTH = 200;
    private static final int MIN_HEIGHT = 200;

    private static final double MAX_ZOOM = 2.5;
    private static final double MIN_ZOOM = 0.4;

    // Assigned on the JavaFX thread once the panel is created
    private static WebView jfxWebView_;





    /**
     * Singleton
     */
    private static class Singleton
    {
	/**
	 * Holder idiom: the frame is built on the first getSharedInstance call, and class
	 * initialization makes that thread safe.
	 */
	private static final GpHelpFrameJFX INSTANCE = 
	    new GpHelpFrameJFX();
    }


    /**
     * 
     * @return 
     */
    public static GpHelpFrameJFX getSharedInstance()
    {
	return Singleton.INSTANCE;
    }



    /**
     *
     */
    private GpHelpFrameJFX()
    {
	super("Help");

	// Name the frame after its title
	setName(getTitle());

	if (PlatformUtils.isWindows())
	{
	    setTitle("G.Projector: " + getTitle());
	}

	setResizable(true);
	// Closing only hides the frame, so the singleton and its WebView remain for the next page.
	setDefaultCloseOperation(HIDE_ON_CLOSE);
	setGpMenuBar(new GpMenuBar(this));

	createLayout();
	placeOnScreen();
    }



    /**
     *
     */
    private void createLayout()
    {
	String rpath = HELP_PATH + START_PAGE;
	URL url = GpHelpFrameJFX.class.getResource(rpath);

	// Creating a JFXPanel starts the JavaFX runtime, which Platform.runLater below requires.
	JFXPanel jfxPanel = new JFXPanel();
	jfxPanel.setMinimumSize(new Dimension(INIT_WIDTH, INIT_HEIGHT));
	jfxPanel.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));

	Container contentPane = getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
	contentPane.add(jfxPanel);


	BottomBar bottomBar = new BottomBar();
	contentPane.add(bottomBar);

	// Create JavaFX WebView in the JFXPanel on the JavaFX thread.
	Platform.runLater(() -> createWebView(jfxPanel, url));

	// The WebView is created asynchronously, so pack sizes the frame without it; the minimum size
	// below keeps the frame at least 640x480.
	pack();
	setMinimumSize(new Dimension(INIT_WIDTH, INIT_HEIGHT));
    }




    /**
     * Invoked from Runnable Platform.runLater() call.
     * @param jfxPanel
     * @param url 
     */
    private void createWebView(JFXPanel jfxPanel, URL url)
    {
	// This is assigned on the JavaFX thread; the zoom checks treat null as not yet created.
	jfxWebView_ = new WebView();

	// Reserve RMB menus for menu bar or system.
	jfxWebView_.setContextMenuEnabled(false);

	// Assign the WebView to the JFXPanel as the Scene.
	jfxPanel.setScene(new Scene(jfxWebView_));

	WebEngine engine  = jfxWebView_.getEngine();
	engine.load(url.toString());


	// Attach link listeners once a page has loaded.
	ChangeListener<Worker.State> listener =
	    new ChangeListener<Worker.State>()
	{
	    @Override
	    public void changed(ObservableValue<? extends Worker.State> observable, 
		Worker.State oldState, Worker.State newState)
	    {
		// This fires on every successful load, including pages loaded through setPage, so each new
		// document's anchors get listeners.
		if (newState == Worker.State.SUCCEEDED)
		{
		    // Need WebEngine to set listeners
		    attachHyperlinkListeners(engine);
		}
	    }
	};

	// Add listener to objects on load worker.
	engine.getLoadWorker().stateProperty().addListener(listener);
    }



    /**
     *
     * @param engine
     */
    private void attachHyperlinkListeners(WebEngine engine)
    {

	// Called on the JavaFX thread; opening the link is done on the EDT.
	EventListener listener = new EventListener()
	{
	    @Override
	    public void handleEvent(Event e)
	    {
		// The listener is registered only on anchor elements, so the current target is always an
		// anchor.
		EventTarget target = e.getCurrentTarget();

		HTMLAnchorElement anchorElement =
		    (HTMLAnchorElement)target;
		String href = anchorElement.getHref();

		// If http, ...
		if (href.matches("(http|https|ftp|file):.*"))
		{
		    e.preventDefault();
		    // The handler runs on the JavaFX thread, so opening is moved to the EDT; failures are
		    // shown in the help view.
		    EventQueue.invokeLater(() ->
		    {
			try
			{
			    FileUtils.openBrowserURL(href);
			}
			catch (Exception exc)
			{
			    displayExcMessage(exc.toString());
			}
		    });

		    return;
		}

		// If mailto, ...
		if (href.matches("(mailto):.*"))
		{
		    e.preventDefault();
		    EventQueue.invokeLater(() ->
		    {
			try
			{
			    FileUtils.openMailtoURL(href);
			}
			catch (Exception exc)
			{
			    displayExcMessage(exc.toString());
			}
		    });

		    return;
		}
	    }
	};

	// Fetch anchors from doc. and add listeners
	Document doc = engine.getDocument();
	NodeList lista = doc.getElementsByTagName("a");
	// Only anchors present when loading finished get the listener.
	for (int i = 0; i < lista.getLength(); i++)
	{
	    ((EventTarget)lista.item(i))
		.addEventListener("click", listener, false);
	}
    }



    /**
     * Keep the frame from shrinking below the minimum size.
     */
    @Override
    public void doLayout()
    {
	// For example, a 150x300 frame is enlarged to 200x300.
	if (getWidth() < MIN_WIDTH || getHeight() < MIN_HEIGHT)
	{
	    int w = Math.max(getWidth(), MIN_WIDTH);
	    int h = Math.max(getHeight(), MIN_HEIGHT);
	    setSize(new Dimension(w,h));
	}

	super.doLayout();
    }




    /**
     * Set the page to be displayed.
     * @param	fname page file name
     */
    public void setPage(String fname)
    {
	URL url = GpHelpFrameJFX.class.getResource(HELP_PATH + fname);

	try
	{
	    setPage(url);
	}
	catch (Exception exc)
	{
	    if (LOGGER.isTraceEnabled()) exc.printStackTrace();
	    displayExcMessage(exc.toString());
	}
    }


    /**
     *
     * @param url 
     */
    public void setPage(URL url)
    {
	// Runnables run in submission order, so this load follows the WebView creation queued by the
	// constructor.
	Platform.runLater(() -> jfxWebView_.getEngine().load(url.toString()));
    }




    /**
     *
     * @param excMessage
     */
    private void displayExcMessage(String excMessage)
    {
	Platform.runLater(() -> jfxWebView_.getEngine().loadContent(
	    "<html><head><title>Error</title><head>" +
	    "<body><p>Could not load page.</p>" + 
	    "<pre>" + excMessage + "</pre></body></html>"));
    }





    /**
     * Whether the zoom is below its upper limit.
     * @return 
     */
    @Override
    public boolean canZoomIn()
    {
	  // The zoom cannot change until the WebView exists.
	  if (jfxWebView_ == null) return false;

	  double zoom = jfxWebView_.getZoom();
	  return zoom < MAX_ZOOM;
    }


    /**
     * Whether the zoom is above its lower limit.
     * @return 
     */
    @Override
    public boolean canZoomOut()
    {
	if (jfxWebView_ == null) return false;

	double zoom = jfxWebView_.getZoom();
	return zoom > MIN_ZOOM;
    }


    /**
     * 
     */
    @Override
    public void zoomReset()
    {
	// 1.0 is the unscaled page size.
	Platform.runLater(() -> jfxWebView_.setZoom(1.0));
    }


    /**
     * 
     */
    @Override
    public void zoomIn()
    {
	// Steps by 0.1 and clamps, so 2.45 becomes 2.5 rather than 2.55.
	double zoom = Math.min(MAX_ZOOM, jfxWebView_.getZoom() + 0.1);
	Platform.runLater(() -> jfxWebView_.setZoom(zoom));
    }


    /**
     * 
     */
    @Override
    public void zoomOut()
    {
	// Steps by 0.1 and clamps, so 0.45 becomes 0.4 rather than 0.35.
	double zoom = Math.max(MIN_ZOOM, jfxWebView_.getZoom() - 0.1);
	Platform.runLater(() -> jfxWebView_.setZoom(zoom));
    }


    /**
     * Repack and repaint.
     */
    @Override
    protected void resizeToFitDisplay()
    {
	pack();
	repaint();
    }


}
