/*
 * Attaches one file handler to the root logger, so records at INFO and above from every logger
 * also reach the file. Later calls to init return at once. getLogFile stays null until init has
 * succeeded.
 */
package galvovan.logg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends the program's log to "lite.log" in the local application data folder, beside the console.
 */
public class LogFileManager {

    private static Path logFile;

    public static synchronized void init() throws IOException {
        if (logFile != null) {
            return;
        }
        // The folder comes from the system property 2c8.appdata.local, or else the temp directory.
        // If the folder cannot be made, the FileHandler below throws IOException.
        File folder = new File(System.getProperty("2c8.appdata.local", System.getProperty("java.io.tmpdir")));
        folder.mkdirs();
        Path file = new File(folder, "lite.log").toPath();
        // Appends across runs to a single file (count 1) with a limit of 5,000,000 bytes.
        FileHandler handler = new FileHandler(file.toString(), 5_000_000, 1, true);
        handler.setFormatter(new SimpleFormatter());
        Logger root = Logger.getLogger("");
        root.addHandler(handler);
        root.setLevel(Level.INFO);
        // Assigned last, so a failed handler leaves it null and a later init tries again.
        logFile = file;
    }

    public static Path getLogFile() {
        return logFile;
    }
}
