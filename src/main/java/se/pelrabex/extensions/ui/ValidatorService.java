package se.pelrabex.extensions.ui;

/**
 * A plug-in that validates models.
 */
public interface ValidatorService {
}
