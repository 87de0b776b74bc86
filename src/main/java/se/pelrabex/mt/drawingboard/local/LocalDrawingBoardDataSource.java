/*
 * Works the local board straight on the shared InMemoryStore. createModel() clears the store and
 * starts a new model. getLanguages() lists a .bmt file's languages so that one can be chosen
 * before loadModel() reads the file in that language. getExportFunction() gives a writer for the
 * open model. Format errors from ExportFile come out as InvalidExportFileException, while other IO
 * errors pass through unchanged.
 */
package se.pelrabex.mt.drawingboard.local;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.store.ExportFile;
import se.pelrabex.mt.store.InMemoryStore;
import se.pelrabex.mt.store.Model;

/**
 * The local drawing board's data: new models and .bmt files, kept in the store one file at a time.
 */
public class LocalDrawingBoardDataSource {

    /** The file is not a .bmt file. */
    public static class InvalidExportFileException extends IOException {

        public InvalidExportFileException(Throwable cause) {
            // Keeps the cause's message, so getMessage() gives the parser's own text.
            super(cause.getMessage(), cause);
        }
    }

    private final InMemoryStore store;

    public LocalDrawingBoardDataSource(InMemoryStore store) {
        this.store = store;
    }

    /** Empties the store and puts a new model of the type in it, titled with the type's name. */
    public MTCompleteModel createModel(ModelType type) {
        // The reset keeps the current repository and languages but drops the models held before,
        // so only the new model is in the store.
        store.reset(store.getCurrentRepository(), store.getCurrentLanguages(), store.getCurrentLanguage());
        // A random UUID gives the new model an ID that no other model shares.
        Model model = store.createModel(type, UUID.randomUUID().toString());
        // Every current language gets the type's name as title, so the model has a title whichever
        // language is chosen later.
        store.getCurrentLanguages().forEach(language -> model.setTitle(language, type.getName()));
        // Saved at once, so the model is stored before it is returned.
        model.save();
        return model;
    }

    public List<MTLanguage> getLanguages(File file) throws IOException {
        try {
            // As a subclass of IOException, the wrapped error still fits the declared throws
            // clause, while callers can still tell a bad file from a failed read.
            return new ArrayList<>(ExportFile.readLanguages(file));
        } catch (ExportFile.FormatException ex) {
            throw new InvalidExportFileException(ex);
        }
    }

    /** Fills the store with the file's content, the language current, and returns its model. */
    public MTCompleteModel loadModel(File file, MTLanguage language) throws IOException {
        try {
            return ExportFile.read(file, language, store);
        } catch (ExportFile.FormatException ex) {
            throw new InvalidExportFileException(ex);
        }
    }

    /** Writes the model, with the title in the current language, as a .bmt file. */
    public Consumer<File> getExportFunction(MTCompleteModel model, String title) {
        // The cast needs the store's own Model class, as createModel() gives; any other
        // MTCompleteModel throws ClassCastException.
        return ExportFile.writer((Model) model, title, store);
    }
}
