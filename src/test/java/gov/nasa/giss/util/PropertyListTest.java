/*
 * Checks how PropertyList picks a resource file for a base name and locale: a missing country file
 * falls back to the language file, a missing or malformed language file falls back to the base
 * file. It also checks case-insensitive key lookup, attribute reads, and that missing keys throw
 * PropertyNotFoundException.
 */
package gov.nasa.giss.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class PropertyListTest {

   /**
    * A dotted base name, which the tests expect to resolve to resource paths under
    * /gov/nasa/giss/util.
    */
   private static final String BUNDLE = "gov.nasa.giss.util.testbundle";

   @Test
   void readsBundleWithLocaleFallbackAndThrowsForMissingKey() {
      // fr_CA has no file of its own, so the language file is used.
      PropertyList fr = new PropertyList(BUNDLE, Locale.CANADA_FRENCH);
      assertEquals("/gov/nasa/giss/util/testbundle_fr.properties", fr.getResourceID());
      assertEquals("Bonjour", fr.getString("GREETING"));

      // Japanese has no file at all, so the base file is used; names ignore case.
      PropertyList base = new PropertyList(BUNDLE, Locale.JAPAN);
      assertEquals("/gov/nasa/giss/util/testbundle.properties", base.getResourceID());
      assertEquals("Save plot", base.getString("save-title"));
      // Reads the size attribute of the save-title entry, as a string.
      assertEquals("12", base.getAttribute("save-title", "size"));

      assertThrows(PropertyNotFoundException.class, () -> base.getString("no-such-key"));
      assertThrows(PropertyNotFoundException.class, () -> base.getAttribute("no-such-key", "size"));
   }

   @Test
   void malformedBundleFallsBackToBase() {
      // testbundle_de.properties is not well-formed XML: it is skipped, not fatal.
      PropertyList de = new PropertyList(BUNDLE, Locale.GERMANY);
      assertEquals("/gov/nasa/giss/util/testbundle.properties", de.getResourceID());
      assertEquals("Hello", de.getString("greeting"));
   }
}
