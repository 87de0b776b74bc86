/*
 * The single constant, LITE_WORKFLOW, is the only mode available.
 */
package se.pelrabex.slas.connector;

/**
 * The mode that the client reports to the server connector.
 */
public enum ClientMode {
    LITE_WORKFLOW
}
