/*
 * Wraps BasicComboPopup and uses its list's selection as a highlight. show opens the popup and
 * then highlights a row. highlight selects and scrolls to a row of the popup's list, or clears
 * that selection when the row is out of range.
 */
package gov.nasa.giss.ui.plaf;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Combo box popup for GissComboBoxUI. Type-ahead opens it with the matching
 * row highlighted, or moves the highlight while it is open; neither changes
 * the combo box's selected item.
 */
public class GissComboPopup extends BasicComboPopup {

	/**
	 * Creates popup.
	 * @param combo combo box of any element type
	 */
	@SuppressWarnings("unchecked")
	public GissComboPopup(JComboBox<?> combo) {
		// BasicComboPopup takes a JComboBox of Object, so the wildcard combo box is cast without a
		// check.
		super((JComboBox<Object>) combo);
	}

	/**
	 * Opens the popup with a row highlighted and scrolled into view.
	 * @param index list row to highlight; out of range rows highlight nothing
	 */
	public void show(int index) {
		show();
		highlight(index);
	}

	/**
	 * Moves the highlight to a row and scrolls it into view.
	 * @param index list row to highlight; out of range rows clear the highlight
	 */
	public void highlight(int index) {
		// Checked against the list model size, so -1 or a row equal to the size clears the
		// highlight instead of reaching the list as an invalid index.
		if ((index < 0) || (index >= list.getModel().getSize())) {
			list.clearSelection();
			return;
		}
		list.setSelectedIndex(index);
		list.ensureIndexIsVisible(index);
	}
}
