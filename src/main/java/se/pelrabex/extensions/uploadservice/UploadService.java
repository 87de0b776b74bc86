package se.pelrabex.extensions.uploadservice;

/**
 * A kind of upload target.
 */
public interface UploadService {
}
