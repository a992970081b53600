/*
 * Named line patterns, each pairing a display description with an array of lengths; NONE carries
 * no array and SOLID a single length. Callers look a style up by text with matching and then read
 * its lengths, optionally scaled.
 */
package gov.nasa.giss.map.gfx;

import gov.nasa.giss.util.DescribedItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum StrokeStyle implements DescribedItem {
  NONE("None", (float[])null),
  SOLID("Solid", 1f),
  LONGDASHES("Long Dashes", 10, 4),
  SHORTDASHES("Short Dashes", 5, 3),
  MIXEDDASHES("Mixed Dashes", 10, 3, 5, 3),
  DOTS("Dots", 2, 2.5f),
  DOTDASH("Dot-Dash", 5, 2.5f, 2, 2.5f),
  ;
    
  private static final Logger LOGGER = LoggerFactory.getLogger(StrokeStyle.class);

  private final String description_;
  private final float[] pattern_;

  private StrokeStyle(String description, float...pattern) {
    description_ = description;
    pattern_ = pattern;
  }
  
  @Override
  public String getDescription() {
    return description_;
  }

  @Override
  public String toString() {
    return description_;
  }
  
  /**
   * Returns a fresh array on each call, so callers can alter it without changing the constant;
   * NONE gives null.
   */
  public float[] getPattern() {
    if (pattern_ == null) {
      return null;
    }
    float[] target = new float[pattern_.length];
    System.arraycopy(pattern_, 0, target, 0, pattern_.length);
    return target;
  }
  
  /**
   * Multiplies each length by scaling, e.g. SHORTDASHES at 2 gives {10, 6}; NONE stays null.
   */
  public float[] getScaledPattern(float scaling) {
    float[] target = getPattern();
    if (target == null) {
      return null;
    }
    for (int i=0; i<target.length; i++) {
      target[i] = scaling * target[i];
    }
    return target;
  }
  
  /**
   * Case-insensitive lookup by constant name or description, so LONGDASHES and long dashes both
   * match; null or unrecognised text falls back to NONE instead of throwing.
   */
  public static StrokeStyle matching(String text) {
    for (StrokeStyle item : values()) {
      if (item.matches(text)) {
        return item;
      }
    }
    LOGGER.debug("No match; returning NONE");
    return NONE;
  }
  
  @Override
  public boolean matches(String text) {
    return name().equalsIgnoreCase(text) || description_.equalsIgnoreCase(text);
  }
}
