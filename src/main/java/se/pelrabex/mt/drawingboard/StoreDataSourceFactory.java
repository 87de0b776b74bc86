package se.pelrabex.mt.drawingboard;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.mt.drawingboard.local.LocalDrawingBoardDataSource;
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
}
