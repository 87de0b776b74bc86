package se.pelrabex.extensions.datasources;

import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.mt.drawingboard.local.LocalDrawingBoardDataSource;
import se.pelrabex.mt.drawingboard.server.ServerDrawingBoardDataSource;

/**
 * Creates the data sources that the drawing boards work on.
 */
public interface DataSourceFactory {

    /** The data of the local board: new models and .bmt files, in the store. */
    LocalDrawingBoardDataSource createLocalDataSource();

    /** A session on the repository servers that the factory connects to, in the store. */
    ServerDrawingBoardDataSource createServerDataSource(MTConnectionFactory connections);
}
