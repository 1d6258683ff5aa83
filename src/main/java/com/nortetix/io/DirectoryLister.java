/*
 * Lists the entries of one or more folders under a root path and keeps the results as three
 * parallel lists. Entries can be filtered by a leading dot and by a case-insensitive name ending.
 * Setters change the root, folder list or filter options and mark the results stale. The files,
 * names and descriptions getters rerun scan() only when stale, so a read after any setter sees a
 * fresh listing. scan() builds the name filter lazily from the current options, and the filter
 * setters drop it so it is rebuilt.
 */
package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *  DirectoryLister accepts input from other classes such as the file pathnames
 *  and extensions to search for then returns file information back to the caller.
 */
public class DirectoryLister implements Serializable {

   /**
    * Starts with a single empty folder name, so a scan lists the root directory itself; needs_scan
    * makes the first getter call scan.
    */
   public DirectoryLister() {
      super();
      dirList = new Vector(1);
      dirList.add("");
      needs_scan = true;
   }

   public void scan() {
      // No filter is made when neither option is set, and listFiles then returns every entry.
      if (fileFilter == null) {
         if (filterInvisibles || filterSuffix != null) {
            fileFilter = new CustomNameFilter(filterInvisibles, filterSuffix);
         }
      }
      files = new Vector();
      fileNames = new Vector();
      fileDescriptions = new Vector();
      Iterator dirIterator = dirList.iterator();
      while (dirIterator.hasNext()) {
         // Each folder name is appended to rootDirectory as plain text with no separator added, so
         // root "/data/" with "logs" lists "/data/logs".
         String subfolder = (String) dirIterator.next();
         // To use a FileFilter instead of a FilenameFilter, use the version
         // of the File.listFiles() method that accepts one
      File[] fileArray = new File(
         rootDirectory + subfolder).listFiles(fileFilter);
         // listFiles returns null when the path is not a readable directory, so such a folder adds
         // nothing.
         if (fileArray != null) {
            for (int n = 0; n < fileArray.length; n++) {
               // The three lists are filled at the same index, so element n of each describes the
               // same file.
               fileDescriptions.add(new FileDescription(fileArray[n], subfolder));
               files.add(fileArray[n]);
               fileNames.add(fileArray[n].getName());
            }
         }
      }
      needs_scan = false;
   }

   public boolean filterInvisibles() {
      return filterInvisibles;
   }

   public void setFilterInvisibles(boolean input) {
      filterInvisibles = input;
      // Clearing the filter makes the next scan build one from the new options.
      fileFilter = null;
      needs_scan = true;
   }

   public String filterSuffix() {
      return filterSuffix;
   }

   public void setFilterSuffix(String input) {
      filterSuffix = input;
      fileFilter = null;
      needs_scan = true;
   }

   public String rootDirectory() {
      return rootDirectory;
   }

   public void setRootDirectory(String input) {
      rootDirectory = input;
      needs_scan = true;
   }

   public List dirList() {
      return dirList;
   }

   public void setDirList(List input) {
      // The list is stored as given and read on each later scan.
      dirList = input;
      needs_scan = true;
   }

   public List files() {
      if (needs_scan) {
         scan();
      }
      return files;
   }

   public List fileNames() {
      if (needs_scan) {
         scan();
      }
      return fileNames;
   }

   public List fileDescriptions() {
      if (needs_scan) {
         scan();
      }
      return fileDescriptions;
   }

   private boolean filterInvisibles = false;
   private String filterSuffix = null;
   private List dirList;
   private String rootDirectory = "";
   private FilenameFilter fileFilter = null;
   private List files;
   private List fileNames;
   private List fileDescriptions;
   private boolean needs_scan;

   private static class CustomNameFilter implements FileFilter, FilenameFilter,
                                                    Serializable {
      boolean stripInvisibles = false;
      String suffixFilter = null;
      boolean hasSuffix = false;

      public CustomNameFilter(boolean stripInvisibles, String suffixFilter) {
         super();
         this.stripInvisibles = stripInvisibles;
         if (suffixFilter != null) {
            this.suffixFilter = suffixFilter.toLowerCase();
            hasSuffix = true;
         }
      }

      public boolean accept(File dir, String name) {
         if (stripInvisibles) {
            // A name starting with '.' is rejected before the suffix is checked.
            if (name.charAt(0) == '.') {
               return false;
            }
         }
         if (hasSuffix) {
            // Both sides are lower-cased, so suffix ".TXT" matches "a.txt"; once a suffix is set,
            // a name without it is rejected.
            if (name.toLowerCase().endsWith(suffixFilter)) {
               return true;
            } else {
               return false;
            }
         }
         return true;
      }

      public boolean accept(File pathname) {
         // The FileFilter form delegates to the name check, so both interfaces give the same
         // answer.
         return accept(pathname.getParentFile(), pathname.getName());
      }
   } // End of private class
}
