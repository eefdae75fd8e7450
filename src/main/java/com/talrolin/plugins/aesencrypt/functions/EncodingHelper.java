/*
 * Maps an Encoding name to an AES.Encoder that works in standard Base64, URL-safe Base64 or
 * lowercase hex. The single helper is created lazily on the first getInstance call, and each
 * getEncoder call returns a new encoder object.
 */
package com.talrolin.plugins.aesencrypt.functions;

import java.util.Base64;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class EncodingHelper {
   
   private static EncodingHelper helper;
   
   private EncodingHelper() { }
   
   public static EncodingHelper getInstance() {
      if (helper == null) {
         helper = new EncodingHelper();
      }
      return helper;
   }
   
   public AES.Encoder getEncoder(final String enc) {
      // An unknown name throws IllegalArgumentException here, before any switch branch runs.
      switch (AES.Encoding.valueOf(enc)) {
         case BASE64:
            return new Base64Encoding();
         case HEX:
            return new HexEncoding();
         case URL:
            return new URLEncoding();
         default:
            return new Base64Encoding();
      }
   }
   
   private class Base64Encoding implements AES.Encoder {
      @Override
      public String encode(byte[] bytes) {
         // Output has no '=' padding; the JDK Base64 decoder at decode still accepts unpadded
         // text. For example, 5 bytes encode to 7 characters instead of 8.
         return Base64.getEncoder().withoutPadding().encodeToString(bytes);
      }

      @Override
      public byte[] decode(String text) {
         return Base64.getDecoder().decode(text);
      }
   }

   private class URLEncoding implements AES.Encoder {
      @Override
      public String encode(byte[] bytes) {
         // The URL alphabet uses '-' and '_' in place of '+' and '/', so the text can go into URLs
         // unescaped.
         return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
      }

      @Override
      public byte[] decode(String text) {
         return Base64.getUrlDecoder().decode(text);
      }
   }

   private class HexEncoding implements AES.Encoder {
      @Override
      public String encode(byte[] bytes) {
         return Hex.encodeHexString(bytes);
      }

      @Override
      public byte[] decode(String text) throws DecoderException {
         // Accepts upper- or lowercase digits, and throws DecoderException on odd-length text or
         // non-hex characters.
         return Hex.decodeHex(text);
      }
   }
}
