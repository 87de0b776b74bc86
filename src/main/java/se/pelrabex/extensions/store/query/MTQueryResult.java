package se.pelrabex.extensions.store.query;

/**
 * The result of a query.
 */
public interface MTQueryResult {

    <T> Iterable<T> getIterator(Class<T> resultClass);
}
