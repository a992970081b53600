/*
 * Lets tests running on their own thread touch Swing only on the event thread. call is the base:
 * it runs a task through invokeAndWait and rethrows the task's failure on the test thread, and run
 * and waitFor are built on it. showing, inDialog, all and button search live windows and component
 * trees without switching threads themselves, so tests call them inside call, run or a waitFor
 * supplier.
 */
package gov.nasa.giss;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * For tests that drive Swing windows from the test thread: work on the event thread, wait
 * for a window, and find the components a user would use.
 */
public final class SwingTestSupport {

	/** Test code for the event thread; it may throw. */
	public interface Body {
		void run() throws Exception;
	}

	private SwingTestSupport() {
	}

	/** Runs the body on the event thread and waits for it; what it throws is thrown here. */
	public static void run(Body b) throws Exception {
		call(() -> {
			b.run();
			return null;
		});
	}

	/** Runs the task on the event thread and returns its result; what it throws is thrown here. */
	public static <T> T call(Callable<T> c) throws Exception {
		// Holders let the lambda hand back a result and a failure, since a lambda cannot assign
		// local variables.
		AtomicReference<T> out = new AtomicReference<>();
		AtomicReference<Throwable> err = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				out.set(c.call());
			} catch (Throwable t) {
				err.set(t);
			}
		});
		// Errors, which include failed assertions, are rethrown as Errors, and anything else as
		// the Exception it was, so the test sees the same failure it would have seen without the
		// thread switch.
		if (err.get() instanceof Error)
			throw (Error) err.get();
		if (err.get() != null)
			throw (Exception) err.get();
		return out.get();
	}

	/** Asks the supplier on the event thread every 50 ms until it gives a value; null after 30 s. */
	public static <T> T waitFor(Supplier<T> s) throws Exception {
		// 600 tries of 50 ms give the 30 s limit; the sleep happens on the test thread, so the
		// event thread is free between tries to process what the window is doing, and a supplier
		// that throws ends the wait at once.
		for (int i = 0; i < 600; i++) {
			T t = call(s::get);
			if (t != null)
				return t;
			Thread.sleep(50);
		}
		return null;
	}

	/** A showing window of the type, or null. */
	public static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			// Returns the first match in getWindows order; a window that exists but is not yet
			// showing is skipped, so polling through waitFor covers the time until it appears.
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		}
		return null;
	}

	/** The first component of the type in a showing dialog, or null. */
	public static <T> T inDialog(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing()) {
				// The first showing dialog holding any match wins, even if a later dialog holds
				// one too.
				List<T> found = all(w, type);
				if (!found.isEmpty())
					return found.get(0);
			}
		}
		return null;
	}

	/** All components of the type inside the container, each before those inside it. */
	public static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth-first in pre-order: a matching panel holding a matching button yields the panel,
		// then the button.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** The button with that text inside the container. */
	public static AbstractButton button(Container root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class)) {
			// Exact, case-sensitive text; equals is called on the argument, so a button with null
			// text simply never matches.
			if (text.equals(b.getText()))
				return b;
		}
		// Throws rather than returning null so a missing button fails at the lookup, with its text
		// in the message.
		throw new IllegalStateException("No button " + text);
	}
}
