/*
 * Describes one file type for choosers: a display description and an extension list parsed once
 * from a comma-separated string. The accepts methods compare a name's last extension against that
 * list, ignoring case. FtypeInfoHash builds group types by joining these lists.
 */
package gov.nasa.giss.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A kind of file: a description for file choosers, such as
 * "JPEG image (*.jpeg, *.jpg)", and the filename extensions it has.
 */
public class FtypeInfo {

   private final String description_;
   // Lower-case extensions without dots, in the order given.
   private final List<String> extensions_;

   /**
    * @param description Text shown for this file type
    * @param extsCsv Extensions without dots, separated by commas,
    * e.g. "jpg,jpeg"
    */
   public FtypeInfo(String description, String extsCsv) {
      description_ = description;
      List<String> exts = new ArrayList<>();
      for (String e : extsCsv.split(",")) {
         // Each piece is trimmed, lower-cased in the root locale and stripped of one leading dot,
         // so " .JPG, jpeg,jpg" yields [jpg, jpeg].
         String ext = e.trim().toLowerCase(Locale.ROOT);
         if (ext.startsWith("."))
            ext = ext.substring(1);
         // Empty pieces, as from "jpg,,tif" or a trailing comma, are skipped, as are repeats.
         if (ext.length() > 0 && !exts.contains(ext))
            exts.add(ext);
      }
      // The list is wrapped unmodifiable, so callers of getExtensions cannot change it.
      extensions_ = Collections.unmodifiableList(exts);
   }

   /**
    * @return The description
    */
   public String getDescription() {
      return description_;
   }

   /**
    * @return The extensions, lower case and without dots
    */
   public List<String> getExtensions() {
      return extensions_;
   }

   /**
    * Whether a file name's last extension is one of this type's, ignoring
    * case.
    * @param fileName A file name or path
    * @return True if the name ends in one of the extensions
    */
   public boolean accepts(String fileName) {
      if (fileName == null)
         return false;
      int dot = fileName.lastIndexOf('.');
      if (dot < 0)
         return false;
      // A name ending in a dot gives an empty extension, which is never stored, so it is rejected;
      // unlike FileUtils.extractFnameExt, a leading dot counts, so ".jpg" is accepted.
      return extensions_.contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
   }

   /**
    * Whether a file's name has one of this type's extensions.
    * @param f A file
    * @return True if the name ends in one of the extensions
    */
   public boolean accepts(File f) {
      return (f != null) && accepts(f.getName());
   }
}
