package se.pelrabex.extensions.datasources;

/**
 * Creates the data sources of attribute fields.
 */
public interface DataSourceFactory {
}
