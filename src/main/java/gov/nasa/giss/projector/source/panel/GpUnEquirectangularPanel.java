package gov.nasa.giss.projector.source.panel;

import gov.nasa.giss.projector.util.GpConstants;
import gov.nasa.giss.text.LatitudeDocument;
import gov.nasa.giss.text.LongitudeDocument;
import gov.nasa.giss.text.StringUtils;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.ui.label.MultiLineLabel;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The options panel for unprojecting from a standard Equirectangular map.
 * 
 */
public class GpUnEquirectangularPanel extends GpSourceOptionsPanel
{
   // The meaty contents ////////////////////////////////////////
   private JTextField topTF_;
   private JTextField rightTF_;
   private JTextField bottomTF_;
   private JTextField leftTF_;

   // Construction and user interface creation /////////////////////////////
   /**
    * Constructor.
    */
   public GpUnEquirectangularPanel(BufferedImage img)
   {
      // createLayout must run before attachListeners, because all four text fields are null until
      // createLayout builds them.
      super(img);
      createLayout();
      attachListeners();
   }

   /**
    * Do the GUI layout.
    */
   private void createLayout()
   {
      MultiLineLabel qlabel = new MultiLineLabel(
            "What are the longitudes and latitudes at the edges of the input\nEquirectangular map image?");

      // The defaults cover the whole globe: latitude 90 to -90 and longitude -180 to 180.
      topTF_ = new JTextField(new LatitudeDocument(), "90", 3);
      bottomTF_ = new JTextField(new LatitudeDocument(), "-90", 3);
      leftTF_ = new JTextField(new LongitudeDocument(), "-180", 3);
      rightTF_ = new JTextField(new LongitudeDocument(), "180", 3);

      topTF_.setHorizontalAlignment(JTextField.RIGHT);
      bottomTF_.setHorizontalAlignment(JTextField.RIGHT);
      leftTF_.setHorizontalAlignment(JTextField.RIGHT);
      rightTF_.setHorizontalAlignment(JTextField.RIGHT);
      // Each minimum size is pinned to the preferred size so the layout cannot shrink the 3-column
      // fields.
      topTF_.setMinimumSize(topTF_.getPreferredSize());
      bottomTF_.setMinimumSize(bottomTF_.getPreferredSize());
      leftTF_.setMinimumSize(leftTF_.getPreferredSize());
      rightTF_.setMinimumSize(rightTF_.getPreferredSize());

      QuickBox topBox = QuickBox.createCenterBox(new JLabel("N="), topTF_,
            new JLabel("\u00b0N"));
      QuickBox rightBox = QuickBox.createRightBox(new JLabel(" E="), rightTF_,
            new JLabel("\u00b0E"));
      QuickBox bottomBox = QuickBox.createCenterBox(new JLabel("S="),
            bottomTF_, new JLabel("\u00b0N"));
      QuickBox leftBox = QuickBox.createLeftBox(new JLabel("W="), leftTF_,
            new JLabel("\u00b0E "));

      // Done with construction; add all components to this panel.
      this.addDescription(qlabel);
      this.addTopControls(topBox);
      this.addBottomControls(bottomBox);
      this.addLeftControls(leftBox);
      this.addRightControls(rightBox);
   }

   /**
    * Attach listeners to react to user events.
    */
   private void attachListeners()
   {
      // Re-validate when a field loses focus or is committed
      FocusAdapter fl = new FocusAdapter()
      {
         public void focusLost(FocusEvent e)
         {
            validateValues();
         }
      };

      leftTF_.addFocusListener(fl);
      topTF_.addFocusListener(fl);
      rightTF_.addFocusListener(fl);
      bottomTF_.addFocusListener(fl);

      // Pressing Enter in any one field re-validates all four, just as losing focus does.
      leftTF_.addActionListener(e ->
      {
         validateValues();
      });
      topTF_.addActionListener(e ->
      {
         validateValues();
      });
      rightTF_.addActionListener(e ->
      {
         validateValues();
      });
      bottomTF_.addActionListener(e ->
      {
         validateValues();
      });
   }

   // Implementation ///////////////////////////////////////////////////////

   /**
    * When a value changes, re-validate all values.
    */
   private void validateValues()
   {
      // All four values are read once here. The checks below compare these parsed values, not the
      // text they rewrite.
      double top = StringUtils.parseDouble(topTF_.getText());
      double right = StringUtils.parseDouble(rightTF_.getText());
      double bottom = StringUtils.parseDouble(bottomTF_.getText());
      double left = StringUtils.parseDouble(leftTF_.getText());

      // Only the top is clamped from above and the bottom from below here. Top values under -90
      // and bottom values over 90 are not clamped.
      if (top > 90)
         topTF_.setText("90");
      if (bottom < -90)
         bottomTF_.setText("-90");

      if (top < bottom)
      {
         // Someone is trying to enter negative height; flip the two vals
         String t = topTF_.getText();
         // The raw strings are swapped, so each keeps its typed form. For example, top -10 and
         // bottom 20 become top 20 and bottom -10.
         String b = bottomTF_.getText();
         topTF_.setText(b);
         bottomTF_.setText(t);
      }
      else if (top == bottom)
      {
         // Someone is trying to enter zero height; make bottom go below
         // the top. (If the top is already set at 90 degrees, then lower the
         // bottom; otherwise raise the top.)
         if (top == 90)
            bottomTF_.setText(GpConstants.PFORMAT_5G.sprintg(89.9));
         else
            topTF_.setText(GpConstants.PFORMAT_5G.sprintg(Math.min(90,
                  bottom + 0.1)));
      }

      // The longitude span is forced to be positive and at most 360 degrees. For example, left 10
      // and right 5 give right 10.1, and left -180 and right 200 give right 180.
      if (right <= left)
         rightTF_.setText(GpConstants.PFORMAT_5G.sprintg(left + 0.1));
      // Someone's trying to exceed a single cylinder footprint
      else if (right > left + 360)
         rightTF_.setText(GpConstants.PFORMAT_5G.sprintg(left + 360));

      // The panel is repainted after any field text may have been rewritten above.
      repaint();
   }

   /**
    * Return the user settings, in the order top, right, bottom, left.
    */    
   @Override public Object[] getOptions()
   {
      // Each value is parsed fresh from its field text, so edits that were never validated are
      // still returned.
      double top = StringUtils.parseDouble(topTF_.getText());
      double right = StringUtils.parseDouble(rightTF_.getText());
      double bottom = StringUtils.parseDouble(bottomTF_.getText());
      double left = StringUtils.parseDouble(leftTF_.getText());

      // The four values are returned as Doubles in the fixed order top, right, bottom, left.
      return new Object[]
         { top, right, bottom, left };
   }
}
