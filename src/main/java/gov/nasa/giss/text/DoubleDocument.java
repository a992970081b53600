/*
 * Vets each edit of a Swing text document by building the full text it would produce and testing
 * that text with isAcceptable. Two locale-built regular expressions decide whether the text is a
 * number in progress or a complete number; only a complete number is parsed and range-checked.
 * insertString and remove check single edits. replace checks its whole result once and sets
 * replacing_, so the remove and insert it performs underneath are not checked again.
 */
package gov.nasa.giss.text;

import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field document that holds only a decimal number, or the start of
 * one while it is typed: digits, an optional leading minus sign, the
 * default locale's decimal separator and an exponent such as "e-05".
 * Edits that would leave other text are refused with the look and feel's
 * error feedback, and the content stays as it was. Empty text is allowed.
 * A complete number must also lie within the document's range.
 */
public class DoubleDocument extends PlainDocument {

   private static final long serialVersionUID = 1L;

   private final double min_, max_;
   // Text that may still grow into a number, and text that is one.
   private final Pattern partial_, complete_;
   // Set while replace() runs, so its remove and insert steps are not checked one by one.
   private boolean replacing_ = false;

   /**
    * @param nonNegative If true, no minus sign is accepted, so the value is
    * never negative
    */
   public DoubleDocument(boolean nonNegative) {
      // -Double.MAX_VALUE is the most negative finite double; Double.MIN_VALUE would be the
      // smallest positive one.
      this(nonNegative, nonNegative ? 0 : -Double.MAX_VALUE, Double.MAX_VALUE);
   }

   /**
    * @param nonNegative If true, no minus sign is accepted
    * @param min Smallest value accepted
    * @param max Largest value accepted
    */
   protected DoubleDocument(boolean nonNegative, double min, double max) {
      min_ = min;
      max_ = max;
      // The separator is taken from the default locale once, here; quoting keeps "." or ","
      // literal in the patterns.
      String sep = Pattern.quote(Character.toString(
         DecimalFormatSymbols.getInstance().getDecimalSeparator()));
      String sign = nonNegative ? "" : "-?";
      // Partial text includes "", "-", ".", "1." and "1e-". Complete text includes "1", "1.", ".5"
      // and "-2.5e-3", but not "-", "." or "1e".
      partial_ = Pattern.compile(sign + "(\\d*(" + sep + "\\d*)?|(\\d+(" + sep + "\\d*)?|" + sep
         + "\\d+)[eE][+-]?\\d*)");
      complete_ = Pattern.compile(sign + "(\\d+(" + sep + "\\d*)?|" + sep + "\\d+)([eE][+-]?\\d+)?");
   }

   /**
    * Whether the document may hold the given text: empty, the start of a
    * number, or a number within range.
    * @param text The whole content after an edit
    * @return True if the text is acceptable
    */
   protected boolean isAcceptable(String text) {
      if (!partial_.matcher(text).matches())
         return false;
      // Every complete intermediate text must be in range. With a minimum of 10, a first keystroke
      // "1" is refused, while replacing the whole text with "15" is accepted.
      if (!complete_.matcher(text).matches())
         return true;
      try {
         double v = StringUtils.parseDouble(text);
         return v >= min_ && v <= max_;
      } catch (NumberFormatException exc) {
         return false;
      }
   }

   @Override
   public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
      if (str == null || str.isEmpty())
         return;
      if (!replacing_) {
         String text = getText(0, getLength());
         // An out-of-range offset throws, as the superclass would, before any check; a refused
         // edit leaves the content unchanged.
         if (offs < 0 || offs > text.length())
            throw new BadLocationException("Invalid insert", offs);
         if (!isAcceptable(text.substring(0, offs) + str + text.substring(offs))) {
            refuse();
            return;
         }
      }
      super.insertString(offs, str, a);
   }

   @Override
   public void remove(int offs, int len) throws BadLocationException {
      if (!replacing_ && len > 0) {
         String text = getText(0, getLength());
         if (offs < 0 || offs + len > text.length())
            throw new BadLocationException("Invalid remove", offs);
         if (!isAcceptable(text.substring(0, offs) + text.substring(offs + len))) {
            refuse();
            return;
         }
      }
      super.remove(offs, len);
   }

   /**
    * Replaces text as one edit, so setText either takes the new text whole
    * or keeps the old.
    */
   @Override
   public void replace(int offs, int len, String str, AttributeSet attrs) throws BadLocationException {
      String text = getText(0, getLength());
      if (offs < 0 || len < 0 || offs + len > text.length())
         throw new BadLocationException("Invalid replace", offs);
      // A null replacement is checked as a pure deletion; super.replace still receives the
      // original str.
      String ins = (str == null) ? "" : str;
      if (!isAcceptable(text.substring(0, offs) + ins + text.substring(offs + len))) {
         refuse();
         return;
      }
      // Without the flag, changing "15" to "12" under a minimum of 10 would fail at the remove
      // step, since "1" is refused, and the insert would then yield "125".
      replacing_ = true;
      try {
         super.replace(offs, len, str, attrs);
      } finally {
         replacing_ = false;
      }
   }

   private static void refuse() {
      UIManager.getLookAndFeel().provideErrorFeedback(null);
   }
}
