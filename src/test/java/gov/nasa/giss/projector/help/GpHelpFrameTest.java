package gov.nasa.giss.projector.help;

import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.projector.ui.GpFrame;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.projector.util.GpUtils;
import gov.nasa.giss.projector.menu.GpMenuBar;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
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
 * Job 3: the Swing help window, opened from the Help menu (needs a display).
 */
class GpHelpFrameTest {

	@BeforeAll
	static void withoutJavaFx() {
		// The Swing window is the one used where JavaFX cannot run.
		System.setProperty(GpUtils.JFX_PROPERTY, "false");
	}

	@Test
	void helpMenuOpensIndexFollowsLinksAndZooms() throws Exception {
		GpFrame frame = call(() -> {
			GpFrame f = new GpFrame("test");
			f.setGpMenuBar(new GpMenuBar(f));
			return f;
		});
		run(() -> item(frame.getJMenuBar(), GpProperties.MENU_PROPS.getString("help")).doClick());
		GpHelpFrame help = GpHelpFrame.getSharedInstance();
		JEditorPane pane = call(() -> find(help, JEditorPane.class));
		assertTrue(call(help::isShowing));
		assertTrue(call(() -> pane.getPage().toString().endsWith("/resources/index.html")));

		// A link to another help page opens it here.
		run(() -> click(pane, "map.html"));
		assertTrue(call(() -> pane.getPage().toString().endsWith("/resources/map.html")));

		// View > Zoom In and Zoom Out change the text size.
		float size = call(() -> textSize(pane));
		run(() -> item(help.getJMenuBar(), GpProperties.MENU_PROPS.getString("zoom-in")).doClick());
		assertTrue(call(() -> textSize(pane)) > size);
		run(() -> item(help.getJMenuBar(), GpProperties.MENU_PROPS.getString("zoom-out")).doClick());
		run(() -> item(help.getJMenuBar(), GpProperties.MENU_PROPS.getString("zoom-out")).doClick());
		assertTrue(call(() -> textSize(pane)) < size);
		assertTrue(call(() -> pane.getPage().toString().endsWith("/resources/map.html")));

		// Web and mail links go to the desktop's programs, which the test display has none of.
		URL mail = new URL("mailto:someone@example.org");
		run(() -> help.setPage("prefs.html"));
		run(() -> click(pane, "https://"));
		assertTrue(call(() -> pane.getText()).contains("Cannot open a browser"));
		run(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED,
			mail, mail.toString())));
		assertTrue(call(() -> pane.getText()).contains("Cannot open a mail program"));

		run(() -> { help.setVisible(false); frame.dispose(); });
	}

	/** Activate the first link whose href starts with the prefix, as a click on it does. */
	private static void click(JEditorPane pane, String prefix) {
		HTMLDocument doc = (HTMLDocument) pane.getDocument();
		ElementIterator it = new ElementIterator(doc);
		for (Element e = it.next(); e != null; e = it.next()) {
			Object a = e.getAttributes().getAttribute(HTML.Tag.A);
			if (a instanceof AttributeSet) {
				String href = (String) ((AttributeSet) a).getAttribute(HTML.Attribute.HREF);
				if (href != null && href.startsWith(prefix)) {
					try {
						pane.fireHyperlinkUpdate(new HyperlinkEvent(pane,
							HyperlinkEvent.EventType.ACTIVATED, new URL(doc.getBase(), href), href, e));
					} catch (Exception exc) {
						throw new IllegalStateException(exc);
					}
					return;
				}
			}
		}
		throw new IllegalStateException("no link " + prefix);
	}

	/** Size of the body text as drawn, in points. */
	private static float textSize(JEditorPane pane) {
		return textSize(pane.getUI().getRootView(pane));
	}

	private static float textSize(View v) {
		if (v instanceof LabelView && "p".equals(v.getElement().getParentElement().getName()))
			return ((LabelView) v).getFont().getSize2D();
		for (int i = 0; i < v.getViewCount(); i++) {
			float f = textSize(v.getView(i));
			if (f > 0)
				return f;
		}
		return 0;
	}

	private static JMenuItem item(JMenuBar bar, String text) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu m = bar.getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++)
				if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
					return m.getItem(j);
		}
		throw new IllegalStateException("No menu item " + text);
	}

	private static <T> T find(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T t = find((Container) c, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	private static void run(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static <T> T call(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> e = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception exc) {
				e.set(exc);
			}
		});
		if (e.get() != null)
			throw e.get();
		return r.get();
	}
}
