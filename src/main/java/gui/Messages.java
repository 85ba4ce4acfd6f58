/*
 * Loads UTF-8 key/value text resources from the classpath into one shared Properties bundle that
 * the GUI reads labels from. loadLocale fills the bundle and also pushes the file chooser strings
 * for the same locale into UIManager defaults. getString and format fall back to the key itself
 * when no translation exists.
 */
package gui;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.UIManager;

public final class Messages {

    public final static java.util.Properties bundle = new java.util.Properties();

    /**
     * Copies every key of resourceName_localeName.txt into UIManager defaults, for example
     * FileChooser_en.txt for locale en; a missing resource is skipped, and read errors are
     * swallowed.
     */
    private final static void loadBundle(String resourceName, String localeName) {
        java.io.InputStreamReader reader = null;
        try {
            java.io.InputStream inputStream = Messages.class.getClassLoader()
                    .getResourceAsStream(resourceName + "_" + localeName + ".txt");

            if (inputStream == null) {
                return;
            }

            reader = new java.io.InputStreamReader(inputStream, "UTF-8");

            java.util.Properties properties = new java.util.Properties();
            properties.load(reader);
            for (Iterator it = properties.keySet().iterator(); it.hasNext(); ) {
                Object key = it.next();
                UIManager.put((String) key, properties.getProperty((String) key));
            }
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Merges name.txt into the shared bundle, overwriting keys that already exist, and then loads
     * the file chooser strings for the same name.
     */
    public final static void loadLocale(String name) {
        java.io.InputStreamReader reader = null;
        try {
            // A missing name.txt gives a null stream, so building the reader fails and lands in
            // the general catch, leaving the bundle unchanged.
            reader = new java.io.InputStreamReader(
                    Messages.class.getClassLoader().getResourceAsStream(name + ".txt"), "UTF-8");
            bundle.load(reader);
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
            // After an IOException while reading name.txt, the resource ru.txt is loaded into the
            // bundle instead.
            try {
                reader = new java.io.InputStreamReader(
                        Messages.class.getClassLoader().getResourceAsStream("ru.txt"), "UTF-8");
                bundle.load(reader);
            } catch (UnsupportedEncodingException e1) {
            } catch (IOException e1) {
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        loadBundle("FileChooser", name);
    }

    /**
     * Untranslated labels show their key, because the key is the default value.
     */
    public final static String getString(String key) {
        return (bundle.getProperty(key, key));
    }

    public final static String format(String key, Object[] param) {
        if (bundle == null) {
            return key;
        }
        String bundleString = bundle.getProperty(key, key);
        if (param == null || param.length == 0) {
            return bundleString;
        }
        try {
            // Strings with no {0 to {3 placeholder are returned as they are and skip
            // MessageFormat, which would otherwise treat single quotes as quoting; Saved {0} with
            // a.wav gives Saved a.wav.
            if (bundleString.indexOf("{0") < 0 && bundleString.indexOf("{1") < 0 &&
                    bundleString.indexOf("{2") < 0 && bundleString.indexOf("{3") < 0) {
                return bundleString;
            }
            return MessageFormat.format(bundleString, param);
        } catch (Exception e) {
            return bundleString;
        }
    }
}
