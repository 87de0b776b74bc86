/*
 * Names each unit a Length can carry, with the suffix that Length.parse and toCanonicalString use;
 * PX is the only one.
 */
package se.pelrabex.mt.measurement;

/**
 * Units of a length, with the symbol that follows the number in a canonical string.
 */
public enum Unit {

    PX("px");

    private final String symbol;

    Unit(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
