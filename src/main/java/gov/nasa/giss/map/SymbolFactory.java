/*
 * Builds vector marker shapes for map symbols and caches them by symbol and size, so repeated
 * requests reuse one Path2D.Float. getSymbol is the single entry point: it checks the cache,
 * otherwise traces the outline for the requested SymbolID, either inline or through createPolygon
 * and createStar, and then stores the result. The static cache is the only shared state, and the
 * trigonometric constants feed the polygon and star builders.
 */
package gov.nasa.giss.map;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public final class SymbolFactory {
  public static final double SQRT3_OVER_2 = Math.sqrt(3) * 0.5;
  
  public static final double PI = Math.PI;
  
  public static final double PI_OVER_2 = Math.PI / 2;
  
  public static final double SQRT2_OVER_2 = Math.sqrt(2) / 2;
  
  public static final double SQRT3 = Math.sqrt(3);
  
  public static final double TWO_PI = Math.PI * 2;
  
  /**
   * Cache of built paths keyed by symbol and size; entries are never removed, so it grows by one
   * path for each distinct id and size pair requested.
   */
  private static HashMap<String, Path2D.Float> symbolHash_ = new HashMap<>();
  
  private SymbolFactory() {
    
  }
  
  /**
   * Uses a default size of 6, so a DOT is then 1.5 units across and a CROSS spans 4.8.
   */
  public static Path2D.Float getSymbol(SymbolID id) {
    return getSymbol(id, 6f);
  }
  
  /**
   * Returns null for a null id or NONE, otherwise the cached path for this id and size, building
   * it on first use. The cached object itself is handed out, so every caller asking for the same
   * id and size shares one instance. Ids without a case below raise IllegalArgumentException and
   * nothing is cached.
   */
  public static Path2D.Float getSymbol(SymbolID id, float fsize) {
    if (id == null || id == SymbolID.NONE) {
      return null;
    }
    
    // Size is part of the key because the coordinates are built at that size; fsize 6f contributes
    // the text 6.0, so sizes 6 and 6.0001 get separate entries.
    String key = id + "-" + fsize;
    
    Path2D.Float path = symbolHash_.get(key);
    if (path != null) {
      return path;
    }
    
    // Most shapes are laid out with their top-left corner at the origin and fit within fsize in
    // each axis, with y growing downward as in Java2D; the polygons and stars instead sit centred
    // on the origin.
    path = new Path2D.Float();
    switch (id) {
      case DOT:
        // The dot is a quarter of the size across, e.g. 1.5 for fsize 6.
        Shape s = new Ellipse2D.Float(0f, 0f, 0.25f * fsize, 0.25f * fsize);
        path.append(s, false);
        break;
        
      case CROSS:
        // Open strokes with no fill area: two moveTo/lineTo pairs give separate bars 0.8 of the
        // size long that cross at 0.4 of the size.
        path.moveTo(0.4f * fsize,   0f);
        path.lineTo(0.4f * fsize, 0.8f * fsize);
        path.moveTo(0f,           0.4f * fsize);
        path.lineTo(0.8f * fsize, 0.4f * fsize);
        break;
        
      case SALTIRE:
        // Same 0.8 span as CROSS, drawn as the two diagonals of that square.
        path.moveTo(0f        , 0f);
        path.lineTo(0.8f * fsize, 0.8f * fsize);
        path.moveTo(0f        , 0.8f * fsize);
        path.lineTo(0.8f * fsize, 0f);
        break;
        
      case ASTERISK:
        // vertical spoke plus two spokes at +/-30 degrees from horizontal
        path.moveTo(0.5f * fsize, 0f);
        path.lineTo(0.5f * fsize,   fsize);
        path.moveTo(0.0669872981077807 * fsize, 0.25 * fsize);
        path.lineTo(0.9330127018922193 * fsize, 0.75 * fsize);
        path.moveTo(0.0669872981077807 * fsize, 0.75 * fsize);
        path.lineTo(0.9330127018922193 * fsize, 0.25 * fsize);
        break;
      
      case ASTERISK8:
        // Four full-length spokes, vertical, horizontal and two diagonals, all crossing at the
        // centre of the box.
        path.moveTo(0.5f * fsize,   0f);
        path.lineTo(0.5f * fsize, fsize);
        path.moveTo(0.0f,           0.5f * fsize);
        path.lineTo(    fsize,      0.5f * fsize);
        path.moveTo(0.1464466094067262 * fsize, 0.1464466094067262 * fsize);
        path.lineTo(0.8535533905932737 * fsize, 0.8535533905932737 * fsize);
        path.moveTo(0.1464466094067262 * fsize, 0.8535533905932737 * fsize);
        path.lineTo(0.8535533905932737 * fsize, 0.1464466094067262 * fsize);
        break;
        
      case CIRCLE:
        path.append(new Ellipse2D.Float(0f, 0f, fsize, fsize), false);
        break;
      
      case SQUARE:
        path.append(new Rectangle2D.Float(0, 0, fsize, fsize), false);
        break;
      
      case TRIANGLE:
        // Apex at the top middle and base along the lower edge; INV_TRIANGLE below mirrors this
        // vertically.
        path.moveTo(0.5f * fsize, 0f);
        path.lineTo(fsize, 0.866025f * fsize);
        path.lineTo(0, 0.866025f * fsize);
        path.closePath();
        break;
        
      case INV_TRIANGLE:
        path.moveTo(0f, 0f);
        path.lineTo(fsize, 0f);
        path.lineTo(0.5f * fsize, 0.866025f * fsize);
        path.closePath();
        break;
        
      case DIAMOND:
        // Narrower than tall: 0.8 of the size wide and the full size high.
        path.moveTo(0.4f * fsize, 0f);
        path.lineTo(0.8f * fsize, 0.5f * fsize);
        path.lineTo(0.4f * fsize, fsize);
        path.lineTo(0f, 0.5f * fsize);
        path.closePath();
        break;
        
      case PENTAGON:
        // Polygons and stars reach up to 0.6 of the size from the origin, e.g. 3.6 for fsize 6, so
        // their coordinates can be negative.
        createPolygon(path, 5, 0.6f * fsize);
        break;
        
      case HEXAGON:
        createPolygon(path, 6, 0.6f * fsize);
        break;
      case HEPTAGON:
        createPolygon(path, 7, 0.6f * fsize);
        break;
      case OCTAGON:
        createPolygon(path, 8, 0.6f * fsize);
        break;
        
      case STAR:
        createStar(path, 5, 0.6f * fsize, false);
        break;
      case INV_STAR:
        createStar(path, 5, 0.6f * fsize, true);
        break;
        
      case STAR6:
        createStar(path, 6, 0.6f * fsize, false);
        break;
      case STAR7:
        createStar(path, 7, 0.6f * fsize, false);
        break;
      case STAR8:
        createStar(path, 8, 0.6f * fsize, false);
        break;
        
      default:
        throw new IllegalArgumentException("Unknown symbol ID");
    }
    
    if (path != null) {
      symbolHash_.put(key, path);
    }
    
    return path;
  }
  
  /**
   * Appends a closed regular polygon with numpoints vertices on a circle of the given radius
   * around the origin and returns the same path. Vertex i sits at angle -pi/2 plus i times
   * 2pi/numpoints; for a pentagon the step is 72 degrees.
   */
  private static Path2D.Float createPolygon(Path2D.Float path, int numpoints, float radius) {    
    double addAngle = TWO_PI / numpoints;
    // Starting at -pi/2 puts the first vertex at (0, -radius), which is the top of the shape
    // because y grows downward.
    double angle = -PI_OVER_2;
    for (int i=0; i<numpoints; i++) {
      if (i == 0) {
        float x = (float)(radius * Math.cos(angle));
        float y = (float)(radius * Math.sin(angle));
        path.moveTo(x, y);
      } else {
        float x = (float)(radius * Math.cos(angle));
        float y = (float)(radius * Math.sin(angle));
        path.lineTo(x, y);
      }
      angle = angle + addAngle;
    }
    
    path.closePath();
    return path;
  }
  
  /**
   * Appends a closed star with numpoints outer tips on the given radius and as many inner vertices
   * between them, returning the same path. Each loop pass draws to one tip and then to the
   * following inner vertex, so the outline has 2 times numpoints corners.
   */
  private static Path2D.Float createStar(Path2D.Float path, int numpoints, float radius, boolean inverted) {
    
    int n = numpoints;
    // Integer division gives m = 2 for n of 5 and 6, and 3 for 7 and 8. For n = 5 the ratio
    // cos(2pi/5)/cos(pi/5) is about 0.309/0.809 = 0.382, so with radius 3.6 the inner radius is
    // about 1.37.
    int m = (n-1)/2;
    int mm1 = m - 1;
    // inner vertex radius of the regular star polygon {n/m}
    double cm = Math.cos(m * PI/n);
    double cmm1 = Math.cos(mm1 * PI/n);
    float innerR =
        radius *
        (float)(cm/cmm1);
    
    double addAngle = TWO_PI / numpoints;
    double angle = -PI_OVER_2;
    // Turning the start by pi puts the first tip straight down instead of up.
    if (inverted) {
      angle = angle + PI;
    }
    // Inner vertices are offset by half a step, so each lies midway in angle between two adjacent
    // tips.
    double innerAngle = angle + (PI / numpoints);
    for (int i=0; i<numpoints; i++) {
      if (i == 0) {
        float x = (float)(radius * Math.cos(angle));
        float y = (float)(radius * Math.sin(angle));
        path.moveTo(x, y);
      } else {
        float x = (float)(radius * Math.cos(angle));
        float y = (float)(radius * Math.sin(angle));
        path.lineTo(x, y);
      }
      float x = (float)(innerR * Math.cos(innerAngle));
      float y = (float)(innerR * Math.sin(innerAngle));
      path.lineTo(x, y);
      angle = angle + addAngle;
      innerAngle = innerAngle + addAngle;
    }

    path.closePath();
    return path;
  }
}
