/*
 * Lays out a source options panel: a description at the top and, beneath it, a thumbnail of the
 * source image framed by four holders. Subclasses stack their controls into those holders above,
 * below, left or right of the image. The thumbnail is made once in the constructor, scaled to fit
 * within 360 by 180 pixels. Subclasses call the add methods while building and implement
 * getOptions, whose array the dialog passes unchanged to the matching un-projection's setOptions.
 */
package gov.nasa.giss.projector.source.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base class of the panels that describe a source map image: a description
 * (question) on top, then a thumbnail of the image with the controls placed
 * above, below, left and right of it.
 * 
 */
@SuppressWarnings("serial")
public abstract class GpSourceOptionsPanel extends JPanel
{
   /** Largest width of the thumbnail. */
   private static final int THUMB_WIDTH = 360;
   /** Largest height of the thumbnail. */
   private static final int THUMB_HEIGHT = 180;

   private final JPanel descriptionHolder_;
   private final JPanel topHolder_;
   private final JPanel bottomHolder_;
   private final JPanel leftHolder_;
   private final JPanel rightHolder_;

   /**
    * Shared by all four holders: gridx 0 with gridy RELATIVE puts each added component in one
    * column under the previous one. GridBagLayout copies the constraints on each add, so sharing
    * one object is harmless.
    */
   private final GridBagConstraints stackConstraints_;

   /**
    * Constructor.
    * 
    * @param img
    *           the source map image
    */
   public GpSourceOptionsPanel(BufferedImage img)
   {
      super(new BorderLayout(0, 8));
      setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

      stackConstraints_ = new GridBagConstraints();
      stackConstraints_.gridx = 0;
      stackConstraints_.gridy = GridBagConstraints.RELATIVE;
      stackConstraints_.insets = new Insets(2, 4, 2, 4);

      descriptionHolder_ = new JPanel(new BorderLayout());
      topHolder_ = new JPanel(new GridBagLayout());
      bottomHolder_ = new JPanel(new GridBagLayout());
      leftHolder_ = new JPanel(new GridBagLayout());
      rightHolder_ = new JPanel(new GridBagLayout());

      JLabel thumbLabel = new JLabel(new ImageIcon(createThumbnail(img)));
      thumbLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
      // A GridBagLayout with a single unconstrained child keeps the label at its preferred size
      // and centred, rather than stretching it over the centre area.
      JPanel thumbHolder = new JPanel(new GridBagLayout());
      thumbHolder.add(thumbLabel);

      JPanel imagePanel = new JPanel(new BorderLayout());
      imagePanel.add(thumbHolder, BorderLayout.CENTER);
      imagePanel.add(topHolder_, BorderLayout.NORTH);
      imagePanel.add(bottomHolder_, BorderLayout.SOUTH);
      imagePanel.add(leftHolder_, BorderLayout.WEST);
      imagePanel.add(rightHolder_, BorderLayout.EAST);

      add(descriptionHolder_, BorderLayout.NORTH);
      add(imagePanel, BorderLayout.CENTER);
   }

   /**
    * Returns a copy of the image scaled down to fit the thumbnail size, with
    * its aspect ratio kept.
    */
   private static BufferedImage createThumbnail(BufferedImage img)
   {
      int w = img.getWidth();
      int h = img.getHeight();
      // The thumbnail is never scaled up. A 1440 by 720 image gives min(0.25, 0.25) = 0.25 and a
      // 360 by 180 thumbnail, while a 200 by 100 image gives min(1.0, 1.8) = 1.0 and keeps its
      // size.
      double scale = Math.min(1.0, Math.min((double) THUMB_WIDTH / w, (double) THUMB_HEIGHT / h));
      // The floor of 1 keeps very thin images valid: a 10 by 5000 image scales by 0.036, so its
      // width rounds to 0 and is raised to 1.
      int tw = Math.max(1, (int) Math.round(w * scale));
      int th = Math.max(1, (int) Math.round(h * scale));

      BufferedImage thumb = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = thumb.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2.drawImage(img, 0, 0, tw, th, null);
      g2.dispose();
      return thumb;
   }

   /**
    * Places the description (usually the question to answer) at the top.
    */
   public void addDescription(Component c)
   {
      // The holder places it at BorderLayout.CENTER, so if this is called more than once only the
      // last component is laid out.
      descriptionHolder_.add(c, BorderLayout.CENTER);
   }

   /**
    * Places controls above the image.
    */
   public void addTopControls(Component c)
   {
      topHolder_.add(c, stackConstraints_);
   }

   /**
    * Places controls below the image.
    */
   public void addBottomControls(Component c)
   {
      bottomHolder_.add(c, stackConstraints_);
   }

   /**
    * Places controls left of the image.
    */
   public void addLeftControls(Component c)
   {
      leftHolder_.add(c, stackConstraints_);
   }

   /**
    * Places controls right of the image.
    */
   public void addRightControls(Component c)
   {
      rightHolder_.add(c, stackConstraints_);
   }

   /**
    * Returns the settings that describe the source image, in the form the
    * matching un-projection's setOptions takes.
    */
   public abstract Object[] getOptions();
}
