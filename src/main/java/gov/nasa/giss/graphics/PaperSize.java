package gov.nasa.giss.graphics;

import gov.nasa.giss.util.DescribedItem;

/**
 * A catalog of many common paper sizes and their physical size in
 * millimeters.  The later can be used in graphical illustrations or
 * converted to postscript points by multiplying millimeters by
 * 72.0 points/inch and dividing by 25.4 millimeters/inch.
 * <pre>
 * mmSize * 72/25.4 = points
 * </pre>
 * Ledger, Legal, and Letter are US specific.  A-series paper sizes
 * are used in printing in countries with the ISO convention.  ANSI
 * paper sizes are for engineering drawings.
 * Arch paper sizes are used in architechure drawings within the US.
 */
public enum PaperSize implements DescribedItem {
   /**
    * Width and height are stored as listed. LEDGER and the A series have width greater than
    * height, while the others have height greater than width.
    */
   LETTER   ("US Letter",215.9f, 279.4f),
   LEGAL    ("US Legal",  215.9f, 355.6f),
   LEDGER   ("US Ledger", 431.8f, 279.4f),
   A0       ("A0",        1189f,  841f),
   A1       ("A1",        841f,   594f),
   A2       ("A2",        594f,   420f),
   A3       ("A3",        420f,   297f),
   A4       ("A4",        297f,   210f),
   A5       ("A5",        210f,   148f),
   ANSI_A   ("ANSI A",   215.9f, 279.4f),
   ANSI_B   ("ANSI B",   279.4f, 431.8f),
   ANSI_C   ("ANSI C",   431.8f, 558.8f),
   ANSI_D   ("ANSI D",   558.8f, 863.6f),
   ANSI_E   ("ANSI E",   863.6f, 1117.6f),
   ARCH_A   ("Arch A",   228.6f, 304.8f),
   ARCH_B   ("Arch B",   304.8f, 457.2f),
   ARCH_C   ("Arch C",   457.2f, 609.6f),
   ARCH_D   ("Arch D",   609.6f, 914.4f),
   ARCH_E   ("Arch E",   914.4f, 1219.2f),
   ARCH_E1  ("Arch E1",  762f,   1066.8f),
   ARCH_E2  ("Arch E2",  660.4f, 965.2f),
   ARCH_E3  ("Arch E3",  685.8f, 990.6f);
   
   private final String description_;
   private final float widthMM_, heightMM_;
   
   private PaperSize(String description, float widthMM, float heightMM) {
      this.description_ = description;
      this.widthMM_ = widthMM;
      this.heightMM_ = heightMM;
   }
   
   @Override
   public String getDescription() {
      return description_;
   }
   
   /**
    * Returns the requested paper width in millimeters.
    * @return The width of this sheet of paper in mm
    */
   public float widthMM() { return widthMM_; }
   
   /**
    * Returns the requested paper height in millimeters.
    * @return The height of this sheet of paper in mm
    */
   public float heightMM() { return heightMM_; }
   
   
   /**
    * Returns the width of this sheet of paper in printers
    * points.  72.0 points to an inch.
    * @return The width of this sheet of paper in points
    */
   public int widthPts() {
      // Rounds half up; 25.4 is a double, so the arithmetic is done in double. For example, A4
      // width 297 mm gives 72*297/25.4 = 841.89, which rounds to 842.
      return (int)(72f*widthMM_/25.4 + 0.5);
   }
   
   /**
    * Returns the hight of this sheet of paper in printers
    * points.  72.0 points to an inch.
    * @return The height of this sheet of paper in points
    */
   public int heightPts() {
      // For example, LETTER height 279.4 mm gives exactly 11 in, which is 792 points.
      return (int)(72f*heightMM_/25.4 + 0.5);
   }
   
   @Override
   public String toString() {
      return description_;
   }
   
   @Override
   public boolean matches(String text) {
      // Either "ANSI_A" or "ansi a" matches ANSI_A. A null text never matches.
      return name().equalsIgnoreCase(text)
            || description_.equalsIgnoreCase(text);
   }
   
   /**
    * Returns the recognized item that matches the provided text. The match
    * is case-insensitive and may be specified using the enum name or the
    * description string.
    * @param s a name or description
    * @return A recognized enum item that matches the provide name or description
    */
   public static PaperSize matching(String s) {
      // Returns the first match in declaration order, or null when nothing matches.
      for (PaperSize item : PaperSize.values()) {
         if (item.matches(s)) return item;
      }
      return null;
   }
   
   
}
