package se.pelrabex.extensions.importservice;

/**
 * A plug-in that imports into the shell.
 */
public interface ImportService {
}
