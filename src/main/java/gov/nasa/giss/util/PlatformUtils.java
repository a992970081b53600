/*
 * Answers platform questions from the os.name system property, read once when the class loads, and
 * from AWT's headless flag.
 */
package gov.nasa.giss.util;

import java.awt.GraphicsEnvironment;
import java.util.Locale;

/**
 * Questions about the platform the program runs on.
 */
public final class PlatformUtils {

   /**
    * The empty default avoids a NullPointerException when the property is missing; Locale.ROOT
    * keeps locale-specific case rules out of the prefix tests.
    */
   private static final String OS_NAME =
      System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

   /**
    * @return True if running on macOS
    */
   public static boolean isMacintosh() {
      return OS_NAME.startsWith("mac");
   }

   /**
    * @return True if running on Microsoft Windows
    */
   public static boolean isWindows() {
      return OS_NAME.startsWith("windows");
   }

   /**
    * @return True if there is no display, keyboard or mouse
    */
   public static boolean isHeadless() {
      return GraphicsEnvironment.isHeadless();
   }

   private PlatformUtils() {}
}
