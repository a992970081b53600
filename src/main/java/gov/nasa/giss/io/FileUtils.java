/*
 * Collects static helpers for Swing file handling. They split a file name into root and extension
 * and report file problems both to the log and in a modal dialog. They also pull the file list out
 * of a drag-and-drop or clipboard transfer and pass URLs to the system browser or mail program
 * through java.awt.Desktop. Both name helpers split at the same last dot, so for a name with an
 * extension, root plus dot plus extension rebuilds it.
 */
package gov.nasa.giss.io;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for file names, file error messages, dropped files and
 * handing links to the desktop's browser or mail program.
 */
public final class FileUtils {

   private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   /**
    * The extension of a file's name, without the dot.
    * @param f A file
    * @return The text after the last dot, or "" if there is none (never null)
    */
   public static String extractFnameExt(File f) {
      if (f == null)
         return "";
      String name = f.getName();
      // For "map.tar.gz" the last dot is at 7, giving "gz"; for "readme" or ".hidden" it is -1 or
      // 0, and the result is empty.
      int dot = name.lastIndexOf('.');
      // A leading dot, as in ".hidden", starts the name, not an extension.
      if (dot <= 0)
         return "";
      return name.substring(dot + 1);
   }

   /**
    * The name of a file without its last extension.
    * @param f A file
    * @return The name up to the last dot, the whole name if it has no
    * extension, or null if f is null
    */
   public static String extractFnameRoot(File f) {
      if (f == null)
         return null;
      String name = f.getName();
      int dot = name.lastIndexOf('.');
      // Same last-dot rule as extractFnameExt: "map.tar.gz" gives "map.tar", and ".hidden" is
      // returned whole.
      if (dot <= 0)
         return name;
      return name.substring(0, dot);
   }

   /**
    * Shows a modal error dialog about a file.
    * @param parent Component the dialog is centred on; may be null
    * @param fileName Name of the file concerned
    * @param message What went wrong
    */
   public static void showFileError(Component parent, String fileName, String message) {
      // The message is logged before the dialog, since showMessageDialog blocks until the user
      // dismisses it.
      LOGGER.warn("File error, {}: {}", fileName, message);
      JOptionPane.showMessageDialog(parent,
         "Problem with file " + fileName + ":\n" + message,
         "File Error", JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Shows a modal error dialog about a file, describing an exception.
    * @param parent Component the dialog is centred on; may be null
    * @param fileName Name of the file concerned
    * @param exc The exception that occurred
    */
   public static void showFileError(Component parent, String fileName, Exception exc) {
      // An exception without a message falls back to toString, which at least names the exception
      // class.
      String message = exc.getMessage();
      showFileError(parent, fileName, (message == null) ? exc.toString() : message);
   }

   /**
    * The list of files carried by a drag-and-drop or clipboard transfer.
    * @param t The transferable
    * @return The files, or null if the transfer holds no file list or
    * cannot be read
    */
   public static List<File> getTransferredFileList(Transferable t) {
      try {
         // getTransferData throws if the transfer does not offer the file-list flavor; the catch
         // below turns that into null.
         Object data = t.getTransferData(DataFlavor.javaFileListFlavor);
         if (!(data instanceof List))
            return null;
         List<File> files = new ArrayList<>();
         // Elements that are not File objects are dropped, so the result may be empty.
         for (Object o : (List<?>) data) {
            if (o instanceof File)
               files.add((File) o);
         }
         return files;
      } catch (Exception exc) {
         // Any failure is logged at debug level only and reaches the caller as null, the same as a
         // transfer with no file list.
         LOGGER.debug("Could not get file list from transfer: {}", exc.toString());
         return null;
      }
   }

   /**
    * Opens a URL (http, https, ftp or file) in the desktop's browser.
    * @param url The URL
    * @throws Exception if the URL is malformed or the desktop cannot
    * browse
    */
   public static void openBrowserURL(String url) throws Exception {
      // The desktop and the BROWSE action are both checked first, so an unsupported system gets
      // this message.
      if (!Desktop.isDesktopSupported()
         || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
         throw new UnsupportedOperationException("Cannot open a browser on this system.");
      // A malformed string makes new URI throw URISyntaxException, which passes out through the
      // throws clause.
      Desktop.getDesktop().browse(new URI(url));
   }

   /**
    * Opens a mailto URL in the desktop's mail program.
    * @param mailto The mailto URL
    * @throws Exception if the URL is malformed or the desktop cannot
    * send mail
    */
   public static void openMailtoURL(String mailto) throws Exception {
      if (!Desktop.isDesktopSupported()
         || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL))
         throw new UnsupportedOperationException("Cannot open a mail program on this system.");
      // As with browse, a malformed mailto string fails in new URI before the desktop is asked.
      Desktop.getDesktop().mail(new URI(mailto));
   }

   /**
    * Private constructor: the class holds only static methods.
    */
   private FileUtils() {}
}
