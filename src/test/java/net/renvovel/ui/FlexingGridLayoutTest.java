/*
 * Checks FlexingGridLayout by placing fixed-size panels in FGConstraint cells, then comparing the
 * preferred size and the laid-out bounds. One test shows column weights sharing out extra width
 * and right alignment. The other shows that a span running past a shrunk grid adds nothing.
 */
package net.renvovel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;
import javax.swing.JPanel;
import org.junit.jupiter.api.Test;

class FlexingGridLayoutTest {

	/**
	 * Preferred and minimum sizes are set equal, so the layout sees one size whichever it asks
	 * for.
	 */
	private static JPanel box(int w, int h) {
		JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(w, h));
		p.setMinimumSize(new Dimension(w, h));
		return p;
	}

	@Test
	void laysOutPanelByConstraints() {
		// From the numbers below: a width of 105 = 40+60+5 gives a horizontal gap of 5, and a
		// height of 53 = 20+30+3 gives a vertical gap of 3.
		FlexingGridLayout layout = new FlexingGridLayout(2, 2, 5, 3);
		layout.setColumnWeight(0, 1f);
		layout.setColumnWeight(1, 3f);
		JPanel panel = new JPanel(layout);
		JPanel a = box(40, 20);
		JPanel b = box(60, 10);
		JPanel c = box(50, 30);
		panel.add(a, new FGConstraint(0, 0));
		panel.add(b, new FGConstraint(1, 0, FGConstraint.RIGHT));
		panel.add(c, new FGConstraint(0, 1, 2, 1, true));

		// Columns 40 and 60, rows 20 and 30, plus one gap each way.
		assertEquals(new Dimension(105, 53), panel.getPreferredSize());

		panel.setSize(105, 53);
		panel.doLayout();
		assertEquals(new Rectangle(0, 0, 40, 20), a.getBounds());
		// b starts at column 1, x 45 = 40+5, and sits at y 5, halfway down the 20-high row.
		assertEquals(new Rectangle(45, 5, 60, 10), b.getBounds());
		// c spans both columns with fill on, so it takes the full 105, starting at y 23 = 20+3.
		assertEquals(new Rectangle(0, 23, 105, 30), c.getBounds());

		// 100 spare pixels go 25 to column 0 and 75 to column 1.
		panel.setSize(205, 53);
		panel.doLayout();
		assertEquals(new Rectangle(0, 0, 40, 20), a.getBounds());
		// Worked: column 0 widens to 65, so column 1 starts at 70 and is 135 wide; right-aligned,
		// b sits at 70+135−60 = 145.
		assertEquals(new Rectangle(145, 5, 60, 10), b.getBounds());
		assertEquals(new Rectangle(0, 23, 205, 30), c.getBounds());
	}

	@Test
	void spanPastShrunkGridIsMeasuredWithoutGrowingColumns() {
		FlexingGridLayout layout = new FlexingGridLayout(3, 1, 5, 3);
		JPanel panel = new JPanel(layout);
		panel.add(box(40, 20), new FGConstraint(0, 0));
		panel.add(box(500, 20), new FGConstraint(1, 0, 2, 1, true));
		// After shrinking to two columns, the span from column 1 reaches a missing column 2; the
		// expected 45 is column 0's 40 plus one gap of 5.
		layout.setGridSize(2, 1);

		// The span runs past the last column, so it counts as allocated and adds nothing.
		assertEquals(new Dimension(45, 20), panel.getPreferredSize());
	}
}
