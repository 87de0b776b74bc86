package se.pelrabex.extensions.exportservice;

/**
 * A plug-in that exports from the shell.
 */
public interface ExportService {
}
