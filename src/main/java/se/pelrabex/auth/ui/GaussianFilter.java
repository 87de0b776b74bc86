/*
 * Adds only a radius constructor to SwingX's Gaussian blur filter.
 */
package se.pelrabex.auth.ui;

import org.jdesktop.swingx.image.GaussianBlurFilter;

/**
 * A Gaussian blur of the given radius (SwingX's filter).
 */
public class GaussianFilter extends GaussianBlurFilter {

    public GaussianFilter(int radius) {
        super(radius);
    }
}
