/*
 * Checks GissComboBoxUI's type-ahead. Key presses sent straight to a shown combo open its popup
 * with the first item starting with the typed prefix highlighted, and Enter commits that item. The
 * combo is shown in a real frame on the Swing thread through SwingTestSupport.run, and the
 * AfterEach hook disposes of the frame.
 */
package gov.nasa.giss.ui.plaf;

import static gov.nasa.giss.SwingTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.ui.GuiUtils;

import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GissComboBoxUITest {

	private JFrame frame_;

	@AfterEach
	void close() throws Exception {
		run(() -> { if (frame_ != null) frame_.dispose(); });
	}

	private static void press(JComboBox<?> cb, int code, char c) {
		// Sends only a KEY_PRESSED with no modifiers and no KEY_TYPED after it, so the UI must act
		// on the press itself.
		cb.dispatchEvent(new KeyEvent(cb, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
	}

	@Test
	void typingOpensPopupAtMatchAndEnterSelectsIt() throws Exception {
		run(() -> {
			JComboBox<String> cb = new JComboBox<>(new String[] {"Alpha", "Beta", "Gamma", "Gemini", "Delta"});
			cb.setUI(new GissComboBoxUI());
			JPanel p = new JPanel();
			p.add(cb);
			// Size variants are set as Strings on every descendant
			GuiUtils.setSizeSmall(p);
			assertEquals("small", cb.getClientProperty("JComponent.sizeVariant"));
			frame_ = new JFrame();
			frame_.add(p);
			frame_.setSize(300, 300);
			frame_.setVisible(true);

			GissComboBoxUI ui = (GissComboBoxUI) cb.getUI();
			// The UI's first accessible child is its popup
			GissComboPopup popup = (GissComboPopup) ui.getAccessibleChild(cb, 0);
			JList<?> list = popup.getList();
			assertTrue(cb.getRenderer() instanceof GissComboBoxRenderer);

			// Typing opens the popup on the first match without changing the selection
			press(cb, KeyEvent.VK_G, 'g');
			assertTrue(cb.isPopupVisible());
			// 'g' first matches Gamma at index 2; the list highlight moves there, but the combo's
			// selection stays Alpha.
			assertEquals(2, list.getSelectedIndex());
			assertEquals("Alpha", cb.getSelectedItem());
			// More typing moves the highlight while the popup stays open
			press(cb, KeyEvent.VK_E, 'e');
			// The prefix is now "ge", which Gamma does not match, so Gemini at index 3 is
			// highlighted.
			assertEquals(3, list.getSelectedIndex());
			// Enter selects the highlighted item and closes the popup
			press(cb, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED);
			assertEquals("Gemini", cb.getSelectedItem());
			assertFalse(cb.isPopupVisible());
		});
	}
}
