/*
 * Turns a toolkit return code into readable text and splits it into its two parts: the high 16
 * bits carry the facility and the low 16 bits the reason. String codes are first parsed to an int
 * and then masked. getBriefDescription looks each part up in the facility and reason tables and
 * builds one line per part.
 */
package com.evvador.dstk;

import com.evvador.dstk.format.PrintfFormat;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class DSErrorDescription
      extends DSAbstractErrorDescription {

   /**
    * Scans descrArray as triples led by an Integer code and, for the first triple whose code
    * matches, appends element i+2, a colon, then element i+1; with no match the line ends in " not
    * found". Only code is compared, while shiftedCode is only printed.
    */
   private static void addDescription(
         StringBuffer locbuf
         , String prefix
         , Object[] descrArray
         , int code
         , int shiftedCode) {
      boolean found = false;

      locbuf.append(prefix);
      locbuf.append("= (");
      locbuf.append(new PrintfFormat("0X%04X").sprintf(shiftedCode).toString());
      locbuf.append(") ");
      for (int i = 0; i < descrArray.length; i += 3) {
         Integer codeInt = (Integer) descrArray[i];
         if (codeInt.intValue() != code) {
            continue;
         }
         locbuf.append(descrArray[i + 2]);
         locbuf.append(": ");
         locbuf.append(descrArray[i + 1]);
         found = true;
         break;
      }
      if (!found) {
         locbuf.append(" not found");
      }
      locbuf.append("\n");
   }

   public static String getBriefDescription(int returnedCode) {
      return getBriefDescription(getFacility(returnedCode)
            , getReasonCode(returnedCode));
   }

   public static int getFacility(int returnedCode) {
      // Keeps the facility bits in place rather than shifting them, so the result compares
      // directly with the F_ constants: 0xE0070005 gives 0xE0070000, which is F_PKCS7, and
      // getReasonCode of the same code gives 0x0005.
      return returnedCode & 0xFFFF0000;
   }

   public static int getReasonCode(int returnedCode) {
      return returnedCode & 0xFFFF;
   }

   public static String getBriefDescription(int facility, int reason) {
      StringBuffer locbuf = new StringBuffer();
      addDescription(locbuf
            , "FACILITY"
            , facilityMsgArray
            , facility
            , facility >> 16 & 0xFFFF);
      addDescription(locbuf
            , "REASON"
            , reasonMsgArray
            , reason
            , reason);
      return locbuf.toString();
   }

   /**
    * Parses an error code given either in decimal or as a "0x"-prefixed
    * hexadecimal value of four bytes.
    */
   private static int getIntegerValue(String errCode)
         throws DecoderException {
      // Lowering the case first lets an "0X" prefix through; a null code fails here.
      errCode = errCode.toLowerCase();
      if (errCode.startsWith("0x")) {
         // decodeHex throws DecoderException for an odd digit count or a non-hex character; fewer
         // than four decoded bytes end in an index exception, and bytes past the fourth are
         // ignored.
         byte[] errCodeBin = Hex.decodeHex(errCode.substring(2)
               .toLowerCase().toCharArray());
         // Builds the int big-endian; any sign extension of the first byte is shifted out, while
         // later bytes are masked with 0xFF so they add as 0 to 255. "0xE0070005" yields bytes E0
         // 07 00 05 and the int 0xE0070005.
         int out = errCodeBin[0];
         out <<= 8;
         out += errCodeBin[1] & 0xFF;
         out <<= 8;
         out += errCodeBin[2] & 0xFF;
         out <<= 8;
         out += errCodeBin[3] & 0xFF;
         return out;
      }
      // parseInt throws NumberFormatException above Integer.MAX_VALUE, so a code with the top bit
      // set must be written as a negative number, e.g. -536412155 for 0xE0070005.
      return Integer.parseInt(errCode);
   }

   public static int getFacility(String errCode)
         throws DecoderException {
      return getFacility(getIntegerValue(errCode));
   }

   public static int getReasonCode(String errCode)
         throws DecoderException {
      return getReasonCode(getIntegerValue(errCode));
   }
}
