/*
 * Encrypts and decrypts strings with a cipher chosen per instance, AES/CBC/PKCS7Padding by
 * default, and turns the ciphertext into text through a pluggable Encoder. There are two call
 * paths. The key-and-IV pair reads a raw key and IV as standard Base64 and hands them to crypt.
 * The password pair derives the key from a password and a fresh random salt, lets the cipher
 * generate the IV, and packs salt, IV and ciphertext into one encoded blob that the matching
 * decrypt splits apart again. The constructor fixes the cipher mode and the Encoder, which comes
 * from EncodingHelper, for every later call.
 */
package com.talrolin.plugins.aesencrypt.functions;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AES {

   private static final String AES_ALGORITHM = "AES";
   /**
    * Used whenever the constructor receives a null or empty cipher name.
    */
   public static final String DEFAULT_CIPHER_MODE = "AES/CBC/PKCS7Padding";
   public static final String DEFAULT_SECRET_KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
   /**
    * Used by generatePasswordKeySpec when the caller passes zero or a negative iteration count.
    */
   public static final int DEFAULT_ITERATION_COUNT = 65_536;
   /**
    * Length in bits, so the default derives a 32-byte AES key; it replaces any requested length
    * under 128.
    */
   public static final int DEFAULT_KEY_LENGTH = 256;

   static {
      // The JDK has no provider for PKCS7Padding, the default mode's padding; BouncyCastle serves it.
      Security.addProvider(new BouncyCastleProvider());
   }
   
   public enum Encoding {
      HEX,
      BASE64,
      URL
   }

   /**
    * decode must invert encode, or text produced by encrypt cannot be read back by decrypt.
    */
   public interface Encoder {
      public String encode(byte[] bytes) throws Exception;
      public byte[] decode(String text) throws Exception;
   }

   private String cipher;
   private Encoder encoder;

   public AES(String cipher, String encoder) {
      this.cipher = cipher != null && cipher.length() != 0 ? cipher : DEFAULT_CIPHER_MODE;
      // The name must match an Encoding constant exactly, because valueOf is case-sensitive. "HEX"
      // works, while "hex" throws IllegalArgumentException from the constructor.
      final String _encoderName = encoder != null && encoder.length() != 0 ? encoder : Encoding.BASE64.name();
      this.encoder = EncodingHelper.getInstance().getEncoder(_encoderName);
   }

   public String encrypt(String valueToEncrypt, String key, String iv)
           throws Exception {
      byte[] encryptedBytes = crypt(valueToEncrypt.getBytes(), key, iv, Cipher.ENCRYPT_MODE);
      return encoder.encode(encryptedBytes);
   }

   public String decrypt(String valueToDecrypt, String key, String iv)
           throws Exception {
      final byte[] decodedValueToDecrypt = encoder.decode(valueToDecrypt);
      final byte[] decryptedBytes = crypt(decodedValueToDecrypt, key, iv, Cipher.DECRYPT_MODE);
      return new String(decryptedBytes);
   }

   /**
    * Draws a new random salt on every call, and the cipher draws a new IV, so encrypting the same
    * input twice gives different output.
    */
   public String encrypt(String input, String password, String secretKeyAlg, int iterations, int keyLength) throws Exception {
      final SecureRandom random = new SecureRandom();
 
      byte[] salt = new byte[16];
      random.nextBytes(salt);
 
      // generate secret key from password
      SecretKey secret = generatePasswordKeySpec(password, salt, secretKeyAlg, iterations, keyLength);
      // get cipher instance and initialize with encrypt mode
      Cipher cipher = Cipher.getInstance(this.cipher);
      // No IV is passed, so in CBC mode the cipher generates a random one; getParameters is the
      // way to read it back.
      cipher.init(Cipher.ENCRYPT_MODE, secret);
      AlgorithmParameters params = cipher.getParameters();
      // get AlgorithmParameterSpec and return IV
      byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
      byte[] encryptedText = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
      // prepend salt and iv
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // Blob layout is 16 salt bytes, then 16 IV bytes, then ciphertext, and decrypt slices at
      // exactly these offsets. A 5-byte input pads to one 16-byte block, giving a 48-byte blob.
      outputStream.write(salt);
      outputStream.write(iv);
      outputStream.write(encryptedText);
      return encoder.encode(outputStream.toByteArray());
   }
 
   public String decrypt(String input, String password, String secretKeyAlg, int iterations, int keyLength) throws Exception {
      byte[] ciphertext = encoder.decode(input);
      // 48 is 16 salt plus 16 IV plus at least one 16-byte block. Shorter input returns null
      // without throwing.
      if (ciphertext.length < 48) {
          return null;
      }
      byte[] salt = Arrays.copyOfRange(ciphertext, 0, 16);
      byte[] iv = Arrays.copyOfRange(ciphertext, 16, 32);
      byte[] ct = Arrays.copyOfRange(ciphertext, 32, ciphertext.length);
      SecretKey secret = generatePasswordKeySpec(password, salt, secretKeyAlg, iterations, keyLength);
      Cipher cipher = Cipher.getInstance(this.cipher);
      // Decrypt mode has no generated IV, so the one stored in the blob must be supplied
      // explicitly.
      cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
      byte[] plaintext = cipher.doFinal(ct);
      return new String(plaintext, StandardCharsets.UTF_8);
   }

   private byte[] crypt(byte[] source, String key, String iv, int mode) throws Exception {
      // Empty keys are rejected here too, with the same message as null, before any cipher is
      // created.
      if (key == null || key.length() == 0) {
         throw new Exception("Key must not be null");
      }

      Cipher cipher = Cipher.getInstance(this.cipher);
      SecretKeySpec keySpec = generateKeySpec(key);
      IvParameterSpec ivSpec = generateIvSpec(iv);
      // The decoded key must be 16, 24 or 32 bytes, and in CBC mode the IV must be 16 bytes;
      // otherwise init throws.
      cipher.init(mode, keySpec, ivSpec);

      return cipher.doFinal(source);
   }

   private IvParameterSpec generateIvSpec(String iv)
      throws UnsupportedEncodingException {
      // Always standard Base64, whatever Encoder the instance uses; invalid text throws
      // IllegalArgumentException.
      final byte[] decodedIv = Base64.getDecoder().decode(iv);
      return new IvParameterSpec(decodedIv);
   }

   private SecretKeySpec generateKeySpec(String key) {
      final byte[] decodedKey = Base64.getDecoder().decode(key);
      return new SecretKeySpec(decodedKey, AES_ALGORITHM);
   }
   
   /**
    * Each argument falls back to its default when missing or out of range. For example, null, 0
    * and 0 give PBKDF2WithHmacSHA256 with 65,536 iterations and a 256-bit key.
    */
   public SecretKeySpec generatePasswordKeySpec(String password, byte[] salt, String secretKeyAlg, int iterations, int keyLength) throws Exception {
      final String _secretKeyAlg = secretKeyAlg != null && secretKeyAlg.length() != 0 ? secretKeyAlg : DEFAULT_SECRET_KEY_ALGORITHM;
      final int _iterations = iterations > 0 ? iterations : DEFAULT_ITERATION_COUNT;
      final int _keyLength = keyLength >= 128 ? keyLength : DEFAULT_KEY_LENGTH;
      SecretKeyFactory factory = SecretKeyFactory.getInstance(_secretKeyAlg);
      KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, _iterations, _keyLength);
      SecretKey temp = factory.generateSecret(spec);
      // The derived bytes are rewrapped under the AES algorithm name so that Cipher.init accepts
      // them as an AES key.
      return new SecretKeySpec(temp.getEncoded(), AES_ALGORITHM);
 }
}
