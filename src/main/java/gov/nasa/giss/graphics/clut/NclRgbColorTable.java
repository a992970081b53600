package gov.nasa.giss.graphics.clut;

import gov.nasa.giss.graphics.AbstractColorTable;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class supporting the reading and writing of ASCII formatted NCAR
 * graphics colortables.  These text files may hold any number
 * of colors.
 */
public class NclRgbColorTable extends AbstractColorTable {

   private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   /**
    * Creates a color table with 100 entries with color
    * entries ranging evenly from black to white.
    */
   public NclRgbColorTable() { this(100); }

   /**
    * Creates a color table with the provided number of entries with color
    * entries ranging evenly from black to white, but otherwise undefined.
    * @param count The number of entries in the table, >0
    */
   public NclRgbColorTable(int count) {
      initiateFixedSizeArray(count);
      for (int i=0; i<count; i++) {
         // Entry i has brightness i/(count-1); with 100 entries, entry 0 is black and entry 99 is
         // white.
         float bright = ((float)i)/((float)(count-1));
         setColorAt(i, new Color(bright,bright,bright));
      }
      setName("untitled");
      setType("RGB");
   }

   /**
    * Constructs a color table with color mapping defined in the
    * file provided.
    * @param f A color table file to open
    * @throws IOException If i/o error occurs while reading the file
    * @throws FileNotFoundException If the file cannot be found on the file system
    * @throws ParseException If the file could not be parsed as an ASCII color table
    */
   public NclRgbColorTable(File f) throws FileNotFoundException, IOException, ParseException {
      Objects.requireNonNull(f, "File cannot be null.");
      if (!f.exists()) throw new FileNotFoundException("File does not exist.");
      // The URL is recorded before parsing, so it is set even if parsing then fails.
      setURL(f.toURI().toURL());
      try (
            FileReader fr = new FileReader(f);
            BufferedReader br = new BufferedReader(fr);
            ) {
         parseColorTable(br);
      }
   }

   /**
    * Constructs a color table with color mapping defined in the
    * contents of the URL provided.
    * @param url A URL that defines a color table
    * @throws IOException If i/o error occurs while reading the file
    * @throws FileNotFoundException If the file cannot be found on the file system
    * @throws ParseException If the file could not be parsed as an ASCII color table
    */
   public NclRgbColorTable(URL url) throws IOException, FileNotFoundException, ParseException {
      Objects.requireNonNull(url, "URL cannot be null.");
      setURL(url);
      try (
            InputStream is = url.openStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            InputStreamReader isr = new InputStreamReader(bis);
            BufferedReader br = new BufferedReader(isr);
            ) {
         parseColorTable(br);
      }
   }

   /**
    * Returns a new grayscale table of 256 entries named as a copy
    * of this table.
    * @return A new table
    */
   @Override
   public AbstractColorTable copy() throws IOException {
      // Only the name derives from this table; the colors are a fresh 256-entry gray ramp.
      AbstractColorTable c = new NclRgbColorTable(256);
      c.setName("Copy of "+getName());
      return c;
   }

   /**
    * Reads and parses the contents of the file and extracts color
    * table entries.
    */
   private void parseColorTable(BufferedReader bReader)
         throws IOException, ParseException {
      ArrayList<Color> colors = new ArrayList<Color>(256);

      // Counts lines after the discarded first line. It is used as the ParseException offset.
      int linesRead = 0;
      // skip first line typically containing ncolors=xyz where xyz
      // is the 256 or other number of color entries.
      String oneLine = bReader.readLine();
      while ((oneLine = bReader.readLine()) != null) {
         linesRead++;
         // Lines starting with "ncolor" are skipped wherever they appear, not only first.
         if (oneLine.startsWith("ncolor")) continue;
         if (oneLine.startsWith("ncolors")) continue;
         if (oneLine.length() == 0) continue;
         if (oneLine.charAt(0) == '#') continue;

         // strip a trailing comment started by ';' or '#'
         int semi = oneLine.indexOf(';');
         int hash = oneLine.indexOf('#');
         // The earlier of ';' and '#' wins, so "1 2 3 ;a #b" is cut at ';'.
         int comment = (semi < 0) ? hash : ((hash < 0) ? semi : Math.min(semi, hash));
         if (comment >= 0) {
            oneLine = oneLine.substring(0, comment);
         }

         // Trimming first keeps split from producing an empty leading token.
         oneLine = oneLine.replaceFirst("^\\s+","");
         oneLine = oneLine.replaceFirst("\\s+$","");
         String[] tokens = oneLine.split("\\s+");
         int numTokens = tokens.length;

         if (numTokens < 1) continue;
         // A line left empty after comment stripping splits into one empty token and is skipped.
         if ((numTokens == 1) && (tokens[0].length() == 0)) continue;

         // Every remaining line must hold exactly three values.
         if (numTokens != 3) {
            throw new ParseException("Bad token count", 0);
         }

         try {
            float r = Float.parseFloat(tokens[0]);
            float g = Float.parseFloat(tokens[1]);
            float b = Float.parseFloat(tokens[2]);
            // Only when all three values are at most 1 is the line read on the 0..1 scale. "0.5
            // 0.5 200" takes the integer path and gives (0, 0, 200) after truncation.
            if ((r <= 1f) && (g <= 1f) && (b <= 1f)) {
               colors.add(new Color(r,g,b));
               continue;
            }
            // Values outside the 0..1 range are taken as integer
            // components, 0..255.
            colors.add(new Color((int)r,(int)g,(int)b));
         } catch (Exception exc) {
            if (LOGGER.isDebugEnabled()) exc.printStackTrace();
            throw new ParseException("Exception parsing RGB file", linesRead);
         }
      }
      int count = colors.size();
      // The table size equals the number of color lines read; a file with none gives a zero-length
      // table.
      initiateFixedSizeArray(count);
      for (int i=0; i<count; i++) {
         setColorAt(i, colors.get(i));
      }
   }

   /**
    * Saves this color table to the location provided.  Failures
    * to write the file are not fatal but return false.
    * @param f The file for this color table
    * @return true if the table could be saved 
    */
   @Override
   public boolean saveAs(File f) throws IOException, FileNotFoundException {
      int ccount = getColorCount();
      try (
         FileWriter fw = new FileWriter(f);
         BufferedWriter out = new BufferedWriter(fw);
         ) {
         // The header line is written so the reader's first-line skip drops it. Colors are written
         // as integers from 0 to 255.
         out.write("ncolors="+ccount+"\n");
         out.write("# r g b\n");
         for (int i=0; i<ccount; i++) {
            Color c = getColorAt(i);
            out.write(c.getRed()+" "+c.getGreen()+" "+c.getBlue()+"\n");
         }
         out.flush();
         return true;
      } catch (Exception exc) {
         LOGGER.error("Failed to save color table due to {}", exc);
         if (LOGGER.isTraceEnabled()) {
            exc.printStackTrace();
         }
      }
      return false;
   }


}
