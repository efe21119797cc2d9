package cz.i.postsignum.tsklient.util;

import cz.i.postsignum.tsklient.Model;

/**
 * Pomocné metody pro názvy souborů a řetězce.
 */
public class Utils {

   /** Soubor se žádostí o razítko leží vedle souboru fn. */
   public static String getTSQFilename(String fn) {
      // The extension is appended to the whole name, so "data.bin" keeps ".bin" and becomes
      // "data.bin.tsr" or similar.
      return fn + Model.TSQ_FILE_EXT;
   }

   /** Soubor s razítkem leží vedle souboru fn. */
   public static String getTSRFilename(String fn) {
      return fn + Model.TSR_FILE_EXT;
   }

   public static boolean nullOrEmpty(String s) {
      // A string of spaces counts as not empty.
      return s == null || s.length() == 0;
   }
}
