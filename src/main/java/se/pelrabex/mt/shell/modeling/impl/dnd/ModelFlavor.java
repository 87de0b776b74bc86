package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.datatransfer.DataFlavor;

/**
 * The flavor of a model selection inside the program: a list of the vertices and relations themselves.
 */
public class ModelFlavor extends DataFlavor {

    public ModelFlavor() {
        super(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "Model selection");
    }
}
