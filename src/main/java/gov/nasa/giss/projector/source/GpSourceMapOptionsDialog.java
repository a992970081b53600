/*
 * Modal dialog that pairs a projection chooser with one options panel per source projection;
 * panels are built on first use and cached by name. Choosing a name in the combo box swaps the
 * matching panel into the centre and repacks the dialog. The caller opens it with setVisible,
 * which blocks until OK, Cancel or closing the window disposes it. The caller then reads
 * isSuccessful, getProjection and getOptions; the name goes to GpSourceMapFactory.getUnprojection
 * and the options to that un-projection's setOptions.
 */
package gov.nasa.giss.projector.source;

import gov.nasa.giss.projector.source.panel.GpSourceOptionsPanel;
import gov.nasa.giss.projector.source.panel.GpUnAitoffPanel;
import gov.nasa.giss.projector.source.panel.GpUnEquirectangularPanel;
import gov.nasa.giss.projector.source.panel.GpUnHammerPanel;
import gov.nasa.giss.projector.source.panel.GpUnRobinsonPanel;
import gov.nasa.giss.projector.source.panel.GpUnWinkelTripelPanel;
import gov.nasa.giss.projector.ui.GpFrame;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.QuickBox;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog that asks how a source map image is projected: the user picks
 * the source projection, and the options panel of that projection asks for
 * the rest (edges of the image, or its central longitude).
 * 
 */
@SuppressWarnings("serial")
public class GpSourceMapOptionsDialog extends JDialog
{
   /**
    * Handed to each panel as it is created, and each panel draws a thumbnail of it.
    */
   private final BufferedImage image_;

   private JComboBox<String> projectionCombo_;
   private JPanel panelHolder_;

   /** The options panels made so far, by projection name. */
   private final Map<String, GpSourceOptionsPanel> panels_ = new HashMap<>();
   /**
    * The panel now shown; getOptions reads it, so it must be the panel of the name the combo box
    * reports.
    */
   private GpSourceOptionsPanel currentPanel_;

   /** Set only by the OK button. */
   private boolean successful_;

   /**
    * Constructor.
    * 
    * @param parent
    *           the frame that opens the image, or null
    * @param img
    *           the source map image
    */
   public GpSourceMapOptionsDialog(GpFrame parent, BufferedImage img)
   {
      super(parent, "Source Map Options", true);
      image_ = img;
      // Closing the window is the same as Cancel.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      createLayout();
      // Needed because the combo box gets its first selection before its listener is added, so no
      // event would show the first panel. It must also follow createLayout, which makes
      // panelHolder_.
      showPanel(GpSourceMapFactory.EQUIRECTANGULAR);
      // Runs after showPanel has packed the dialog, so the centring uses the final size.
      setLocationRelativeTo(parent);
   }

   /**
    * Do the GUI layout.
    */
   private void createLayout()
   {
      projectionCombo_ = new JComboBox<>(GpSourceMapFactory.NAMES);
      projectionCombo_.setSelectedItem(GpSourceMapFactory.EQUIRECTANGULAR);
      projectionCombo_.addActionListener(e ->
      {
         showPanel((String) projectionCombo_.getSelectedItem());
      });
      QuickBox topBox = QuickBox.createLeftBox(
            new JLabel("Projection of the input map image: "), projectionCombo_);

      panelHolder_ = new JPanel(new BorderLayout());

      // Both actions dispose the dialog, which ends the modal wait. Closing the window instead
      // leaves successful_ at its default false, so it reads as Cancel.
      JPanel buttonPanel = GuiUtils.createOkCancelButtons(this, () ->
      {
         successful_ = true;
         dispose();
      }, () ->
      {
         successful_ = false;
         dispose();
      });

      JPanel content = new JPanel(new BorderLayout());
      content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
      content.add(topBox, BorderLayout.NORTH);
      content.add(panelHolder_, BorderLayout.CENTER);
      content.add(buttonPanel, BorderLayout.SOUTH);
      setContentPane(content);
   }

   /**
    * Shows the options panel of the named source projection, making it the
    * first time.
    */
   private void showPanel(String pname)
   {
      GpSourceOptionsPanel panel = panels_.get(pname);
      if (panel == null)
      {
         panel = createPanel(pname);
         // Cached panels keep what the user entered, so switching to another projection and back
         // restores the earlier settings.
         panels_.put(pname, panel);
      }
      // Choosing the same projection again leaves the layout and the dialog size alone.
      if (panel == currentPanel_)
         return;
      panelHolder_.removeAll();
      panelHolder_.add(panel, BorderLayout.CENTER);
      currentPanel_ = panel;
      pack();
      repaint();
   }

   private GpSourceOptionsPanel createPanel(String pname)
   {
      // Any name not matched here, Equirectangular included, gets the Equirectangular panel.
      switch (pname)
      {
         case GpSourceMapFactory.AITOFF:
            return new GpUnAitoffPanel(image_);
         case GpSourceMapFactory.HAMMER:
            return new GpUnHammerPanel(image_);
         case GpSourceMapFactory.ROBINSON:
            return new GpUnRobinsonPanel(image_);
         case GpSourceMapFactory.WINKEL_TRIPEL:
            return new GpUnWinkelTripelPanel(image_);
         default:
            return new GpUnEquirectangularPanel(image_);
      }
   }

   /**
    * @return true if the user closed the dialog with OK, false if cancelled
    */
   public boolean isSuccessful()
   {
      return successful_;
   }

   /**
    * @return the name of the chosen source projection, as the un-projection
    *         factory knows it
    */
   public String getProjection()
   {
      return (String) projectionCombo_.getSelectedItem();
   }

   /**
    * @return the settings of the chosen projection's options panel
    */
   public Object[] getOptions()
   {
      return currentPanel_.getOptions();
   }
}
