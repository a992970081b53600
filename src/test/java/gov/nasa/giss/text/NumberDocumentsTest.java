/*
 * Checks that the latitude, longitude and non-negative number documents refuse any insertion or
 * removal that would leave text which is not a valid value, keeping the previous text instead.
 * Whole replacements through setText and typing one character at a time are both tried, with the
 * locale's decimal separator.
 */
package gov.nasa.giss.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

class NumberDocumentsTest {

   // Types the text one character at a time at the end, as a user would.
   private static String type(JTextField tf, String s) throws BadLocationException {
      Document d = tf.getDocument();
      // A refused insert is just dropped and later characters are still tried: typing "91" keeps
      // "9" and drops "1".
      for (char c : s.toCharArray())
         d.insertString(d.getLength(), Character.toString(c), null);
      return tf.getText();
   }

   private static String sep() {
      // Taken from the default locale, so the expected text holds where the separator is a comma.
      return Character.toString(java.text.DecimalFormatSymbols.getInstance().getDecimalSeparator());
   }

   @Test
   void refuseTextThatIsNotAValidValue() throws BadLocationException {
      // Constructed as the panels do, with their initial text.
      JTextField lat = new JTextField(new LatitudeDocument(), "-90", 3);
      assertEquals("-90", lat.getText());
      // setText replaces the whole text; a refused replacement leaves the old text.
      lat.setText("abc");
      assertEquals("-90", lat.getText());
      lat.setText("95");
      assertEquals("-90", lat.getText());
      lat.setText("");
      assertEquals("-45" + sep() + "5", type(lat, "-45" + sep() + "5x"));
      lat.setText("");
      assertEquals("9", type(lat, "91"));   // 91 is beyond 90
      lat.setText("");
      // The partial "1e" and "1e-" must be accepted while typing for the full exponent to arrive.
      assertEquals("1e-05", type(lat, "1e-05"));

      JTextField lon = new JTextField(new LongitudeDocument(), "-180", 3);
      assertEquals("-180", lon.getText());
      lon.setText("1-2");
      assertEquals("-180", lon.getText());
      // Longitudes up to 360 are accepted; 400 is not.
      lon.setText("360");
      assertEquals("360", lon.getText());
      lon.setText("400");
      assertEquals("360", lon.getText());
      lon.setText("e5");
      assertEquals("360", lon.getText());
      lon.setText("5e" + sep());
      assertEquals("360", lon.getText());

      // With true the document refuses negative values, whether set whole or by inserting a minus
      // sign in front.
      JTextField px = new JTextField(new DoubleDocument(true), "1200", 5);
      assertEquals("1200", px.getText());
      px.setText("-5");
      assertEquals("1200", px.getText());
      px.getDocument().insertString(0, "-", null);
      assertEquals("1200", px.getText());
      px.setText("2048" + sep() + "5");
      assertEquals("2048" + sep() + "5", px.getText());
      // A deletion that would leave a bare exponent is refused too.
      px.setText("12e3");
      px.getDocument().remove(0, 2);
      assertEquals("12e3", px.getText());
   }
}
