package com.nortetix.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * A simple least-recently-used cache that stores data computed from files
 * for later retrieval without having to reload the data from disk.  You can
 * specify a maximum cache size; if this limit is exceeded, the least
 * recently accessed entries are flushed until the cache is back to three
 * quarters of the maximum.  A maximum size of zero or less disables trimming.
 * A cached entry is discarded when the modification date of its file
 * has changed since the entry was stored.
 */
public class FileCache {
   private long maxCacheSize = 512 * 1024;
   private long accessCount = 0;
   /**
    * Keys are filepath, a NUL character and hint as one string, so no two path and hint pairs
    * share a key; a null hint concatenates as "null", e.g. "/a" with null gives "/a\0null".
    */
   protected HashMap cache = new HashMap();
   private long currentCacheSize = 0;

   public FileCache() {}

   public FileCache(long maxSize) {
      setMaxCacheSize(maxSize);
   }

   /**
    * Created lazily on first use with the default maximum of 512 * 1024 = 524288.
    */
   private static FileCache sharedCache = null;

   /**
    * Returns a shared cache on which all objects share the same cache space.
    * You may want to create your own caches; for example, one that's small
    * and another that's large for a particular high-availability file.
    * @return a shared cache; use this instead of instantiating your own
    * FileCache objects to avoid using duplicate amounts of memory.
    */
   public static FileCache sharedCache() {
      if (sharedCache == null) {
         sharedCache = new FileCache();
      }
      return sharedCache;
   }

/**
 * Obtain the cached data.  This method may return null if no data
 * is cached.  If the file has been modified since the data was cached,
 * it will remove the cached object from the cache and will return null.
 * @param filepath the pathname of the file for which the data is cached
 * @param hint an optional key that you can use to access a pathname; this
 * is used if you have multiple objects per pathname that need to be
 * cached; the pathname and hint together are necessary to identify the data.
 * @return the object or objects that this object has computed from the
 * file's data, such as a DOM Document created from a file that contains XML,
 * or null if nothing is cached or the file has changed.
 */
   public Object getCachedObject(String filepath, String hint) {
      CacheEntry theEntry = null;
      Object result = null;
      theEntry = (CacheEntry)(cache.get(filepath+'\0'+hint));
      if (theEntry != null) { // there is data in cache
         // Any difference in modification time, earlier or later, counts as a change, and the
         // entry is dropped.
         if (theEntry.isModified()) {
            removeCachedObject(filepath, hint);
         } else { // not expired
            // Every hit takes the next counter value, so a larger lastAccess means a more recent
            // use.
            theEntry.lastAccess = ++accessCount;
            result = theEntry.data;
         }
      }
      return result;
   }

   /**
    * Removes a cached object from the cache; this is not normally necessary.
    * @param filepath the pathname of the file for which the data is cached
    * @param hint an optional key that you can use to access a pathname; this
    * is used if you have multiple objects per pathname that need to be
    * cached; the pathname and hint together are necessary to identify the data.
    */
   public void removeCachedObject(String filepath, String hint) {
      CacheEntry theEntry;
      theEntry = (CacheEntry)(cache.remove(filepath+'\0'+hint));
      // A path and hint that are not cached remove nothing.
      if (theEntry != null) {
         currentCacheSize -= theEntry.size;
      }
   }

   public void addObjectToCache(Object      data,
                                String      filepath,
                                String      hint,
                                long        size) {

      CacheEntry theEntry = null;
      theEntry = (CacheEntry)(cache.get(filepath+'\0'+hint));
      if (theEntry != null) { // there is data in cache
         currentCacheSize -= theEntry.size;
      }
      // A new entry counts as the most recent use, so the trim below keeps it.
      theEntry = new CacheEntry(filepath, data, size);
      theEntry.lastAccess = ++accessCount;
      cache.put(filepath+'\0'+hint,theEntry);
      // Size is in whatever unit the caller chooses, and the limit is compared in that same unit.
      currentCacheSize +=size;
      trimCache();
   }

