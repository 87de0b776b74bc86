/*
 * Every method ignores its event. A subclass that overrides only modelChanged therefore hears
 * nothing of loads, failures, or language and type changes.
 */
package se.pelrabex.mt.shell.modeling;

/**
 * A modeling model listener that does nothing; subclasses take the events they need.
 */
public class ModelingModelAdapter implements ModelingModelListener {

    @Override
    public void languageChanged(ModelingModelEvent evt) {
    }

    @Override
    public void symbolTypesChanged(ModelingModelEvent evt) {
    }

    @Override
    public void modelLoaded(ModelingModelEvent evt) {
    }

    @Override
    public void modelFailed(ModelingModelEvent evt) {
    }

    @Override
    public void modelChanged(ModelingModelEvent evt) {
    }

    @Override
    public void edgeTypesChanged(ModelingModelEvent evt) {
    }
}
