package gov.nasa.giss.graphics;

import java.awt.FontMetrics;

/**
 * Useful methods for working with text in user interface elements,
 * like trimming text to fit available width.
 */
public final class TextUtils {

   /**
    * Trims the provided string to fit within the limits of width
    * provided using the FontMetrics given.
    * @param s A string to trim that might be too long given the font
    * @param fm The font metrics used to measure the string width
    * @param maxlength The maximum pixel length to permit the string
    * @return Either the original string if it fit in the specified
    * width or truncated version with an appended ellipsis character
    * to represent the missing characters
    */
   public static String trimStringToFit(String s, FontMetrics fm, double maxlength) {
      // The cast truncates toward zero, so 99.9 becomes 99.
      return trimStringToFit(s, fm, (int)maxlength);
   }
   
   /**
    * Trims the provided string to fit within the limits of width
    * provided using the FontMetrics given.
    * @param s A string to trim that might be too long given the font
    * @param fm The font metrics used to measure the string width
    * @param maxlength The maximum pixel length to permit the string
    * @return Either the original string if it fit in the specified
    * width or truncated version with an appended ellipsis character
    * to represent the missing characters
    */
   public static String trimStringToFit(String s, FontMetrics fm, int maxlength) {
      // Null inputs and non-positive widths return s unchanged.
      if (s == null || fm == null) return s;
      if (maxlength <= 0) return s;
      String result = s;
      // Each pass drops two characters and appends one ellipsis, which also replaces the previous
      // ellipsis, so the text shrinks by one character per pass. For example, "abcdef" becomes
      // "abcd…" and then "abc…".
      while (fm.stringWidth(result) > maxlength) {
         // A single remaining character is returned even if it is still too wide, which ends the
         // loop.
         if (result.length() < 2) return result;
         int olength = result.length();
         result = result.substring(0,olength-2) + '\u2026';
      }
      return result;
   }
   
   /**
    * Private constructor; the class only offers static methods.
    */
   private TextUtils() {}
   
}
