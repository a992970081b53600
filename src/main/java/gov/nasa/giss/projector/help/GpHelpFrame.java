/*
 * Shows the bundled HTML help pages in one lazily made window and routes the links clicked in it.
 * Pages come from class-path resources under HELP_PATH, and helpBase_, the URL of their directory,
 * decides which links stay in the pane and which go to the desktop's browser or mail program. Zoom
 * runs from 0.4 to 2.5 in steps of 0.1; each change stores the new value and reloads the current
 * page, and ZoomingKit sizes the text of every new document from that stored value. Load failures
 * replace the page with an escaped error message.
 */
package gov.nasa.giss.projector.help;

import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.projector.menu.GpMenuBar;
import gov.nasa.giss.projector.ui.GpZoomableFrame;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.ui.BottomBar;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Help window that shows the bundled HTML help pages in a Swing JEditorPane, used where JavaFX
 * cannot run (see GpUtils.isJfxEnabled). It shows the same pages as GpHelpFrameJFX: links to
 * other help pages open here, web and file links open in the desktop's browser and mailto links
 * in its mail program. Zooming changes the text size.
 */
@SuppressWarnings("serial")
public final class GpHelpFrame extends GpZoomableFrame
{
	private static final Logger LOGGER =
		LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	// Resource directory of the help pages, the same as GpHelpFrameJFX's
	private static final String HELP_PATH = "resources/";

	private static final String START_PAGE = "index.html";

	private static final int INIT_WIDTH = 640;
	private static final int INIT_HEIGHT = 480;
	private static final int MIN_WIDTH = 200;
	private static final int MIN_HEIGHT = 200;

	private static final double MAX_ZOOM = 2.5;
	private static final double MIN_ZOOM = 0.4;
	private static final double ZOOM_STEP = 0.1;

	// Body text size at zoom 1, in points; headings are sized from it
	private static final float BASE_POINTS = 12f;

	private final JEditorPane editorPane_;

	// URL of the help page directory; links below it stay in this window
	private final String helpBase_;

	private double zoom_ = 1.0;


	/**
	 * Holder idiom: the frame is built on the first getSharedInstance call.
	 */
	private static class Singleton
	{
		/**
		 * Class initialization runs only once, so concurrent first calls still get a single frame.
		 */
		private static final GpHelpFrame INSTANCE = new GpHelpFrame();
	}

	/**
	 * @return the one Swing help window
	 */
	public static GpHelpFrame getSharedInstance()
	{
		return Singleton.INSTANCE;
	}


