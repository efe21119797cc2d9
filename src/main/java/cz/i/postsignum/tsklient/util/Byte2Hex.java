package cz.i.postsignum.tsklient.util;

import org.bouncycastle.util.encoders.Hex;

/**
 * Převod bajtů na hexadecimální text.
 */
public class Byte2Hex {

   public static String toHexString(byte[] data) {
      // Gives two lowercase digits per byte, e.g. {0x0F, (byte) 0xA0} gives "0fa0".
      return new String(Hex.encode(data));
   }
}
