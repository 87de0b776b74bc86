/*
 * Keeps each model's own choice of whether to snap points to the grid. Models without a choice
 * follow Grid's switch as it stands at the moment of the call. snap returns the point unchanged or
 * moved to the nearest grid intersection.
 */
package se.pelrabex.mt.gui;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteModel;

/**
 * Whether symbols that are placed or moved in a model snap to the grid. A model follows the grid
 * until its own choice is set.
 */
public class SnapManager {

    /**
     * Keyed by the models' equals and hashCode; an entry stays until removeSnap is called for its
     * model.
     */
    private final Map<MTCompleteModel, Boolean> snaps = new HashMap<>();

    public boolean isSnap(MTCompleteModel model) {
        // An unset model follows the grid switch at call time, so turning the grid on also turns
        // snapping on for such models.
        return snaps.getOrDefault(model, Grid.instance().isOn());
    }

    public void setSnap(MTCompleteModel model, boolean snap) {
        snaps.put(model, snap);
    }

    public void removeSnap(MTCompleteModel model) {
        snaps.remove(model);
    }

    public Point snap(MTCompleteModel model, Point point) {
        if (!isSnap(model)) {
            return point;
        }
        // Each coordinate is snapped on its own, so with size 10, (14, 25) becomes (10, 30). When
        // not snapping, the caller's own Point object is returned.
        return new Point(Grid.instance().snap(point.x), Grid.instance().snap(point.y));
    }
}