	private GpHelpFrame()
	{
		super("Help");
		setName(getTitle());
		if (PlatformUtils.isWindows()) {
			// On Windows the title also carries the application name, while the component name set
			// above stays the plain "Help".
			setTitle(GpProperties.VERSION_PROPS.getString("application-name") + ": " + getTitle());
		}
		setResizable(true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setGpMenuBar(new GpMenuBar(this));

		URL start = GpHelpFrame.class.getResource(HELP_PATH + START_PAGE);
		String s = (start == null) ? "" : start.toString();
		helpBase_ = s.substring(0, s.lastIndexOf('/') + 1);

		editorPane_ = new JEditorPane();
		editorPane_.setEditable(false);
		// The kit is set before any page loads, so every document, the first one included, comes
		// from ZoomingKit.
		editorPane_.setEditorKit(new ZoomingKit());
		editorPane_.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				linkActivated(e);
			}
		});

		JScrollPane scrollPane = new JScrollPane(editorPane_);
		scrollPane.setPreferredSize(new Dimension(INIT_WIDTH, INIT_HEIGHT));
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(scrollPane, BorderLayout.CENTER);
		contentPane.add(new BottomBar(), BorderLayout.SOUTH);

		setPage(START_PAGE);
		pack();
		setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
		placeOnScreen();
	}


	/**
	 * Set the page to be displayed.
	 * @param fname page file name in the help page directory
	 */
	public void setPage(String fname)
	{
		// The name is resolved relative to this class's package, because HELP_PATH has no leading
		// slash.
		URL url = GpHelpFrame.class.getResource(HELP_PATH + fname);
		if (url == null) {
			displayExcMessage("No help page " + fname);
			return;
		}
		setPage(url);
	}

	/**
	 * @param url page to display
	 */
	public void setPage(URL url)
	{
		try {
			editorPane_.setPage(url);
		} catch (IOException exc) {
			if (LOGGER.isTraceEnabled()) exc.printStackTrace();
			displayExcMessage(exc.toString());
		}
	}

	/**
	 * Help pages open here; web, file and mail links go to the desktop's programs.
	 */
	private void linkActivated(HyperlinkEvent e)
	{
		URL url = e.getURL();
		// A link the pane cannot turn into a URL has a null URL; its raw href text, or the string
		// "null" from String.valueOf when there is none, is still tested below.
		String href = (url != null) ? url.toString() : String.valueOf(e.getDescription());
		try {
			// The base must be non-empty for this test, because every string starts with the empty
			// string.
			if (url != null && !helpBase_.isEmpty() && href.startsWith(helpBase_)) {
				setPage(url);
			} else if (href.matches("(http|https|ftp|file):.*")) {
				FileUtils.openBrowserURL(href);
			} else if (href.matches("(mailto):.*")) {
				FileUtils.openMailtoURL(href);
			} else {
				LOGGER.debug("Link not followed: {}", href);
			}
		} catch (Exception exc) {
			// Any exception from the desktop calls ends up in the pane as an error page instead of
			// reaching the event thread.
			displayExcMessage(exc.toString());
		}
	}

	private void displayExcMessage(String excMessage)
	{
		// The message goes into HTML, so it is escaped; & is replaced first so that the &lt; and
		// &gt; added afterwards are not escaped a second time.
		String text = excMessage.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// A new document, so that the next setPage loads even the page last shown.
		editorPane_.setDocument(editorPane_.getEditorKit().createDefaultDocument());
		editorPane_.setText("<html><head><title>Error</title></head>"
			+ "<body><p>Could not load page.</p><pre>" + text + "</pre></body></html>");
	}


	@Override
	public boolean canZoomIn()
	{
		// The half-step margin absorbs floating-point error: at 2.5 the test is 2.5 < 2.45, which
		// is false, while at 2.4 it is true.
		return zoom_ < MAX_ZOOM - ZOOM_STEP / 2;
	}

	@Override
	public boolean canZoomOut()
	{
		return zoom_ > MIN_ZOOM + ZOOM_STEP / 2;
	}

	@Override
	public void zoomReset()
	{
		applyZoom(1.0);
	}

	@Override
	public void zoomIn()
	{
		// Steps by 0.1 and clamps, as GpHelpFrameJFX does
		applyZoom(Math.min(MAX_ZOOM, zoom_ + ZOOM_STEP));
	}

	@Override
	public void zoomOut()
	{
		applyZoom(Math.max(MIN_ZOOM, zoom_ - ZOOM_STEP));
	}

	/**
	 * Set the zoom and show the current page again with text sized for it.
	 */
	private void applyZoom(double zoom)
	{
		// Rounded to tenths so repeated steps do not drift
		zoom_ = Math.round(zoom * 10.0) / 10.0;
		// zoom_ is stored before the reload because ZoomingKit reads it when the new document is
		// created; the rounding turns 1.1 + 0.1, which is 1.2000000000000002, into 1.2.
		URL page = editorPane_.getPage();
		// With no page shown, only the stored zoom changes, and the next page loaded uses it.
		if (page == null) {
			return;
		}
		// Without a stream description the pane loads the same URL again instead of only
		// scrolling to it.
		editorPane_.getDocument().putProperty(Document.StreamDescriptionProperty, null);
		setPage(page);
	}


	/**
	 * HTML kit whose documents load synchronously and whose text sizes follow the zoom.
	 */
	private final class ZoomingKit extends HTMLEditorKit
	{
		@Override
		public Document createDefaultDocument()
		{
			HTMLDocument doc = (HTMLDocument) super.createDefaultDocument();
			// The pages are small local resources; loading them at once keeps zoom and link
			// handling simple.
			doc.setAsynchronousLoadPriority(-1);
			StyleSheet ss = doc.getStyleSheet();
			// Sizes scale from BASE_POINTS and are rounded to whole points: at zoom 1.3 the body
			// is round(15.6) = 16pt and h1 is round(24.96) = 25pt.
			float pt = (float) (BASE_POINTS * zoom_);
			ss.addRule("body { font-size: " + Math.round(pt) + "pt; }");
			ss.addRule("h1 { font-size: " + Math.round(pt * 1.6f) + "pt; }");
			ss.addRule("h2 { font-size: " + Math.round(pt * 1.3f) + "pt; }");
			ss.addRule("h3 { font-size: " + Math.round(pt * 1.1f) + "pt; }");
			ss.addRule("pre, tt, code { font-size: " + Math.round(pt) + "pt; }");
			return doc;
		}
	}
}
