/*
 * Writes a loaded model as an image into an output stream, in a given content language, with
 * further options passed as properties; getMimeType names the format written.
 */
package se.pelrabex.extensions.imageexport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Writes a model as an image.
 */
public interface ModelImageExporter {

    String getMimeType();

    void write(MTCompleteModel model, MTLanguage language, OutputStream out, Properties properties) throws IOException;
}
