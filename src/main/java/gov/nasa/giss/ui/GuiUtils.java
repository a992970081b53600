/*
 * Stateless static helpers for Swing windows, painting, sizing, screens, drag and drop, and
 * dialogs. Several of them recurse through a container's current children, so components added
 * later are not covered. The screen helpers share one lookup that prefers the focused window, then
 * the mouse's screen, then the default screen, and returns null when headless.
 */
package gov.nasa.giss.ui;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.synth.SynthLookAndFeel;

/**
GuiUtils holds static helpers for Swing components: window lookup and focus,
size variants, label alignment, screen bounds, drop targets, messages and
borders.
*/
public final class GuiUtils
{
	/** Client property read by the Mac and Nimbus look and feels for control sizes. */
	public final static String SIZE_VARIANT_KEY = "JComponent.sizeVariant";

	/** Opacity of painting in a disabled component. */
	private final static float DISABLED_ALPHA = 0.4f;

	private GuiUtils() {}

	/**
	Returns the window that contains a component.
	@param c Component
	@return Window ancestor, or null if there is none
	*/
	public static Window getParentWindow(Component c)
	{
		// A Window is its own window, so it is returned as is rather than looking for an ancestor
		// above it.
		if (c == null) return null;
		if (c instanceof Window) return (Window)c;
		return SwingUtilities.getWindowAncestor(c);
	}

	/**
	Returns true if the window that contains a component is the focused
	window.
	@param c Component
	@return false if c has no window or its window is not focused
	*/
	public static boolean isParentWindowFocused(Component c)
	{
		Window w = getParentWindow(c);
		// Callers can pass null or a component that is not yet in a window and get false.
		return (w != null) && w.isFocused();
	}

	/**
	Makes the painting that follows look disabled when the component is
	disabled, by painting it partly transparent. Does nothing for an enabled
	component.
	@param g2 Graphics the component paints with
	@param c Component being painted
	*/
	public static void updateGraphicsIfDisabled(Graphics2D g2, JComponent c)
	{
		if (c.isEnabled()) return;
		// The composite stays on g2 for everything painted with it afterwards. Painting should
		// therefore use a Graphics copy that is disposed at the end.
		g2.setComposite(
			AlphaComposite.getInstance(AlphaComposite.SRC_OVER, DISABLED_ALPHA));
	}

	/**
	Sets the "small" size variant on a component and all its descendants.
	@param c Component or container
	*/
	public static void setSizeSmall(JComponent c)
	{
		setSizeVariant(c, "small");
	}

	/**
	Sets the "mini" size variant on a component and all its descendants.
	@param c Component or container
	*/
	public static void setSizeMini(JComponent c)
	{
		setSizeVariant(c, "mini");
	}

	/**
	 * Every JComponent is also a Container, so a component gets its own variant and then its
	 * children are visited. Plain AWT components are only descended into.
	 */
	private static void setSizeVariant(Component c, String variant)
	{
		if (c instanceof JComponent)
		{
			JComponent jc = (JComponent)c;
			// The previous value decides below whether the UI must be installed again. Setting the
			// same variant twice skips that work.
			Object old = jc.getClientProperty(SIZE_VARIANT_KEY);
			jc.putClientProperty(SIZE_VARIANT_KEY, variant);
			// Synth (Nimbus) reads the variant only when a UI installs its style, so the UI in
			// place, a custom one too, is installed again; children it adds are reached below.
			if (!variant.equals(old) && (jc.getUI() != null)
				&& (UIManager.getLookAndFeel() instanceof SynthLookAndFeel))
			{
				jc.getUI().uninstallUI(jc);
				jc.getUI().installUI(jc);
				jc.revalidate();
				jc.repaint();
			}
		}
		// The recursion covers only the children present now. Components added later keep their
		// own size variant.
		if (c instanceof Container)
		{
			for (Component cc : ((Container)c).getComponents())
			{
				setSizeVariant(cc, variant);
			}
		}
	}

	/**
	Gives every label the largest preferred width among them, so that rows
	starting with these labels line up. Heights are kept.
	@param labels Labels to match
	*/
	public static void matchLabelWidths(JLabel... labels)
	{
		// Nulls are skipped in both passes. With no non-null labels, nothing is changed. Preferred
		// widths of 40, 55 and 62 make all three labels 62 wide.
		int width = 0;
		for (JLabel label : labels)
		{
			if (label != null)
				width = Math.max(width, label.getPreferredSize().width);
		}
		for (JLabel label : labels)
		{
			if (label == null) continue;
			// Each label keeps its own current preferred height. Minimum and maximum are fixed
			// too, so a BoxLayout neither stretches nor squeezes the matched width.
			int height = label.getPreferredSize().height;
			Dimension d = new Dimension(width, height);
			label.setPreferredSize(d);
			label.setMinimumSize(d);
			label.setMaximumSize(d);
		}
	}

