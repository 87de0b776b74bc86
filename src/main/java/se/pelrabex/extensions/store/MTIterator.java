/*
 * Steps through results one at a time: call hasNext before each call to next.
 */
package se.pelrabex.extensions.store;

/**
 * The results of a list, one at a time.
 */
public interface MTIterator<T> {

    boolean hasNext();

    T next();
}
