/*
 * Copies and deletes files through java.nio, and the IOException of a failed step reaches the
 * caller.
 */
package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * File helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /** Copies a file, replacing the target. */
    public static void copy(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes a file or a folder with all it holds. */
    public static void deltree(File root) throws IOException {
        if (!root.exists()) {
            return;
        }
        // Sorting in reverse puts each entry before its folder, e.g. root/a/b, then root/a, then
        // root, so each folder is empty when deleted; a failed delete stops the walk partway.
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }
}
