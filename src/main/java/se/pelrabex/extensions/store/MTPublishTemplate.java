/*
 * Hands out a stored report profile as raw bytes.
 */
package se.pelrabex.extensions.store;

/**
 * A report profile kept on the server.
 */
public interface MTPublishTemplate {

    byte[] getPublishTemplateData();
}
