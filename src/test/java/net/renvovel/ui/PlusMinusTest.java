/*
 * Checks that PlusMinus reports each button click as an ActionEvent whose id is the button's
 * constant, and that a disabled button fires nothing, so the first MINUS click is dropped.
 */
package net.renvovel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlusMinusTest {

	@Test
	void buttonsFireTheirIdsOnlyWhileEnabled() {
		PlusMinus pm = new PlusMinus();
		List<Integer> ids = new ArrayList<>();
		pm.addActionListener(e -> ids.add(e.getID()));
		pm.setIconEnabled(PlusMinus.MINUS, false);
		pm.doClick(PlusMinus.MINUS);
		pm.doClick(PlusMinus.PLUS);
		pm.setIconEnabled(PlusMinus.MINUS, true);
		pm.doClick(PlusMinus.MINUS);
		assertEquals(List.of(PlusMinus.PLUS, PlusMinus.MINUS), ids);
	}
}
