/*
 * Lays out two icon buttons side by side and turns their clicks into ActionEvents fired from this
 * component, so listeners see the strip as the source and tell the buttons apart by the event id.
 * Each button's own listener calls fireAction with its id and the click's modifiers, and
 * fireAction walks the listeners kept in the inherited listenerList through addActionListener.
 * Callers name a button only by PLUS or MINUS, which getButton maps to the two fields; any other
 * id is quietly ignored.
 */
package net.renvovel.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Pair of small buttons, plus and minus, as under a list to add or remove its entries. A click
 * fires an ActionEvent whose id is PLUS (2000) or MINUS (2001).
 */
public class PlusMinus extends JComponent {

	public static final int PLUS = 2000;
	public static final int MINUS = 2001;

	private final JButton plus_;
	private final JButton minus_;

	public PlusMinus() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// The second argument is the segment position, so plus is drawn as the first segment of
		// the pair and minus as the last.
		plus_ = createButton(PLUS, "first");
		minus_ = createButton(MINUS, "last");
		plus_.setToolTipText("Add");
		minus_.setToolTipText("Remove");
		add(plus_);
		add(minus_);
	}

	private JButton createButton(final int id, String position) {
		JButton b = new JButton(new Glyph(id == PLUS));
		b.setMargin(new Insets(2, 4, 2, 4));
		// Not focusable, so a click leaves keyboard focus on whatever component had it.
		b.setFocusable(false);
		// Segmented look on the Mac; ignored elsewhere.
		b.putClientProperty("JButton.buttonType", "segmentedGradient");
		b.putClientProperty("JButton.segmentPosition", position);
		// The lambda captures the id, so both buttons share one fireAction path, and the modifiers
		// pass through unchanged: a shift-click keeps its shift mask in the event listeners
		// receive.
		b.addActionListener(e -> fireAction(id, e.getModifiers()));
		return b;
	}

	/**
	 * Enables or disables a button.
	 * @param id PLUS or MINUS; other ids are ignored
	 */
	public void setIconEnabled(int id, boolean enabled) {
		JButton b = getButton(id);
		if (b != null) {
			b.setEnabled(enabled);
		}
	}

	public boolean isIconEnabled(int id) {
		JButton b = getButton(id);
		// An unknown id reads as disabled rather than failing.
		return (b != null) && b.isEnabled();
	}

	private JButton getButton(int id) {
		if (id == PLUS) {
			return plus_;
		}
		if (id == MINUS) {
			return minus_;
		}
		return null;
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	/**
	 * Simulates a click on a button; a disabled button does nothing.
	 * @param id PLUS or MINUS
	 */
	public void doClick(int id) {
		JButton b = getButton(id);
		if (b != null) {
			// A press time of 0 skips the pause in which the button is shown pressed; the event
			// still goes through the button's listener and so through fireAction.
			b.doClick(0);
		}
	}

	protected void fireAction(int id, int modifiers) {
		// The command string is "plus" for PLUS and "minus" for any other id.
		ActionEvent e = new ActionEvent(this, id, (id == PLUS) ? "plus" : "minus", modifiers);
		for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
			l.actionPerformed(e);
		}
	}

	/**
	 * Plus or minus sign drawn in code, gray when its button is disabled.
	 */
	private static class Glyph implements Icon {
		private static final int SIZE = 9;
		private final boolean plus_;

		Glyph(boolean plus) {
			plus_ = plus;
		}

		public int getIconWidth() {
			return SIZE;
		}

		public int getIconHeight() {
			return SIZE;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Paints on a copy of the graphics so the color and stroke set here do not carry into
			// the button's later painting; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			// The component passed in is the button, so disabling it through setIconEnabled greys
			// the glyph without swapping icons.
			g2.setColor(c.isEnabled() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g2.setStroke(new BasicStroke(2f));
			// With SIZE 9, mid is 4: the bar runs from x to x+8 at y+4, and the plus adds a bar
			// from y to y+8 at x+4, crossing at the centre pixel.
			int mid = SIZE / 2;
			g2.drawLine(x, y + mid, x + SIZE - 1, y + mid);
			if (plus_) {
				g2.drawLine(x + mid, y, x + mid, y + SIZE - 1);
			}
			g2.dispose();
		}
	}
}
