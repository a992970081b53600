package gov.nasa.giss.graphics.clut;

import gov.nasa.giss.graphics.AbstractColorTable;

import java.awt.Color;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * The PAL-1 binary color table format: 768 bytes holding separate
 * red, green and blue planes of 256 bytes each, with 254 colors
 * framed by the minimum and maximum outlier colors.
 */
public class PAL1ColorTable extends BinaryColorTable {

   /**
    * Creates a color table with 254 values defined, from black to
    * white, but otherwise undefined.
    */
   public PAL1ColorTable() {
      // Entry i has brightness i/253, so entry 0 is black and entry 253 is white.
      initiateFixedSizeArray(254);
      for (int i=0; i<254; i++) {
         float bright = ((float)i)/253f;
         setColorAt(i, new Color(bright, bright, bright));
      }
      setMinOutlierColor(Color.BLUE);
      setMaxOutlierColor(Color.RED);
      setName("untitled");
      setType("PA1");
   }

   /**
    * Constructs a color table with color mapping defined in the
    * file provided.
    * @param f A color table file to open
    * @throws IOException If i/o error occurs while reading the file
    * @throws FileNotFoundException If the file cannot be found on the file system
    */
   public PAL1ColorTable(File f) throws FileNotFoundException, IOException {
      super(f, 768, 768);
   }

   /**
    * Constructs a color table with color mapping defined in the
    * URL provided.
    * @param url A url with PAL color table data
    * @throws IOException If i/o error occurs while reading the url
    */
   public PAL1ColorTable(URL url) throws IOException {
      super(url, 768, 768);
   }

   /**
    * Constructs a color table from the byte array provided.
    * @param b A byte array that conforms to the PAL-1 format
    * @throws IOException If i/o error occurs while reading the byte array
    * or the bytes are not formatted as PAL.
    */
   public PAL1ColorTable(byte[] b) throws IOException {
      super(b);
      setName("untitled");
      setType("PA1");
   }

   /**
    * A deep copy of this color table that can be safely modified
    * without modifying the original.
    * @return A copy of this table
    */
   @Override
   public AbstractColorTable copy() throws IOException {
      // Going through getBytes copies the colors and both outlier colors into a new table. Only
      // the name differs.
      AbstractColorTable c = new PAL1ColorTable(getBytes());
      c.setName("Copy of "+getName());
      return c;
   }

   /**
    * Returns the contents of this table as exported to a byte array;
    * this is useful if a client wishes to persist these contents.
    * @return A byte array that defines this table
    */
   @Override
   public byte[] getBytes() {
      // Three planes start at offsets 0, 256 and 512. Within each plane, index 0 is the min
      // outlier, 1..254 are the colors, and 255 is the max outlier.
      byte[] b = new byte[768];
      b[0] = (byte)getMinOutlierColor().getRed();
      b[256] = (byte)getMinOutlierColor().getGreen();
      b[512] = (byte)getMinOutlierColor().getBlue();
      b[255] = (byte)getMaxOutlierColor().getRed();
      b[255+256] = (byte)getMaxOutlierColor().getGreen();
      b[255+512] = (byte)getMaxOutlierColor().getBlue();
      // Only entries 0..253 are written. The byte cast keeps the low 8 bits, so 200 is stored as
      // -56.
      for (int i=0; i<254; i++) {
         Color c = getColorAt(i);
         b[1+i] = (byte)c.getRed();
         b[1+i+256] = (byte)c.getGreen();
         b[1+i+512] = (byte)c.getBlue();
      }
      return b;
   }

   /**
    * Interrogates the provided bytes to populate the table.
    * @param b A byte array which defines this color table
    */
   @Override
   protected void fillColorTable(byte[] b) throws EOFException {
      // At least 768 bytes are required; bytes past 768 are ignored.
      if (b.length < 768) {
         throw new EOFException("Not a valid PAL-1 color table");
      }
      initiateFixedSizeArray(254);
      for (int i=0; i<254; i++) {
         // Masking with 0xFF undoes sign extension: the byte -56 reads back as 200.
         setColorAt(i, new Color(
               0xFF & ((int)b[1+i]),
               0xFF & ((int)b[1+i+256]),
               0xFF & ((int)b[1+i+512])));
      }

      setMinOutlierColor(new Color(
            0xFF & ((int)b[0]),
            0xFF & ((int)b[256]),
            0xFF & ((int)b[512])));
      setMaxOutlierColor(new Color(
            0xFF & ((int)b[255]),
            0xFF & ((int)b[255+256]),
            0xFF & ((int)b[255+512])));
   }


}
