package gov.nasa.giss.projector.source;

import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.projector.source.proj.GpSourceProjection;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to hold a source image with whatever meta information and therefore
 * know how to un-project itself, given a specific target size.
 * 
 */
public class GpSourceMap
{
   private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   private GpSourceProjection sourceProj_;

   /**
    * Constructs a source map that un-projects the given image using the named
    * projection.
    * 
    * @param source
    *           The source image.
    * @param pname
    *           The name of the projection used to make this map image.
    * @param options
    *           This is an open-ended array set of options that are specific to
    *           the kind of projection.
    */
   public GpSourceMap(BufferedImage source, String pname, Object... options)
   {
      // A BufferedImage knows its size at once, so no image observer is needed.
      int srcWidth = source.getWidth(null);
      int srcHeight = source.getHeight(null);
      // The target size starts at the source size. For example, 1023 x 767 becomes 1024 x 768, and
      // the source image itself keeps its own size.
      int ww = srcWidth;
      int hh = srcHeight;

      // Round the target size up to even dimensions
      if (ww % 2 > 0)
         ww++;
      if (hh % 2 > 0)
         hh++;

      try
      {
         sourceProj_ = GpSourceMapFactory.getUnprojection(pname);
         sourceProj_.setTargetSize(ww, hh, 0, 0);
         sourceProj_.setSourceImage(source);
         sourceProj_.setOptions(options);
      }
      catch (Exception exc)
      {
         LOGGER.error("Exception creating Unprojection: {}", exc.toString());
         if (LOGGER.isDebugEnabled())
         {
            exc.printStackTrace();
         }
         // Any failure is passed on to the caller, so no instance is ever left
         // holding a null projection.
         throw new IllegalArgumentException("Exception creating Unprojection: " + exc, exc);
      }
   }

   /**
    * Returns an equirectangular image obtained by un-projecting the original.
    */
   public BufferedImage getEquirectImage()
   {
      return sourceProj_.getEquirectImage();
   }

   /**
    * Returns the lat/lon bounds of the map.
    */
   public LonLatBounds getBounds()
   {
      return sourceProj_.getBounds();
   }
}
