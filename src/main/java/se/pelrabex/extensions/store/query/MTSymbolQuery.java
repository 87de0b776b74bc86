/*
 * Narrow the query with select by IDs, then call execute to get the result.
 */
package se.pelrabex.extensions.store.query;

import java.util.List;

/**
 * A query for symbols.
 */
public interface MTSymbolQuery {

    MTSymbolQuery select(List<Long> ids);

    MTQueryResult execute();
}
