/*
 * Hands out the local and the server data sources, both built over the one InMemoryStore given at
 * construction, so both boards work on the same store.
 */
package se.pelrabex.mt.drawingboard;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.mt.drawingboard.local.LocalDrawingBoardDataSource;
import se.pelrabex.mt.drawingboard.server.ServerConnectionFactory;
import se.pelrabex.mt.drawingboard.server.ServerDrawingBoardDataSource;
import se.pelrabex.mt.store.InMemoryStore;

/**
 * Makes the boards' data sources over the program's store.
 */
public class StoreDataSourceFactory implements DataSourceFactory {

    private final InMemoryStore store;

    public StoreDataSourceFactory(InMemoryStore store) {
        this.store = store;
    }

    @Override
    public LocalDrawingBoardDataSource createLocalDataSource() {
        return new LocalDrawingBoardDataSource(store);
    }

    @Override
    public ServerDrawingBoardDataSource createServerDataSource(MTConnectionFactory connections) {
        // The cast needs the connection factory to be a ServerConnectionFactory; any other
        // MTConnectionFactory fails here with a ClassCastException.
        return new ServerDrawingBoardDataSource(store, (ServerConnectionFactory) connections);
    }
}
