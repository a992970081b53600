/*
 * Writes a BufferedImage as an uncompressed, big-endian, 8-bit RGB TIFF. Setters store the image
 * and optional description and software strings in fields. write(File) then emits, in order, the
 * 8-byte header, the first IFD with its out-of-line values and pixel strips, a second IFD only
 * when appendEntry has been called, and a 32-byte zero trailer. The first IFD's whole layout is
 * computed before anything is written, so the offsets it stores point at bytes written later in
 * the same pass.
 */
package gov.nasa.giss.img;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TiffWriter
{
    /**
     * Resolves to TiffWriter itself through the lookup, so the logger is named after this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Matches the TIFF DateTime layout; a formatted value is always 19 characters, so 20 bytes
     * with its NUL.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss");


    /**
     * Must be set before write, which throws a RuntimeException while it is null.
     */
    private BufferedImage    image_;
    private String           description_;
    private String           software_;

    /**
     * Keyed by tag code, so the second IFD lists entries in ascending tag order. A null map means
     * no second IFD is written.
     */
    private TreeMap<Integer, AppendedEntry>
                             appendedEntries_;


    public TiffWriter()
    {
    }

    public TiffWriter(BufferedImage img)
    {
        setImage(img);
    }

    /**
     * Returns the writer to the state of the no-argument constructor, so setImage is needed again
     * before the next write.
     */
    public void flush()
    {
        image_ = null;
        description_ = null;
        software_ = null;
        appendedEntries_ = null;
    }

    public void setImage(BufferedImage img)
    {
        image_ = img;
    }

    public void setDescription(String description)
    {
        description_ = description;
    }

    public void setSoftware(String sw)
    {
        software_ = sw;
    }

    /**
     * Closing the inner DataOutputStream also closes this stream, so the file is closed even when
     * writing fails.
     */
    public void write(File f) throws IOException
    {
        try (FileOutputStream fos = new FileOutputStream(f)) 
        {
            write(fos);
        }
    }

    private void write(FileOutputStream fos) throws IOException
    {
        try (DataOutputStream dos = new DataOutputStream(fos))
        {
            write(dos);
        }
    }

    /**
     * The header's fixed pointer of 8 assumes the first IFD follows it directly. The offset
     * returned by the first pass is where the second IFD begins, so the steps must run in this
     * order.
     */
    private void write(DataOutputStream dos) throws IOException
    {
        if (image_ == null)
            throw new RuntimeException("Image has not been specified.");

        writeHeader(dos);
        // more is true once any entry has been appended; it makes the first IFD's next-IFD pointer
        // nonzero.
        int offset = writeFirstIfdAndImage(dos, appendedEntries_ != null);
        if (offset > 0)
            offset = writeSecondIfdAndData(dos, offset);
        finish(dos);
    }

    private static void writeHeader(DataOutputStream dos)
      throws IOException
    {
        //  Write big-endian byte order marker ('MM' in ASCII).
        writeUnsigned1ByteInt(dos, 0x4D);
        writeUnsigned1ByteInt(dos, 0x4D);

        // Write version number.
        writeUnsigned2ByteInt(dos, 42);

        //  Write offset to first IFD (i.e. 8 bytes from the beginning of the file).
        writeUnsigned4ByteInt(dos, 8);
    }

    private static final int MAX_ROWS_PER_STRIP = 200;

    private int writeFirstIfdAndImage(DataOutputStream dos, boolean more)
      throws IOException
    {
        String dateString = ZonedDateTime.now().format(DATE_FORMAT);

        int iw = image_.getWidth();
        int ih = image_.getHeight();

        int rowsPerStrip = MAX_ROWS_PER_STRIP;
        // Integer division counts the full strips, and a remainder adds one shorter strip. For ih
        // = 450 this gives 2 full strips, then 50 leftover rows of 50 * iw * 3 bytes, for 3
        // strips. For ih = 400 the last strip stays full size.
        int numStrips = ih / MAX_ROWS_PER_STRIP;

        // Three bytes per pixel, one each for R, G and B; for iw = 640 a full strip is 384000
        // bytes.
        int numStripBytes = MAX_ROWS_PER_STRIP * iw * 3;
        int numStripBytesLastStrip = numStripBytes;
        if (numStrips * MAX_ROWS_PER_STRIP < ih)
        {
            numStripBytesLastStrip = (ih - (numStrips * MAX_ROWS_PER_STRIP)) * iw * 3;
            ++numStrips;
        }

        // Sixteen entries are written unconditionally, plus one each for description and software.
        // The count must match the writeIfdEntry calls below, or every computed offset shifts.
        int numIfdEntries = 16;
        if (description_ != null)
            ++numIfdEntries;
        if (software_ != null)
            ++numIfdEntries;

        //  8 + 2 + n + 4 is the offset after the header (8 bytes), "number of fields"
        //  (2 bytes), IFD fields (n), and "offset to next IFD" (4 bytes).
        int offset = 10 + numIfdEntries * 12 + 4;

        //  The BitsPerSample values immediately follow the IFD.
        int offsetToBps = offset; 
        // Three SHORTs need 6 bytes, but 8 are reserved and filled with a trailing zero, so the
        // next value starts on an even offset. With 16 entries, the BitsPerSample values sit at
        // 206 and X resolution at 214.
        offset += 8;

        int numDescriptionBytes = 0;
        int offsetToDescription = 0;
        if (description_ != null)
        {
            // Add one byte for the NUL and round up to even. For example, "abc" takes 4 bytes and
            // "abcd" takes 6. writeBytes emits one byte per char, so length() matches the bytes
            // written. The IFD count is the string and its NUL only, not the pad byte.
            numDescriptionBytes = description_.length() + 1;
            // An odd count is bumped to even by one pad byte.
            if (numDescriptionBytes % 2 > 0)
                ++numDescriptionBytes;
            offsetToDescription = offset;
            offset += numDescriptionBytes;
        }

        // Each RATIONAL takes 8 bytes, a numerator and a denominator LONG.
        int offsetToXres = offset;
        offset += 8;

        int offsetToYres = offset;
        offset += 8;

        int offsetToStripOffsets = 0;
        int offsetToByteCounts = 0;
        // With a single strip its offset and byte count fit inline in the IFD entries, so no
        // arrays are reserved.
        if (numStrips > 1)
        {
            offsetToStripOffsets = offset;
            offset += numStrips * 4;
            offsetToByteCounts = offset;
            offset += numStrips * 4;
        }

        int numSoftwareBytes = 0;
        int offsetToSoftware = 0;
        if (software_ != null)
        {
            numSoftwareBytes = software_.length() + 1;
            if (numSoftwareBytes % 2 > 0)
                ++numSoftwareBytes;
            offsetToSoftware = offset;
            offset += numSoftwareBytes;
        }

        int numDateBytes = 0;
        int offsetToDate = 0;
        // The 19-character date plus NUL is 20 bytes, already even, so no pad is added.
        numDateBytes = dateString.length() + 1;
        if (numDateBytes % 2 > 0)
            ++numDateBytes;
        offsetToDate = offset;
        offset += numDateBytes;

        int offsetToFirstStrip = offset;
        // The second IFD starts right after the last pixel byte: every strip before the last is
        // full size, and the last one may be shorter.
        int offsetToSecondIfd = offset + ((numStrips - 1) * numStripBytes) + numStripBytesLastStrip;


        //  Start the first IFD.
        writeUnsigned2ByteInt(dos, numIfdEntries);

        //  Write the IFD field definitions.
        writeIfdEntry(dos, TiffTag.NEW_SUBFILE_TYPE,             TiffFieldType.LONG,     1, 0);
        writeIfdEntry(dos, TiffTag.IMAGE_WIDTH,                  TiffFieldType.LONG,     1, iw);
        writeIfdEntry(dos, TiffTag.IMAGE_LENGTH,                 TiffFieldType.LONG,     1, ih);
        // Three SHORTs exceed the 4-byte value field, so the field carries the offset of the
        // values written after the IFD.
        writeIfdEntry(dos, TiffTag.BITS_PER_SAMPLE,              TiffFieldType.SHORT,    3, offsetToBps);
        writeIfdEntry(dos, TiffTag.COMPRESSION,                  TiffFieldType.SHORT,    1, 1, 0); // 1 = uncompressed
        writeIfdEntry(dos, TiffTag.PHOTOMETRIC_INTERPOLATION,    TiffFieldType.SHORT,    1, 2, 0); // 2 = RGB
        if (description_ != null)
        writeIfdEntry(dos, TiffTag.IMAGE_DESCRIPTION,            TiffFieldType.ASCII,    description_.length() + 1, offsetToDescription);
        // For one strip, the value field is the pixel data's offset itself rather than a pointer
        // to an array.
        if (numStrips == 1) 
        writeIfdEntry(dos, TiffTag.STRIP_OFFSETS,                TiffFieldType.LONG,     numStrips, offsetToFirstStrip);
        else
        writeIfdEntry(dos, TiffTag.STRIP_OFFSETS,                TiffFieldType.LONG,     numStrips, offsetToStripOffsets);
        writeIfdEntry(dos, TiffTag.ORIENTATION,                  TiffFieldType.SHORT,    1, 1, 0); // 1 = top left
        writeIfdEntry(dos, TiffTag.SAMPLES_PER_PIXEL,            TiffFieldType.SHORT,    1, 3, 0); // 3 = RGB
        writeIfdEntry(dos, TiffTag.ROWS_PER_STRIP,               TiffFieldType.SHORT,    1, MAX_ROWS_PER_STRIP, 0);
        if (numStrips == 1) 
        writeIfdEntry(dos, TiffTag.STRIP_BYTE_COUNT,             TiffFieldType.LONG,     numStrips, numStripBytesLastStrip);
        else
        writeIfdEntry(dos, TiffTag.STRIP_BYTE_COUNT,             TiffFieldType.LONG,     numStrips, offsetToByteCounts);
        writeIfdEntry(dos, TiffTag.X_RESOLUTION,                 TiffFieldType.RATIONAL, 1, offsetToXres);
        writeIfdEntry(dos, TiffTag.Y_RESOLUTION,                 TiffFieldType.RATIONAL, 1, offsetToYres);
        writeIfdEntry(dos, TiffTag.PLANAR_CONFIGURATION,         TiffFieldType.SHORT,    1, 1, 0); // 1 = chunky format
        writeIfdEntry(dos, TiffTag.RESOLUTION_UNIT,              TiffFieldType.SHORT,    1, 2, 0); // 2 = inch
        if (offsetToSoftware > 0)
        writeIfdEntry(dos, TiffTag.SOFTWARE,                     TiffFieldType.ASCII,    software_.length() + 1, offsetToSoftware);
        writeIfdEntry(dos, TiffTag.DATE_TIME,                    TiffFieldType.ASCII,    numDateBytes, offsetToDate);

        // A zero next-IFD pointer marks this IFD as the last one.
        if (!more)
            offsetToSecondIfd = 0;
        writeUnsigned4ByteInt(dos, offsetToSecondIfd);

        //  Flush the DataOutputStream before continuing.
        dos.flush();

        //  Write the TIFF BitsPerSample values (8,8,8).
        writeUnsigned2ByteInt(dos, 8);
        writeUnsigned2ByteInt(dos, 8);
        writeUnsigned2ByteInt(dos, 8);
        // Fills the fourth short of the 8 bytes reserved for BitsPerSample.
        writeUnsigned2ByteInt(dos, 0);

        //  Write strings in this section to be word-aligned.

        if (offsetToDescription > 0)
        {
            dos.writeBytes(description_);
            dos.writeByte(0);
            // The pad byte is written only when the reserved size was rounded up; "abc" reserves 4
            // bytes and gets none, "abcd" reserves 6 and gets one.
            if (numDescriptionBytes - description_.length() > 1)
                dos.writeByte(0);
        }

        // X-Resolution, 72/1 dots per inch
        writeUnsigned4ByteInt(dos, 72);
        // The 72 over 1 pair occupies the 8 bytes reserved at offsetToXres; the same holds for Y
        // below.
        writeUnsigned4ByteInt(dos, 1);

        // Y-Resolution
        writeUnsigned4ByteInt(dos, 72);
        writeUnsigned4ByteInt(dos, 1);

        //  Write the offsets and counts for strips.
        if (numStrips > 1)
        {
            // Strip i begins at offsetToFirstStrip + i * numStripBytes, because only the last
            // strip can be shorter.
            for (int i = 0; i < numStrips; ++i)
            {
                int soffset = offsetToFirstStrip + (i * numStripBytes);
                writeUnsigned4ByteInt(dos, soffset);
            }

            for (int i = 0; i < numStrips; ++i)
            {
                int numBytes = (i == numStrips - 1) ? numStripBytesLastStrip : numStripBytes;
                writeUnsigned4ByteInt(dos, numBytes);
            }
        }

        // Same NUL-and-pad scheme as the description, in the slot reserved after the strip arrays.
        if (offsetToSoftware > 0)
        {
            dos.writeBytes(software_);
            dos.writeByte(0);
            if (numSoftwareBytes - software_.length() > 1)
                dos.writeByte(0);
        }

        dos.writeBytes(dateString);
        dos.writeByte(0);
        if (numDateBytes - dateString.length() > 1)
            dos.writeByte(0);


        //  Make sure everything is written before writing image data.
        dos.flush();

        // The array is indexed below as row * width + col.
        int[] srcPixels = null;
        try
        {
            //  Returned array has format (alpha, red, green, blue).
            srcPixels = ImageUtils.getARGBPixels(image_);
        } 
        catch (Exception exc) 
        {
            // The cause is only logged; the full stack trace is printed only when trace logging is
            // on.
            LOGGER.debug("Exception getting pixels: {}", exc.toString());
            if (LOGGER.isTraceEnabled()) 
                exc.printStackTrace();
            throw new RuntimeException("Unable to getARGB pixels to save image as TIFF.");
        }

        for (int i = 0; i < numStrips; ++i)
        {
            byte[] stripBytes =
                (i == numStrips - 1)
              ? new byte[numStripBytesLastStrip]
              : new byte[numStripBytes];
            int firstRowOfStrip = i * MAX_ROWS_PER_STRIP;
            int byteOffset = 0;

            // Stops at 200 rows or at the image's bottom row, whichever comes first, so the
            // shorter last strip fills exactly its smaller array.
            for (int row = 0; row < MAX_ROWS_PER_STRIP && firstRowOfStrip + row < ih; ++row)
            {
                int srcOffset = (firstRowOfStrip + row) * iw;
                for (int col = 0; col < iw; ++col)
                {
                    int rgb = srcPixels[srcOffset + col];
                    // Alpha in bits 24 to 31 is dropped; red, green and blue come from bits 16, 8
                    // and 0.
                    byte r = (byte)((rgb >> 16) & 0xFF);
                    byte g = (byte)((rgb >> 8) & 0xFF);
                    byte b = (byte)(rgb & 0xFF);
                    stripBytes[byteOffset++] = r;
                    stripBytes[byteOffset++] = g;
                    stripBytes[byteOffset++] = b;
                }
            }
            // Each strip is written and flushed before the next is built, so only one strip buffer
            // is held at a time.
            dos.write(stripBytes, 0, stripBytes.length);
            dos.flush();
        }

        return offsetToSecondIfd;
    }

    //  SHORT  <-> 2-byte signed or unsigned
    //  LONG   <-> 4-byte signed or unsigned
    //  RATIONAL  - two LONGs, the first representing a numerator, the second a denominator
    //  ASCII  <-> null-terminated string

    void writeIfdEntry(DataOutputStream dos, TiffTag tag, TiffFieldType ftype, int count, int... vals)
        throws IOException
    {
        // Each entry is 12 bytes: a 2-byte tag, a 2-byte type, a 4-byte count, and a 4-byte value
        // or offset.
        writeUnsigned2ByteInt(dos, tag.getCode());
        writeUnsigned2ByteInt(dos, ftype.getCode());
        writeUnsigned4ByteInt(dos, count);
        switch (ftype)
        {
            case SHORT:
                // More than two SHORTs cannot fit in 4 bytes, so vals[0] is taken as an offset.
                if (count > 2)
                    writeUnsigned4ByteInt(dos, vals[0]);
                else
                {
                    // One or two SHORTs go inline, left-justified, with the second slot zeroed
                    // when count is 1.
                    writeUnsigned2ByteInt(dos, vals[0]);
                    if (count > 1)
                        writeUnsigned2ByteInt(dos, vals[1]);
                    else
                        writeUnsigned2ByteInt(dos, 0);
                }
                break;
            case LONG:
                writeUnsigned4ByteInt(dos, vals[0]);
                break;
            // A RATIONAL is always 8 bytes, so the caller passes an offset, never the value.
            case RATIONAL:
                writeUnsigned4ByteInt(dos, vals[0]);
                break;
            // The caller passes the offset of the string data.
            case ASCII:
                writeUnsigned4ByteInt(dos, vals[0]);
                break;
            default:
                break;
        }
    }


    private int writeSecondIfdAndData(DataOutputStream dos, int offset)
      throws IOException
    {
        // The entry count comes from the map, one entry per distinct tag.
        int numIfdEntries = appendedEntries_.size();

        //  Now we need to look through entries and "cut off" any that fit into a 4-byte int.
        //  We set an offset to 0 for any such entries;  otherwise set the offset to the byte
        //  offset into this block of where the indicated number of ints or floats starts.

        //  2 + n + 4 is the offset after "number of fields" (2 bytes),
        //  IFD fields (n), and "offset to next IFD" (4 bytes).
        int offsetAfterIfd = offset + 2 + numIfdEntries * 12 + 4;
        // Written at the offset returned by the first pass.
        writeUnsigned2ByteInt(dos, numIfdEntries);

        // Keys come out of the TreeMap in ascending order, and both loops walk them by this same
        // array index.
        Integer[] keys = appendedEntries_.keySet().toArray(new Integer[0]);

        int addlOffset = 0;
        for (int i = 0; i < numIfdEntries; ++i)
        {
            AppendedEntry entry = appendedEntries_.get(keys[i]);
            int numValues = entry.getNumValues();
            TiffFieldType ftype = entry.getType();
            // The bytes needed are the type's size times the number of values.
            int needed = ftype.getSize() * numValues;

            //  ASCII strings are always a multiple of 2 bytes, with the last byte (at
            //  least) being null.
            if (ftype == TiffFieldType.ASCII && (numValues % 2) == 1)
                ++needed;

            // Entries needing fewer than 4 bytes get offset 0, which marks them as inline. Larger
            // ones get consecutive slots after the IFD, so if one needs 8 bytes, the next large
            // entry starts 8 bytes later.
            if (needed < 4)
                entry.setOffset(0);
            else
            {
                entry.setOffset(offsetAfterIfd + addlOffset); 
                addlOffset += needed;
            }
        }

        // Writes each entry's tag, type code and value count in map order.
        for (int i = 0; i < numIfdEntries; ++i)
        {
            AppendedEntry entry = appendedEntries_.get(keys[i]);
            int valOffset = entry.getOffset();
            int numValues = entry.getNumValues();
            writeUnsigned2ByteInt(dos, entry.getTag());
            writeUnsigned2ByteInt(dos, entry.getType().getCode());
            writeUnsigned4ByteInt(dos, numValues);
            if (valOffset == 0)
            {
                //  TODO: implement
                Object o = entry.getValues()[0];
            }
        }

        //  At end of IFD, always put 4 bytes of zero to say there is no more.
        writeUnsigned4ByteInt(dos, 0);

        //  Values that are too large to go into the IFD are not written yet.
        for (int i = 0; i < numIfdEntries; ++i)
        {
            AppendedEntry entry = appendedEntries_.get(keys[i]);
            int numValues = entry.getNumValues();
            // Only entries given a nonzero offset in the layout pass are considered here.
            if (entry.getOffset() > 0)
            {
                Object[] values = entry.getValues();
                switch (entry.getType())
                {
                    default:
                        break;
                }
            }
        }

        //  Should not be calling this if there is no second IFD...
        return 0;
    }

    /**
     * Appends 32 zero bytes after everything else, the last thing written.
     */
    private static void finish(DataOutputStream dos)
      throws IOException
    {
        //  Write trailing zero padding.
        byte[] padding = new byte[32];
        dos.write(padding, 0, padding.length);
    }


    /**
     * Creates the map on first use. A second call with the same tag replaces the earlier entry.
     */
    public void appendEntry(int tag, TiffFieldType type, Object... values)
    {
        if (appendedEntries_ == null)
            appendedEntries_ = new TreeMap<Integer, TiffWriter.AppendedEntry>();
        appendedEntries_.put(tag, new AppendedEntry(tag, type, values));
    }


    /**
     * Holds a tag, its type, its raw values, and the offset chosen for it during second IFD
     * layout, where 0 means the values go inline.
     */
    class AppendedEntry
    {
        private int             tag_;
        private TiffFieldType      type_;
        private Object[]          values_;
        private int             offset_;
        AppendedEntry(int tag, TiffFieldType type, Object... values)
        {
            tag_ = tag;
            type_ = type;
            values_ = values;
        }
        int getTag()
        {
            return tag_;
        }
        TiffFieldType getType()
        {
            return type_;
        }
        int getNumValues()
        {
            // The count written to the IFD is the number of values passed, not a byte count.
            return values_.length;
        }
        Object[] getValues()
        {
            return values_;
        }
        int getOffset()
        {
            return offset_;
        }
        void setOffset(int offset)
        {
            offset_ = offset;
        }
    }



    private static void writeUnsigned1ByteInt(DataOutputStream dos, int i) throws IOException
    {
        dos.writeByte(i);
    }

    private static void writeSigned1ByteInt(DataOutputStream dos, byte i) throws IOException
    {
        dos.writeByte(i);
    }

    /**
     * DataOutputStream writes high byte first, matching the 'MM' header; writeShort keeps only the
     * low 16 bits of i.
     */
    private static void writeUnsigned2ByteInt(DataOutputStream dos, int i) throws IOException
    {
        dos.writeShort(i);
    }

    private static void writeSigned2ByteInt(DataOutputStream dos, short i) throws IOException
    {
        dos.writeShort(i);
    }

    /**
     * Four bytes, high byte first, as the big-endian header requires.
     */
    private static void writeUnsigned4ByteInt(DataOutputStream dos, int i) throws IOException
    {
        dos.writeInt(i);
    }

    private static void writeSigned4ByteInt(DataOutputStream dos, int i) throws IOException
    {
        dos.writeInt(i);
    }


}
