/*
 * Opens map images through the same entry points as the program's menus and launch path, answers
 * the source-options dialog from the test thread as a user would, and checks each result by
 * rendering the frame's map and sampling colours at known longitudes and latitudes. Each open runs
 * on the event thread without being waited for, the test thread finds and answers its dialog, then
 * collects the finished frame from the future. Images are written into one temp directory shared
 * by all tests, and every frame is disposed after each test so that a leftover window cannot be
 * matched by the next test.
 */
package gov.nasa.giss.projector.source;

import static gov.nasa.giss.SwingTestSupport.all;
import static gov.nasa.giss.projector.source.GpSourceTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.map.proj.Hammer;
import gov.nasa.giss.map.proj.Robinson;
import gov.nasa.giss.map.proj.WinkelTripel;
import gov.nasa.giss.projector.io.GpFileUtils;
import gov.nasa.giss.projector.map.GpMap;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.menu.GpMenuBar;
import gov.nasa.giss.projector.util.GpParameterKeys;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of opening a map image: File &gt; Open Image (GpMenuBar.openImage,
 * after the file chooser), the options dialog driven as a user would, and the
 * map then rendered in its current projection.
 */
class GpSourceMapTest
{
   @TempDir
   static Path tmp;

   @BeforeAll
   static void home() throws Exception
   {
      // Points user.home at a fresh directory under the shared temp dir before any test runs, so
      // any use of the home directory during these tests resolves there.
      System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
   }

   @AfterEach
   void closeWindows() throws Exception
   {
      // Disposing every frame on the event thread also disposes the windows it owns, so
      // awaitDialog in the next test cannot find one left over from this test.
      onEdt(() ->
      {
         for (Frame f : Frame.getFrames())
            f.dispose();
         return null;
      });
   }

   private static File write(BufferedImage img, String name) throws Exception
   {
      File f = tmp.resolve(name).toFile();
      // The format comes from the extension, with jpg and tif mapped to the ImageIO names jpeg and
      // tiff, so "globe.tif" asks for "tiff". ImageIO.write returns false when no writer exists
      // for a format, and that fails here with the file name.
      String ext = name.substring(name.lastIndexOf('.') + 1);
      String format = ext.equals("jpg") ? "jpeg" : ext.equals("tif") ? "tiff" : ext;
      assertTrue(ImageIO.write(img, format, f), name);
      return f;
   }

   /** Left half red, right half green. */
   private static BufferedImage halves(int w, int h)
   {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      // For w = 200, columns 0 to 99 are red and 100 to 199 green, so a region's western half
      // reads red and its eastern half green.
      for (int y = 0; y < h; y++)
         for (int x = 0; x < w; x++)
            img.setRGB(x, y, (x < w / 2 ? RED : GREEN).getRGB());
      return img;
   }

   private static CompletableFuture<GpMapFrame> openImage(GpMapFrame parent, File f)
   {
      // Not waited for here: the future completes only once openImage returns, which for image
      // files is after the options dialog has been answered from the test thread.
      return startOnEdt(() -> GpMenuBar.openImage(parent, f));
   }

   private static JDialog awaitOptionsDialog() throws Exception
   {
      return awaitDialog(d -> d instanceof GpSourceMapOptionsDialog);
   }

   /** The four edge fields of the Equirectangular panel, found by their whole-globe defaults. */
   private static void setEdges(JDialog dlg, String n, String e, String s, String w) throws Exception
   {
      // Fields are matched by their current text, so this must run before any edge is edited; a
      // field whose text is not one of the four whole-globe defaults is left alone.
      onEdt(() ->
      {
         for (JTextField tf : all(dlg, JTextField.class))
         {
            switch (tf.getText())
            {
               case "90": tf.setText(n); break;
               case "180": tf.setText(e); break;
               case "-90": tf.setText(s); break;
               case "-180": tf.setText(w); break;
               default: break;
            }
         }
         return null;
      });
   }

   private static GpMapFrame done(CompletableFuture<GpMapFrame> f) throws Exception
   {
      // Bounded so that an open that never returns fails the test by timeout instead of hanging
      // it.
      return f.get(30, TimeUnit.SECONDS);
   }

