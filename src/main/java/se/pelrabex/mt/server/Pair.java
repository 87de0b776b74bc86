package se.pelrabex.mt.server;

/**
 * Two values handed on together.
 */
public record Pair<A, B>(A first, B second) {
}
