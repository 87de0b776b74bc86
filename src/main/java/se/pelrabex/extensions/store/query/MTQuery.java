/*
 * A workspace query; symbols turns it into a query for symbols.
 */
package se.pelrabex.extensions.store.query;

/**
 * A query over the workspace.
 */
public interface MTQuery {

    MTSymbolQuery symbols();
}
