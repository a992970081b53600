package gov.nasa.giss.projector.io;

import gov.nasa.giss.img.ImageUtils;
import gov.nasa.giss.img.TiffUtils;
import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.io.FtypeInfo;
import gov.nasa.giss.io.FtypeInfoHash;
import gov.nasa.giss.macos.MacNative;
import gov.nasa.giss.map.kml.KMLData;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.source.GpSourceMap;
import gov.nasa.giss.projector.source.GpSourceMapOptionsDialog;
import gov.nasa.giss.projector.ui.GpFrame;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.projector.util.GpUtils;
import gov.nasa.giss.ui.filechooser.OpenFileChooser;
import gov.nasa.giss.ui.filechooser.SaveFileChooser;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.invoke.MethodHandles;
import java.util.Objects;

import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Many utility functions for handling files.
*/
public final class GpFileUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static final String DOT = ".";
	/** convenience variable */
	public static final String BMP_EXT = "bmp";
	/** convenience variable */
	public static final String GIF_EXT = "gif";
	/** convenience variable */
	public static final String JPEG_EXT = "jpeg";
	/** convenience variable */
	public static final String JPG_EXT = "jpg";
	/** convenience variable */
	public static final String PDF_EXT = "pdf";
	/** convenience variable */
	public static final String PNG_EXT = "png";
	/** convenience variable */
	public static final String PS_EXT = "ps";
	/** convenience variable */
	public static final String TIF_EXT = "tif";
	/** convenience variable */
	public static final String TIFF_EXT = "tiff";
	/** convenience variable */
	public static final String KMZ_EXT = "kmz";
	/** convenience variable */
	public static final String KML_EXT = "kml";


	private static final String DEFAULT_IMG_EXT = PNG_EXT;

	private static boolean macosNative_;
	private static boolean tiffInputSupported_;
	private static FtypeInfoHash inputFtypes_ ;
	private static FtypeInfoHash outputFtypes_ ;

	/* Limit on maximum width of input images, computed lazily from
	the available memory to prevent OutOfMemoryErrors.
	*/
	private static int maxInputWidth_ = -1; 

	/* Limit on maximum height of input images, half the maximum width.
	*/
	private static int maxInputHeight_= -1; 


	static {
		// The native panel is used only on macOS and only if the library loads. A failed load
		// falls back to the Swing choosers instead of breaking class initialization.
		if (PlatformUtils.isMacintosh()) {
			try {
				macosNative_ = MacNative.isLoaded();
			}
			catch (ExceptionInInitializerError err) {
				LOGGER.warn("Failed to load macOS libgiss.dylib.");
				LOGGER.warn("Sorry, but you're going to get the standard Java file chooser.");
				macosNative_ = false;
			}
		}
		// This must run before any dialog is shown, because it also sets tiffInputSupported_,
		// which showOpenMapImageDialog reads.
		initReadableFtypeInfo();
		initSaveableFtypeInfo();
	}


	private GpFileUtils() {
		// no instances
	}

	/** Opens a dialog (usually a file chooser) to let the user select
	a map image.
	@param parent parent frame
	@return the selected file, or null if none
	*/
	public static File showOpenMapImageDialog(Frame parent) {
		File[] ff;
		// TIFF files are offered only when ImageIO can read them.
		if (tiffInputSupported_) {
			ff = showOpenLocalDialog(parent, "img", BMP_EXT, GIF_EXT, JPEG_EXT, KML_EXT, PNG_EXT, TIFF_EXT);
		}
		else {
			ff = showOpenLocalDialog(parent, "img", BMP_EXT, GIF_EXT, JPEG_EXT, KML_EXT, PNG_EXT);
		}
		if (ff == null || ff.length == 0) {
			return null;
		}

		return ff[0];
	}

