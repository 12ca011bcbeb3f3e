/*
 * Encrypts and decrypts strings with the PBEWithMD5AndDES cipher, a fixed salt and iteration count
 * 20, and carries the ciphertext as hex. encrypt enciphers the UTF-8 plaintext, Base64-encodes the
 * result and hex-encodes that Base64 text; decrypt pairs hex digits back into characters,
 * Base64-decodes them and deciphers. Both build a fresh key and cipher on every call and rethrow
 * any failure unchecked through sneakyThrow.
 */
package com.torlelin.utils;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class EncryptUtils
{
    final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    // salt placeholder, 8 bytes
    private static byte[] salt = {
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    public static String decrypt(String value, String password)
    {
        try {
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 20);
            SecretKey pbeKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
                                    .generateSecret(new PBEKeySpec(password.toCharArray()));

            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);

            // The hex text is the ASCII Base64 produced by encrypt, so each two-digit pair maps
            // back to one Base64 character.
            byte[] bytes = new Base64().decode(convertHexToString(value));
            bytes = cipher.doFinal(bytes);
            return new String(bytes, "UTF-8");

        } catch (Throwable t) {
            // Any failure, such as malformed hex, a null argument or a deciphering error,
            // propagates as the original throwable.
            throw sneakyThrow(t);
        }
    }

    public static String encrypt(String value, String password)
    {
        try {
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 20);
            SecretKey pbeKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
                                    .generateSecret(new PBEKeySpec(password.toCharArray()));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
            return utf8ToHex(new Base64().encodeToString(cipher.doFinal(value.getBytes("UTF-8"))));

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    public static String utf8ToHex(String str)
    {
        if (str == null) return "";
        try {
            return bytesToHex(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte into 0..255; e.g. byte -24 gives 232, whose
            // high nibble 14 yields 'E' and low nibble 8 yields '8', so "E8".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static void main(String[] args)
    {
        System.out.println(convertHexToString(stringToHex("hèllo wérld!1")));
    }

    public static String stringToHex(String str)
    {
        if (str == null) return "";
        return charsToHex(str.toCharArray());
    }

    private static String charsToHex(char[] str)
    {
        char[] hexChars = new char[str.length * 2];
        for ( int j = 0; j < str.length; j++ ) {
            // Only the low eight bits of each char are encoded, two hex digits per char, matching
            // convertHexToString, which rebuilds one char per pair.
            int v = str[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String convertHexToString(String hex)
    {
        // Digits are read in pairs while a full pair remains, so a trailing odd digit is dropped:
        // "4A6" yields "J" (0x4A = 74). A non-hex pair throws NumberFormatException.
        StringBuilder sb = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    // rethrows the original throwable unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Erasure makes the cast unchecked, so checked exceptions escape; the RuntimeException
        // return type lets callers write throw sneakyThrow(t) even though it never returns.
        throw (T) thrown;
    }

}
