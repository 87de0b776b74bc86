/*
 * Describes the signed-in user's product and its version, the repository servers it reaches, and
 * whether local repositories are allowed.
 */
package se.pelrabex.extensions.auth;

import java.util.List;

/**
 * What the signed-in user's product gives access to.
 */
public interface ProductTicket {

    String getProduct();

    String getVersion();

    List<Server> getServers();

    boolean isLocalRepositoriesEnabled();
}
