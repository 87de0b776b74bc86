/*
 * Collects the settings of a UIDashboardEditableList step by step and hands them over at once.
 * listOf takes the starting elements, and each setter stores one function or value and returns the
 * same Builder so calls chain. build passes the builder itself to the list's constructor. The
 * fields are package-private, so the list in the same package reads them directly, and any field
 * never set keeps the default given below.
 */
package se.pelrabex.mt.ui.list;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;

/**
 * Builds a UIDashboardEditableList: its first elements, the row action, the remove function (the
 * remove button shows only with one), how rows are painted, and their order.
 */
public final class UIDashboardEditableListBuilder {

    private UIDashboardEditableListBuilder() {
    }

    public static <T> Builder<T> listOf(List<T> elements) {
        return new Builder<>(elements);
    }

    public static final class Builder<T> {

        /**
         * Stored as given, without a copy, so later changes to the caller's list stay visible
         * through this field.
         */
        final List<T> elements;
        Function<T, CompletableFuture<Boolean>> removeFunction;
        Consumer<T> onAction;
        /**
         * The default escapes each percent sign so the text survives being used as a format
         * string. An element whose toString is "50% off" paints as "50%% off", which formats back
         * to "50% off", and a null element paints as "null".
         */
        Function<T, String> painter = element -> String.valueOf(element).replace("%", "%%");
        /**
         * The icon, right icon and tooltip defaults return null for every element, while
         * removeFunction, onAction, comparator and actionText start null.
         */
        Function<T, Icon> iconFunction = element -> null;
        Function<T, Icon> rightIconFunction = element -> null;
        Function<T, String> tooltipFunction = element -> null;
        Comparator<T> comparator;
        String actionText;

        private Builder(List<T> elements) {
            this.elements = elements;
        }

        /** The row is dropped when the future gives true. */
        public Builder<T> setRemoveFunction(Function<T, CompletableFuture<Boolean>> removeFunction) {
            this.removeFunction = removeFunction;
            return this;
        }

        /** Runs on a double click, Enter, or a click on the row's action. */
        public Builder<T> setOnActionFunction(Consumer<T> onAction) {
            this.onAction = onAction;
            return this;
        }

        /** The row's text: a format string whose one %s takes the text's width in pixels. */
        public Builder<T> setElementPainter(Function<T, String> painter) {
            this.painter = painter;
            return this;
        }

        public Builder<T> setIconFunction(Function<T, Icon> iconFunction) {
            this.iconFunction = iconFunction;
            return this;
        }

        public Builder<T> setRightIconFunction(Function<T, Icon> rightIconFunction) {
            this.rightIconFunction = rightIconFunction;
            return this;
        }

        public Builder<T> setTooltipFunction(Function<T, String> tooltipFunction) {
            this.tooltipFunction = tooltipFunction;
            return this;
        }

        public Builder<T> setComparator(Comparator<T> comparator) {
            this.comparator = comparator;
            return this;
        }

        public Builder<T> setLblActionText(String actionText) {
            this.actionText = actionText;
            return this;
        }

        public UIDashboardEditableList<T> build() {
            return new UIDashboardEditableList<>(this);
        }
    }
}