   /** A whole-globe equirectangular image in each readable format. */
   @Test
   void openWholeGlobeImage() throws Exception
   {
      List<double[]> points = cellSamples();
      // Each format is written and opened in turn; the lossy jpg output is judged through the
      // colour tolerance used when sampling the rendered map.
      for (String ext : new String[] { "png", "jpg", "gif", "bmp", "tif" })
      {
         File f = write(cells(720, 360), "globe." + ext);
         CompletableFuture<GpMapFrame> opened = openImage(null, f);
         JDialog dlg = awaitOptionsDialog();
         // The list holds the selected source projection first, then the text of every field, so
         // index 0 is checked as the projection and the rest are searched for the default edges.
         List<String> offered = onEdt(() ->
         {
            List<String> list = new ArrayList<>();
            list.add((String) all(dlg, JComboBox.class).get(0).getSelectedItem());
            for (JTextField tf : all(dlg, JTextField.class))
               list.add(tf.getText());
            return list;
         });
         assertEquals("Equirectangular", offered.get(0), ext);
         assertTrue(offered.containsAll(Arrays.asList("90", "180", "-90", "-180")), ext + " " + offered);
         click(dlg, "OK");
         GpMapFrame frame = done(opened);
         // Correct placement shows as every sample's cell colour reappearing after the map is
         // re-rendered in Robinson.
         assertEquals(expectedCells(points), coloursAt(frame, points), ext);
      }
   }

   /** A regional image is drawn over its bounds only. */
   @Test
   void openRegionalImage() throws Exception
   {
      File f = write(halves(200, 100), "region.png");
      CompletableFuture<GpMapFrame> opened = openImage(null, f);
      JDialog dlg = awaitOptionsDialog();
      // With N 40, E 60, S 0, W -20 the 200-pixel-wide image spans 80 degrees of longitude, so red
      // covers -20 to 20 and green 20 to 60.
      setEdges(dlg, "40", "60", "0", "-20");
      click(dlg, "OK");
      GpMapFrame frame = done(opened);

      // Bounds print in the order west, north, east, south.
      assertEquals("W -20.0, N 40.0, E 60.0, S 0.0", frame.getMap().getSource().getBounds().toString());
      // Four points inside the region, two in each half, then one beyond each of the east, west,
      // north and south edges, where no palette colour is found.
      List<Color> c = coloursAt(frame, List.of(new double[] { -15, 35 }, new double[] { 15, 5 },
            new double[] { 25, 35 }, new double[] { 55, 5 }, new double[] { 100, 20 },
            new double[] { -60, 20 }, new double[] { 20, 60 }, new double[] { 20, -30 }));
      assertEquals(Arrays.asList(RED, RED, GREEN, GREEN, null, null, null, null), c);
   }

   /** Draws a whole-globe cells image with a library projection. */
   private static BufferedImage project(AbstractProjection proj, double clon)
   {
      // The centre longitude set here is the one the options dialog must be given for the image to
      // map back onto the globe.
      proj.setCenter(clon, 0);
      proj.setBackground(Color.WHITE);
      proj.setSourceImage(cells(720, 360));
      BufferedImage img = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      proj.paintMap(g);
      g.dispose();
      return img;
   }

