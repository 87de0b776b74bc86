/*
 * Builds the folders <home>/.lite/<version>/local and .../roaming when constructed and publishes
 * their absolute paths as system properties, so that ApplicationProperties and AppDocuments can
 * find them without holding this object.
 */
package galvovan;

import java.io.File;

/**
 * The per-version application data folders under the user's home: "local" holds the log and
 * caches of this machine, "roaming" the user's settings. Both are made on demand, and their paths
 * are published as the system properties "2c8.appdata.local" and "2c8.appdata.roaming".
 */
public class AppData {

    private final File local;
    private final File roaming;

    public AppData(String version) {
        File base = new File(new File(System.getProperty("user.home"), ".lite"), version);
        local = new File(base, "local");
        roaming = new File(base, "roaming");
        // mkdirs leaves existing folders alone, so constructing another instance only sets the
        // same two properties again.
        local.mkdirs();
        roaming.mkdirs();
        System.setProperty("2c8.appdata.local", local.getAbsolutePath());
        System.setProperty("2c8.appdata.roaming", roaming.getAbsolutePath());
    }

    public File getLocal() {
        return local;
    }

    public File getRoaming() {
        return roaming;
    }
}
