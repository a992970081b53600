/*
 * Checks that PaperSize.matching finds a size by name or description regardless of case, returns
 * null for an unknown or null text, and that A4 reports 842 from widthPts.
 */
package gov.nasa.giss.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PaperSizeTest {

	@Test
	void matchingFindsSizeByNameOrDescription() {
		// The preferences store "letter"; the print dialog shows descriptions.
		assertEquals(PaperSize.LETTER, PaperSize.matching("letter"));
		assertEquals(PaperSize.ANSI_A, PaperSize.matching("ANSI_A"));
		assertEquals(PaperSize.ARCH_E1, PaperSize.matching("arch e1"));
		assertEquals(842, PaperSize.matching("A4").widthPts());
		assertNull(PaperSize.matching("Tabloid"));
		assertNull(PaperSize.matching(null));
	}
}
