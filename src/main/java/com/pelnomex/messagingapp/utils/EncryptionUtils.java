package com.pelnomex.messagingapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.pelnomex.messagingapp.app.PelnomexApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts files kept for offline use and decrypts them into plain copies, and short texts kept
 * in preferences.
 * <p>
 * Files are AES/CBC/PKCS5Padding: a random 16-byte IV, then the cipher text; a text is the same,
 * in Base64. The 256-bit key is made on first use and kept, Base64, in the app's private
 * preferences, so files and texts only open on the install that wrote them. File work runs off the
 * main thread; listeners are called on the main thread.
 */
public class EncryptionUtils {

    private static final String TAG = EncryptionUtils.class.getSimpleName();

    private static final String PREFS_NAME = "pelnomex_file_encryption";
    private static final String PREF_KEY = "file_key";
    private static final String KEY_ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_SIZE_BITS = 256;
    private static final int IV_LENGTH = 16;
    private static final int BUFFER_SIZE = 8192;

    private EncryptionUtils() {
    }

    /**
     * Encrypts everything read from input into outputPath, replacing any file there, and closes
     * input. The listener gets a null input path.
     */
    public static void enCrypt(final InputStream input, final String outputPath,
                               final EncryptDecrypCompletedListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = encrypt(input, outputPath);
                deliver(listener, true, isSuccess, null, outputPath);
            }
        });
    }

    /**
     * Decrypts the file at inputPath into outputPath, replacing any file there. A missing or
     * unreadable input fails.
     */
    public static void deCrypt(final String inputPath, final String outputPath,
                               final EncryptDecrypCompletedListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = decrypt(inputPath, outputPath);
                deliver(listener, false, isSuccess, inputPath, outputPath);
            }
        });
    }

    /**
     * The text encrypted with the install's key, as Base64 of the IV and the cipher text; null
     * when it cannot be encrypted.
     */
    public static String encryptText(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, stored, IV_LENGTH, sealed.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (IOException | GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * The text that encryptText gave as stored; null when stored is not such a text.
     */
    public static String decryptText(String stored) {
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), "UTF-8");
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean encrypt(InputStream input, String outputPath) {
        OutputStream out = null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));

            out = openOutput(outputPath);
            out.write(iv);
            transform(cipher, input, out);
            out.close();
            out = null;
            return true;
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "enCrypt failed: " + outputPath, e);
            closeQuietly(out);
            if (out != null) {
                new File(outputPath).delete();
            }
            return false;
        } finally {
            closeQuietly(input);
        }
    }

    private static boolean decrypt(String inputPath, String outputPath) {
        DataInputStream in = null;
        OutputStream out = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(inputPath)));
            byte[] iv = new byte[IV_LENGTH];
            in.readFully(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(iv));

            out = openOutput(outputPath);
            transform(cipher, in, out);
            out.close();
            out = null;
            return true;
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "deCrypt failed: " + inputPath, e);
            closeQuietly(out);
            // A partly written plain copy is removed.
            if (out != null) {
                new File(outputPath).delete();
            }
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    private static OutputStream openOutput(String outputPath) throws IOException {
        File file = new File(outputPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }
        return new BufferedOutputStream(new FileOutputStream(file, false));
    }

    private static void transform(Cipher cipher, InputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            byte[] chunk = cipher.update(buffer, 0, read);
            if (chunk != null) {
                out.write(chunk);
            }
        }
        out.write(cipher.doFinal());
    }

    /**
     * The install's key, made and stored the first time it is needed.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException, IOException {
        SharedPreferences prefs = PelnomexApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encoded = prefs.getString(PREF_KEY, null);
        if (encoded != null) {
            return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), KEY_ALGORITHM);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM);
        keyGenerator.init(KEY_SIZE_BITS, new SecureRandom());
        SecretKey key = keyGenerator.generateKey();
        // Stored before use: a file written with a key that was not kept could never be read.
        if (!prefs.edit().putString(PREF_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit()) {
            throw new IOException("Unable to store the encryption key");
        }
        return key;
    }

    private static void deliver(final EncryptDecrypCompletedListener listener, final boolean isEncrypt,
                                final boolean isSuccess, final String inputPath, final String outputPath) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isEncrypt) {
                    listener.onEncryptCompleted(isSuccess, inputPath, outputPath);
                } else {
                    listener.onDecryptCompleted(isSuccess, inputPath, outputPath);
                }
            }
        });
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public interface EncryptDecrypCompletedListener {
        void onEncryptCompleted(boolean isSuccess, String inputPath, String outputPath);

        void onDecryptCompleted(boolean isSuccess, String inputPath, String outputPath);
    }
}
