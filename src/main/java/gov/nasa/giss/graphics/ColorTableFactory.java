package gov.nasa.giss.graphics;

import gov.nasa.giss.graphics.clut.AdobeColorTable;
import gov.nasa.giss.graphics.clut.ClarisWorksColorTable;
import gov.nasa.giss.graphics.clut.CptColorTable;
import gov.nasa.giss.graphics.clut.GimpGradient;
import gov.nasa.giss.graphics.clut.GimpPalette;
import gov.nasa.giss.graphics.clut.GissColorTable;
import gov.nasa.giss.graphics.clut.NclRgbColorTable;
import gov.nasa.giss.graphics.clut.PAL1ColorTable;
import gov.nasa.giss.graphics.clut.PAL2ColorTable;
import gov.nasa.giss.graphics.clut.PALColorTable;
import gov.nasa.giss.graphics.clut.SvgGradient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory that handles much of the logic for opening various
 * like color table types based upon filename extension. The following
 * classes of this package are preregistered.
 * <ul>
 * <li>CptColorTable -- cpt</li>
 * <li>PAL1ColorTable -- pa1, pal1</li>
 * <li>PAL2ColorTable -- pa2, pal2</li>
 * <li>PALColorTable -- pal</li>
 * <li>NclRgbColorTable -- rgb</li>
 * <li>AdobeColorTable -- act</li>
 * <li>GissColorTable -- gct</li>
 * <li>ClarisWorksColorTable -- cwc</li>
 * <li>GimpPalette -- gpl</li>
 * <li>GimpGradient -- ggr</li>
 * <li>SvgGradient -- svg</li>
 * </ul>
 */
public class ColorTableFactory {

   private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   /**
    * Keys are always stored lower-cased, and every lookup lower-cases its argument too, so
    * extensions match without regard to case.
    */
   private static HashMap<String,Class<? extends AbstractColorTable>> cthash_;
   static {
      cthash_ = new HashMap<String,Class<? extends AbstractColorTable>>(25);
      registerColorTableExt("pal", PALColorTable.class);
      registerColorTableExt("pa1", PAL1ColorTable.class);
      registerColorTableExt("pal1", PAL1ColorTable.class);
      registerColorTableExt("pa2", PAL2ColorTable.class);
      registerColorTableExt("pal2", PAL2ColorTable.class);
      registerColorTableExt("cpt", CptColorTable.class);
      registerColorTableExt("rgb", NclRgbColorTable.class);
      registerColorTableExt("act", AdobeColorTable.class);
      registerColorTableExt("gct", GissColorTable.class);
      registerColorTableExt("cwc", ClarisWorksColorTable.class);
      registerColorTableExt("gpl", GimpPalette.class);
      registerColorTableExt("ggr", GimpGradient.class);
      registerColorTableExt("svg", SvgGradient.class);
   }

   /**
    * Private constructor; the class only offers static methods.
    */
   private ColorTableFactory() {}

   /**
    * External clients can install their own color table classes
    * with the factory.  It has to extend AbstractColorTable and
    * expose public constructors taking nothing, a File, a URL or
    * a byte array, as needed by the factory methods used.
    * @param fext The file type extension that this color table
    * supports.
    * @param ctclass The class object for that provides this
    * color table type.
    * @return true if the registration was successful.
    */
   public static boolean registerColorTableExt(String fext, Class<? extends AbstractColorTable> ctclass) {
      // A later registration for the same extension replaces the earlier class. A null extension
      // throws NullPointerException.
      cthash_.put(fext.toLowerCase(), ctclass);
      return true;
   }

   /**
    * Returns true if the provided file name or file has an
    * extension that matches a registered color table type.
    * @param f The file to check
    * @return true if name is registered with the factory
    */
   public static boolean isColorTableName(File f) {
      // Only the name is examined; the file need not exist.
      return isColorTableName(f.getName());
   }

   /**
    * Returns true if the provided file name has an extension
    * that matches a registered color table type.
    * @param fname The filename to check
    * @return true if name is registered with the factory
    */
   public static boolean isColorTableName(String fname) {
      // a name without a dot is looked up as the extension itself
      int dot = fname.lastIndexOf('.');
      // "map.CPT" looks up "cpt".
      Object o = cthash_.get(fname.substring(dot+1).toLowerCase());
      return o != null;
   }

   /**
    * Returns a new color table of the format of the provided extension.
    * @param fext The file extension of the color table format
    * @throws IllegalArgumentException If the extension is not registered
    * or the color table could not be constructed
    * @return A new color table of that format
    */
   public static AbstractColorTable create(String fext) {
      // This overload needs a public no-argument constructor.
      Class<? extends AbstractColorTable> ctClass = cthash_.get(fext.toLowerCase());
      if (ctClass == null) {
         throw new IllegalArgumentException("Unrecognized extension");
      }
      // Any reflection failure, including an exception thrown inside the constructor, surfaces as
      // IllegalArgumentException.
      try {
         Class<?>[] types = new Class[]{ };
         Object[] args = new Object[]{ };
         Constructor<? extends AbstractColorTable> c = ctClass.getConstructor(types);
         return c.newInstance(args);
      } catch (Exception exc) {
         // The stack trace is printed only when debug logging is on.
         if (LOGGER.isDebugEnabled()) exc.printStackTrace();
         throw new IllegalArgumentException(
               "Color table construction error: " + exc.toString());
      }
   }

