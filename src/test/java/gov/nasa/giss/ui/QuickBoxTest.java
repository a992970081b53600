/*
 * Checks QuickBox's factory methods, which lay out a row of components flush left, centred or
 * flush right, and GuiUtils.setSizeSmall, which shrinks the fonts of components under a container.
 * Layout is checked in a 400-pixel panel that is never shown. The font check runs under Nimbus on
 * the Swing thread through SwingTestSupport.run and restores the previous look and feel
 * afterwards.
 */
package gov.nasa.giss.ui;

import static gov.nasa.giss.SwingTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.jupiter.api.Test;

class QuickBoxTest {

	/**
	 * Fixing both preferred and maximum size at 50 by 20 keeps the boxes from stretching the
	 * labels, which makes the x positions exact.
	 */
	private static JLabel fixed(String s) {
		JLabel l = new JLabel(s);
		Dimension d = new Dimension(50, 20);
		l.setPreferredSize(d);
		l.setMaximumSize(d);
		return l;
	}

	@Test
	void rowsLineUpLeftCentreAndRight() {
		JLabel left = fixed("W");
		JLabel centre = fixed("N");
		JLabel right = fixed("E");
		QuickBox leftBox = QuickBox.createLeftBox(left, Box.createHorizontalStrut(12), fixed("x"));
		QuickBox centreBox = QuickBox.createCenterBox(centre);
		QuickBox rightBox = QuickBox.createRightBox(right);
		JPanel p = new JPanel(new GridLayout(3, 1));
		p.add(leftBox);
		p.add(centreBox);
		p.add(rightBox);
		p.setSize(400, 60);
		// Not displayable, so each level is laid out by hand
		p.doLayout();
		leftBox.doLayout();
		centreBox.doLayout();
		rightBox.doLayout();

		assertEquals(0, left.getX());
		// The third component starts after the 50-pixel label and the 12-pixel strut: 50 + 12 =
		// 62.
		assertEquals(62, leftBox.getComponent(2).getX());
		// A centred 50-pixel label in 400 pixels starts at (400 - 50) / 2 = 175.
		assertEquals(175, centre.getX());
		assertEquals(400, right.getX() + right.getWidth());
	}

	@Test
	void smallSizeTakesEffectAtOnceUnderNimbus() throws Exception {
		LookAndFeel laf = UIManager.getLookAndFeel();
		UIManager.setLookAndFeel(new NimbusLookAndFeel());
		try {
			run(() -> {
				// normal is never added to the panel, so it keeps the regular font for comparison.
				JCheckBox normal = new JCheckBox("Margins");
				JCheckBox small = new JCheckBox("Margins");
				JPanel p = new JPanel();
				p.add(small);
				GuiUtils.setSizeSmall(p);
				// Before, Nimbus used the small font only once the box left its plain state
				assertTrue(small.getFont().getSize2D() < normal.getFont().getSize2D());
			});
		} finally {
			UIManager.setLookAndFeel(laf);
		}
	}
}
