package gov.nasa.giss.projector.source.panel;

import gov.nasa.giss.projector.util.GpConstants;
import gov.nasa.giss.text.LongitudeDocument;
import gov.nasa.giss.text.StringUtils;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.ui.label.MultiLineLabel;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The options panel for unprojecting from a standard WinkelTripel map.
 * 
 */
public class GpUnWinkelTripelPanel extends GpSourceOptionsPanel
{
   // The meaty contents ////////////////////////////////////////
   private JTextField centerLonTF_;
   /**
    * The Bromley flag has no listener because nothing needs validating. It is only read in
    * getOptions.
    */
   private JCheckBox bromleyCB_;

   // Construction and user interface creation /////////////////////////////
   /**
    * Constructor.
    */
   public GpUnWinkelTripelPanel(BufferedImage img)
   {
      // createLayout must run before attachListeners, because centerLonTF_ is null until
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
            "What are the central longitude and the scaling of the input "
                  + "Winkel Tripel\nglobal map image?\n");

      centerLonTF_ = new JTextField(new LongitudeDocument(), "0", 3);
      centerLonTF_.setHorizontalAlignment(JTextField.RIGHT);
      centerLonTF_.setMinimumSize(centerLonTF_.getPreferredSize());

      QuickBox topBox = QuickBox.createCenterBox(new JLabel(
            "Center Lon ="), centerLonTF_, new JLabel("\u00b0E"));

      // The checkbox starts unchecked, so Bromley scaling is off unless the user selects it.
      bromleyCB_ = new JCheckBox("Apply Bromley's scaling");
      bromleyCB_.setHorizontalAlignment(JCheckBox.RIGHT);

      QuickBox bottomBox = QuickBox.createCenterBox(bromleyCB_);

      // Done with construction; add all components to this panel.
      this.addDescription(qlabel);
      this.addTopControls(topBox);
      this.addBottomControls(bottomBox);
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
         // The result always lies strictly between -360 and 360. For example, 725 gives 5, -400
         // gives -40, and exactly 360 gives 0. Only an out-of-range value rewrites the text.
         while (clon >= 360)
            clon -= 360;
         while (clon <= -360)
            clon += 360;

         centerLonTF_.setText(GpConstants.PFORMAT_5G.sprintg(clon));
      }
   }

   /**
    * Return the user settings: the Bromley scaling flag, then the central
    * longitude.
    */    
   @Override public Object[] getOptions()
   {
      double lambdaC = StringUtils.parseDouble(centerLonTF_.getText());

      // The flag comes first as a Boolean and the longitude second as a Double. This differs from
      // the other panels, where the longitude is the only entry.
      return new Object[]
         { bromleyCB_.isSelected(), lambdaC };
   }
}
