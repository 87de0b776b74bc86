/*
 * Describes an upload target. upload takes a local source folder, a BiFunction of Path and String
 * named removeExistingFilter, and a ProgressCallback for reports. The profile also exposes its
 * identity, its flags, two URLs and its service class, and it can save or remove itself.
 */
package se.pelrabex.extensions.uploadservice;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.BiFunction;

import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * Where published output goes.
 */
public interface UploadProfile {

    /** Takes the published files from the source folder. */
    void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter,
            ProgressCallback progress) throws UploadException, IOException;

    String getID();

    String getTitle();

    String getDescription();

    boolean isEditable();

    boolean isWebbable();

    boolean isBrowsable();

    URL getURL();

    URL getBrowsableURL() throws MalformedURLException;

    Class<? extends UploadService> getUploadService();

    void save() throws IOException;

    void remove() throws IOException;
}
