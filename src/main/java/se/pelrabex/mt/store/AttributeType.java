/*
 * Holds one attribute type from the repository configuration: its UUID, input and data type
 * strings, connected symbol types with their integers, model position and names per language code.
 * It is created with all values and never changes them.
 */
package se.pelrabex.mt.store;

import galvovan.RepositoryConfigurationManager;

import java.util.Map;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * An attribute type of the repository.
 */
public class AttributeType implements MTAttributeType {

    private final String uuid;
    private final String inputType;
    private final String dataType;
    private final Map<SymbolType, Integer> symbolTypes;
    private final int modelPosition;
    private final Map<String, String> names;

    /** names by language code. */
    public AttributeType(String uuid, String inputType, String dataType, Map<SymbolType, Integer> symbolTypes,
            int modelPosition, Map<String, String> names) {
        this.uuid = uuid;
        this.inputType = inputType;
        this.dataType = dataType;
        // The maps are kept as passed, not copied. Changes the caller later makes to them show
        // through the getters.
        this.symbolTypes = symbolTypes;
        this.modelPosition = modelPosition;
        this.names = names;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    /** The name in the user interface language, as the attribute editors show it. */
    @Override
    public String getName() {
        // The name is resolved on each call by RepositoryConfigurationManager from the names map
        // and the UUID, so it follows whatever that manager resolves at the time.
        return RepositoryConfigurationManager.name(names, uuid);
    }

    @Override
    public String getInputType() {
        return inputType;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    @Override
    public Map<SymbolType, Integer> getConnectedSymbolTypes() {
        // Returns the stored map itself, not a copy.
        return symbolTypes;
    }

    @Override
    public int getConnectedToModelPosition() {
        return modelPosition;
    }
}
