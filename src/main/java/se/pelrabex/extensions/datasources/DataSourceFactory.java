package se.pelrabex.extensions.datasources;

import se.pelrabex.mt.drawingboard.local.LocalDrawingBoardDataSource;

/**
 * Creates the data sources that the drawing boards work on.
 */
public interface DataSourceFactory {

    /** The data of the local board: new models and .bmt files, in the store. */
    LocalDrawingBoardDataSource createLocalDataSource();
}
