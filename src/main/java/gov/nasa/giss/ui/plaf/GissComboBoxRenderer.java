/*
 * Renders each combo box list row as the basic combo renderer does, with an empty border of 6
 * pixels left and right and 1 above and below.
 */
package gov.nasa.giss.ui.plaf;

import javax.swing.BorderFactory;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * List cell renderer of combo boxes that use GissComboBoxUI: a label with a
 * little more room on the left and right than the basic renderer.
 */
public class GissComboBoxRenderer extends BasicComboBoxRenderer {

	public GissComboBoxRenderer() {
		super();
		setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 6));
	}
}
