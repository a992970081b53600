/*
 * Checks ColorCombo's colour selection. A colour found in the palette selects that entry; a colour
 * outside it is appended once as an extra entry. Every selection, by colour or by index, fires a
 * SELECTED item event that reports the new colour.
 */
package gov.nasa.giss.ui.color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ColorComboTest {

	@Test
	void picksPaletteColoursAndKeepsOthersAsExtraEntries() {
		ColorCombo grays = new ColorCombo(PaletteType.GRAYSCALE);
		int n = grays.getItemCount();
		// The default map background is a palette gray
		grays.setSelectedColor(new Color(223, 223, 223));
		assertEquals(new Color(223, 223, 223), grays.getSelectedColor());
		// No entry is added for a palette colour, so the count stays n.
		assertEquals(n, grays.getItemCount());

		ColorCombo rainbow = new ColorCombo(PaletteType.RAINBOW);
		List<Color> picked = new ArrayList<>();
		rainbow.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) picked.add(rainbow.getSelectedColor());
		});
		rainbow.setSelectedColor(Color.WHITE);
		rainbow.setSelectedIndex(2);
		assertEquals(List.of(Color.WHITE, PaletteType.RAINBOW.getColors()[2]), picked);

		// A stored colour outside the palette is appended once and selected
		Color odd = new Color(12, 34, 56);
		n = rainbow.getItemCount();
		rainbow.setSelectedColor(odd);
		rainbow.setSelectedColor(Color.BLACK);
		// A new Color equal to odd matches the entry already appended, so the count grows by one
		// only.
		rainbow.setSelectedColor(new Color(12, 34, 56));
		assertEquals(odd, rainbow.getSelectedColor());
		assertEquals(n + 1, rainbow.getItemCount());
	}
}
