package se.pelrabex.mt.osgi;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.ValidatorService;

/**
 * The plug-ins that add actions to the shell's menus. Each setter replaces its list; the lists
 * may be set from any thread.
 */
public class ShellActions {

    private volatile List<ModelingActionProvider> actionProviders = List.of();
    private volatile List<ExportService> exportServices = List.of();
    private volatile List<ValidatorService> validatorServices = List.of();
    private volatile List<ImportService> importServices = List.of();
    private volatile List<HelpActionProvider> helpProviders = List.of();
    private volatile List<ShellAction> shellActions = List.of();

    public void setActionProviders(List<ModelingActionProvider> providers) {
        actionProviders = new ArrayList<>(providers);
    }

    public void setExportServices(List<ExportService> services) {
        exportServices = new ArrayList<>(services);
    }

    public void setValidatorServices(List<ValidatorService> services) {
        validatorServices = new ArrayList<>(services);
    }

    public void setImportServices(List<ImportService> services) {
        importServices = new ArrayList<>(services);
    }

    public void setHelpProviders(List<HelpActionProvider> providers) {
        helpProviders = new ArrayList<>(providers);
    }

    public void setShellActions(List<ShellAction> actions) {
        shellActions = new ArrayList<>(actions);
    }
}
