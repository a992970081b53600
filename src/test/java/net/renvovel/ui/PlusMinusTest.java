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
		pm.setIconEnabled(2001, false);
		pm.doClick(2001);
		pm.doClick(2000);
		pm.setIconEnabled(2001, true);
		pm.doClick(2001);
		assertEquals(List.of(2000, 2001), ids);
	}
}
