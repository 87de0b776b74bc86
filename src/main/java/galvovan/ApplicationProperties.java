/*
 * Keeps the settings as one lazily loaded Properties object shared by all the static methods, and
 * saves it only when storeProperties() is called, so every change before that lives in memory
 * alone. Each setProperty fires an event whose property name is the key, reaching the listeners
 * added for that key.
 */
package galvovan;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The user's settings: a properties file in the roaming application data folder, read on first
 * use and written by storeProperties(). Listeners hear each change of the key they registered for.
 */
public class ApplicationProperties {

    private static Properties properties;
    private static final PropertyChangeSupport listeners = new PropertyChangeSupport(ApplicationProperties.class);

    static File getFile() {
        String roaming = System.getProperty("2c8.appdata.roaming");
        // When AppData has not published the roaming folder yet, constructing one here creates the
        // folders and sets both properties as a side effect.
        File folder = roaming != null ? new File(roaming) : new AppData(Application.getVersion()).getRoaming();
        return new File(folder, "settings.properties");
    }

    private static synchronized Properties properties() {
        // The null check runs under the class lock, so concurrent first calls load the file only
        // once; a missing file leaves the settings empty and a read failure is only logged.
        if (properties == null) {
            properties = new Properties();
            File file = getFile();
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    properties.load(in);
                } catch (IOException ex) {
                    Logger.getLogger(ApplicationProperties.class.getName()).log(Level.SEVERE, "Failed to read " + file, ex);
                }
            }
        }
        return properties;
    }

    public static String getProperty(String key) {
        return properties().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return properties().getProperty(key, defaultValue);
    }

    /** Sets the value, or removes the key for null, and tells the key's listeners. */
    public static void setProperty(String key, String value) {
        // remove and setProperty both return the previous value, or null if there was none, which
        // becomes the event's old value; PropertyChangeSupport fires nothing when old and new are
        // equal and non-null, so setting the same value again notifies no one.
        Object old = value == null ? properties().remove(key) : properties().setProperty(key, value);
        listeners.firePropertyChange(key, old, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // Only "true" in any case reads as true: a stored "yes" gives false even with a true
        // default, which applies only when the key is absent.
        return Boolean.parseBoolean(getProperty(key, Boolean.toString(defaultValue)));
    }

    public static void setBoolean(String key, boolean value) {
        setProperty(key, Boolean.toString(value));
    }

    public static synchronized void storeProperties() {
        File file = getFile();
        // Makes the roaming folder in case it is missing; the whole file is rewritten from memory
        // on each call.
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            properties().store(out, null);
        } catch (IOException ex) {
            Logger.getLogger(ApplicationProperties.class.getName()).log(Level.SEVERE, "Failed to write " + file, ex);
        }
    }

    public static void addPropertyChangeListener(String key, PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(key, listener);
    }

    public static void removePropertyChangeListener(String key, PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(key, listener);
    }
}
