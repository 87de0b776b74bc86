/*
 * Names a saved list and the kind of object it returns: a document, a symbol or a model.
 */
package se.pelrabex.extensions.store;

/**
 * A saved repository list.
 */
public interface MTListHeader {

    enum ResultType {
        DOCUMENT, SYMBOL, MODEL
    }

    String getTitle();

    ResultType getResultType();
}
