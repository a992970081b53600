/*
 * Restricts a text field to latitudes by handing the range -90 to 90 to DoubleDocument, which does
 * all the checking.
 */
package gov.nasa.giss.text;

/**
 * A text field document that holds only a latitude in degrees, from -90 to
 * 90, or the start of one while it is typed.
 * @see DoubleDocument
 */
public class LatitudeDocument extends DoubleDocument {

   private static final long serialVersionUID = 1L;

   /** Empty constructor. */
   public LatitudeDocument() {
      super(false, -90, 90);
   }
}
