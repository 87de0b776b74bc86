/*
 * A checked exception carrying only a message, declared by UploadProfile.upload.
 */
package se.pelrabex.extensions.uploadservice;

/**
 * Uploading published output failed.
 */
public class UploadException extends Exception {

    public UploadException(String message) {
        super(message);
    }
}
