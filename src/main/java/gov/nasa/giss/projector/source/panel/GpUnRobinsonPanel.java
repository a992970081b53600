package gov.nasa.giss.projector.source.panel;

import gov.nasa.giss.projector.util.GpConstants;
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
 * The options panel for unprojecting from a standard Robinson map.
 * 
 */
public class GpUnRobinsonPanel extends GpSourceOptionsPanel
{
   // The meaty contents ////////////////////////////////////////
   private JTextField centerLonTF_;

   // Construction and user interface creation /////////////////////////////
   /**
    * Constructor.
    */
   public GpUnRobinsonPanel(BufferedImage img)
   {
      // createLayout must run before attachListeners, because centerLonTF_ does not exist until
      // createLayout builds it.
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
            "What is the central longitude of the input Robinson projection global\n"
                  + "map image?");

      centerLonTF_ = new JTextField(new LongitudeDocument(), "0", 3);
      centerLonTF_.setHorizontalAlignment(JTextField.RIGHT);
      // The minimum size is pinned to the preferred size so the layout cannot squeeze the 3-column
      // field.
      centerLonTF_.setMinimumSize(centerLonTF_.getPreferredSize());

      QuickBox topBox = QuickBox.createCenterBox(new JLabel(
            "Center Lon ="), centerLonTF_, new JLabel("\u00b0E"));

      // Done with construction; add all components to this panel.
      this.addDescription(qlabel);
      this.addTopControls(topBox);
   }

   /**
    * Attach listeners to react to user events.
    */
   private void attachListeners()
   {
      // Re-validate when the field loses focus or is committed
      FocusAdapter fl = new FocusAdapter()
      {
         public void focusLost(FocusEvent e)
         {
            validateValues();
         }
      };

      centerLonTF_.addFocusListener(fl);

      centerLonTF_.addActionListener(e ->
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
      double clon = StringUtils.parseDouble(centerLonTF_.getText());

      // If the value is out of bounds, bring it within -360..360
      if (Math.abs(clon) >= 360)
      {
         // The value always lands strictly inside -360..360. For example, 400 gives 40, -370 gives
         // -10, and exactly -360 gives 0. The text is rewritten only in that case.
         while (clon >= 360)
            clon -= 360;
         while (clon <= -360)
            clon += 360;

         centerLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(clon));
      }
   }

   /**
    * Return the user settings.
    */    
   @Override public Object[] getOptions()
   {
      // This is parsed from the current field text each time, so it reflects the field as it
      // stands now.
      double lambdaC = StringUtils.parseDouble(centerLonTF_.getText());

      // The single option is the central longitude as a Double.
      return new Object[]
         { lambdaC };
   }
}
