package com.torlelin.vault;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * "SealedVault" keeping serializable objects in an encrypted file. By default the key is derived from
 * this machine's network hardware addresses.
 */
public class SealedVault<T extends Serializable> implements Serializable {
    /**
     * Derived once when the class loads. Every seal and crack without an explicit key uses it, so
     * a file opens again only where the same key comes out.
     */
    private static final byte[] key = generateKey();
    private static final String transformation = "AES";

    /**
     * The first 16 of the 32 SHA-256 bytes are kept, which is an AES-128 key length. Parts are
     * hashed in array order, so reordering them changes the result.
     */
    public static byte[] sha256digest16 (byte[][] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        for (byte[] dataPart : data) {
            digest.update(dataPart);
        }
        // take the first 16 bytes of the sha 256 result
        return Arrays.copyOf(digest.digest(), 16);
    }

    private static byte[] generateKey() {
        // placeholder base key
        byte[] defaultKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        List<byte[]> parts = new ArrayList<>();
        try {
            // May return null when no interface exists. The resulting exception lands in the
            // fallback below.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // The base key always comes first, followed by the hardware addresses in enumeration
            // order. The same addresses enumerated in another order give a different key.
            parts.add(defaultKey);
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface nextElement = networkInterfaces.nextElement();
                if (nextElement.getHardwareAddress() == null) {
                    continue;
                }

                // skip the 00:00:00:00:00:00:00:e0 hardware address
                if (Arrays.equals(nextElement.getHardwareAddress(), new byte[]{0, 0, 0, 0, 0, 0, 0, (byte) 0xe0})) {
                    continue;
                }

                // Interfaces reporting isVirtual are left out of the key.
                if (nextElement.isVirtual()) {
                    continue;
                }

                parts.add(nextElement.getHardwareAddress());
            }

            return sha256digest16(parts.toArray(new byte[0][0]));
        } catch (Exception e) {
            // fall back to the base key
        }

        // Reached whenever anything above throws. A file sealed with the derived key cannot then
        // be cracked with this one, and the reverse also holds.
        return defaultKey;
    }

    /**
     * Save sealed vault to a file. To crack the vault later it must be recreated on the same machine (or on
     * machine with the same network addresses)
     */
    public static void seal(SealedVault vault, File file) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            encrypt(vault, fos, transformation, key);
        }
    }

    /**
     * Save sealed vault to a file. To crack the vault later the same transformation (like AES) and key
     * must be used
     */
    public static void seal(SealedVault vault, File file,
                            String transformation, byte[] key) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key length must suit the transformation (16, 24 or 32 bytes for AES), or init throws
        // InvalidKeyException.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            encrypt(vault, fos, transformation, key);
        }
    }

    /**
     * Load sealed vault from a file. The vault must have been sealed on the same machine or on a machine with
     * the same network addresses
     */
    public static SealedVault crack(File file) throws IOException, ClassNotFoundException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // Throws ClassCastException if the file holds some serializable object other than a
            // SealedVault.
            return (SealedVault) decrypt(fis, transformation, key);
        }
    }

    /**
     * Load sealed vault from a file. This vault must be created with same transformation (like AES) and key
     */
    public static SealedVault crack(File file, String transformation, byte[] key) throws IOException, ClassNotFoundException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return (SealedVault) decrypt(fis, transformation, key);
        }
    }

    private static void encrypt(Serializable object, OutputStream os, String transformation, byte[] key
    ) throws IOException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec sk = new SecretKeySpec(key, transformation);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, sk);
        // The object is encrypted into the SealedObject, then the whole stream is encrypted again
        // by CipherOutputStream with the same cipher. decrypt removes these layers in reverse
        // order. Reusing the cipher works because doFinal inside SealedObject returns it to its
        // initialized state.
        SealedObject sealedObject = new SealedObject(object, cipher);
        // Closing the streams writes the cipher's final padded block. Without it the output cannot
        // be read back.
        try (CipherOutputStream cipherOut = new CipherOutputStream(os, cipher);
             ObjectOutputStream objOut = new ObjectOutputStream(cipherOut)) {
            objOut.writeObject(sealedObject);
        }
    }

    private static Object decrypt(InputStream is, String transformation, byte[] key
    ) throws IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec sk = new SecretKeySpec(key, transformation);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, sk);
        try (CipherInputStream cipherIn = new CipherInputStream(is, cipher);
             ObjectInputStream objIn = new ObjectInputStream(cipherIn)) {
            SealedObject sealedObject = (SealedObject) objIn.readObject();
            return sealedObject.getObject(cipher);
        }
    }

    /**
     * Holds the deposited objects, which must all be serializable for sealing to succeed.
     */
    private final Map<String, T> items = new HashMap<>(); // serializable

    /**
     * A second deposit under the same key replaces the earlier value.
     */
    public final void deposit(String key, T value) {
        items.put(key, value);
    }

    /**
     * Returns null both for an unknown key and for a key deposited with a null value.
     */
    public final T withdraw(String key) {
        return items.get(key);
    }

    public final void empty() {
        items.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Vaults are equal only when they are of exactly the same class and have equal item maps.
        // The generic type is not compared.
        if (o == null || getClass() != o.getClass()) return false;

        SealedVault<?> that = (SealedVault<?>) o;

        return items.equals(that.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
