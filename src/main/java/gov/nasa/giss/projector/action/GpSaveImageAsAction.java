package gov.nasa.giss.projector.action;

import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.projector.io.GpFileUtils;
import gov.nasa.giss.projector.io.GpImageUtils;
import gov.nasa.giss.projector.io.GpOutputOptionsDialog;
import gov.nasa.giss.projector.io.GpOutputQualityPanel;
import gov.nasa.giss.projector.io.GpOutputSizePanel;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.util.GpOutputOption;
import gov.nasa.giss.projector.util.GpProperties;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Hashtable;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prompt for a save file that specifies image size and quality options
 * for the saved image. If valid fname on completion, then save map.
 */
public class GpSaveImageAsAction extends AbstractAction
{
    private static final Logger LOGGER =
	LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    private static final String DOT = ".";


    private final GpMapFrame parent_;
    private String fnameRoot_;
    private String fnameExt_;
    private File outputFile_;

    private GpOutputOptionsDialog optionsDialog_;
    private GpOutputSizePanel sizePanel_;
    private GpOutputQualityPanel qualityPanel_;



    /**
     *
     * @param parent 
     */
    public GpSaveImageAsAction(GpMapFrame parent)
    {
	super(GpProperties.MENU_PROPS.getString("save-image-as"));
	parent_ = parent;

	// Defaults to the frame's title on first use.
	fnameRoot_ = null;
    }





    /**
     * Return output file
     * 
     * @return 
     */
    public File getFile()
    {
	return outputFile_;
    }



    /**
     * Invoked when an action occurs.
     * <ul>
     * <li>if root filename not yet known, use title
     * <li>if root filename known, show the user
     * </ul>
     * @param e 
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
	LOGGER.trace("");

	GpPreferences prefs = GpPreferences.getSharedInstance();
	// On first use the frame title seeds the suggested file name; after a save this holds the
	// saved file's root instead.
	if (fnameRoot_ == null)
	{
	    fnameRoot_ = parent_.getTitle();
	}

	if (fnameExt_ == null)
	{
	    // The preference is stored upper case at the end of this method and lowered here for the
	    // save dialog.
	    fnameExt_ = prefs.getString("file:save.image.extension")
		.toLowerCase();
	}


	// Show the file dialog to get the file name.
	File file = GpFileUtils.showSaveImageDialog(parent_,
	    fnameRoot_, fnameExt_);
	// Null means the file dialog was cancelled; nothing is saved and the remembered name and file
	// stay unchanged.
	if (file == null) return;


	String fname = file.getName();
	String lcname = fname.toLowerCase();
	Hashtable<GpOutputOption,Object> opts = new Hashtable<>();
	int quality = 100;


	// Bitmap formats get a size/quality options dialog;
	// PDF and PostScript do not.
	boolean isBitmap = !(lcname.endsWith(".pdf") || lcname.endsWith(".ps"));
	// Any name not ending in .pdf or .ps, including an unknown extension, takes the bitmap path.
	if (isBitmap)
	{
	    boolean isJpeg = lcname.endsWith("jpg") || lcname.endsWith(".jpeg");

	    // Create once on demand, then remove/add panels.
	    if (optionsDialog_ == null)
	    {
		optionsDialog_ = new GpOutputOptionsDialog(parent_);
	    }
	    else
	    {
		// The reused dialog still holds the previous call's panels, so they are cleared before
		// this call's panels are added.
		optionsDialog_.removeOptionPanels();
	    }

	    // Add panels appropiate for output type.
	    if (sizePanel_ == null)
	    {
		sizePanel_ = new GpOutputSizePanel(parent_);
	    }
	    optionsDialog_.addOptionPanel(sizePanel_);

	    if (isJpeg)
	    {
		// A fresh quality panel is created for each JPEG save, unlike the size panel, which is
		// cached.
		qualityPanel_ = new GpOutputQualityPanel();
		optionsDialog_.addOptionPanel(qualityPanel_);
	    }

	    // Reset layout
	    optionsDialog_.invalidate();
	    optionsDialog_.revalidate();
	    optionsDialog_.pack();

	    // Await the show
	    optionsDialog_.setVisible(true);
	    // Cancelling here aborts the save even though a file was chosen; outputFile_ keeps its
	    // previous value.
	    if (!optionsDialog_.isSuccessful())  return;

	    // =========================

	    // Fetch requested output size, margin flag
	    Hashtable<GpOutputOption,Object> sizeOpts = sizePanel_.getOptions();
	    // Unboxing requires the size panel to supply MARGIN; a missing entry would throw
	    // NullPointerException.
	    boolean addMargin = (Boolean)sizeOpts.get(GpOutputOption.MARGIN);

	    // Copy to main save map dialog options
	    opts.put(GpOutputOption.SIZE, sizeOpts.get(GpOutputOption.SIZE));
	    opts.put(GpOutputOption.MARGIN, addMargin);

	    // Cache margin preference
	    prefs.setBoolean("file:save.image.margin", addMargin);

	    // Save off JPEG quality option
	    if (isJpeg)
	    {
		quality = qualityPanel_.getQuality();
		prefs.setInt("file:save.image.quality", quality);
		opts.put(GpOutputOption.QUALITY, quality);
	    }
	}

	// =========================


	outputFile_ = file;
	// Root and extension come from the chosen file, so the next invocation proposes the same name.
	fnameRoot_ = FileUtils.extractFnameRoot(file);
	fnameExt_ = FileUtils.extractFnameExt(file);

	// Save map
	GpImageUtils.saveImage(file, parent_, opts);

	// Remember the extension for next time
	prefs.setString("file:save.image.extension", fnameExt_.toUpperCase());

	// Use the saved file's root name as the frame title
	parent_.setTitle(fnameRoot_);

	// Record output file and options on the frame.
	parent_.setOutputdFile(file);
	// For PDF and PostScript this options table is empty.
	parent_.setOutputOpts(opts);
    }
}
