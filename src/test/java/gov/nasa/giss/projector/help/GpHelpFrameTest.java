/*
 * Opens the Swing help window from the Help menu of a new main frame and drives it the way a user
 * would. It follows a relative link, zooms the text, and activates a web link and a mail link. The
 * window returned by getSharedInstance after the menu click is the one used for the rest of the
 * test. click and textSize work on the pane's HTML document and view tree, and
 * assertHandedToDesktop picks its expectation according to what Desktop supports on the machine
 * running the test.
 */
package gov.nasa.giss.projector.help;

import static gov.nasa.giss.SwingTestSupport.all;
import static gov.nasa.giss.SwingTestSupport.call;
import static gov.nasa.giss.SwingTestSupport.run;
import static gov.nasa.giss.projector.GpTestSupport.menuItem;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.projector.ui.GpFrame;
import gov.nasa.giss.projector.util.GpUtils;
import gov.nasa.giss.projector.menu.GpMenuBar;

import java.awt.Desktop;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.LabelView;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Swing help window, opened from the Help menu (needs a display).
 */
class GpHelpFrameTest {

	@BeforeAll
	static void withoutJavaFx() {
		// The Swing window is the one used where JavaFX cannot run.
		System.setProperty(GpUtils.JFX_PROPERTY, "false");
	}

	@Test
	void helpMenuOpensIndexFollowsLinksAndZooms() throws Exception {
		// The frame and its menu bar are made through call like every other Swing object here; the
		// frame is returned so it can be disposed at the end.
		GpFrame frame = call(() -> {
			GpFrame f = new GpFrame("test");
			f.setGpMenuBar(new GpMenuBar(f));
			return f;
		});
		run(() -> menuItem(frame, "help").doClick());
		// The shared instance is fetched after the click, so it is the window the menu showed.
		GpHelpFrame help = GpHelpFrame.getSharedInstance();
		// The first JEditorPane in the window holds the page; later steps read its URL and text.
		JEditorPane pane = call(() -> all(help, JEditorPane.class).get(0));
		assertTrue(call(help::isShowing));
		assertTrue(call(() -> pane.getPage().toString().endsWith("/resources/index.html")));

		// A link to another help page opens it here.
		run(() -> click(pane, "map.html"));
		assertTrue(call(() -> pane.getPage().toString().endsWith("/resources/map.html")));

		// View > Zoom In and Zoom Out change the text size.
		float size = call(() -> textSize(pane));
		run(() -> menuItem(help, "zoom-in").doClick());
		assertTrue(call(() -> textSize(pane)) > size);
		run(() -> menuItem(help, "zoom-out").doClick());
		run(() -> menuItem(help, "zoom-out").doClick());
		assertTrue(call(() -> textSize(pane)) < size);
		// Zooming must not change which page is shown.
		assertTrue(call(() -> pane.getPage().toString().endsWith("/resources/map.html")));

		// Web and mail links go to the desktop's programs. Where the display has none, the window
		// says so; where it has them, the link leaves the window, which keeps its page.
		URL mail = new URL("mailto:someone@example.org");
		// prefs.html is the page whose links are tried, and it is also the page
		// assertHandedToDesktop expects to still be shown.
		run(() -> help.setPage("prefs.html"));
		run(() -> click(pane, "https://"));
		assertHandedToDesktop(pane, Desktop.Action.BROWSE, "Cannot open a browser");
		// The mail link is not found on a page; it is fired as an event built from its URL, with
		// no source element.
		run(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED,
			mail, mail.toString())));
		assertHandedToDesktop(pane, Desktop.Action.MAIL, "Cannot open a mail program");

		// The shared help window is only hidden, while the main frame is disposed.
		run(() -> { help.setVisible(false); frame.dispose(); });
	}

	/** Activate the first link whose href starts with the prefix, as a click on it does. */
	private static void click(JEditorPane pane, String prefix) {
		// A link appears as an A attribute set on the text inside it, not as an element of its
		// own, so the walk looks up HTML.Tag.A on every element in document order.
		HTMLDocument doc = (HTMLDocument) pane.getDocument();
		ElementIterator it = new ElementIterator(doc);
		for (Element e = it.next(); e != null; e = it.next()) {
			Object a = e.getAttributes().getAttribute(HTML.Tag.A);
			if (a instanceof AttributeSet) {
				String href = (String) ((AttributeSet) a).getAttribute(HTML.Attribute.HREF);
				if (href != null && href.startsWith(prefix)) {
					try {
						// The href is resolved against the document base, so "map.html" on
						// index.html becomes the map.html next to it.
						pane.fireHyperlinkUpdate(new HyperlinkEvent(pane,
							HyperlinkEvent.EventType.ACTIVATED, new URL(doc.getBase(), href), href, e));
					} catch (Exception exc) {
						// click declares no checked exceptions, so a URL error is rethrown
						// unchecked.
						throw new IllegalStateException(exc);
					}
					return;
				}
			}
		}
		// If no link matches, the test fails instead of passing silently.
		throw new IllegalStateException("no link " + prefix);
	}

	/** Size of the body text as drawn, in points. */
	private static float textSize(JEditorPane pane) {
		// Starting from the UI's root view gives the font actually used for drawing, after
		// zooming, rather than a style sheet value.
		return textSize(pane.getUI().getRootView(pane));
	}

	private static float textSize(View v) {
		// Only text views whose parent element is p count, so headings and list items don't decide
		// the size; the first match in a depth-first walk is the answer.
		if (v instanceof LabelView && "p".equals(v.getElement().getParentElement().getName()))
			return ((LabelView) v).getFont().getSize2D();
		for (int i = 0; i < v.getViewCount(); i++) {
			float f = textSize(v.getView(i));
			if (f > 0)
				return f;
		}
		// 0 means no paragraph text in this subtree; the caller treats that as not found and moves
		// on to the next child.
		return 0;
	}

	/** After a link for the desktop: its refusal shown where it cannot act, else no error and the page kept. */
	private static void assertHandedToDesktop(JEditorPane pane, Desktop.Action action, String refusal)
			throws Exception {
		String text = call(pane::getText);
		// The expectation follows the machine's support for the action, so the test passes both
		// with and without a browser or mail program.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
			assertTrue(text.contains(refusal), text);
		} else {
			// When the action is supported, the pane must show no load error and must still be on
			// prefs.html.
			assertFalse(text.contains("Could not load page"), text);
			assertTrue(call(() -> pane.getPage().toString().endsWith("/resources/prefs.html")));
		}
	}
}
