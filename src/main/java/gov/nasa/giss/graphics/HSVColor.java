package gov.nasa.giss.graphics;

import java.awt.Color;

/**
 * A fundemental color represented in hue, saturation,
 * value space.
 * Hue is represented as the cylindrical angle of position about
 * the central axis that runs from black to white.
 * <br>
 * The value component represents the brightness of the color
 * and ranges between 0 (black) and 1 (white).  Lowering value
 * brings each color to be closer to black while increasing
 * makes each color closer to its purest white.
 * <br>
 * Saturation corresponds to how isolated a color is away from
 * middle gray on the axis from black to white.
 */
public class HSVColor {

   float h_, s_, v_;
   boolean scale100_;

   /**
    * Constructs an instance with the three provided
    * components.
    * @param h Hue of the color
    * @param s Saturation of the color
    * @param v Value of the color
    */
   public HSVColor(float h, float s, float v) {
      this.h_ = h;
      this.s_ = s;
      this.v_ = v;
      // Hue does not take part in the scale test. Only s or v above 1 selects percentages, so
      // (0.5, 50, 80) is read as 50% and 80%.
      scale100_ = (s > 1) || (v > 1) ? true : false;
   }

   /**
    * Returns the hue component of this color.
    * @return the value of for hue, 0 to 1
    */
   public float getH() { return h_; }

   /**
    * Returns the saturation component of this color.
    * @return the value of for saturation, 0 to 1 or 1 to 100
    */
   public float getS() { return s_; }

   /**
    * Returns the value component of this color.
    * @return the value of for value, 0 to 1 or 1 to 100
    */
   public float getV() { return v_; }

   /**
    * Returns whether the instance was constructed with values on a
    * percentage scale (1 to 100) vs 0 to 1.
    * @return true if percentage scale (0 to 100) vs ordinary scale (0 to 1) was used
    */
   public boolean isScale100() { return scale100_; }

   /**
    * A factory method that converts this instance to an AWT-style RBG color.
    * @return a Color consisting of the AWT equivalent to this HSV color
    */
   public Color toRGBColor() {
      if (scale100_) {
         // getHSBColor uses only the fractional part of hue, so h is a fraction of a turn on
         // either scale. A hue of 1.25 gives the same color as 0.25.
         return Color.getHSBColor(h_, .01f*s_, .01f*v_);
      } else {
         return Color.getHSBColor(h_, s_, v_);
      }
   }


}
