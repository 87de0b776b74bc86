package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.ApplicationProperties;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Which view decorators the user switched off, kept by UUID in the setting "deactivatedDecorators".
 */
public class DecoratorFilter {

    public static final String DEACTIVATED_DECORATORS = "deactivatedDecorators";
    /** The quick-draw decorator: the toolbar's quick-draw toggle switches it on and off. */
    public static final UUID QUICK_DRAW = UUID.fromString("3c1f6a52-8d0e-4b7a-9e21-5a7d4f0c6b13");

    public boolean isActive(UUID decorator) {
        return !deactivated().contains(decorator.toString());
    }

    public void setActive(UUID decorator, boolean active) {
        Set<String> off = deactivated();
        if (active) {
            off.remove(decorator.toString());
        } else {
            off.add(decorator.toString());
        }
        ApplicationProperties.setProperty(DEACTIVATED_DECORATORS, String.join(",", off));
    }

    private static Set<String> deactivated() {
        Set<String> off = new LinkedHashSet<>(
                Arrays.asList(ApplicationProperties.getProperty(DEACTIVATED_DECORATORS, "").split(",")));
        off.remove("");
        return off;
    }
}
