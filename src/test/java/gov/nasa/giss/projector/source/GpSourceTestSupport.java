/*
 * Helpers that start or run work on the event thread from the test thread, find showing dialogs
 * and press their buttons, and build and read a test globe. The globe is a four-colour grid of
 * cells, written as an equirectangular image by cells and predicted by cellColour; coloursAt
 * renders a frame's map in Robinson and reads back the dominant palette colour around each
 * projected point, which expectedCells gives for comparison. Calls that touch Swing go through
 * startOnEdt or onEdt, and onEdt must not be called from the event thread itself.
 */
package gov.nasa.giss.projector.source;

import static gov.nasa.giss.SwingTestSupport.button;
import static org.junit.jupiter.api.Assertions.fail;

import gov.nasa.giss.projector.map.GpMap;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.util.GpOutputOption;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.swing.JDialog;

/**
 * Drives the program's windows from a test thread, as a user would, and reads
 * colours of the rendered map.
 */
final class GpSourceTestSupport
{
   static final Color RED = new Color(220, 30, 30);
   static final Color GREEN = new Color(30, 200, 30);
   static final Color BLUE = new Color(30, 30, 220);
   static final Color YELLOW = new Color(230, 230, 30);
   /**
    * Any two palette colours differ by at least 230 in summed channel difference (green against
    * yellow), more than twice classify's threshold of 90, so no pixel can match two of them.
    */
   private static final Color[] PALETTE = { RED, GREEN, BLUE, YELLOW };

   private GpSourceTestSupport()
   {
   }

   /**
    * The colour of the test "globe" at a point: cells of 90 degrees of
    * longitude by 45 of latitude, in four colours, no two neighbours alike.
    */
   static Color cellColour(double lon, double lat)
   {
      // i and j count cells from the west and from the north; lon 180 or lat -90 would give 4 and
      // are clamped to 3. Index i + 2j mod 4 makes east-west neighbours differ by 1 and
      // north-south ones by 2, across the wrap from i = 3 to i = 0 too. Example: lon 100, lat -40
      // gives i 3, j 2, 7 mod 4 = 3, YELLOW.
      int i = (int) Math.floor((lon + 180) / 90);
      int j = (int) Math.floor((90 - lat) / 45);
      return PALETTE[(Math.min(i, 3) + 2 * Math.min(j, 3)) % 4];
   }

