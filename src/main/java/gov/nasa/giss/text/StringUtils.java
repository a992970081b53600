/*
 * Thin static wrappers that pass the text unchanged to the same-named class in another package and
 * return its result, so code here has one entry point for number parsing. The private constructor
 * keeps the class from being instantiated.
 */
package gov.nasa.giss.text;

/**
 * Parses strings that look like numbers, in the user's locale or in
 * plain Java notation, with or without an exponent.
 * The parsing itself is done by {@link net.renvovel.text.StringUtils}.
 */
public final class StringUtils {

   /**
    * Parses a float; see {@link #parseDouble(String)}.
    * @param fs Text to parse
    * @return The value
    * @throws NumberFormatException if the text is not a number
    */
   public static float parseFloat(String fs) throws NumberFormatException {
      return net.renvovel.text.StringUtils.parseFloat(fs);
   }

   /**
    * Parses a double. Whitespace and the locale's grouping separator are
    * ignored; the locale's decimal separator, Java notation and an
    * exponent such as "1.5e-05" are accepted.
    * @param d Text to parse
    * @return The value
    * @throws NumberFormatException if the text is not a number
    */
   public static double parseDouble(String d) throws NumberFormatException {
      return net.renvovel.text.StringUtils.parseDouble(d);
   }

   private StringUtils() {}
}
