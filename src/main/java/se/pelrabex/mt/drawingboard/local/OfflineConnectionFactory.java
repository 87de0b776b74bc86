package se.pelrabex.mt.drawingboard.local;

import se.pelrabex.extensions.store.connection.MTConnectionFactory;

/**
 * The connection factory of the program while it works only on local files: it connects to no
 * server. The repository-server work brings the factory that does.
 */
public class OfflineConnectionFactory implements MTConnectionFactory {
}
