/*
 * Checks that IntSpinner, built from value, minimum, maximum and step, clamps values outside the
 * range to the nearest bound, including the initial value; that it stores an Integer even when
 * given a Double; that it reports no next value at the maximum; and that it fires change events
 * with itself as the source.
 */
package gov.nasa.giss.ui.spinner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IntSpinnerTest {

	@Test
	void valueStaysWithinBounds() {
		IntSpinner s = new IntSpinner(75, 0, 100, 1);
		List<Object> sources = new ArrayList<>();
		s.addChangeListener(e -> sources.add(e.getSource()));
		assertEquals(75, s.getIntValue());
		// A stored preference out of range is clamped
		s.setValue(150);
		assertEquals(100, s.getIntValue());
		assertNull(s.getNextValue());
		s.setValue(Double.valueOf(-3.4));
		assertEquals(0, s.getIntValue());
		assertEquals(Integer.class, s.getValue().getClass());
		assertSame(s, sources.get(0));
		assertEquals(5, new IntSpinner(-20, 5, 300, 1).getIntValue());
	}
}
