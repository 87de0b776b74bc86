package se.pelrabex.extensions.importservice;

/**
 * Imports models from files.
 */
public interface MTImportService {
}
