/*
 * Replaces a file's whole contents with an encrypted copy, and reverses that. Both directions read
 * the file fully into memory, build a cipher from the pass phrase plus a salt and IV, and
 * overwrite the file with the result. Decrypt only succeeds with the pass phrase that encrypt
 * used.
 */
package com.lorbevel.smartclean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts and decrypts a file in place: salt, then IV, then AES-GCM cipher text under a key from the pass phrase. */
public class FileCrypt {
    /**
     * The 16-byte salt and the 12-byte IV are stored unencrypted at the file's start, and together
     * they make the 28-byte header that decrypt skips.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;

    private final File file;

    public FileCrypt(File file) {
        this.file = file;
    }

    public void encrypt(String passPhrase) throws IOException, GeneralSecurityException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);
        // Each call draws a fresh salt and IV. doFinal appends the 16-byte GCM tag, so a 100-byte
        // file becomes 16 + 12 + 100 + 16 = 144 bytes.
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, passPhrase, salt, iv).doFinal(read());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(salt);
        out.write(iv);
        out.write(cipherText);
        write(out.toByteArray());
    }

    /** Throws, leaving the file as it was, when it was not encrypted with this pass phrase. */
    public void decrypt(String passPhrase) throws IOException, GeneralSecurityException {
        byte[] bytes = read();
        // Example: for the 144-byte file above, start is 28, so the cipher gets the last 116
        // bytes, checks the tag and returns the 100 original bytes.
        int start = SALT_LENGTH + IV_LENGTH;
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, passPhrase,
                Arrays.copyOfRange(bytes, 0, SALT_LENGTH), Arrays.copyOfRange(bytes, SALT_LENGTH, start));
        write(cipher.doFinal(bytes, start, bytes.length - start));
    }

    private static Cipher cipher(int mode, String passPhrase, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit output gives an AES-256 key. The
        // same pass phrase and salt always give the same key.
        PBEKeySpec spec = new PBEKeySpec(passPhrase.toCharArray(), salt, 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits, and the IV must be the 12 bytes taken from the
        // header.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private byte[] read() throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            // The length is cast to int, so the whole file is held in one array.
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return bytes;
        } finally {
            in.close();
        }
    }

    private void write(byte[] bytes) throws IOException {
        // FileOutputStream truncates the file on opening, so the old contents are gone before the
        // new bytes are written.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
