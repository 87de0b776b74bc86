/*
 * Opens repository server connections from the chosen server's ID, and register() publishes one
 * instance as the framework's MTConnectionFactory service, where other parts find it.
 */
package se.pelrabex.mt.drawingboard.server;

import java.io.IOException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.mt.server.RepositoryServer;

/**
 * Connects the program to the repository servers of the product ticket: here to the in-process
 * replacement of the server (RepositoryServer, a stand-in) over the folder that its settings name.
 */
public class ServerConnectionFactory implements MTConnectionFactory {

    /** Registers a factory as the MTConnectionFactory service that the drawing board waits for. */
    public static ServerConnectionFactory register() {
        ServerConnectionFactory factory = new ServerConnectionFactory();
        // Registered under the interface's name, so lookups by MTConnectionFactory find this
        // instance.
        ExtensionFramework.registerService(MTConnectionFactory.class.getName(), factory, null);
        return factory;
    }

    public RepositoryServer connect(Server server) throws IOException {
        // Only the server's ID is passed on, and any failure comes back as an IOException from
        // RepositoryServer.connect.
        return RepositoryServer.connect(server.getID());
    }
}
