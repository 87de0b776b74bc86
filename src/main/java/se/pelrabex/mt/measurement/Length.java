/*
 * A double value tied to a Unit, read from and written to strings such as "250px".
 */
package se.pelrabex.mt.measurement;

import java.math.BigDecimal;

/**
 * A length in a unit.
 */
public class Length {

    private final double value;
    private final Unit unit;

    public Length(double value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    /** Reads a canonical string such as "250px". */
    public static Length parse(String text) {
        for (Unit unit : Unit.values()) {
            if (text.endsWith(unit.getSymbol())) {
                // Units are tried in declaration order, and the first whose symbol ends the text
                // wins. The rest of the text must parse as a double, or NumberFormatException is
                // thrown.
                return new Length(Double.parseDouble(text.substring(0, text.length() - unit.getSymbol().length())), unit);
            }
        }
        throw new IllegalArgumentException("No unit in " + text);
    }

    public double getValue() {
        return value;
    }

    /** The number without trailing zeros, then the unit's symbol, such as "250px" or "12.5px". */
    public String toCanonicalString() {
        // For 250.0, BigDecimal.valueOf gives 250.0, stripping the trailing zeros gives 2.5E+2,
        // and toPlainString turns that into "250".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() + unit.getSymbol();
    }
}