   protected void trimCache() {
      System.out.println("Current cache size: "+currentCacheSize+"; max size is: "+maxCacheSize);
      if (maxCacheSize > 0) {
         if (currentCacheSize > maxCacheSize) {
            // Trims to three quarters of the limit, e.g. 524288 * .75 = 393216, so the next
            // additions do not trim again at once.
            long targetSize = (long)(maxCacheSize*.75);
            Object[] cacheArray = cache.values().toArray();
            // Sorted ascending by lastAccess, so the least recently used entries are removed
            // first.
            Arrays.sort(cacheArray);
            int arrayIndex = 0;
            // Stops as soon as the total is at or below the target.
            while (currentCacheSize > targetSize) {
               currentCacheSize -= ((CacheEntry)(cacheArray[arrayIndex])).size;
               // entries are stored as map values, so remove by value
               cache.values().remove(cacheArray[arrayIndex]);
               arrayIndex++;
            }
         }
      }
   }

   public long maxCacheSize() {
      return maxCacheSize;
   }

   public void setMaxCacheSize(long input) {
      maxCacheSize = input;
      // Lowering the limit below the current total trims immediately.
      trimCache();
   }

   public long currentCacheSize() {
      return currentCacheSize;
   }

   protected class CacheEntry implements Comparable  {
      protected Object    data;
      protected long       size;
      protected long       lastModified;
      protected File       theFile;
      protected long       lastAccess;

      public CacheEntry(String filepath, Object data, long size) {
         this.data = data;
         this.size = size;
         theFile = new File(filepath);
         // The stamp is taken when the entry is added, not when its data was computed from the
         // file.
         lastModified = theFile.lastModified();
      }

      public boolean isModified() {
         return lastModified != theFile.lastModified();
      }

      public int compareTo(Object otherObject) {
         return (int)(this.lastAccess - ((CacheEntry)otherObject).lastAccess);
      }
   }

   public static void main(String[] args) {
      FileCache theCache = sharedCache();
      String filePath = "/Users/sampleuser/Documents/Days off";
      File testFile = null;
      BufferedReader reader = null;
      StringBuffer sb = null;
      String line = null;
      testFile = new File(filePath);
      String data = null;
      data = (String)(theCache.getCachedObject(filePath, null));
      System.out.println("1:Current cache size is: "+theCache.currentCacheSize());
      if (data == null) {
         System.out.println("1:Data not found in cache - this is normal");
         try {
            System.out.println("1:Reading data from file");
            reader = new BufferedReader(new FileReader(testFile));
            sb = new StringBuffer();
            while ((line = reader.readLine()) != null) {
               sb.append(line);
            }
            data = sb.toString();
         } catch (FileNotFoundException err) {
            err.printStackTrace();
            return;
         } catch (IOException err) {
            err.printStackTrace();
            return;
         }
      } else {
         System.out.println("1:Data found in cache - this is wrong!!!");
      }
      System.out.println("1:Data contains: " +data);
      System.out.println("1:Storing data in cache.");
      theCache.addObjectToCache(data, filePath, null, data.length());
      System.out.println("1:Current cache size is: "+theCache.currentCacheSize());
      System.out.println("2:Setting data to null");
      data = null;
      System.out.println("2:Data contains: "+ data);
      System.out.println("3:Getting data from cache");
      data = (String)(theCache.getCachedObject(filePath, null));
      System.out.println("3:Data contains: " + data);
      System.out.println("3:Current cache size is: "+theCache.currentCacheSize());
      System.out.println("4:Updating modification date of file");
      // Touching the file changes its stamp, so the next lookup drops the entry, returns null and
      // subtracts its size.
      testFile.setLastModified(new Date().getTime());
      System.out.println("4:Getting data from cache");
      data = (String)(theCache.getCachedObject(filePath, null));
      System.out.println("4:Current cache size is: "+theCache.currentCacheSize());
      System.out.println("4:Data contains: " + data);
   }

}
