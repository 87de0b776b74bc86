/*
 * Finds models by ID and relation headers by a list of IDs. It also links models as breakdowns of
 * symbols or of relations; createBreakdown makes each link and removeBreakdown undoes it.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * Finds models and relations, and keeps breakdown links.
 */
public interface MTModelStore {

    MTModel findModel(long id);

    List<MTEdgeHeader> findEdgeHeaders(List<Long> ids);

    void createBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    void removeBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    void removeBreakdown(MTModelHeader model, MTEdgeHeader edge);
}
