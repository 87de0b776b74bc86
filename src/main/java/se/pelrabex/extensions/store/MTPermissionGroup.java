/*
 * Names a permission group and marks the user's default one.
 */
package se.pelrabex.extensions.store;

/**
 * A permission group of the signed-in user on the server; one of them is current.
 */
public interface MTPermissionGroup {

    String getTitle();

    boolean isDefaultGroup();
}
