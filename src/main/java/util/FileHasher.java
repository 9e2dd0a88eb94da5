package util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileHasher {
    /**
     * The file's digest as lowercase hex, or null when the file can't be read. Threads that share
     * the digest take turns with it.
     */
    public static String hash(String path, MessageDigest digest) {
        synchronized (digest) {
            digest.reset();
            try (InputStream in = new FileInputStream(path)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } catch (IOException e) {
                digest.reset();
                return null;
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
    }
}
