/*
 * Test driver, run as the main class of a child JVM: it starts the real program on the main thread
 * and works its windows from a daemon thread. The driver waits for the splash screen, then for the
 * file chooser, which it cancels once the main thread is inside the chooser's modal loop. It then
 * waits for the map window and prints the window's settings. In "start" mode it exits with status
 * 0; in "save" mode it changes the projection, longitude and first parameter, saves them as
 * defaults and closes the window. Any error exits with status 3, which runProgram reports as a
 * failure.
 */
package gov.nasa.giss.projector;

import static gov.nasa.giss.SwingTestSupport.all;
import static gov.nasa.giss.SwingTestSupport.inDialog;
import static gov.nasa.giss.SwingTestSupport.showing;
import static gov.nasa.giss.SwingTestSupport.waitFor;
import static gov.nasa.giss.projector.GpTestSupport.menuItem;

import gov.nasa.giss.map.proj.ui.ProjDoubleComponent;
import gov.nasa.giss.projector.about.GpAboutFrame;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.ui.GpProjectionComboBox;
import gov.nasa.giss.projector.util.GpParameterKeys;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Runs the program as a user would (GProjector.main) in its own process for
 * GProjectorTest, watching and working its windows from a side thread and
 * printing what it sees as key=value lines.
 * Mode "start": report the start-up, then exit. Mode "save": also set the
 * map, Save Settings as Defaults and close the window, leaving the program
 * to quit by itself.
 */
public final class GpAppDriver {

	public static void main(String[] args) throws Exception {
		String mode = args[0];
		// The main thread is captured so that its stack can be inspected later, to tell when it
		// has entered the modal dialog.
		Thread main = Thread.currentThread();
		Thread t = new Thread(() -> {
			try {
				drive(mode, main);
			} catch (Throwable e) {
				e.printStackTrace();
				// Exit status 3 makes the parent's check for status 0 fail, and System.exit ends
				// the process even while the program's windows are open.
				System.exit(3);
			}
		});
		// As a daemon, this thread does not keep the JVM alive once the program has quit by itself
		// in "save" mode.
		t.setDaemon(true);
		t.start();
		// The program runs on this thread, and its chooser dialog blocks here until it is
		// cancelled.
		GProjector.main();
	}

	private static void drive(String mode, Thread main) throws Exception {
		Window splash = waitFor(() -> showing(GpAboutFrame.class));
		out("splash=" + (splash != null));
		JFileChooser chooser = waitFor(() -> inDialog(JFileChooser.class));
		// The splash must already be hidden when the chooser appears.
		out("dialog=" + (chooser != null) + " splashHidden=" + !splash.isVisible());
		// The program shows the chooser from its main thread; a cancel that comes before that
		// thread enters the dialog's modal loop would leave the loop waiting for ever.
		waitFor(() -> java.util.Arrays.stream(main.getStackTrace())
				.anyMatch(f -> f.getMethodName().equals("enter") && f.getClassName().contains("WaitDispatchSupport"))
				? Boolean.TRUE : null);
		SwingUtilities.invokeLater(chooser::cancelSelection);
		GpMapFrame frame = waitFor(() -> showing(GpMapFrame.class));

		// The settings are read on the event thread, after the map window is showing.
		SwingUtilities.invokeAndWait(() -> {
			Hashtable<String, Object> s = frame.getMap().getSettings();
			out("proj=" + s.get("map:proj.name"));
			out("lon0=" + s.get("map:proj.lon0"));
			out("lat0=" + s.get("map:proj.lat0"));
			out("xparam1=" + s.get(GpParameterKeys.PROJ_XPARAM[0]));
			out("overlay1=" + s.get(GpParameterKeys.OVERLAY_NAME[0]));
			out("grid=" + s.get("map:grid.style") + "," + s.get("map:grid.weight"));
		});
		if (mode.equals("start")) {
			// The program would otherwise keep running, so "start" mode ends the process itself
			// after reporting.
			System.exit(0);
		}

		SwingUtilities.invokeAndWait(() -> {
			// The first text field is the centre longitude, and postActionEvent commits the typed
			// value as Enter would. The first ProjDoubleComponent is the value reported as
			// xparam1.
			all(frame, GpProjectionComboBox.class).get(0).setSelectionByName("Equirectangular Regional");
			JTextField lon = all(frame, JTextField.class).get(0);
			lon.setText("30");
			lon.postActionEvent();
			all(frame, ProjDoubleComponent.class).get(0).setValue(100);
			// The defaults are saved before the window is closed, so the next start can load them.
			menuItem(frame, "save-settings-as-defaults").doClick();
			// This sends the same event as the user closing the window; the program must then end
			// by itself, or runProgram times out.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
		out("closed");
	}

	private static void out(String s) {
		// Flushing after each line makes sure it reaches the parent's reader even if System.exit
		// follows at once.
		System.out.println(s);
		System.out.flush();
	}
}
