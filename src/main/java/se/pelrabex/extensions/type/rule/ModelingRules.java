package se.pelrabex.extensions.type.rule;

/**
 * A plug-in with modeling rules.
 */
public interface ModelingRules {
}
