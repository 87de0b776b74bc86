package se.pelrabex.extensions.exportservice;

/**
 * Exports models to files.
 */
public interface MTExportService {
}
