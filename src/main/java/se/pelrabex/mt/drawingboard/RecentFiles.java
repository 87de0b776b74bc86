/*
 * Reads and writes one settings entry that holds the file paths joined by the platform's path
 * separator.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.ApplicationProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The recently used files, newest first, kept in the settings as one list of paths.
 */
public final class RecentFiles {

    private static final String KEY = "drawing-board.recentFiles";

    private RecentFiles() {
    }

    public static List<File> get() {
        List<File> files = new ArrayList<>();
        String paths = ApplicationProperties.getProperty(KEY, "");
        // Empty pieces are skipped, so an unset or blank entry gives an empty list.
        for (String path : paths.split(File.pathSeparator)) {
            if (!path.isEmpty()) {
                files.add(new File(path));
            }
        }
        return files;
    }

    /** Replaces the list; the settings are written when they are next stored. */
    public static void set(List<File> files) {
        // The order given is kept, for example [a, b] on Linux is stored as "a:b"; keeping the
        // newest first is up to the caller.
        ApplicationProperties.setProperty(KEY, files.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator)));
    }
}
