/*
 * Keeps text files in the app's private files directory, encrypted with an AES-256-GCM key held in
 * the Android Keystore, plus one unencrypted marker file. writeEncryptedText encrypts with a fresh
 * IV, writes the IV and then the ciphertext to a ".tmp" file, and renames it over the target.
 * readEncryptedText splits the IV back off and decrypts, returning null on any failure. deleteFile
 * removes both the target and any leftover temp file. The read, write and delete methods
 * synchronize on the class so they never interleave; the marker methods do not.
 */
package site.topsecret.chat;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

abstract class SecureFileStore {

    /**
     * Only the marker file's existence carries meaning. Its contents are never read or written.
     */
    private static final String BROWSER_OPEN_FLAG = "browser-open.flag";

    /**
     * Also removes a ".tmp" file that an interrupted write may have left behind.
     */
    static synchronized void deleteFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
        File tempFile = new File(context.getFilesDir(), fileName + ".tmp");
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    static boolean isBrowserOpen(Context context) {
        // Reports whether the marker file exists.
        return new File(context.getFilesDir(), BROWSER_OPEN_FLAG).exists();
    }

    /**
     * Creates the key on first use under a fixed alias. If the alias is lost, a new key is made and
     * older files stop decrypting.
     */
    private static SecretKey getSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        // The Android Keystore has to be loaded with null before any alias lookup.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("mt-browser-store")) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The key can only encrypt and decrypt with AES/GCM/NoPadding at 256 bits, which
            // matches the cipher used by the read and write methods.
            keyGenerator.init(new KeyGenParameterSpec.Builder("mt-browser-store", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
            // The keystore keeps the new key under the alias, so later calls take the getKey
            // branch.
            return keyGenerator.generateKey();
        }
        // Keystore entries have no password, hence null.
        return (SecretKey) keyStore.getKey("mt-browser-store", null);
    }

    static synchronized String readEncryptedText(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        // A missing file gives null, the same result as a failed decryption.
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    // Stops at end of file. A read of 0 bytes also ends the loop.
                    if (read <= 0) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                byte[] data = byteArrayOutputStream.toByteArray();
                // A file of 12 bytes or less holds no ciphertext. Files under 28 bytes cannot hold
                // the 16-byte tag either, so they fail in doFinal and also return null.
                if (data.length <= 12) {
                    return null;
                }
                // tệp gồm IV 12 byte, sau đó là bản mã
                byte[] iv = new byte[12];
                // The first 12 bytes are the IV, and the rest is the ciphertext with its tag at
                // the end.
                System.arraycopy(data, 0, iv, 0, 12);
                byte[] cipherText = new byte[(data.length - 12)];
                System.arraycopy(data, 12, cipherText, 0, data.length - 12);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // A 128-bit tag means the last 16 bytes of the ciphertext are the tag, and a wrong
                // key or an altered file fails here.
                cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, iv));
                // The plaintext is decoded as UTF-8, matching how writeEncryptedText encoded it.
                return new String(cipher.doFinal(cipherText), "UTF-8");
            } finally {
                // Closes the stream even when decryption throws.
                fileInputStream.close();
            }
        } catch (Throwable unused) {
            // Wrong key, tampering, keystore errors and I/O errors all return null, so callers
            // cannot tell them apart from a missing file.
            return null;
        }
    }

    static void setBrowserOpen(Context context, boolean open) {
        File file = new File(context.getFilesDir(), BROWSER_OPEN_FLAG);
        if (open) {
            try {
                // createNewFile does nothing if the file already exists. Failures are ignored, so
                // the flag can silently stay unset.
                file.createNewFile();
            } catch (Exception unused) {
            }
        } else if (file.exists()) {
            // Clearing an absent flag is a no-op.
            file.delete();
        }
    }

    /**
     * Unlike readEncryptedText, this method passes every failure to the caller.
     */
    static synchronized void writeEncryptedText(Context context, String fileName, String text) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so a fresh one is picked on every write, which is why it is stored in
        // the file.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        // readEncryptedText assumes exactly 12 bytes here, the usual GCM IV length the keystore
        // generates.
        byte[] iv = cipher.getIV();
        // The result carries the 16-byte tag at its end. For example, 5 bytes of text encrypt to
        // 21 bytes.
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        File file = new File(context.getFilesDir(), fileName);
        File tempFile = new File(context.getFilesDir(), fileName + ".tmp");
        // ghi ra tệp tạm rồi đổi tên để thay tệp cũ
        try (OutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(tempFile))) {
            // The layout is the IV, then the ciphertext. The 5-byte example gives a 12 + 21 =
            // 33-byte file.
            dataOutputStream.write(iv);
            dataOutputStream.write(encrypted);
        }
        if (file.exists()) {
            // Between this delete and the rename, no file exists under the target name, while the
            // complete new data sits in ".tmp".
            file.delete();
        }
        // If the rename fails, this throws and the temp file is left for deleteFile to remove.
        if (!tempFile.renameTo(file)) {
            throw new IllegalStateException("khong ghi duoc du lieu");
        }
    }
}
