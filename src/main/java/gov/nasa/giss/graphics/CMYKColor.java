package gov.nasa.giss.graphics;

import java.awt.Color;

/**
 * A fundemental color represented in PostScript-style CMYK space, with
 * four color components, cyan, magenta, yellow, and black.
 */
public class CMYKColor {

   float c_, m_, y_, k_;
   boolean scale100_;

   /**
    * Constructs an instance with the four components passed.
    * <ul>
    * <li>0 is totally absent of the component
    * <li>1 is fully present
    * </ul>
    * Values may also be provided on a percentage scale by using
    * values of 1 to 100.  For example cyan 1 would be a very
    * light blue color, while a cyan of 100 would be an intense
    * blue color.
    *
    * @param c Cyan.  Absent to full.
    * @param m Magenta.  Absent to full.
    * @param y Yellow.  Absent to full.
    * @param k Black.  Absent to full.
    */
   public CMYKColor(float c, float m, float y, float k) {
      this.c_ = c;
      this.m_ = m;
      this.y_ = y;
      this.k_ = k;
      // Percentage scale is chosen only when some component exceeds 1, so (1, 0, 0, 0) means full
      // cyan, not 1% cyan, and (50, 0, 0, 0) means 50% cyan.
      scale100_ = (c > 1) || (m > 1) || (y > 1) || (k > 1) ? true : false;
   }

   /**
    * Returns the cyan component of this color.
    * 0 is the absence of cyan, 1 is the full complement.  If the
    * instance were constructed with percentage values (1 to 100 vs
    * 0 to 1), then the original percentages are returned.
    * @return the value for cyan, 0 to 1 or 1 to 100
    */
   public float getC() { return c_; }

   /**
    * Returns the magenta component of this color.
    * 0 is the absence of magenta, 1 is the full complement.  If the
    * instance were constructed with percentage values (1 to 100 vs
    * 0 to 1), then the original percentages are returned.
    * @return the value for magenta, 0 to 1 or 1 to 100
    */
   public float getM() { return m_; }

   /**
    * Returns the yellow component of this color.
    * 0 is the absence of yellow, 1 is the full complement.  If the
    * instance were constructed with percentage values (1 to 100 vs
    * 0 to 1), then the original percentages are returned.
    * @return the value for yellow, 0 to 1 or 1 to 100
    */
   public float getY() { return y_; }

   /**
    * Returns the black component of this color.
    * 0 is the absence of black, 1 is the full complement.  If the
    * instance were constructed with percentage values (1 to 100 vs
    * 0 to 1), then the original percentages are returned.
    * @return the value for black, 0 to 1 or 1 to 100
    */
   public float getK() { return k_; }

   /**
    * Returns whether the instance was constructed with values on a
    * percentage scale (1 to 100) vs 0 to 1.
    * @return true if percentage scale (0 to 100) vs ordinary scale (0 to 1) was used
    */
   public boolean isScale100() { return scale100_; }

   /**
    * A factory method that converts this instance to an AWT-style RBG color.
    * @return a Color consisting of the AWT equivalent to this CMYK color
    */
   public Color toRGBColor() {
      if (scale100_) {
         // Each channel is 1 minus its ink plus black, capped at full ink so the value never drops
         // below 0 for Color. For example, c=30, k=20 gives (30+20)*.01 = 0.5, so R = 0.5.
         float R = 1 - Math.min(1f, (c_+k_)*.01f);
         float G = 1 - Math.min(1f, (m_+k_)*.01f);
         float B = 1 - Math.min(1f, (y_+k_)*.01f);
         return new Color(R, G, B);
      } else {
         // Same rule on the 0..1 scale. For example, c=0.8, k=0.4 sums to 1.2, is capped at 1, and
         // gives R = 0.
         float R = 1 - Math.min(1f, (c_+k_));
         float G = 1 - Math.min(1f, (m_+k_));
         float B = 1 - Math.min(1f, (y_+k_));
         return new Color(R, G, B);
      }
   }


}
