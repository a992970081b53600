package gov.nasa.giss.projector.source.panel;

import gov.nasa.giss.projector.util.GpConstants;
import gov.nasa.giss.text.LongitudeDocument;
import gov.nasa.giss.text.StringUtils;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.ui.label.MultiLineLabel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The options panel for unprojecting from a standard Aitoff map.
 * 
 */
public class GpUnAitoffPanel extends GpSourceOptionsPanel
{
   // The meaty contents ////////////////////////////////////////
   private JTextField centerLonTF_;

   // Construction and user interface creation /////////////////////////////
   /**
    * Constructor.
    */
   public GpUnAitoffPanel(BufferedImage img)
   {
      // createLayout must run before attachListeners, because the listeners are added to
      // centerLonTF_, which stays null until createLayout builds it.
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
            "What is the central longitude of the input Aitoff projection global\nmap image?");

      centerLonTF_ = new JTextField(new LongitudeDocument(), "0", 3);
      centerLonTF_.setHorizontalAlignment(JTextField.RIGHT);
      // The minimum size is pinned to the preferred size so the layout cannot shrink the 3-column
      // field below its natural width.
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

      ActionListener al = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            validateValues();
         }
      };

      centerLonTF_.addFocusListener(fl);
      centerLonTF_.addActionListener(al);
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
         // The result always lies strictly between -360 and 360. For example, 725 becomes 5, -400
         // becomes -40, and exactly 360 becomes 0. The text is rewritten only when the value was
         // out of range.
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
      // The value is parsed again from the text rather than cached, so it reflects whatever the
      // field holds now.
      double lambdaC = StringUtils.parseDouble(centerLonTF_.getText());

      // This is a one-element array holding the central longitude as a Double.
      return new Object[]
         { lambdaC };
   }
}
