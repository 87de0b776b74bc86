package se.pelrabex.extensions.publish;

/**
 * A plug-in with style sheets for reports.
 */
public interface CSSStyleSheets {
}
