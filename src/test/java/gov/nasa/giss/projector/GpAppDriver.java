package gov.nasa.giss.projector;

import gov.nasa.giss.map.proj.ui.ProjDoubleComponent;
import gov.nasa.giss.projector.about.GpAboutFrame;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.ui.GpProjectionComboBox;
import gov.nasa.giss.projector.util.GpParameterKeys;
import gov.nasa.giss.projector.util.GpProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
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
		Thread t = new Thread(() -> {
			try {
				drive(mode);
			} catch (Throwable e) {
				e.printStackTrace();
				System.exit(3);
			}
		});
		t.setDaemon(true);
		t.start();
		GProjector.main();
	}

	private static void drive(String mode) throws Exception {
		Window splash = waitFor(() -> window(GpAboutFrame.class));
		out("splash=" + (splash != null));
		JFileChooser chooser = waitFor(GpAppDriver::openChooser);
		out("dialog=" + (chooser != null) + " splashHidden=" + !splash.isVisible());
		SwingUtilities.invokeLater(chooser::cancelSelection);
		GpMapFrame frame = (GpMapFrame) waitFor(() -> window(GpMapFrame.class));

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
			System.exit(0);
		}

		SwingUtilities.invokeAndWait(() -> {
			first(frame, GpProjectionComboBox.class).setSelectionByName("Equirectangular Regional");
			JTextField lon = first(frame, JTextField.class);
			lon.setText("30");
			lon.postActionEvent();
			first(frame, ProjDoubleComponent.class).setValue(100);
			menuItem(frame, GpProperties.MENU_PROPS.getString("save-settings-as-defaults")).doClick();
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
		out("closed");
	}

	private static void out(String s) {
		System.out.println(s);
		System.out.flush();
	}

	private static <T> T waitFor(Supplier<T> s) throws Exception {
		for (int i = 0; i < 600; i++) {
			AtomicReference<T> r = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> r.set(s.get()));
			if (r.get() != null)
				return r.get();
			Thread.sleep(50);
		}
		return null;
	}

	private static Window window(Class<?> type) {
		for (Frame f : Frame.getFrames())
			if (type.isInstance(f) && f.isShowing())
				return f;
		return null;
	}

	private static JFileChooser openChooser() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return first((JDialog) w, JFileChooser.class);
		return null;
	}

	private static <T> T first(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T t = first((Container) c, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	private static JMenuItem menuItem(GpMapFrame frame, String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu m = frame.getJMenuBar().getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++)
				if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
					return m.getItem(j);
		}
		throw new IllegalStateException("No menu item " + text);
	}
}
