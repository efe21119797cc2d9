/*
 * Encodes bytes as standard Base64 text with the JDK encoder, without line breaks.
 */
package cz.i.postsignum.tsklient.util;

import java.util.Base64;

/**
 * Kódování Base64 (hlavička Authorization).
 */
public class Base64Tools {

   public static String toBase64(byte[] data) {
      return Base64.getEncoder().encodeToString(data);
   }
}
