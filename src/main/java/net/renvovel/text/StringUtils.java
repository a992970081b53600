package net.renvovel.text;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public final class StringUtils {
	
	// FLOATER
	public static float parseFloat(String fs) throws NumberFormatException {
		return (float) parseDouble(fs);
	}
	
	// DOUBLE
	public static double parseDouble(String d) throws NumberFormatException {
	/*
	 * Parse strings that *look like* numbers.
	 * Ultimately, the overall string must be
	 * number -or- number-and-exponent-notation.
	 * Give it some loose leeway:
	 *   * whitespace is ignored
	 *   * the grouping separator of the user's locale is ignored
	 * 
	 * Parseable strings:
	 *   * all parseable by NumberFormat.getNumberInstance().parse(d)
	 *   * all parseable by Double.parseDouble(d)
	 *     * NaN, +/- Infinity, etc
	 */
		String ddd;
		int eindex, eindex0;
		double base, exponent;

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		String groupSep = Character.toString(symbols.getGroupingSeparator());

		String dd = d.replaceAll("\\s", "");
		ddd = dd.replaceAll("\\" + groupSep, "");
		/*
		 * Remove whitespace & whatever the locale thinks of as grouping numeric separators.
		 * e.g. with ',' as grouping separator, "1 234,567.8" -> "1234567.8"
		 */
		if (ddd.length() == 0)
			throw new NumberFormatException("String does not look like a numeric text value");
		// Only the first 'e' or 'E' splits the text. The part before it is parsed recursively, and
		// the part after must be an integer: "1.5e+3" gives 1.5 × 10^3 = 1500.0.
		eindex = ddd.toLowerCase().indexOf('e');
		if (eindex > -1) {
			eindex0 = eindex;
			// Rejects an 'e' at the start ("e5") or the end ("5e"); the check below also rejects a
			// bare trailing '+' ("5e+").
			if (++eindex == 1 || eindex == ddd.length()) {
				throw new NumberFormatException("E notation in unexpected place.");
			}
			if (ddd.substring(eindex, eindex + 1).equals("+")) {
				eindex++;
			}
			if (eindex == ddd.length()) {
				throw new NumberFormatException("E notation in unexpected place.");
			}
			exponent = 0.0D;
			try {
				exponent = Integer.parseInt(ddd.substring(eindex));
			} catch (Exception exc) {
				throw new NumberFormatException("Could not parse apparent exponent in " + ddd);
			}
			base = parseDouble(ddd.substring(0, eindex0));
			return (base * Math.pow(10.0D, exponent));
		}

		// Without an exponent, the locale parser gets dd, which still holds grouping separators.
		// Double.parseDouble on ddd is tried only if that throws.
		try {
			NumberFormat nfi = NumberFormat.getNumberInstance();
			return nfi.parse(dd).doubleValue();
		} catch (Exception exc) {
			try {
				return Double.parseDouble(ddd);
			} catch (Exception exc2) {
				throw new NumberFormatException("String does not look like a numeric text value");
			}
		}
	}

	// CONSTRUCTOR
    private StringUtils() {}	
}
