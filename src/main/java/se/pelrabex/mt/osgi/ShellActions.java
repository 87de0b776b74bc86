/*
 * Receives the lists of menu plug-ins that its shell is given. Every setter has an empty body, so
 * a list passed in is dropped and nothing reads it again. Calling the setters in any order, or
 * with null, has no effect.
 */
package se.pelrabex.mt.osgi;

import java.util.List;

import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.ValidatorService;

/**
 * The plug-ins that add actions to the shell's menus. The program's menus take none of them, so
 * the setters keep nothing.
 */
public class ShellActions {

    public void setActionProviders(List<ModelingActionProvider> providers) {
    }

    public void setExportServices(List<ExportService> services) {
    }

    public void setValidatorServices(List<ValidatorService> services) {
    }

    public void setImportServices(List<ImportService> services) {
    }

    public void setHelpProviders(List<HelpActionProvider> providers) {
    }

    public void setShellActions(List<ShellAction> actions) {
    }
}