public static File showOpenOverlayDialog(Frame parent) {
		// "olay" is listed first so it is the initially selected filter, covering both .cno and
		// .shp files.
		File[] ff = showOpenLocalDialog(parent, "olay", "cno", "shp");
		if (ff == null || ff.length == 0) {
			return null;
		}
		return ff[0];
	}

	/** Open/load a local file using native code (on Macs) or Swing
	(elsewhere).
	@param pframe parent frame
	@param ftypeKeys keys to the filetypes we will support
	@return list of one or more files
	*/
	private static File[] showOpenLocalDialog(Frame pframe, String... ftypeKeys) {
	 	LOGGER.trace("");
	 	GpPreferences prefs = GpPreferences.getSharedInstance();
		String dpath = prefs.getString("file:open.path");
		// An empty stored path is turned into null so the chooser starts in its default directory.
		if (dpath == null || dpath.isEmpty()) dpath = null;

		String[][] ftypeData = inputFtypes_.toFtypeInfoArray(ftypeKeys);
		File[] ff = null;
		if (macosNative_) {
			MacNative panel = new MacNative();
			// ftypeKeys[0] is passed as the initially selected filter, so callers must supply at
			// least one key and put the group key first.
			String[] paths = panel.showOpenDialog("Open…", ftypeData,
				dpath, ftypeKeys[0], false, true);
			if (paths == null) {
				return null;
			}
			ff = new File[paths.length];
			for (int i = 0; i < paths.length; i++) {
				ff[i] = new File(paths[i]);
			}
		}
		else {
			OpenFileChooser chooser = new OpenFileChooser();
			chooser.setCurrentDirectory(dpath);
			chooser.setDialogTitle("Open…");
			chooser.addFtypeDataFilters(ftypeData);
			int returnVal = chooser.showOpenDialog(pframe);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				ff = chooser.getSelectedFiles();
			}
		}

		if (ff == null || ff.length == 0) {
			return null;
		}
		// Only the first file's folder is remembered as the next starting directory.
		prefs.setString("file:open.path", ff[0].getParent());

		return ff;
	}

	/** Load an image file, using command line or file browser.
	May have options dialog.
	*/
	public static GpSourceMap loadSource(Component parent, File f) {
		// Matching is case-insensitive, so ".KMZ" also goes the KML route. Every other name is
		// treated as a plain image.
		String  lcname = f.getName().toLowerCase();
		if (lcname.endsWith(DOT + KML_EXT) || lcname.endsWith(DOT + KMZ_EXT)) {
			return loadKmlSource(parent, f);
		}
		else {
			return loadSimpleSource(parent, f);
		}
	}

	/** Load a single image file but no KML. */
	private static GpSourceMap loadSimpleSource(Component parent, File f) {
		Dimension d = null;
		try {
			d = ImageUtils.getImageDimensions(f);
		}
		catch (FileNotFoundException exc) {
			LOGGER.warn("Image file not found");
			if (LOGGER.isDebugEnabled()) {
				exc.printStackTrace();
			}
			String name = f.getName();
			FileUtils.showFileError(parent, name, "File was not found.");
			return null;
		}
		catch (Exception exc) {
			LOGGER.warn("Could not read image dimensions: {}", exc.toString());
			if (LOGGER.isDebugEnabled()) {
				exc.printStackTrace();
			}
			String name = f.getName();
			FileUtils.showFileError(parent, name, exc.toString());
			return null;
		}
		if (d == null) {
			String name = f.getName();
			FileUtils.showFileError(parent, name, "Failed to load image dimensions.");
			return null;
		}
		// The limits are computed once, on the first simple image load, and reused for every later
		// load.
		if (maxInputWidth_ < 0) {
			Runtime runtime = Runtime.getRuntime();
			// Limit the width to 4 pixels per MiB of maximum heap, rounded down to a multiple of
			// 500 and clamped to 7500..24000. For example, a 2048 MiB heap gives 8192, trimmed to
			// 8000 wide and 4000 high, while a 1024 MiB heap gives 4096, which is raised to 7500
			// wide and 3750 high.
			int max = (int) (4.0 *(runtime.maxMemory() / 1024 / 1024));
			// round nicely
			int trim = max % 500;
			maxInputWidth_ = Math.max(max-trim, 7500);
			maxInputWidth_ = Math.min(maxInputWidth_, 24000);
			maxInputHeight_ = maxInputWidth_ / 2;
		}
		// The check is on total pixel area, not on each side, so a 9000x3000 image passes an
		// 8000x4000 limit (27M ≤ 32M pixels). The largest limit product, 24000*12000, still fits
		// in an int.
		if (d.width*d.height > maxInputWidth_*maxInputHeight_) {
			String name = f.getName();
			FileUtils.showFileError(parent, name, "Image is too large to open.");
			return null;
		}

		BufferedImage bimg = null;
		try {
			bimg = ImageUtils.toBufferedImage(f);
		}
		catch (Exception exc) {
			LOGGER.warn("Could not read image: {}", exc.toString());
			if (LOGGER.isDebugEnabled()) {
				exc.printStackTrace();
			}
			String name = f.getName();
			FileUtils.showFileError(parent, name, exc.toString());
			return null;
		}
		if (bimg == null) {
			String name = f.getName();
			FileUtils.showFileError(parent, name, "Somehow got null image.");
			return null;
		}
		GpSourceMapOptionsDialog optionsDialog
			= new GpSourceMapOptionsDialog((GpFrame)parent, bimg);
		optionsDialog.setVisible(true);
		// Returns null if the options dialog was cancelled, so no source map is built.
		if (!optionsDialog.isSuccessful()) {
			return null;
		}
		String pname = optionsDialog.getProjection();
		Object[] options = optionsDialog.getOptions();


		return new GpSourceMap(bimg, pname, options);
	}

	/** Load a KML/KMZ file's ground overlay image as an equirectangular source. */
	private static GpSourceMap loadKmlSource(Component parent, File f) {
		KMLData kml = new KMLData(f);
		BufferedImage bimg;
		try {
			kml.parse();
			bimg = null;
		}
		catch (Exception exc) {
			if (LOGGER.isDebugEnabled()) {
				exc.printStackTrace();
			}
			String name = f.getName();
			FileUtils.showFileError(parent, name,
				"Unable to parse KML file.");
			return null;
		}
		try {
			bimg = kml.getGroundOverlayImage();
		}
		catch (Exception exc) {
			if (LOGGER.isDebugEnabled()) {
				exc.printStackTrace();
			}
			String name = f.getName();
			FileUtils.showFileError(parent, name,
				exc.toString());
			return null;
		}
		if (bimg == null) {
			String name = f.getName();
			FileUtils.showFileError(parent, name,
				"Unable to get ground image.");
			return null;
		}
		// KML bounds are passed in north, east, south, west order, with the overlay image treated
		// as equirectangular.
		return new GpSourceMap(bimg, "Equirectangular",
			kml.getNorth(),
			kml.getEast(),
			kml.getSouth(),
			kml.getWest());
	}

	/** Load a cno or shapefile as an overlay.
	@param parent parent component
	@param f file to load
	*/
	public static void loadOverlay(Component parent, File f) {
		Objects.requireNonNull(f, "File cannot be null.");
		if (!f.exists())
			FileUtils.showFileError(parent, f.getName(),
				"File doesn't exist?");

		// The inner catch reports add failures to the user and then returns. The outer catch is
		// reached only if the reporting itself throws, and it rethrows as an unchecked exception.
		try {
			try {
			// With auto-import on, the file is copied into the user's overlay library folder.
			if (GpPreferences.getSharedInstance().getBoolean("file:autoimport.overlays"))
				GpUtils.getOverlayResourceList().importAlphabetic(f);
			else
			GpUtils.getOverlayResourceList().addAlphabetic(f);
			}
		catch (Exception exc) {
			FileUtils.showFileError(parent, f.getName(), exc);
		}
		return;
		}
		catch (Exception exc) {
			throw new RuntimeException("Could not load file as overlay.");
		}
	}


	/** Display a local save dialog (either native on macOS or Swing).
	@param frame the current open frame
	@param fnameRoot the filename's "prefix," without any dots or extensions
	@param fnameExt the filename's extension, without any dots
	@return the file you selected or null if none.
	*/
	public static File showSaveImageDialog(
		GpMapFrame frame, String fnameRoot, String fnameExt) {
		// These keys must match the names used in initSaveableFtypeInfo.
		String[][] ftypeData = outputFtypes_.toFtypeInfoArray("gif", "jpeg", "pdf", "png", "ps", "tiff");
		File file = null;
		GpPreferences prefs = GpPreferences.getSharedInstance();
		String dpath = prefs.getString("file:save.path");
		// This assumes the preference returns non-null. An empty path means the chooser starts in
		// its default directory.
		if (dpath.isEmpty()) dpath = null;

		String fullname = fnameRoot + DOT + fnameExt;
		// If the suggested extension is not a saveable image type, the suggestion becomes PNG, so
		// "map.xyz" is offered as "map.png".
		if (!outputFtypes_.get("img").accepts(fullname)) {
			fnameExt = PNG_EXT;
			fullname = fnameRoot + DOT + PNG_EXT;
		}
		if (macosNative_) {
			MacNative panel = new MacNative();
			String result = panel.showSaveDialog(
						GpProperties.FILE_UTIL_PROPS.getString("save-plot-title"),
						ftypeData,
						dpath,
						fullname,
						fnameExt);
			// A null result means the user cancelled the dialog.
			if (result == null)  return null;
			file = new File(result);
		}
		else {
			SaveFileChooser chooser = new SaveFileChooser(ftypeData);
			if (dpath != null) {
				try {
					chooser.setCurrentDirectory(new File(dpath));
				}
				catch (Exception exc) {
				}
			}
			chooser.setFileName(fullname);
			chooser.setExtension(fnameExt);
			int returnVal = chooser.showSaveDialog(frame);
			if(returnVal != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			file = chooser.getSelectedFile();
		}
		if (file == null)  return null;

		String fname = file.getName();
		// A selection with an empty name is treated as no selection.
		if (fname == null || fname.isEmpty()) return null;

		fnameRoot = FileUtils.extractFnameRoot(file);
		// If the chosen name has no saveable extension, the requested one is appended to the whole
		// name. For example, "map" becomes "map.png" and "map.txt" becomes "map.txt.png".
		boolean goodExtension = outputFtypes_.get("img").accepts(file);
		// make sure file has correct extension
		if (!goodExtension) {
			fnameRoot = fname;
			fname = fnameRoot + DOT + fnameExt;
			file = new File(file.getParent(),fname);
		}

		// The folder of the final file is remembered for the next save.
		prefs.setString("file:save.path", file.getParent());
		return file;
	}



    /** Display a save dialog for a single file type (either native on macOS or Swing).
	@param pframe the current open frame
	@param title the dialog title
	@param ftype the file type
	@param fnameRoot the filename's "prefix"
	@param fnameExt the filename's extension, no dot
	@return the file to save to, or null if none
	*/
	public static File showSingleTypeSaveDialog(
		GpFrame pframe, String title, String ftype, String fnameRoot, String fnameExt) {
	 	LOGGER.trace("");
		// Only the one requested type is offered, keyed by its extension.
		String[][] ftypeData = outputFtypes_.toFtypeInfoArray(fnameExt);
	 	GpPreferences prefs = GpPreferences.getSharedInstance();
		String dpath = prefs.getString("file:save.path");
		String fullname = fnameRoot + DOT + fnameExt;

		File file = null;
		if (macosNative_) {
			if (dpath.isEmpty()) dpath = null;
			MacNative panel = new MacNative();
			String result = panel.showSaveDialog(title, ftypeData, dpath, fullname, fnameExt);
			if (result == null) return null;

			file = new File(result);
		}
		else {
			SaveFileChooser chooser = new SaveFileChooser(ftypeData);
			if (dpath.length() > 0) {
				try {
					chooser.setCurrentDirectory(new File(dpath));
				}
				catch (Exception exc) {
				}
			}
			chooser.setDialogTitle(title);
			chooser.setFileName(fullname);
			chooser.setExtension(fnameExt);
			int returnVal = chooser.showSaveDialog(pframe);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			file = chooser.getSelectedFile();
		}

		if (file == null) return null;

		String fname = file.getName();
		if (fname == null || fname.isEmpty()) return null;
		String xfnameRoot = FileUtils.extractFnameRoot(file);
		// A null root from the chosen file aborts the save and returns null.
		if (xfnameRoot == null) return null;
		// make sure file has correct extension
		String lcname = fname.toLowerCase();
		String dotExt = "." + fnameExt.toLowerCase();
		// The comparison ignores case, so "Map.PDF" is kept as is, while "map" becomes "map.pdf".
		if (!lcname.endsWith(dotExt)) {
			fname = fname + dotExt;
			file = new File(file.getParent(),fname);
		}

		prefs.setString("file:save.path", file.getParent());
		return file;
	}


	/** Initializes types of files we can read/open.
	First the individual types, then the grouped types.
	*/
	private static void initReadableFtypeInfo() {
		inputFtypes_ = new FtypeInfoHash();
		inputFtypes_.put(BMP_EXT, new FtypeInfo(GpProperties.FILE_UTIL_PROPS.getString("bmp-filter-text"), BMP_EXT));
		inputFtypes_.put(GIF_EXT, new FtypeInfo(GpProperties.FILE_UTIL_PROPS.getString("gif-filter-text"), GIF_EXT));
		// The "jpeg" key accepts both .jpg and .jpeg, and the "tiff" key accepts both .tif and
		// .tiff.
		inputFtypes_.put(JPEG_EXT, new FtypeInfo(GpProperties.FILE_UTIL_PROPS.getString("jpeg-filter-text"), "jpg,jpeg"));
		inputFtypes_.put(KML_EXT, new FtypeInfo(GpProperties.FILE_UTIL_PROPS.getString("kml-filter-text"), "kml,kmz"));
		inputFtypes_.put(PNG_EXT, new FtypeInfo(GpProperties.FILE_UTIL_PROPS.getString("png-filter-text"), PNG_EXT));
		inputFtypes_.put(TIFF_EXT, new FtypeInfo(GpProperties.FILE_UTIL_PROPS.getString("tiff-filter-text"), "tif,tiff"));
		// TIFF joins the "img" group only when ImageIO can read it, so the group filter agrees
		// with the extensions offered in showOpenMapImageDialog.
		tiffInputSupported_ = TiffUtils.isSupportedByImageIO();
		if (tiffInputSupported_)
			inputFtypes_.groupTypes("img", GpProperties.FILE_UTIL_PROPS.getString("image-filter-all"),
			 	BMP_EXT, GIF_EXT, JPEG_EXT, KML_EXT, PNG_EXT, TIFF_EXT);
		else {
		 	LOGGER.info("TIFF format is NOT supported for input");
			inputFtypes_.groupTypes("img", GpProperties.FILE_UTIL_PROPS.getString("image-filter-all"),
			 	BMP_EXT, GIF_EXT, JPEG_EXT, KML_EXT, PNG_EXT);
		}
		inputFtypes_.put("cno", new FtypeInfo(GpProperties.FILE_UTIL_PROPS.getString("cno-filter-text"), "cno,cnob"));
		inputFtypes_.put("shp", new FtypeInfo(GpProperties.FILE_UTIL_PROPS.getString("shapefile-filter-text"), "shp"));
		inputFtypes_.groupTypes("olay", GpProperties.FILE_UTIL_PROPS.getString("overlay-filter-text"), "cno", "shp");

	}


	/** Initializes types of files we can save. */
	private static void initSaveableFtypeInfo() {
		outputFtypes_  = new FtypeInfoHash();
		outputFtypes_.put(GIF_EXT, new FtypeInfo("GIF image (*.gif)", GIF_EXT));
		outputFtypes_.put(JPEG_EXT, new FtypeInfo("JPEG image (*.jpeg, *.jpg)", "jpg,jpeg"));
		outputFtypes_.put(PNG_EXT, new FtypeInfo("PNG image (*.png)", PNG_EXT));
		outputFtypes_.put(TIFF_EXT, new FtypeInfo("TIFF image (*.tiff, *.tif)", "tif,tiff"));
		outputFtypes_.put(PDF_EXT, new FtypeInfo("PDF file (*.pdf)", "pdf"));
		outputFtypes_.put(PS_EXT, new FtypeInfo("PostScript file (*.ps)", "ps"));

		outputFtypes_.groupTypes("img", "All saveable graphics types",
			GIF_EXT, JPEG_EXT, PNG_EXT, TIFF_EXT, PDF_EXT, PS_EXT);
		// "gpcl" is added after grouping, so it is not part of the "img" group used to validate
		// saved image names.
		outputFtypes_.put("gpcl", new FtypeInfo("G.Projector script", "gpcl"));
	}

	/** Return whether the string ends in a filename extension
		indicating it's an overlay file.
		@param fname the name of the file.
	*/
	public static boolean isOverlayName(String fname) {
		if (fname == null)
			return false;
		// These are the same extensions accepted by the "cno" and "shp" open filters, matched
		// case-insensitively.
		return fname.toLowerCase().endsWith(".cno")
			|| fname.toLowerCase().endsWith(".cnob")
			|| fname.toLowerCase().endsWith(".shp");
	}
}
