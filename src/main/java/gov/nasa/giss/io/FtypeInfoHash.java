/*
 * Keeps named file types in insertion order and turns them into string rows for file choosers.
 * Types are added with put, and groupTypes then builds a combined type from types already present.
 * toFtypeInfoArray resolves keys, or bare extensions, to rows. Because the map keeps insertion
 * order, lookup by extension finds the earliest added type that has it.
 */
package gov.nasa.giss.io;

import java.util.LinkedHashMap;

/**
 * File types by key, such as "jpeg" or "img", kept in the order they were
 * added. Group types join the extensions of several member types.
 */
public class FtypeInfoHash extends LinkedHashMap<String, FtypeInfo> {

   private static final long serialVersionUID = 1L;

   /** Empty constructor. */
   public FtypeInfoHash() {
      super();
   }

   /**
    * Stores under groupKey a type that accepts every extension of the
    * member types.
    * @param groupKey Key of the group, e.g. "img"
    * @param description Description of the group
    * @param memberKeys Keys of types already stored
    * @throws IllegalArgumentException if a member key is not stored
    */
   public void groupTypes(String groupKey, String description, String... memberKeys) {
      // Member extensions are joined into one CSV and reparsed by FtypeInfo, which drops repeats:
      // members "jpg,jpeg" and "jpeg,png" give [jpg, jpeg, png].
      StringBuilder csv = new StringBuilder();
      for (String key : memberKeys) {
         FtypeInfo member = get(key);
         // Members must be stored first, and a missing one aborts before anything is put.
         if (member == null)
            throw new IllegalArgumentException("No file type " + key);
         for (String ext : member.getExtensions()) {
            if (csv.length() > 0)
               csv.append(',');
            csv.append(ext);
         }
      }
      // put replaces any type already under groupKey, and the key keeps its original place in the
      // order.
      put(groupKey, new FtypeInfo(description, csv.toString()));
   }

   /**
    * The given types as rows for file choosers, in the order of the keys.
    * Each row is {key, description, ext1, ext2, ...}, the extensions
    * lower case and without dots. A key that is not stored is taken as a
    * filename extension (callers pass e.g. "jpg"), and the first stored
    * type with that extension is used.
    * @param keys Keys of stored types, group keys included
    * @return One row per key
    * @throws IllegalArgumentException if a key is neither stored nor an
    * extension of a stored type
    */
   public String[][] toFtypeInfoArray(String... keys) {
      String[][] rows = new String[keys.length][];
      for (int i = 0; i < keys.length; i++) {
         FtypeInfo info = get(keys[i]);
         if (info == null) {
            // The fallback scans values in insertion order, so with a jpeg type added before an
            // img group, key "jpg" resolves to the jpeg type.
            for (FtypeInfo candidate : values()) {
               // The match is exact, and stored extensions are lower case, so a key like "JPG" is
               // not found.
               if (candidate.getExtensions().contains(keys[i])) {
                  info = candidate;
                  break;
               }
            }
         }
         if (info == null)
            throw new IllegalArgumentException("No file type " + keys[i]);
         // The row length is two plus the extension count: a type with jpg and jpeg gives {key,
         // description, jpg, jpeg}.
         String[] row = new String[2 + info.getExtensions().size()];
         // The key is kept as passed, so an extension key such as "jpg" stays "jpg" even when it
         // resolves to another type's entry.
         row[0] = keys[i];
         row[1] = info.getDescription();
         for (int j = 0; j < info.getExtensions().size(); j++)
            row[2 + j] = info.getExtensions().get(j);
         rows[i] = row;
      }
      return rows;
   }
}