	/**
	Returns the bounds of the screen in use: the screen of the focused window,
	else the screen under the mouse, else the default screen.
	@return Screen bounds, or null when there is no screen
	*/
	public static Rectangle getActiveScreenBounds()
	{
		GraphicsConfiguration gc = getActiveGraphicsConfiguration();
		return (gc == null) ? null : gc.getBounds();
	}

	/**
	Returns the insets (menu bar, task bar) of the screen in use.
	@return Screen insets; all zero when there is no screen
	*/
	public static Insets getActiveScreenInsets()
	{
		GraphicsConfiguration gc = getActiveGraphicsConfiguration();
		// With no screen, zero insets let callers subtract without a null check.
		if (gc == null) return new Insets(0, 0, 0, 0);
		return Toolkit.getDefaultToolkit().getScreenInsets(gc);
	}

	private static GraphicsConfiguration getActiveGraphicsConfiguration()
	{
		// A headless environment has no screens, so null flows to both public callers.
		if (GraphicsEnvironment.isHeadless()) return null;

		// The active window's configuration tells which screen it sits on. A window that is not
		// yet shown can have none, so that case falls through.
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (w != null && w.getGraphicsConfiguration() != null)
			return w.getGraphicsConfiguration();

		// getPointerInfo can return null, for example when there is no mouse, so the default
		// screen is the last resort.
		PointerInfo pi = MouseInfo.getPointerInfo();
		if (pi != null && pi.getDevice() != null)
			return pi.getDevice().getDefaultConfiguration();

		return GraphicsEnvironment.getLocalGraphicsEnvironment()
			.getDefaultScreenDevice().getDefaultConfiguration();
	}

	/**
	Makes a component and all its descendants drop targets that pass their
	events to one listener, so a drop anywhere over the component reaches it.
	@param root Component or container
	@param l Listener for all drops
	*/
	public static void makeRecursiveDropTarget(Component root, DropTargetListener l)
	{
		if (root == null) return;
		// Constructing an active DropTarget installs it on the component, so it need not be kept.
		// The walk reaches only children present at this call.
		new DropTarget(root, DnDConstants.ACTION_COPY_OR_MOVE, l, true);
		if (root instanceof Container)
		{
			for (Component c : ((Container)root).getComponents())
			{
				makeRecursiveDropTarget(c, l);
			}
		}
	}

	/**
	Shows an error message dialog later on the event thread, so the caller
	finishes its own work (such as restoring the cursor) first.
	@param parent Component the dialog is centred on
	@param title Dialog title
	@param message Message; may contain line breaks
	*/
	public static void showSlowMessage(
		final Component parent, final String title, final String message)
	{
		// The dialog is queued behind the events already pending, so the current handler returns
		// first. parent, title and message are captured as given.
		SwingUtilities.invokeLater(() ->
			JOptionPane.showMessageDialog(
				parent, message, title, JOptionPane.ERROR_MESSAGE));
	}

	/**
	Creates the right-aligned Cancel and OK buttons of a dialog. OK becomes the
	dialog's default button, and Escape does what Cancel does.
	@param dialog Dialog the buttons are for
	@param ok Run when OK is pressed
	@param cancel Run when Cancel or Escape is pressed
	@return Panel holding the buttons
	*/
	public static JPanel createOkCancelButtons(JDialog dialog, Runnable ok, Runnable cancel)
	{
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> cancel.run());
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> ok.run());
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);
		// Enter presses OK anywhere in the dialog's root pane.
		dialog.getRootPane().setDefaultButton(okButton);
		// Escape is bound on the root pane for the whole focused window, so it runs cancel
		// whichever control has focus.
		dialog.getRootPane().registerKeyboardAction(e -> cancel.run(),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		return buttonPanel;
	}

	/**
	Creates a titled border with padding inside it.
	@param title Border title
	@return Compound border
	*/
	public static Border createPaddedTitleBorder(String title)
	{
		// The empty border adds 4 pixels above the content and 8 on the left, bottom and right,
		// inside the title line.
		return BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(title),
			BorderFactory.createEmptyBorder(4, 8, 8, 8));
	}
}
