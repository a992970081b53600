/*
 * Checks that PrintfFormat's %g output gives C-style significant digits and that
 * StringUtils.parseDouble reads each result back to a value that formats to the same text.
 * checkAll holds the shared cases and runs twice: once under the default locale and once under a
 * German default. Expected strings are therefore written with '.' and converted by loc before
 * comparison. The German run puts the previous default back in a finally block, so later tests see
 * the locale unchanged.
 */
package gov.nasa.giss.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class PrintfFormatTest {

   // Expected text written with '.', shown with the default locale's decimal separator.
   private static String loc(String s) {
      // Only '.' is replaced, so expected strings must contain no grouping marks; signs and the
      // exponent 'e' pass through as they are.
      return s.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
   }

   /**
    * The read-back check compares text with text rather than doubles, so digits lost to rounding,
    * such as -74.0059 shown as -74.006, cannot fail it.
    */
   private static void assertRoundTrip(PrintfFormat f, double v, String expected) {
      String text = f.sprintg(v);
      assertEquals(loc(expected), text);
      // Reading the text back gives a value that formats to the same text.
      assertEquals(text, f.sprintg(StringUtils.parseDouble(text)));
   }

   private static void checkAll() {
      assertEquals(loc("1235"), PrintfFormat.PFORMAT_4G.sprintg(1234.56f));
      // An exact tie rounds to even, as C does.
      assertEquals(loc("1234"), PrintfFormat.PFORMAT_4G.sprintg(1234.5f));
      assertRoundTrip(PrintfFormat.PFORMAT_4G, 0.5, "0.5");
      PrintfFormat g5 = new PrintfFormat("%.5g");
      assertRoundTrip(g5, -74.0059, "-74.006");
      // %g switches to exponent form when the exponent is below -4 or at least the precision:
      // 0.00001 has exponent -5, and 123456 has exponent 5 against precision 5.
      assertRoundTrip(g5, 0.00001, "1e-05");
      assertRoundTrip(g5, 123456, "1.2346e+05");
      assertRoundTrip(g5, 0, "0");
      PrintfFormat g7 = new PrintfFormat("%.7g");
      assertRoundTrip(g7, 1234567.89, "1234568");
      assertRoundTrip(g7, -0.000123456789, "-0.0001234568");
      PrintfFormat g10 = new PrintfFormat("%.10g");
      assertRoundTrip(g10, 40.71, "40.71");
      assertRoundTrip(g10, Math.PI * 1e6, "3141592.654");
      // Boxed values, as the prefs writer passes them; a Float keeps its own digits.
      assertEquals(loc("6.5"), g10.sprintg((Object) Float.valueOf(6.5f)));
      assertEquals(loc("0.1"), g10.sprintg((Object) Float.valueOf(0.1f)));
      assertEquals(loc("-74.01"), g10.sprintg((Object) Double.valueOf(-74.01)));
   }

   @Test
   void formatsSignificantDigitsAndReadsBack() {
      checkAll();
   }

   @Test
   void roundTripsWhereTheDecimalSeparatorIsAComma() {
      // In German '.' groups digits, so "40.71" would read back as 4071.
      Locale old = Locale.getDefault();
      try {
         Locale.setDefault(Locale.GERMANY);
         assertEquals("40,71", new PrintfFormat("%.10g").sprintg(40.71));
         // The round trips inside checkAll depend on parseDouble accepting the locale's comma.
         assertEquals(40.71, StringUtils.parseDouble("40,71"), 0);
         checkAll();
      } finally {
         Locale.setDefault(old);
      }
   }
}