   /**
    * Returns the a color table of the appropriate format based upon
    * the filename or file provided.
    * @param file The file to open as a color table
    * @throws FileNotFoundException If the file cannot be found or is not a normal file
    * @throws IOException If the color table could not be opened or parsed
    * @throws ParseException If there is not an appropriate handler for file type
    * @return A color table for the file provided
    */
   public static AbstractColorTable open(File file)
         throws FileNotFoundException, IOException, ParseException {
      Objects.requireNonNull(file, "File cannot be null.");
      // The checks run in order: null, then existence, then regular file, so a directory fails as
      // "Not a file."
      if (!file.exists()) throw new FileNotFoundException("File does not exist.");
      if (!file.isFile()) throw new FileNotFoundException("Not a file.");

      String fname = file.getName();
      if (fname == null) throw new FileNotFoundException("File not found.");
      int dot = fname.lastIndexOf('.');
      // A dot at index 0 or no dot is rejected, as is an extension shorter than two characters.
      // "a.c" fails (dot 1 >= 3-2), while "a.ct" passes.
      if ((dot < 1) || (dot >= fname.length()-2)) {
         throw new FileNotFoundException("Bad file name.");
      }
      String fext = fname.substring(dot+1);
      Class<? extends AbstractColorTable> ctClass = cthash_.get(fext.toLowerCase());
      // An unregistered extension is refused with ParseException, as the javadoc says.
      if (ctClass == null) {
         throw new ParseException("Filename has unrecognized extension.", dot+1);
      }
      // Needs a public (File) constructor. Every failure in lookup or construction, including I/O
      // errors while reading, is logged and rethrown as ParseException with offset -1.
      try {
         Class<?>[] types = new Class[]{ File.class };
         Object[] args = new Object[]{ file };
         Constructor<? extends AbstractColorTable> c = ctClass.getConstructor(types);
         return c.newInstance(args);
      } catch (Exception exc) {
         LOGGER.error("{}", exc.toString());
         if (LOGGER.isDebugEnabled()) {
            exc.printStackTrace();
         }
         throw new ParseException("Could not extract color table information.", -1);
      }
   }

   /**
    * Returns the a color table of the appropriate format based upon
    * the filename or file provided.
    * @param url The URL to open as a color table
    * @throws FileNotFoundException If the file cannot be found or is not a normal file
    * @throws IOException If the color table could not be opened or parsed
    * @throws ParseException If there is not an appropriate handler for file type
    * @return A color table for the url provided
    */
   public static AbstractColorTable open(URL url)
         throws FileNotFoundException, IOException, ParseException {
      Objects.requireNonNull(url, "URL cannot ne bull.");
      // getFile returns the path plus any query string, so the extension is whatever follows the
      // last dot in that combined text.
      String fname = url.getFile();
      if (fname == null) throw new FileNotFoundException("Bad URL");
      int dot = fname.lastIndexOf('.');
      if ((dot < 1) || (dot >= fname.length()-2)) {
         throw new FileNotFoundException("Bad URL");
      }
      String fext = fname.substring(dot+1);
      Class<? extends AbstractColorTable> ctClass = cthash_.get(fext.toLowerCase());
      if (ctClass == null) {
         throw new ParseException("Filename has unrecognized extension", dot+1);
      }
      // Needs a public (URL) constructor. Failures are wrapped as ParseException, as in the File
      // overload.
      try {
         Class<?>[] types = new Class[]{ URL.class };
         Object[] args = new Object[]{ url };
         Constructor<? extends AbstractColorTable> c = ctClass.getConstructor(types);
         return c.newInstance(args);
      } catch (Exception exc) {
         LOGGER.error("{}", exc.toString());
         if (LOGGER.isDebugEnabled()) {
            exc.printStackTrace();
         }
         throw new ParseException(
               "Could not extract color table information.", -1);
      }
   }

   /**
    * Returns a color table derived from the provided byte array as
    * determined by the file extension passed.
    * @param bytes Data that can be opened by the color table interpreter
    * @param fext The file extension indicating a like file format
    * @throws IOException If an i/o error occured
    * @throws ParseException If the bytes could not be interpreted
    * @return A color table derived from the file bytes passed
    */
   public static AbstractColorTable open(byte[] bytes, String fext)
         throws IOException, ParseException {
      // fext must be the bare extension such as "cpt". No dot is stripped, and an unknown one
      // throws IllegalArgumentException rather than a checked exception.
      Class<? extends AbstractColorTable> ctClass = cthash_.get(fext.toLowerCase());
      if (ctClass == null) {
         throw new IllegalArgumentException("Filename has unrecognized extension");
      }
      try {
         // Needs a public (byte[]) constructor.
         Class<?>[] types = new Class[]{ byte[].class };
         Object[] args = new Object[]{ bytes };
         Constructor<? extends AbstractColorTable> c = ctClass.getConstructor(types);
         return c.newInstance(args);
      } catch (Exception exc) {
         LOGGER.error("{}", exc.toString());
         if (LOGGER.isDebugEnabled()) {
            exc.printStackTrace();
         }
         throw new ParseException(
               "Could not extract color table information.", -1);
      }
   }

   /**
    * Returns the registered file extensions.
    * @return An array of supported file extensions
    */
   public static String[] getValidExtensions() {
      // The array follows HashMap iteration order, which is unspecified.
      Set<String> kset = cthash_.keySet();
      return kset.toArray(new String[cthash_.size()]);
   }


}
