package se.pelrabex.extensions.xml;

/**
 * Content that a plug-in keeps in the repository.
 */
public interface PluginContent {
}
