/*
 * Describes a shell page that shows content of type T in a component. The shell can ask whether it
 * can close or is saved, run its save callable, set its language, listen for changes and dispose
 * it.
 */
package se.pelrabex.extensions.ui;

import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A page of the shell, showing content such as a model.
 */
public interface Page<T> {

    T getContent();

    String getTitle();

    Icon getIcon(int size);

    JComponent getComponent();

    boolean canClose();

    boolean isSaved();

    Callable<?> getSaveCallable();

    void setLanguage(MTLanguage language);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    void dispose();
}
