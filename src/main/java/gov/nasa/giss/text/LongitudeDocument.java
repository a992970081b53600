/*
 * Restricts a text field to longitudes between -360 and 360 by handing that range to
 * DoubleDocument, which does all the checking.
 */
package gov.nasa.giss.text;

/**
 * A text field document that holds only a longitude in degrees, from -360
 * to 360, or the start of one while it is typed. Callers bring values into
 * their own range, e.g. -180 to 180.
 * @see DoubleDocument
 */
public class LongitudeDocument extends DoubleDocument {

   private static final long serialVersionUID = 1L;

   /** Empty constructor. */
   public LongitudeDocument() {
      super(false, -360, 360);
   }
}