   /**
    * An Aitoff image at centre 30E with a red spot at 150E 45N and a blue
    * spot at 30W 30S. Their plane positions (units of the sphere radius,
    * map half-width pi) were worked out apart from the code under test.
    */
   private static BufferedImage aitoffSpots()
   {
      BufferedImage img = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, 600, 300);
      // s turns plane units into pixels, since the half-width pi spans 300 pixels; the origin sits
      // at the image centre (300, 150) with y growing downward, so northern points subtract.
      double s = 300 / Math.PI;
      g.setColor(RED);
      // Each spot is a disc 20 pixels across centred on its position; the offsets of 10 move
      // fillOval's corner away from that centre.
      g.fillOval((int) (300 + 1.5835145 * s) - 10, (int) (150 - 0.9142425 * s) - 10, 20, 20);
      g.setColor(BLUE);
      g.fillOval((int) (300 - 0.9462813 * s) - 10, (int) (150 + 0.5463357 * s) - 10, 20, 20);
      g.dispose();
      return img;
   }

   /** Opens the image with the given source projection, centre and (Winkel Tripel) scaling flag. */
   private static GpMapFrame openProjected(BufferedImage img, String pname, String clon, boolean flag)
         throws Exception
   {
      // Spaces become underscores in the file name, so "Winkel Tripel" is written as
      // Winkel_Tripel.png.
      File f = write(img, pname.replace(' ', '_') + ".png");
      CompletableFuture<GpMapFrame> opened = openImage(null, f);
      JDialog dlg = awaitOptionsDialog();
      onEdt(() ->
      {
         all(dlg, JComboBox.class).get(0).setSelectedItem(pname);
         // Every text field receives the centre longitude and every check box the flag, which
         // relies on the panel for these projections holding only such controls.
         for (JTextField tf : all(dlg, JTextField.class))
            tf.setText(clon);
         for (JCheckBox cb : all(dlg, JCheckBox.class))
            cb.setSelected(flag);
         return null;
      });
      click(dlg, "OK");
      return done(opened);
   }

   /** Hammer, Robinson, Winkel Tripel (Bartholomew) and Aitoff images come back as the same globe. */
   @Test
   void openProjectedImages() throws Exception
   {
      List<double[]> points = cellSamples();
      // The centre painted into the image is the same one typed into the dialog; a mismatch would
      // show as cells shifted in longitude.
      GpMapFrame frame = openProjected(project(new Hammer(600, 300), 60), "Hammer", "60", false);
      assertEquals(expectedCells(points), coloursAt(frame, points), "Hammer");

      frame = openProjected(project(new Robinson(600, 300), -30), "Robinson", "-30", false);
      assertEquals(expectedCells(points), coloursAt(frame, points), "Robinson");

      WinkelTripel wt = new WinkelTripel(600, 300);
      wt.setBartholomewVariant(true);
      frame = openProjected(project(wt, 150), "Winkel Tripel", "150", true);
      assertEquals(expectedCells(points), coloursAt(frame, points), "Winkel Tripel");

      frame = openProjected(aitoffSpots(), "Aitoff", "30", false);
      // The two spots read back red and blue at their own positions; the other two points fall on
      // the white background, which is no palette colour, so they read null.
      List<Color> c = coloursAt(frame, List.of(new double[] { 150, 45 }, new double[] { -30, -30 },
            new double[] { -90, 45 }, new double[] { 90, -30 }));
      assertEquals(Arrays.asList(RED, BLUE, null, null), c, "Aitoff");
   }

   /** Each map pixel shows the source pixel at its lon/lat, none a column over, the first ones too. */
   @Test
   void openedImageKeepsItsPixels() throws Exception
   {
      BufferedImage src = new BufferedImage(720, 360, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < 360; y++)
         for (int x = 0; x < 720; x++)
            src.setRGB(x, y, (x << 9) | y);
      CompletableFuture<GpMapFrame> opened = openImage(null, write(src, "pixels.png"));
      click(awaitOptionsDialog(), "OK");
      GpMapFrame frame = done(opened);
      BufferedImage img = onEdt(() ->
      {
         GpMap map = frame.getMap();
         // Equirectangular at centre 0, 0 with no overlay, grid or border makes the 720 by 360
         // render line up pixel for pixel with the source, so a one-column shift changes the
         // compared colours.
         map.setParam("map:proj.name", "Equirectangular");
         map.setParam("map:proj.lonlat0", new double[] { 0, 0 });
         map.setParam(GpParameterKeys.OVERLAY_NAME[0], "none");
         map.setParam("map:grid.weight", 0);
         map.setParam("map:border.weight", 0);
         return image(map);
      });
      int same = 0;
      for (int y = 0; y < 360; y++)
         for (int x = 0; x < 720; x++)
            if (img.getRGB(x, y) == src.getRGB(x, y)) same++;
      assertEquals(720 * 360, same);
   }

   private static File kml(String name, double n, double e, double s, double w, String href)
   {
      String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><GroundOverlay><name>" + name + "</name>"
            + "<Icon><href>" + href + "</href></Icon><LatLonBox><north>" + n + "</north><south>" + s
            + "</south><east>" + e + "</east><west>" + w + "</west></LatLonBox></GroundOverlay></kml>\n";
      File f = tmp.resolve(name).toFile();
      try
      {
         Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
      }
      catch (Exception exc)
      {
         // Rethrown unchecked so that the helper can be called inline without a throws clause.
         throw new AssertionError(exc);
      }
      return f;
   }

   /** A KML or KMZ ground overlay opens without the dialog, placed at its bounds (the KMZ one across 180). */
   @Test
   void openKmlAndKmz() throws Exception
   {
      // Written first, since the overlay's href names the image relative to the KML file beside
      // it.
      write(halves(160, 80), "overlay.png");
      File k = kml("overlay.kml", 40, 60, 0, -20, "overlay.png");
      // No options dialog is awaited: the placement comes from the LatLonBox.
      GpMapFrame frame = done(openImage(null, k));
      // 160 pixels over 80 degrees puts the red-green divide at 20 E, so -10 reads red, 50 green,
      // and the points east and south of the box read null.
      List<Color> c = coloursAt(frame, List.of(new double[] { -10, 20 }, new double[] { 50, 20 },
            new double[] { 100, 20 }, new double[] { 20, -30 }));
      assertEquals(Arrays.asList(RED, GREEN, null, null), c, "kml");

      // West 150 and east -150 cross 180; this KML goes to disk only so that its bytes can be
      // copied into the archive.
      File inner = kml("doc.kml", 40, -150, 0, 150, "files/overlay.png");
      File kmz = tmp.resolve("overlay.kmz").toFile();
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz)))
      {
         // Entry names must match the href, files/overlay.png; putNextEntry closes the previous
         // entry before starting the next.
         zip.putNextEntry(new ZipEntry("doc.kml"));
         zip.write(Files.readAllBytes(inner.toPath()));
         zip.putNextEntry(new ZipEntry("files/overlay.png"));
         ImageIO.write(halves(160, 80), "png", zip);
         zip.closeEntry();
      }
      frame = done(openImage(frame, kmz));
      // The east edge is reported as -150 + 360 = 210 so that it lies east of the west edge; the
      // halves divide at 180, red from 150 to 180 and green from -180 to -150.
      assertEquals("W 150.0, N 40.0, E 210.0, S 0.0", frame.getMap().getSource().getBounds().toString());
      c = coloursAt(frame, List.of(new double[] { 165, 20 }, new double[] { -165, 20 },
            new double[] { 0, 20 }, new double[] { -120, 20 }));
      assertEquals(Arrays.asList(RED, GREEN, null, null), c, "kmz");
   }

   /** Cancel and a file that is not an image both leave the map as it was. */
   @Test
   void cancelAndBadFileLeaveMap() throws Exception
   {
      List<double[]> points = List.of(new double[] { -100, 40 }, new double[] { 100, -40 });
      File globe = write(cells(720, 360), "globe.png");
      CompletableFuture<GpMapFrame> opened = openImage(null, globe);
      click(awaitOptionsDialog(), "OK");
      GpMapFrame frame = done(opened);
      // Kept by reference, so the final check can tell whether any new source was set at all.
      GpSourceMap before = frame.getMap().getSource();
      List<Color> colours = coloursAt(frame, points);

      // Opened into the existing frame; answering Cancel makes the open complete with null.
      CompletableFuture<GpMapFrame> cancelled = openImage(frame, write(halves(200, 100), "other.png"));
      click(awaitOptionsDialog(), "Cancel");
      assertNull(done(cancelled));

      File bad = tmp.resolve("notes.png").toFile();
      // A file named as an image whose bytes are text: the open shows a File Error dialog instead
      // of the options dialog and completes with null.
      Files.write(bad.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
      CompletableFuture<GpMapFrame> failed = openImage(frame, bad);
      click(awaitDialog(d -> "File Error".equals(d.getTitle())), "OK");
      assertNull(done(failed));

      // The same instance and the same colours show that neither the cancelled nor the failed open
      // replaced or changed the map's source.
      assertSame(before, frame.getMap().getSource());
      assertEquals(colours, coloursAt(frame, points));
   }

   /** At launch, the file chosen in the open dialog goes through the same options dialog. */
   @Test
   void launchDialogTakesSamePath() throws Exception
   {
      File globe = write(cells(720, 360), "launch.png");
      // GProjector asks on the main thread, then loads and shows the frame on the EDT.
      CompletableFuture<File> chosen = CompletableFuture.supplyAsync(
            () -> GpFileUtils.showOpenMapImageDialog(null));
      // The chooser is shown from a pool thread through supplyAsync, off the event thread, since
      // it does not return until a file is approved; its dialog is recognised here by containing a
      // JFileChooser.
      JDialog chooserDialog = awaitDialog(d -> !all(d, JFileChooser.class).isEmpty());
      onEdt(() ->
      {
         JFileChooser fc = all(chooserDialog, JFileChooser.class).get(0);
         fc.setSelectedFile(globe);
         fc.approveSelection();
         return null;
      });
      File f = chosen.get(30, TimeUnit.SECONDS);
      // Canonical forms make differently spelled paths to the same file compare equal.
      assertEquals(globe.getCanonicalFile(), f.getCanonicalFile());

      CompletableFuture<GpMapFrame> launched = startOnEdt(() ->
      {
         GpMapFrame mapfr = new GpMapFrame();
         // Even with no parent, loadSource shows the options dialog, which is answered below
         // before the frame is returned.
         GpSourceMap source = GpFileUtils.loadSource(null, f);
         if (source != null)
            mapfr.setSource(source);
         return mapfr;
      });
      JDialog dlg = awaitOptionsDialog();
      click(dlg, "OK");
      GpMapFrame frame = done(launched);
      assertNotNull(frame.getMap().getSource());
      List<double[]> points = cellSamples();
      assertEquals(expectedCells(points), coloursAt(frame, points));
   }
}