   /** A whole-globe equirectangular image of {@link #cellColour}. */
   static BufferedImage cells(int w, int h)
   {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h; y++)
         for (int x = 0; x < w; x++)
            img.setRGB(x, y, cellColour(-180 + 360.0 * (x + .5) / w, 90 - 180.0 * (y + .5) / h).getRGB());
      return img;
   }

   /** Points 10 and 35 degrees inside the edges of every cell: {lon, lat} pairs. */
   static List<double[]> cellSamples()
   {
      List<double[]> list = new ArrayList<>();
      // Longitudes -170, -100, -80, -10, 10, 80, 100 and 170 with the eight latitudes give 64
      // points, four in each of the 16 cells.
      for (double lon = -170; lon < 180; lon += 90)
         for (double dlon : new double[] { 0, 70 })
            for (double lat : new double[] { 80, 55, 35, 10, -10, -35, -55, -80 })
               list.add(new double[] { lon + dlon, lat });
      return list;
   }

   /** Starts a task on the EDT (as a menu item would) without waiting for it. */
   static <T> CompletableFuture<T> startOnEdt(Callable<T> task)
   {
      CompletableFuture<T> f = new CompletableFuture<>();
      // Any Throwable completes the future exceptionally, so get rethrows it on the waiting
      // thread.
      EventQueue.invokeLater(() ->
      {
         try
         {
            f.complete(task.call());
         }
         catch (Throwable t)
         {
            f.completeExceptionally(t);
         }
      });
      return f;
   }

   /** Runs a task on the EDT and returns its result. */
   static <T> T onEdt(Callable<T> task) throws Exception
   {
      // Called from the event thread, this would wait on a task queued behind itself and end only
      // at the 30-second timeout.
      return startOnEdt(task).get(30, java.util.concurrent.TimeUnit.SECONDS);
   }

   /** Waits for a showing dialog that matches. */
   static JDialog awaitDialog(Predicate<JDialog> p) throws Exception
   {
      // Polls every 50 ms for up to 20 seconds and returns the first showing dialog the predicate
      // accepts.
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end)
      {
         for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && p.test((JDialog) w))
               return (JDialog) w;
         Thread.sleep(50);
      }
      // fail throws, so the return after it is never reached.
      fail("No dialog appeared");
      return null;
   }

   /** Clicks the button with that text in the window, on the EDT. */
   static void click(Container c, String text) throws Exception
   {
      onEdt(() ->
      {
         button(c, text).doClick();
         return null;
      });
   }

   /**
    * Switches the frame's map to the (whole-globe) Robinson projection,
    * renders it as Save Image would (720x360, no margins) and returns the
    * palette colour around each {lon, lat} point, or null where there is none.
    */
   static List<Color> coloursAt(GpMapFrame frame, List<double[]> points) throws Exception
   {
      return onEdt(() ->
      {
         GpMap map = frame.getMap();
         // This leaves the frame's map in Robinson, so repeated calls on one frame compare like
         // with like.
         map.setParam("map:proj.name", "Robinson");
         BufferedImage img = image(map);
         List<Color> list = new ArrayList<>();
         for (double[] ll : points)
         {
            Point2D.Double p = map.getProjection().transformLL2XY(ll[0], ll[1]);
            // A point the projection does not map gives a null transform and so a null colour.
            list.add((p == null) ? null : majority(img, (int) p.x, (int) p.y));
         }
         return list;
      });
   }

   /** The map rendered as Save Image would, 720x360 with no margins; call on the EDT. */
   static BufferedImage image(GpMap map)
   {
      Hashtable<GpOutputOption, Object> opts = new Hashtable<>();
      opts.put(GpOutputOption.SIZE, new Dimension(720, 360));
      opts.put(GpOutputOption.MARGIN, false);
      return map.getImage(opts);
   }

   /** The expected colours of the cells at those points. */
   static List<Color> expectedCells(List<double[]> points)
   {
      List<Color> list = new ArrayList<>();
      for (double[] ll : points)
         list.add(cellColour(ll[0], ll[1]));
      return list;
   }

   /**
    * Main palette colour in the 5x5 pixels around (x,y), not counting other
    * colours, so coastlines and grid lines drawn over the map do not count;
    * null if fewer than 5 of them are palette colours.
    */
   static Color majority(BufferedImage img, int x, int y)
   {
      // The extra slot, index 4, counts pixels matching no palette colour, and the search below
      // never picks it. Pixels outside the image are skipped, so near an edge fewer than 25 are
      // counted.
      int[] counts = new int[PALETTE.length + 1];
      for (int j = y - 2; j <= y + 2; j++)
         for (int i = x - 2; i <= x + 2; i++)
            if (i >= 0 && j >= 0 && i < img.getWidth() && j < img.getHeight())
               counts[classify(img.getRGB(i, j))]++;
      int best = 0;
      for (int k = 1; k < PALETTE.length; k++)
         if (counts[k] > counts[best])
            best = k;
      // Example: 18 grid-line pixels and 7 red give RED; 4 red and 21 others give null. On a tie
      // the lower palette index wins.
      return (counts[best] < 5) ? null : PALETTE[best];
   }

   private static int classify(int rgb)
   {
      Color c = new Color(rgb);
      for (int k = 0; k < PALETTE.length; k++)
      {
         Color q = PALETTE[k];
         int d = Math.abs(c.getRed() - q.getRed()) + Math.abs(c.getGreen() - q.getGreen())
               + Math.abs(c.getBlue() - q.getBlue());
         // Summed channel difference: a pixel (200, 40, 40) is 20 + 10 + 10 = 40 from RED and
         // counts as RED.
         if (d < 90)
            return k;
      }
      return PALETTE.length;
   }
}
