/*
 * Saves the last used signing and authentication key file paths in a properties file under the
 * system temp directory and reads them back. A key's directory is derived by cutting its stored
 * path at the last separator. All methods share one static Properties object. Each read reloads
 * that object from disk, and an update writes the whole object back to the file.
 */
package kz.dorrelio.tinysigner.entities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class KeyPathsInfo {

    private static final String infoPath;
    private static final Properties settings;

    public enum PathType {
        AUTH_KEY_DIRECTORY,
        AUTH_KEY_PATH,
        SIGN_KEY_DIRECTORY,
        SIGN_KEY_PATH
    }

    static {
        // Adds a trailing separator only when the temp directory lacks one, so the joined path
        // never doubles the separator or drops it.
        String tempDir = System.getProperty("java.io.tmpdir").endsWith(File.separator) ? System.getProperty("java.io.tmpdir") : System.getProperty("java.io.tmpdir") + File.separator;
        infoPath = tempDir + "tinysign/infoPath.properties";
        settings = new Properties();
    }

    /**
     * Loads the file into the shared settings on every call, so a missing file throws instead of
     * returning null.
     */
    private static String getValue(String key) throws Exception{
        try (FileInputStream fis = new FileInputStream(infoPath)) {
            settings.load(fis);
            return settings.getProperty(key);
        }
    }

    /**
     * Only the two *_PATH types map to a key. The directory types leave key null, and nothing is
     * written.
     */
    public static void updatePath(PathType pathType, String path) throws Exception {
        String key = null;
        switch (pathType) {
            case SIGN_KEY_PATH:
                key = "sign.key";
                break;
            case AUTH_KEY_PATH:
                key = "auth.key";
                break;
        }
        if(key != null) {
            // The stored keys are loaded first, so rewriting the file keeps them.
            if (new File(infoPath).exists()) {
                getValue(key);
            }
            try (FileOutputStream out = new FileOutputStream(infoPath)) {
                settings.setProperty(key, path);
                settings.store(out, null);
            }
        }
    }

    /**
     * The directory cases need the stored value to be present and to contain File.separator.
     */
    public static String getPath(PathType pathType) throws Exception {
        String fullPath;
        switch (pathType) {
            case SIGN_KEY_PATH:
                return getValue("sign.key");
            case AUTH_KEY_PATH:
                return getValue("auth.key");
            case AUTH_KEY_DIRECTORY:
                fullPath = getValue("auth.key");
                // For a stored path /home/u/keys/a.p12 this returns /home/u/keys.
                return fullPath.substring(0, fullPath.lastIndexOf(File.separator));
            case SIGN_KEY_DIRECTORY:
                fullPath = getValue("sign.key");
                return fullPath.substring(0, fullPath.lastIndexOf(File.separator));
        }
        return null;
    }

}
