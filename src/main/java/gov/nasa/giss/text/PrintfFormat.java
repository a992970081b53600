/*
 * Parses a C-style %g format once into a prefix, a precision, a case flag and a suffix, then
 * formats each value from its exact decimal value. BigDecimal rounds that value to the given
 * number of significant digits, and the exponent of the rounded value chooses fixed or scientific
 * notation. Trailing zeros are then removed, and the locale's decimal separator replaces the point
 * last. All fields are final, so one instance such as PFORMAT_4G can serve any number of calls.
 */
package gov.nasa.giss.text;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats numbers the way C's printf does for the {@code %g} conversion:
 * {@code %.Ng} gives N significant digits, in fixed notation unless the
 * decimal exponent is below -4 or at least N, with trailing zeros (and a
 * bare decimal point) removed. So {@code %.5g} gives "1.5" for 1.5,
 * "-74.006" for -74.0059 and "1e-05" for 0.00001.
 * <p>
 * The decimal separator is that of the default locale and no grouping
 * separators are written, so the text reads back through
 * {@link StringUtils#parseDouble(String)}.
 */
public class PrintfFormat {

   // Optional literal text, then %[.N](g|G), then optional literal text.
   private static final Pattern FORMAT_PATTERN =
      Pattern.compile("(.*?)%(?:\\.(\\d+))?([gG])(.*)", Pattern.DOTALL);

   /** Four significant digits. */
   public static final PrintfFormat PFORMAT_4G = new PrintfFormat("%.4g");

   private final String prefix_;
   private final String suffix_;
   private final int precision_;
   private final boolean upper_;

   /**
    * @param fmt A C-style format holding one {@code %g} conversion with
    * an optional precision, e.g. "%.5g". "%%" is not supported.
    * @throws IllegalArgumentException if the format has no such conversion
    */
   public PrintfFormat(String fmt) {
      Matcher m = FORMAT_PATTERN.matcher(fmt);
      if (!m.matches())
         throw new IllegalArgumentException("Not a %g format: " + fmt);
      prefix_ = m.group(1);
      // As in C, no precision means 6 and a precision of 0 means 1.
      int p = (m.group(2) == null) ? 6 : Integer.parseInt(m.group(2));
      precision_ = Math.max(p, 1);
      upper_ = m.group(3).equals("G");
      suffix_ = m.group(4);
   }

   /**
    * Formats a value.
    * @param v Value
    * @return The formatted text
    */
   public String sprintg(double v) {
      return prefix_ + formatG(v) + suffix_;
   }

   /**
    * Formats a boxed number. A Float is formatted from its own shortest
    * decimal form, so 0.1f gives "0.1" rather than the digits of the
    * widened double.
    * @param v A Number
    * @return The formatted text
    * @throws IllegalArgumentException if v is not a Number
    */
   public String sprintg(Object v) {
      if (v instanceof Float) {
         float f = ((Float) v).floatValue();
         if (Float.isNaN(f) || Float.isInfinite(f))
            return sprintg((double) f);
         // Float.toString gives the shortest decimal that reads back as the same float, and
         // BigDecimal parses it exactly. The sign is passed separately so that -0.0f, where 1 / f
         // is negative infinity, prints as "-0".
         return prefix_ + formatG(new BigDecimal(Float.toString(f)), f < 0 || (f == 0 && 1 / f < 0)) + suffix_;
      }
      if (v instanceof Number)
         return sprintg(((Number) v).doubleValue());
      throw new IllegalArgumentException("Not a number: " + v);
   }

   //---------------------------------------------------------------------

   private String formatG(double v) {
      if (Double.isNaN(v))
         return "NaN";
      if (Double.isInfinite(v))
         return (v > 0) ? "Infinity" : "-Infinity";
      // The exact binary value is rounded, as C does.
      return formatG(new BigDecimal(v), v < 0 || (v == 0 && 1 / v < 0));
   }

   private String formatG(BigDecimal exact, boolean negative) {
      String sign = negative ? "-" : "";
      BigDecimal a = exact.abs();
      if (a.signum() == 0)
         return sign + "0";
      // HALF_EVEN acts on the exact value, so a tie only occurs when the binary value is itself a
      // decimal tie; for example, 0.125 at %.2g gives 0.12.
      BigDecimal r = a.round(new MathContext(precision_, RoundingMode.HALF_EVEN));
      // Decimal exponent of the rounded value: 123.4 -> 2, 0.01 -> -2.
      int x = r.precision() - r.scale() - 1;
      String body;
      if (x < -4 || x >= precision_) {
         // Scientific: d.ddd e±XX, the exponent with at least two digits.
         BigDecimal mant = r.movePointLeft(x);
         body = stripZeros(mant.toPlainString())
            + (upper_ ? "E" : "e")
            + (x < 0 ? "-" : "+")
            + (Math.abs(x) < 10 ? "0" : "") + Math.abs(x);
      } else {
         // Setting the scale to precision - 1 - x writes exactly precision digits in plain form;
         // for example, 1.5 at %.5g becomes "1.5000" and then "1.5", because the padding zeros are
         // stripped again.
         body = stripZeros(r.setScale(Math.max(precision_ - 1 - x, 0), RoundingMode.HALF_EVEN).toPlainString());
      }
      char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
      return sign + body.replace('.', sep);
   }

   // Removes trailing zeros after a decimal point, then a bare point.
   private static String stripZeros(String s) {
      if (s.indexOf('.') < 0)
         return s;
      int end = s.length();
      while (s.charAt(end - 1) == '0')
         end--;
      if (s.charAt(end - 1) == '.')
         end--;
      return s.substring(0, end);
   }
}
