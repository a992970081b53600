/*
 * Maps a source projection name, as offered by the options dialog through NAMES, to a fresh
 * un-projection object of the matching class. getUnprojection compares the name by exact equality
 * against the constants, so spelling and case must match. Any other name, null included, ends in
 * IllegalArgumentException. Each call builds a new instance, so options set on one un-projection
 * never carry over to another.
 */
package gov.nasa.giss.projector.source;

import gov.nasa.giss.projector.source.proj.GpSourceProjection;
import gov.nasa.giss.projector.source.proj.GpUnAitoff;
import gov.nasa.giss.projector.source.proj.GpUnEquirectangular;
import gov.nasa.giss.projector.source.proj.GpUnHammer;
import gov.nasa.giss.projector.source.proj.GpUnRobinson;
import gov.nasa.giss.projector.source.proj.GpUnWinkelTripel;

/**
 * Creates the un-projection for a source map image of a named projection.
 * 
 */
public final class GpSourceMapFactory
{
   /** Name of the Equirectangular source projection. */
   public static final String EQUIRECTANGULAR = "Equirectangular";
   /** Name of the Aitoff source projection. */
   public static final String AITOFF = "Aitoff";
   /** Name of the Hammer source projection. */
   public static final String HAMMER = "Hammer";
   /** Name of the Robinson source projection. */
   public static final String ROBINSON = "Robinson";
   /** Name of the Winkel Tripel source projection. */
   public static final String WINKEL_TRIPEL = "Winkel Tripel";

   /** All source projection names, in the order the options dialog offers them. */
   static final String[] NAMES =
      { EQUIRECTANGULAR, AITOFF, HAMMER, ROBINSON, WINKEL_TRIPEL };

   private GpSourceMapFactory()
   {
      // no instances
   }

   /**
    * Returns a new un-projection for the named source projection.
    * 
    * @param pname
    *           one of the names of this class
    * @throws IllegalArgumentException
    *            if the name is not one of them
    */
   public static GpSourceProjection getUnprojection(String pname)
   {
      // The constant is the receiver of equals, so a null pname is unequal to every name and falls
      // through to the exception below.
      if (EQUIRECTANGULAR.equals(pname))
         return new GpUnEquirectangular();
      if (AITOFF.equals(pname))
         return new GpUnAitoff();
      if (HAMMER.equals(pname))
         return new GpUnHammer();
      if (ROBINSON.equals(pname))
         return new GpUnRobinson();
      if (WINKEL_TRIPEL.equals(pname))
         return new GpUnWinkelTripel();
      throw new IllegalArgumentException("No un-projection named " + pname);
   }
}
