/*
 * Paints enabled label text twice. It first draws it in a translucent white one pixel lower, then
 * in the label's foreground at its own place, so the light copy shows as a line below the glyphs.
 * Disabled text keeps BasicLabelUI's painting.
 */
package gov.nasa.giss.ui.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

/**
Label UI that paints enabled text "emphasized", as in macOS table headers:
a light one-pixel shadow under the text makes it look engraved.
*/
public class EmphasizedLabelUI extends BasicLabelUI {

	/**
	 * An alpha of 160 out of 255 lets the background partly show through the shadow.
	 */
	private static final Color SHADOW_COLOR = new Color(255, 255, 255, 160);

	/**
	 * Returns a new UI for a label. The return type is a LabelUI, so the result can be passed to
	 * JLabel.setUI.
	 */
	public static EmphasizedLabelUI createUI(JComponent c) {
		return new EmphasizedLabelUI();
	}

	@Override
	protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {
		int mnemIndex = l.getDisplayedMnemonicIndex();
		g.setColor(SHADOW_COLOR);
		// The shadow is drawn first so the foreground pass covers it, and the mnemonic underline
		// is drawn in both passes.
		BasicGraphicsUtils.drawStringUnderlineCharAt(l, (Graphics2D) g, s, mnemIndex, textX, textY + 1);
		g.setColor(l.getForeground());
		BasicGraphicsUtils.drawStringUnderlineCharAt(l, (Graphics2D) g, s, mnemIndex, textX, textY);
	}
}
