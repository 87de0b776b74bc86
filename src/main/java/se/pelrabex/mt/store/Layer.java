/*
 * A layer type from the repository configuration, holding an ID and names by language code, which
 * serves as its own layer type. The title comes from RepositoryConfigurationManager.name given the
 * names and the ID, and the icon path from the lower-cased ID.
 */
package se.pelrabex.mt.store;

import galvovan.RepositoryConfigurationManager;

import java.net.URL;
import java.util.Map;

import se.pelrabex.extensions.store.MTLayer;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.mt.tools.URLS;

/**
 * A layer type of the repository; a vertex lies on one.
 */
public class Layer implements MTLayer, MTLayerType {

    private final String id;
    private final Map<String, String> names;

    /** names by language code. */
    public Layer(String id, Map<String, String> names) {
        this.id = id;
        this.names = names;
    }

    public String getID() {
        return id;
    }

    @Override
    public MTLayerType getLayerType() {
        return this;
    }

    @Override
    public String getTitle() {
        return RepositoryConfigurationManager.name(names, id);
    }

    @Override
    public URL getIconURL() {
        // An ID of "Process" gives "icon:o16/layer_process.png".
        return URLS.createURL("icon:o16/layer_" + id.toLowerCase() + ".png");
    }
}
