/*
 * Builds the dashboard that is shown while connected to a server. It has a left column with the
 * user's avatar and name, account buttons, details of the selected model and a subscription
 * notice. Above the lists is a header with a new-model control, a busy ticker and four rotating
 * icon buttons, and below it are eight model lists grouped by workflow state and by the user's
 * role. The constructor registers a data-source listener, builds the panels and lists, wires the
 * selection listeners and then calls reload; when the source reports dataLoaded, loadContent
 * refills every list. Long operations bracket themselves with setBusy, and disposePanel detaches
 * the selection listeners and cancels the minute timer that updates the expiry label.
 */
package se.pelrabex.mt.drawingboard.server;

import galvovan.AppDocuments;
import galvovan.ApplicationProfileManager;
import galvovan.ApplicationProperties;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringEscapeUtils;

import se.pelrabex.extensions.auth.UserAvatar;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.drawingboard.DrawingBoard;
import se.pelrabex.mt.drawingboard.DrawingBoardToolbar;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.drawingboard.TypeReference;
import se.pelrabex.mt.drawingboard.uistate.DisposablePanel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.UIAnimation;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.colors.UIColorTool;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.internal.UILanguageManager;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.list.UIDashboardDoubleList;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.ui.list.UIDashboardEditableListBuilder;
import se.pelrabex.mt.workflow.OpenApproveInWebBrowser;

/**
 * Dashboard panel owned by the shell and torn down through disposePanel. Each instance owns its
 * lists, labels and timer, and many of the methods below are invoked from Swing listeners, where
 * they change those fields directly.
 */
public class LiteDashboard extends JPanel implements DisposablePanel {

    /**
     * Resolved once. Field initializers run in text order, so this is already set when modelInfo
     * is built with it further down. Every getString key used here must exist in the bundle, or
     * ResourceBundle throws MissingResourceException.
     */
    private final ResourceBundle langBundle = LanguageManager.getInstance().getLanguageBundle();

    private final ServerDrawingBoardDataSource dataSource;

    /**
     * Busy spinner. setBusy checks isRunning on it, so only the first of several busy requests
     * starts it and locks the shell.
     */
    private final UIBarsLoadIcon tickerIcon = new UIBarsLoadIcon(new Dimension(48,48), 3);
    /**
     * Holds the spinner in the header. It is hidden until setBusy(true) shows it, and hidden again
     * when the spinner's stop callback runs.
     */
    private final JLabel tickerContainer = new JLabel(tickerIcon);

    private final JFrame frame;
    private final Services services;

    private final Shell shell;
    private final UIStateDriver uiState;
    private final JLabel lblUserIcon;
    private final JLabel lblFirstName;
    private final JLabel lblLastName;

    /**
     * isUrgent compares each model's time since its last status change against this seven-day
     * span.
     */
    private final Duration urgencyThreshold = Duration.ofDays(7);

    /**
     * Keys returned by addSelectionListener, from both the model-info listener and the
     * selection-exclusivity listeners. disposePanel hands each key to every list's
     * removeSelectionListener and then empties this list.
     */
    private final List<String> modelInfoListenerKeys;


    /**
     * Created inside createActionPanel and afterwards changed only by the subscription timer task,
     * on the event thread.
     */
    private JLabel lblExpires;
    /**
     * Daemon timer started by createActionPanel. disposePanel cancels it and sets it to null, so a
     * second dispose does not cancel it again.
     */
    private Timer subscriptionTimer;

    private ZonedDateTime subscriptionExpires;
    /**
     * Read by stringifyModelReference each time a row is painted. The constructor replaces it with
     * the stored showPrefix property, and the settings popup toggles and persists it.
     */
    private boolean showPrefix = true;

    /**
     * One list per dashboard cell, all assigned in the constructor after the data-source listener
     * is registered. loadContent fills them either by workflow state or by the user's role.
     */
    private UIDashboardEditableList<ModelReference> listDrafts;
    private UIDashboardEditableList<ModelReference> listMaintenance;
    private UIDashboardEditableList<ModelReference> listReview;
    private UIDashboardEditableList<ModelReference> listApprove;
    private UIDashboardEditableList<ModelReference> listWaiting;
    private UIDashboardEditableList<ModelReference> listMeMaintainer;
    private UIDashboardEditableList<ModelReference> listMeReviewer;
    private UIDashboardEditableList<ModelReference> listMeApprover;

    /**
     * Left-column details for the currently selected model. They stay hidden until a selection
     * listener delivers the roles for that model.
     */
    private final ModelInfoPanel modelInfo = new ModelInfoPanel(langBundle);

    public LiteDashboard(JFrame parent, Services services, Shell shell, ServerDrawingBoardDataSource dataSource, UIStateDriver uiState) {
        // Only sets the background. The fields are assigned before createActionPanel because it
        // reads services and the name labels and starts the subscription timer, which reads
        // dataSource.
        initComponents();

        this.frame = parent;
        this.dataSource = dataSource;
        this.services = services;
        this.shell = shell;
        this.uiState = uiState;
        this.lblUserIcon = new JLabel();
        this.lblFirstName = new JLabel();
        this.lblLastName = new JLabel();
        // Must exist before initModelInfoPanel and ensureOnlyOneListHasSelection add their keys to
        // it.
        this.modelInfoListenerKeys = new ArrayList<>();

        // Falls back to true when the property is absent. It is applied before any list exists, so
        // the first paint already honours it.
        this.showPrefix = ApplicationProperties.getBoolean("showPrefix", true);
        // The ticker starts hidden; the reload at the end of this constructor is the first call
        // that shows it.
        tickerContainer.setVisible(false);
        // The listener's methods read the list fields, which are only assigned further down in
        // this constructor. It therefore relies on no data event arriving before those lists are
        // built. dataLoaded also ends the busy state that reload() started.
        dataSource.addDataSourceListener(new ServerDrawingBoardDataSource.DataSourceListener() {

            @Override
            public void dataLoaded() {
                loadContent();
                setBusy(false);
            }

            @Override
            public void modelAdded(ModelReference model) {
                // Added models only ever enter the drafts list, and only when no draft with the
                // same ID is already there.
                addIfNotPresent(model);
            }

            @Override
            public void modelRemoved(ModelReference model) {
                // Only drafts are removed here. A removed model in any other state stays in its
                // list until the next loadContent.
                if (model.getWorkflowState() == WorkflowState.DRAFT) {
                    listDrafts.removeElement(model);
                }
            }
        });

        // Building the action panel reads the user identity from services, fills the name labels
        // and starts the subscription timer, so it must follow the field assignments above.
        JComponent actionPanel = createActionPanel(lblUserIcon);
        JComponent headerPanel = createHeaderPanel(tickerContainer);

        // turquoise styles the drafts and maintenance lists; colorMapOf shows which list area
        // receives which of these arguments.
        Function<UIDashboardEditableList.ColorArea, Color> turquoise =
                colorMapOf(
                        Color.BLACK,
                        UIColorScheme.DASHBOARD_TURQUOISE_BORDER,
                        UIColorScheme.PELRABEX_BACKGROUND,
                        UIColorScheme.DASHBOARD_TURQUOISE_HEADER,
                        UIColorScheme.PELRABEX_SELECTION,
                        Color.WHITE,
                        UIColorScheme.PELRABEX_TEXT_COLOR,
                        UIColorScheme.PELRABEX_GRAY_LIGHT);

        // orange styles the review and approve lists.
        Function<UIDashboardEditableList.ColorArea, Color> orange =
                colorMapOf(
                        new Color(74, 81, 0),
                        UIColorScheme.DASHBOARD_ORANGE_BORDER,
                        UIColorScheme.PELRABEX_BACKGROUND,
                        UIColorScheme.DASHBOARD_ORANGE_HEADER,
                        UIColorScheme.PELRABEX_SELECTION,
                        Color.WHITE,
                        UIColorScheme.PELRABEX_TEXT_COLOR,
                        UIColorScheme.PELRABEX_GRAY_LIGHT);

        // darkTurquoise styles the four lists in the lower row: waiting plus the three by-role
        // lists.
        Function<UIDashboardEditableList.ColorArea, Color> darkTurquoise =
                colorMapOf(
                        Color.BLACK,
                        UIColorScheme.DASHBOARD_DARK_TURQUOISE_BORDER,
                        UIColorScheme.PELRABEX_BACKGROUND,
                        UIColorScheme.DASHBOARD_DARK_TURQUOISE_HEADER,
                        UIColorScheme.PELRABEX_SELECTION,
                        Color.WHITE,
                        UIColorScheme.PELRABEX_TEXT_COLOR,
                        UIColorScheme.PELRABEX_GRAY_LIGHT);



        // Column 0 is a fixed 250 px action column. The three list columns share size group foo,
        // so they stay equally wide. Row 0 holds the header and does not compete for extra height
        // (growprio 0), while the two list rows share size group bar and so keep equal heights.
        this.setLayout(new MigLayout("fill, ins 5 5 5 5",
                "[250!]10[sg foo]10[sg foo]10[sg foo]10",
                "10[growprio 0]10"
                        + "[sg bar]10"
                        + "[sg bar]10"
        ));


        // The action panel spans every row of column 0. Its pad stretches it over the insets and
        // gaps toward the panel's left, top and bottom edges.
        add(actionPanel, "cell 0 0, span 0 100, grow, pad -10 -5 10 0");
        // The header takes the whole first row across the three list columns.
        add(headerPanel, "cell 1 0, span 100, grow");


        // Natural String order of titles, so upper-case initials sort before lower-case ones:
        // "Zeta" comes before "alpha".
        Comparator<ModelReference> titleComparator = Comparator.comparing(m -> m.getTitle());
        Comparator<ModelReference> changesComparator = Comparator.comparing(m -> m.getTimeSinceStatusChange());
        // Shortest time since the last status change comes first, with ties broken by title. For
        // example, models changed 2 and 5 days ago sort in that order, and two models both changed
        // 2 days ago sort by title.
        Comparator<ModelReference> urgencyComparator = changesComparator.thenComparing(titleComparator);


        // Drafts is the only list with a remove function, which removeModel backs with a server
        // call. It is also the only list with an extra header action.
        listDrafts = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setRemoveFunction(this::removeModel)
                .setOnActionFunction(this::openModel)
                .setElementPainter(this::stringifyModelReference)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setComparator(titleComparator)
                .build();
        listDrafts.setColorMap(turquoise);
        listDrafts.setTitle(langBundle.getString("LiteDashboard.drafts"));
        // The extra drafts action opens the file chooser through showImportView and imports the
        // chosen export file as drafts.
        listDrafts.addAction(this::showImportView, langBundle.getString("LiteDashboard.import"));

        // Maintenance rows open in the drawing board via openModel, sort by urgencyComparator, and
        // show the urgent icon on the right whenever isUrgent holds.
        listMaintenance = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setOnActionFunction(this::openModel)
                .setElementPainter(this::stringifyModelReference)
                .setTooltipFunction(this::tooltipModelReference)
                .setComparator(urgencyComparator)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setRightIconFunction(m -> isUrgent(m) ? getUrgentIcon() : null)
                .build();
        listMaintenance.setTitle(langBundle.getString("LiteDashboard.underMaintenance"));
        listMaintenance.setColorMap(turquoise);


        // Review and approve rows open the model's page in the web browser instead of loading it
        // locally. Their action label comes from the shared UI language bundle rather than
        // langBundle.
        listReview = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setOnActionFunction(this::openApproveInBrowser)
                .setElementPainter(this::stringifyModelReference)
                .setTooltipFunction(this::tooltipModelReference)
                .setComparator(urgencyComparator)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setRightIconFunction(m -> isUrgent(m) ? getUrgentIcon() : null)
                .setLblActionText(UILanguageManager.getBundle().getString("UIDashboardEditableList.openInApprove"))
                .build();
        listReview.setTitle(langBundle.getString("LiteDashboard.forMeToReview"));
        listReview.setColorMap(orange);


        listApprove = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setOnActionFunction(this::openApproveInBrowser)
                .setElementPainter(this::stringifyModelReference)
                .setTooltipFunction(this::tooltipModelReference)
                .setComparator(urgencyComparator)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setRightIconFunction(m -> isUrgent(m) ? getUrgentIcon() : null)
                .setLblActionText(UILanguageManager.getBundle().getString("UIDashboardEditableList.openInApprove"))
                .build();
        listApprove.setTitle(langBundle.getString("LiteDashboard.forMeToApprove"));
        listApprove.setColorMap(orange);

        // The three by-role lists, like waiting, sort by title and show no urgency icon.
        listMeMaintainer = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setOnActionFunction(this::openModel)
                .setTooltipFunction(this::tooltipModelReference)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setComparator(titleComparator).build();
        listMeMaintainer.setTitle(langBundle.getString("LiteDashboard.modeledByMe"));
        listMeMaintainer.setColorMap(darkTurquoise);


        listMeReviewer = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setOnActionFunction(this::openModel)
                .setTooltipFunction(this::tooltipModelReference)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setComparator(titleComparator).build();
        listMeReviewer.setTitle(langBundle.getString("LiteDashboard.reviewedByMe"));
        listMeReviewer.setColorMap(darkTurquoise);


        listMeApprover = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setOnActionFunction(this::openModel)
                .setTooltipFunction(this::tooltipModelReference)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setComparator(titleComparator).build();
        listMeApprover.setTitle(langBundle.getString("LiteDashboard.approvedByMe"));
        listMeApprover.setColorMap(darkTurquoise);

        // Waiting and drafts are the only lists built without a tooltip function.
        listWaiting = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setOnActionFunction(this::openModel)
                .setComparator(titleComparator)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .build();

        listWaiting.setTitle(langBundle.getString("LiteDashboard.sentForReview"));
        listWaiting.setColorMap(darkTurquoise);


        // Drafts, waiting and the two maintenance lists share size group models, which gives all
        // four the same size.
        this.add(listDrafts, "cell 1 1, grow, sg models");
        this.add(listWaiting, "cell 1 2, grow, sg models");
        this.add(listMaintenance, "cell 2 1, grow, sg models");
        this.add(listMeMaintainer, "cell 2 2, grow, sg models");
        // Review and approve share cell 3 1: flowy stacks them vertically inside the cell,
        // gapbottom 10 separates them, and size group approve1 keeps them equally tall. Cell 3 2
        // does the same for the by-reviewer and by-approver lists.
        this.add(listReview, "cell 3 1, grow, sg approve1, flowy, gapbottom 10");
        this.add(listApprove, "cell 3 1, grow, sg approve1");
        this.add(listMeReviewer, "cell 3 2, grow, sg approve2, flowy, gapbottom 10");
        this.add(listMeApprover, "cell 3 2, grow, sg approve2");


        // Must run after all eight lists exist, because each listener it adds clears the other
        // seven. On every list, these listeners are registered before the model-info listener.
        ensureOnlyOneListHasSelection();

        // Attaches one shared listener to all eight lists; it loads role details for the first
        // selected model.
        initModelInfoPanel();

        // Last step, after every list and listener exists, so the first dataLoaded finds them
        // ready.
        reload();
    }

    private void openApproveInBrowser(
            ModelReference model
    ) {
        // Does nothing when the store has no server. Otherwise it passes the repository, model and
        // workspace IDs to the browser helper.
        MTServer server = dataSource.getStore().getServer();
        if (server != null) {
            OpenApproveInWebBrowser.open(
                    model.getRepositoryID(),
                    model.getID(),
                    model.getWorkspaceID(),
                    server);
        }
    }

    /**
     * Removes every stored key from every list, because the flat key list does not record which
     * list issued each key. It then stops the expiry timer, drops all children and completes at
     * once with true, so callers never wait.
     */
    @Override
    public CompletableFuture<Boolean> disposePanel() {
        modelInfoListenerKeys
                .stream()
                .forEach(listenerKey -> {
                    listDrafts.removeSelectionListener(listenerKey);
                    listWaiting.removeSelectionListener(listenerKey);
                    listMaintenance.removeSelectionListener(listenerKey);
                    listMeMaintainer.removeSelectionListener(listenerKey);
                    listReview.removeSelectionListener(listenerKey);
                    listApprove.removeSelectionListener(listenerKey);
                    listMeReviewer.removeSelectionListener(listenerKey);
                    listMeApprover.removeSelectionListener(listenerKey);
                });
        modelInfoListenerKeys.clear();


        // The null check lets dispose run more than once. Cancelling stops further expiry updates
        // on this discarded panel.
        if (subscriptionTimer != null) {
            subscriptionTimer.cancel();
            subscriptionTimer = null;
        }

        removeAll();
        return CompletableFuture.completedFuture(true);
    }

    /**
     * True when the time since the last status change is at most seven days. For example, 3 days
     * gives 7 − 3 = 4 days, not negative, so urgent; exactly 7 gives zero, still urgent; 8 days
     * gives −1 day, so not urgent.
     */
    private boolean isUrgent(ModelReference ref) {
        Duration duration = ref.getTimeSinceStatusChange();
        return !urgencyThreshold.minus(duration).isNegative();
    }

    /**
     * Builds an HTML row label. The width style receives a literal %s, and every % in the prefix
     * and title is doubled first, so the returned text is a format pattern with one placeholder.
     * Formatting it with 200 gives width:200px and turns a title "50% off" back into "50% off".
     * HTML escaping comes after the doubling and adds no %.
     */
    private String stringifyModelReference(ModelReference ref) {
        // The bold prefix appears only when the setting is on and the prefix is non-null and
        // non-empty; otherwise only the title is used.
        if (showPrefix && ref.getPrefix() != null && !ref.getPrefix().isEmpty()) {
            return String.format("<html><body style='width:%spx'><b>%s</b> %s</body></html>", "%s", StringEscapeUtils.escapeHtml4(ref.getPrefix().replaceAll("%", "%%")), StringEscapeUtils.escapeHtml4(ref.getTitle().replaceAll("%", "%%")));
        }
        return String.format("<html><body style='width:%spx'>%s</body></html>", "%s", StringEscapeUtils.escapeHtml4(ref.getTitle().replaceAll("%", "%%")));
    }

    private Icon getUrgentIcon() {
        // Builds a new icon on every call; the lists call it for each urgent row.
        return new HiDpiIcon(URLS.createURL("icon:o16/color1=ffffff&color2=ffffff/exclamation.png"));
    }

    /**
     * Colours the state's small icon with the text colour, passed twice as hex in the icon URL.
     * new URL throws MalformedURLException when no handler is registered for the icon protocol.
     * That case is logged and null is returned, which leaves the row without an icon.
     */
    private Icon getWorkflowIcon(WorkflowState state) {
        try {
            Color color = UIColorScheme.PELRABEX_TEXT_COLOR;
            // toHex gives six lower-case hex digits without alpha; pure blue, for example, becomes
            // 0000ff.
            String iconColors = "color1=" + toHex(color) + "&color2=" + toHex(color);
            String url = String.format("icon:o16/%s/%s", iconColors, state.getSmallIconName());
            return new HiDpiIcon(new URL(url));
        } catch (MalformedURLException ex) {
            Logger.getLogger(LiteDashboard.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * The tooltip reads "Repository: <repo>", followed by " - <workspace>" unless the workspace
     * title is exactly "Default" (case-sensitive). For example: "Repository: Sales - Q3".
     */
    private String tooltipModelReference(ModelReference ref) {
        StringBuilder sb = new StringBuilder();
        String repo = ref.getRepositoryTitle();
        String ws = ref.getWorkspaceTitle();
        sb.append("Repository: ").append(repo);
        if (!"Default".equals(ws)) {
            sb.append(" - ").append(ws);
        }
        return sb.toString();
    }

    /**
     * Starts in the stored load path only if that directory still exists; otherwise null is passed
     * as the start directory. Only files with the bmt extension are offered.
     */
    private void showImportView() {
        String loadDirPath = ApplicationProperties.getProperty("drawing-board.loadPath");
        File loadDir = null;
        if (loadDirPath != null) {
            loadDir = new File(loadDirPath);
            if (!loadDir.exists()) {
                loadDir = null;
            }
        }

        File file = UISwingUtils.selectFile(
                this,
                JFileChooser.OPEN_DIALOG,
                loadDir,
                langBundle.getString("DrawingBoard.chooseFile"),
                langBundle.getString("DrawingBoard.open"),
                "Acme Modeling Tool Export",
                new String[]{
                    "bmt"
                });

        // A null result means no file was chosen, and nothing is imported.
        if (file != null) {
            importDraftsFrom(file);
        }

    }

    /**
     * The panel stays busy until the import callback runs. On success, each returned reference
     * joins the drafts list unless a draft with the same ID is present. On error, a fixed English
     * popup appears under the panel.
     */
    private void importDraftsFrom(File f) {
        setBusy(true);
        dataSource.importModel(f)
                .send((refs, error) -> {
                    setBusy(false);
                    if (!error.isPresent()) {
                        refs.forEach(this::addIfNotPresent);
                    } else {
                        showError("Import failed", "The file that you tried to import contains errors.", this);
                    }
                })
                .done();
    }

    /**
     * Creates a model of the given type and title on the server. The busy state is cleared in this
     * first send callback, before any send the caller chains. A caller that then calls openModel
     * therefore sets busy again. The callers shown chain their own send and finish with done().
     */
    private WorkChain<ModelReference> addDraft(
            String typeID,
            String title
    ) {
        setBusy(true);
        System.out.println("WARNING! THIS IS NOT YET BLOCKING THE UI SO THE USER MAY MESS THINGS UP!");
        return dataSource.addModel(typeID, title).send((ref, ex) -> setBusy(false));
    }

    /**
     * Compares getID() of each existing draft with == against the reference, printing each match's
     * title to standard output on the way. Only the drafts list is checked, so a model already
     * shown in another list is still added to drafts.
     */
    private void addIfNotPresent(
            ModelReference reference
    ) {
        boolean alreadyKnown = listDrafts.getElements()
                .stream()
                .filter(existing -> existing.getID() == reference.getID())
                .peek(ref -> System.out.println(ref.getTitle()))
                .findAny()
                .isPresent();

        if (!alreadyKnown) {
            listDrafts.addElement(reference);
        }
    }

    /**
     * Backs the drafts list's remove action. The returned future is completed from the server
     * callback: false on any error, otherwise the server's removed flag. The list receives the
     * outcome through this future.
     */
    private CompletableFuture<Boolean> removeModel(ModelReference ref) {
        setBusy(true);

        CompletableFuture<Boolean> result = new CompletableFuture<>();
        dataSource
                .removeModel(ref)
                .send((removed, err) -> {

                    setBusy(false);

                    if (err.isPresent()) {
                        result.complete(false);
                    } else {
                        result.complete(removed);
                    }

                })
                .done();

        return result;
    }

    /**
     * Loads the full model and, on success, switches the UI state to server drawing with it. The
     * pointer position is read when the callback runs and converted to this panel's coordinates,
     * so an error popup points at where the mouse is at that moment.
     */
    private void openModel(ModelReference ref) {
        setBusy(true);
        dataSource
                .loadModel(ref)
                .send((loaded, error) -> {

                    setBusy(false);

                    Point location = MouseInfo
                            .getPointerInfo()
                            .getLocation();

                    SwingUtilities
                            .convertPointFromScreen(location, this);

                    // A null model counts as a failure even when no error is present, and is
                    // checked first. Both failure branches show the same localized message.
                    if (loaded == null) {
                        showError(
                                langBundle.getString("DrawingBoard.dashboard.errorOpenModel.title"),
                                langBundle.getString("DrawingBoard.dashboard.errorOpenModel.message"),
                                this, location);
                    } else if (!error.isPresent()) {
                        uiState.transitionServerDrawing(loaded);
                    } else {
                        showError(
                                langBundle.getString("DrawingBoard.dashboard.errorOpenModel.title"),
                                langBundle.getString("DrawingBoard.dashboard.errorOpenModel.message"),
                                this, location);
                    }

                })
                .done();
    }

    /**
     * Also run by the header's reload button. dataSource.reload is fired without waiting, and the
     * busy state lasts until the data source reports dataLoaded.
     */
    private void reload() {
        setBusy(true);
        dataSource.reload();
    }

    /**
     * Rebuilds every list from the data source's current contents. Clearing first means a model
     * missing from the new data disappears. The upper row holds state lists: drafts, approve,
     * review, and maintenance, which merges UNDER_REVISION and EDITABLE; NEW models go to waiting.
     * The lower row holds role lists, so one model can appear in a state list and a role list at
     * once.
     */
    private void loadContent() {
        this.listDrafts.clear();
        this.listMaintenance.clear();
        this.listReview.clear();
        this.listApprove.clear();
        this.listWaiting.clear();
        this.listMeMaintainer.clear();
        this.listMeReviewer.clear();
        this.listMeApprover.clear();
        dataSource.getModels(WorkflowState.DRAFT).stream()
                .forEach(m -> listDrafts.addElement(m));
        dataSource.getModels(WorkflowState.UNDER_APPROVAL).stream()
                .forEach(m -> listApprove.addElement(m));
        dataSource.getModels(WorkflowState.UNDER_REVIEW).stream()
                .forEach(m -> listReview.addElement(m));
        dataSource.getModels(WorkflowState.UNDER_REVISION).stream()
                .forEach(m -> listMaintenance.addElement(m));
        dataSource.getModels(WorkflowState.EDITABLE).stream()
                .forEach(m -> listMaintenance.addElement(m));
        dataSource.getModels(WorkflowState.NEW).stream()
                .forEach(m -> listWaiting.addElement(m));

        dataSource.getModelsAsMaintainer().stream()
                .forEach(m -> listMeMaintainer.addElement(m));

        dataSource.getModelsAsApprover().stream()
                .forEach(m -> listMeApprover.addElement(m));

        dataSource.getModelsAsReviewer().stream()
                .forEach(m -> listMeReviewer.addElement(m));
    }

    /**
     * Exit, offline and logout-from-server only request a UI state transition; the state driver
     * carries it out.
     */
    private void exit() {
        uiState.transition(UIStateDriver.UIState.Exit);
    }

    private void workOffline() {
        uiState.transition(UIStateDriver.UIState.LocalDrawing);
    }

    private void logoutFromServer() {
        uiState.transition(UIStateDriver.UIState.LogoutFromServer);
    }

    /**
     * Masks off alpha and left-pads to six digits. RGB (0, 0, 255) gives "ff", padded to "0000ff";
     * white gives "ffffff" unchanged.
     */
    private String toHex(Color c) {
        String hex = Integer.toHexString(c.getRGB() & 0xffffff);
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return hex;
    }

    private void initComponents() {

        this.setBackground(UIColorScheme.PELRABEX_BACKGROUND);

    }

    /**
     * Makes a flat, borderless button whose highlight comes only from the shared rollover
     * listener, because Swing's own rollover and content fill are turned off. The 15 px left
     * margin indents the leading-aligned icon, with the text placed after it.
     */
    private void initButton(JButton button, MouseListener rollover, Icon icon) {
        button.setFont(getDashboardFont(button, false, 13f));
        button.setHorizontalAlignment(SwingConstants.LEADING);
        button.setHorizontalTextPosition(SwingConstants.TRAILING);
        button.setIconTextGap(6);
        button.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
        button.setContentAreaFilled(false);
        button.setRolloverEnabled(false);
        button.setBorderPainted(false);
        button.addMouseListener(rollover);
        button.setIcon(icon);

        button.setMargin(new Insets(2, 15, 2, 5));
    }

    /**
     * Builds the left column from top to bottom: the avatar and name block, the account buttons,
     * the model-info panel and the expiry label. It also assigns lblExpires and starts the
     * subscription timer.
     */
    private JComponent createActionPanel(JLabel lblUserIcon) {
        JPanel result = new JPanel();

        JButton btnOpenPortal = new JButton(langBundle.getString("LiteDashboard.openPortal"));
        JButton btnWorkOffline = new JButton(langBundle.getString("LiteDashboard.workOffline"));
        JButton btnSwitchServer = new JButton(langBundle.getString("LiteDashboard.switchserver"));
        JButton btnLogout = new JButton(langBundle.getString("LiteDashboard.logout"));
        JButton btnExit = new JButton(langBundle.getString("LiteDashboard.exit"));

        //<editor-fold defaultstate="collapsed" desc="Actions">
        btnOpenPortal.addActionListener(evt -> {
            try {
                Desktop.getDesktop().browse(new URI("https://portal.vendor.example/"));
            } catch (IOException | URISyntaxException e) {
                Logger.getLogger(LiteDashboard.class.getName()).log(Level.SEVERE, null, e);
            }
        });
        btnWorkOffline.addActionListener(evt -> workOffline());
        btnSwitchServer.addActionListener(evt -> logoutFromServer());
        // Logout first makes the identity forget the user, then exits the same way the exit button
        // does.
        btnLogout.addActionListener(evt -> {
            services.getAuthService().getUserIdentity().forgetMe();
            exit();
        });
        btnExit.addActionListener(evt -> exit());
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Icons">

        String gray = UIColorTool.hex(UIColorScheme.PELRABEX_GRAY_DARK);
        String orange = UIColorTool.hex(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        String rgray = UIColorTool.hex(UIColorScheme.PELRABEX_GRAY_DARK);
        String rorange = UIColorTool.hex(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        // Icon colours travel inside the icon URL as color1 and color2 hex values; the r-prefixed
        // strings build the rollover set.
        String colorString = "color1=" + gray + "&color2=" + orange;
        String rcolorString = "color1=" + rgray + "&color2=" + rorange;

        // Icons are keyed by button, so the one shared rollover listener can look up the normal
        // and rollover icon of whichever button fired.
        final Map<Component, Icon> icons = new HashMap<>();
        icons.put(btnOpenPortal, new HiDpiIcon(URLS.createURL("icon:24/2c8_portal.png")));
        icons.put(btnWorkOffline, new HiDpiIcon(URLS.createURL(String.format("icon:o24/%s/cloud_delete.png", colorString))));
        icons.put(btnSwitchServer, new HiDpiIcon(URLS.createURL(String.format("icon:o24/%s/cloud_left.png", colorString))));
        icons.put(btnLogout, new HiDpiIcon(URLS.createURL(String.format("icon:o24/%s/log_out.png", colorString))));
        icons.put(btnExit, new HiDpiIcon(URLS.createURL(String.format("icon:o24/%s/delete.png", colorString))));

        final Map<Component, Icon> rolloverIcons = new HashMap<>();
        rolloverIcons.put(btnOpenPortal, new HiDpiIcon(URLS.createURL(String.format("icon:24/2c8_portal.png", rcolorString))));
        rolloverIcons.put(btnWorkOffline, new HiDpiIcon(URLS.createURL(String.format("icon:o24/%s/cloud_delete.png", rcolorString))));
        rolloverIcons.put(btnSwitchServer, new HiDpiIcon(URLS.createURL(String.format("icon:o24/%s/cloud_left.png", rcolorString))));
        rolloverIcons.put(btnLogout, new HiDpiIcon(URLS.createURL(String.format("icon:o24/%s/log_out.png", rcolorString))));
        rolloverIcons.put(btnExit, new HiDpiIcon(URLS.createURL(String.format("icon:o24/%s/delete.png", rcolorString))));

        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Rollover">
        MouseListener rollover = new MouseAdapter() {
            // On enter, the button fills its content area in light orange and shows its rollover
            // icon. The cast holds because the listener is only attached to the JButtons passed to
            // initButton.
            @Override
            public void mouseEntered(MouseEvent e) {
                ((JButton) e.getComponent()).setContentAreaFilled(true);
                ((JButton) e.getComponent()).setIcon(rolloverIcons.get(e.getComponent()));
                e.getComponent().setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
                e.getComponent().setBackground(UIColorScheme.PELRABEX_ORANGE_LIGHT);
            }

            // On exit, the fill is dropped and the normal icon restored. The orange background
            // stays set but is not painted while content-area filling is off.
            @Override
            public void mouseExited(MouseEvent e) {
                ((JButton) e.getComponent()).setContentAreaFilled(false);
                ((JButton) e.getComponent()).setIcon(icons.get(e.getComponent()));
                e.getComponent().setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
            }
        };
        //</editor-fold>

        initButton(btnOpenPortal, rollover, icons.get(btnOpenPortal));
        // Every button receives the same rollover listener instance and its normal icon from the
        // icons map.
        initButton(btnWorkOffline, rollover, icons.get(btnWorkOffline));
        initButton(btnSwitchServer, rollover, icons.get(btnSwitchServer));
        initButton(btnLogout, rollover, icons.get(btnLogout));
        initButton(btnExit, rollover, icons.get(btnExit));

        // The avatar comes from the auth service, while the names come from the services' user
        // identity.
        Icon icon = services.getAuthService().getUserAvatar().icon(UserAvatar.AvatarSize.SIZE_48);
        String firstName = services.getUserIdentity().getFirstName();
        String lastName = services.getUserIdentity().getLastName();

        lblUserIcon.setIcon(icon);
        lblUserIcon.setHorizontalAlignment(SwingConstants.CENTER);

        lblFirstName.setText(firstName);
        lblLastName.setText(lastName);

        lblFirstName.setFont(getDashboardFont(lblFirstName, true, 20f));
        lblLastName.setFont(getDashboardFont(lblLastName, false, 16f));
        lblFirstName.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
        lblLastName.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);

        // The avatar spans both rows on the left, with the first name above the last name to its
        // right and a 20 px gap below.
        JPanel pnlUser = new JPanel();
        pnlUser.setOpaque(false);
        pnlUser.setLayout(new MigLayout("", "[][]", "[][]20"));
        pnlUser.add(lblUserIcon, "cell 0 0, span 0 2");
        pnlUser.add(lblFirstName, "cell 1 0");
        pnlUser.add(lblLastName, "cell 1 1");

        result.setBackground(UIColorScheme.PELRABEX_GRAY_LIGHT);
        // One filling column. The last row is the one declared to grow and fill, and it has the
        // highest grow priority, so spare height collects there.
        result.setLayout(new MigLayout("ins 0",
                "[grow, fill]",
                "[growprio 1]"
                        + "[growprio 1]"
                        + "[growprio 1]"
                        + "[growprio 1]"
                        + "[growprio 1]"
                        + "[growprio 1]"
                        + "[grow, fill, growprio 100]"));

        result.add(pnlUser, "cell 0 0, growx");


        // Empty and hidden until the first timer tick. It must exist before the timer starts
        // below, because the timer task dereferences it.
        lblExpires = new JLabel("");
        lblExpires.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
        lblExpires.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
        lblExpires.setVisible(false);

        // With local repositories enabled, the offline button is added and every later item sits
        // one row lower. Otherwise switch-server appears only when the product ticket lists more
        // than one server, and its row stays empty when it does not.
        if (isLocalRepositoryEnabled()) {
            result.add(btnOpenPortal, "cell 0 1, growx");
            result.add(btnWorkOffline, "cell 0 2, growx");
            result.add(btnSwitchServer, "cell 0 3, growx");
            result.add(btnLogout, "cell 0 4, growx");
            result.add(btnExit, "cell 0 5, growx, h pref!, aligny top");
            result.add(modelInfo, "cell 0 6, growx");
            result.add(lblExpires, "cell 0 7, aligny bottom, alignx center, w 200!, h pref!");

        } else {
            result.add(btnOpenPortal, "cell 0 1, growx");

            if (services.getProductTicket().getServers().size() > 1) {
                result.add(btnSwitchServer, "cell 0 2, growx");
            }

            result.add(btnLogout, "cell 0 3, growx");
            result.add(btnExit, "cell 0 4, growx, h pref!, aligny top");
            result.add(modelInfo, "cell 0 5, growx");
            result.add(lblExpires, "cell 0 6, aligny bottom, alignx center, w 200!, h pref!");

        }

        // The first tick comes after 1 second, then one every 60 seconds. The returned timer is
        // kept so disposePanel can cancel it.
        subscriptionTimer = startSubscriptionTimer();

        return result;
    }

    /**
     * Both the application profile and the product ticket must allow local repositories. The
     * ticket is not consulted when the profile already says no.
     */
    private boolean isLocalRepositoryEnabled() {
        if (!ApplicationProfileManager.instance().isLocalRepositoryEnabled()) {
            return false;
        }
        return services.getProductTicket().isLocalRepositoriesEnabled();
    }

    /**
     * Static so the nested ModelInfoPanel can use it. With international fonts, the component's
     * current font is kept and only style and size change. Otherwise a font is decoded by family
     * name with the size truncated to an int, so 13.5f becomes 13.
     */
    public static Font getDashboardFont(Component c, boolean bold, float size) {
        if (ApplicationProfileManager.instance().isInternationalFont()) {
            return c.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN, size);
        } else {
            return Font.decode("verdana-" + (bold ? "bold-" : "plain-") + (int) size);
        }
    }

    private Timer startSubscriptionTimer() {

        // A daemon timer thread, so it does not keep the JVM alive. The task computes on that
        // thread and hands the label updates to the event thread.
        Timer t = new Timer(true);

        t.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                Duration untilExpiration;
                // No expiration date maps to zero, which hides the label.
                Optional<ZonedDateTime> subscription = dataSource.getSubscriptionExpiration();
                untilExpiration = subscription
                        .map(expires -> Duration.between(ZonedDateTime.now(), expires))
                        .orElse(Duration.ZERO);

                SwingUtilities.invokeLater(() -> {

                    // Hidden when the subscription has expired, has no date, or is more than 10
                    // whole days away. For example, 3 days 5 hours gives toDays 3 and the days
                    // message; 20 hours gives toDays 0 and the hours message with 20; 10 days 23
                    // hours still shows, because toDays is 10, not above 10.
                    if (untilExpiration.isZero()
                            || untilExpiration.isNegative()
                            || untilExpiration.toDays() > 10) {
                        lblExpires.setVisible(false);

                    } else {
                        long days = untilExpiration.toDays();

                        if (days > 0) {
                            // The bundle texts are format patterns that each receive one long: the
                            // day count here, the hour count below.
                            lblExpires.setText(
                                    String.format(
                                            langBundle.getString("LiteDashboard.subscriptionRenewalDays"),
                                            days));
                        } else {
                            long hours = untilExpiration.toHours();
                            lblExpires.setText(
                                    String.format(
                                            langBundle.getString("LiteDashboard.subscriptionRenewalHours"),
                                            hours));
                        }

                        lblExpires.setVisible(true);
                    }
                });
            }

        },
                1000,
                60000
        );

        return t;
    }

    /**
     * Header row: the new-model control sits in the growing first column, the busy ticker next to
     * it, then four fixed 40 px icon buttons. The ticker label is passed in so it is the same
     * instance that setBusy shows and hides.
     */
    private JComponent createHeaderPanel(
            JLabel tickerContainer
    ) {
        Color grayColor = UIColorScheme.PELRABEX_GRAY_DARK;
        JPanel result = new JPanel(new MigLayout("fill, ins 0", "[growprio 100][][40!][40!][40!][40!]", ""));
        result.setOpaque(false);

        JLabel newDraftLabel = new JLabel(langBundle.getString("LiteDashboard.newModel"));
        newDraftLabel.setFont(getDashboardFont(newDraftLabel, true, 24));
        newDraftLabel.setForeground(grayColor);
        String gray = UIColorTool.hex(grayColor);
        String orange = UIColorTool.hex(UIColorScheme.PELRABEX_ORANGE_LIGHT);
        newDraftLabel.setIcon(
                new HiDpiIcon(URLS.createURL(
                        String.format("icon:o48/color1=%s&color2=%s/add.png", gray, orange))));
        newDraftLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        newDraftLabel.addMouseListener(
                new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {

                // With exactly one model type, a draft is created at once under the default draft
                // title and opened. Otherwise a popup lists the types at the click point; with no
                // types, that popup is empty.
                List<TypeReference> types = dataSource.getModelTypes();

                if (types.size() == 1) {
                    addDraft(types.get(0).getID(), langBundle.getString("LiteDashboard.newDraft"))
                            .send((ref, error) -> {

                                // A failed creation is rethrown wrapped in a RuntimeException
                                // instead of opening anything. On success, the new reference goes
                                // to openModel.
                                if (error.isPresent()) {
                                    throw new RuntimeException(error.get());
                                }
                                openModel(
                                        ref
                                );
                            })
                            .done();

                } else {
                    // Each menu item creates a draft of its own type with the same default title
                    // and opens it, just as the single-type path does.
                    final JPopupMenu menu = new JPopupMenu();

                    types
                            .stream()
                            .forEach(type
                                    -> menu
                                    .add(new AbstractAction(type.getName(), type.getIcon(24)) {

                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    addDraft(type.getID(), langBundle.getString("LiteDashboard.newDraft"))
                                            .send((ref, error) -> {

                                                if (error.isPresent()) {
                                                    throw new RuntimeException(error.get());
                                                }
                                                openModel(
                                                        ref
                                                );
                                            })
                                            .done();

                                }
                            })
                            );

                    menu.show(newDraftLabel, e.getX(), e.getY());

                }

            }

        });

        // All four icon buttons draw a light-gray glyph on a coloured square from rotationLabel,
        // which also turns the glyph on hover.
        final String lightGray = UIColorTool.hex(UIColorScheme.PELRABEX_GRAY_LIGHT);
        JLabel lblSettings = rotationLabel(
                String.format("icon:o24/color1=%s&color2=%s/gearwheel.png", lightGray, lightGray),
                UIColorScheme.DASHBOARD_DARK_TURQUOISE_HEADER);

        JLabel lblReload = rotationLabel(
                String.format("icon:o24/color1=%s&color2=%s/refresh.png", lightGray, lightGray),
                UIColorScheme.DASHBOARD_TURQUOISE_HEADER);

        JLabel lblManual = rotationLabel(
                String.format("icon:o24/color1=%s/book_open.png", lightGray),
                UIColorScheme.PELRABEX_ORANGE_MEDIUM);

        JLabel lblSupport = rotationLabel(
                String.format("icon:o24/color1=%s&color2=%s/user_message.png", lightGray, lightGray),
                UIColorScheme.PELRABEX_YELLOW);

        lblSettings.addMouseListener(
                new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                openSettings(lblSettings);
            }
        });

        lblSettings.setToolTipText(langBundle.getString("LiteDashboard.settings"));

        lblReload.addMouseListener(
                new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                reload();
            }
        });
        lblReload.setToolTipText(langBundle.getString("LiteDashboard.reloadTooltip"));

        lblManual.addMouseListener(
                new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                // openManual ignores the event it receives; the synthetic ActionEvent only
                // satisfies its signature.
                openManual(new ActionEvent(this, e.getID(), null));
            }
        });
        lblManual.setToolTipText(langBundle.getString("LiteDashboard.manualTooltip"));

        lblSupport.addMouseListener(
                new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                // The generator always returns five actions, so openSupport shows them in a popup
                // menu rather than running one directly.
                openSupport(lblSupport, (invoker) -> {
                    return Arrays.asList(
                            createOpenManualAction(),
                            createSupportAction(),
                            createShortcutsAction(),
                            createLicenseAgreementAction(),
                            createAboutAction());
                });
            }
        });
        lblSupport.setToolTipText(langBundle.getString("LiteDashboard.supportTooltip"));

        // Cells follow the column spec: cell 0 grows, cell 1 sizes to the ticker, and cells 2 to 5
        // are the fixed 40 px columns.
        result.add(newDraftLabel, "cell 0 0");
        result.add(tickerContainer, "cell 1 0");
        result.add(lblSettings, "cell 2 0, w 40!, h 40!, alignx right");
        result.add(lblReload, "cell 3 0, w 40!, h 40!, alignx right");
        result.add(lblManual, "cell 4 0, w 40!, h 40!, alignx right");
        result.add(lblSupport, "cell 5 0, w 40!, h 40!, alignx right");

        return result;
    }

    /**
     * Makes a label whose icon turns on hover. theta is a one-element array, so the paint override
     * and both animation callbacks can share and change the angle, held in degrees.
     */
    private JLabel rotationLabel(String iconUrl, Color bg) {
        int[] theta = new int[1];
        JLabel result = new JLabel(new HiDpiIcon(URLS.createURL(iconUrl))) {

            @Override
            protected void paintComponent(Graphics g) {
                // Works on a copy of the Graphics, so the rotation does not leak into the painting
                // of other components; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();

                g2.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);

                int w = getWidth();
                int h = getHeight();

                // The whole square is filled in the background colour before rotating, so the
                // square stays upright and only the icon turns.
                g2.setPaint(getBackground());
                g2.fillRect(0, 0, w, h);

                g2.translate(w / 2, h / 2);
                // Converts degrees to radians around the centre: theta 45 gives 45/360·2π = π/4.
                // Integer halving means an odd size such as 41 uses 20 in both translations, so
                // they cancel exactly.
                g2.rotate(theta[0] / 360d * Math.PI * 2d);
                g2.translate(-w / 2, -h / 2);

                super.paintComponent(g2);
                g2.dispose();
            }

        };

        result.setBackground(bg);

        // Two separate animations, one turning in and one turning back, each writing the angle and
        // repainting. Whichever is running is cancelled before the other starts.
        UIAnimation start = new UIAnimation((i, done) -> {
            theta[0] = i;
            result.repaint();
        });

        UIAnimation end = new UIAnimation((i, done) -> {
            theta[0] = i;
            result.repaint();
        });
        result.addMouseListener(
                new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                if (end.isRunning()) {
                    end.cancel();
                }
                // Hover turns the icon from 0 to 45 degrees, with a duration argument of 200.
                start.start(0, 45, 200L);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (start.isRunning()) {
                    start.cancel();
                }
                // Leaving turns back from the current angle rather than from 45, so an interrupted
                // turn reverses smoothly, with a shorter duration argument of 100.
                end.start(theta[0], 0, 100L);
            }
        });
        result.setCursor(Cursor.getPredefinedCursor(
                Cursor.HAND_CURSOR));

        return result;
    }

    /**
     * Busy requests are not counted. The first setBusy(true) locks the shell and starts the
     * ticker, later ones do nothing while it runs, and any setBusy(false) stops it. The stop is
     * given 400, and the ticker is hidden and the shell unlocked only in its callback.
     */
    private void setBusy(boolean busy) {
        if (busy && !tickerIcon.isRunning()) {
            shell.lockUi(true);
            tickerContainer.setVisible(true);
            tickerIcon.start(tickerContainer);
        } else if (!busy) {
            tickerIcon.stop(400, evt -> {
                tickerContainer.setVisible(false);
                shell.lockUi(false);
            });
        }
    }

    /**
     * Opens a popup below the gear holding the show-prefix checkbox. Each toggle flips the field
     * rather than reading the box, repaints all eight lists so the row painter picks up the new
     * value, and stores the property at once.
     */
    private void openSettings(JComponent source) {

        JCheckBox boxPrefix = new JCheckBox();
        boxPrefix.setText(langBundle.getString("LiteDashboard.showPrefix"));
        boxPrefix.setSelected(showPrefix);

        boxPrefix.addActionListener(e -> {
            showPrefix = !showPrefix;

            listApprove.repaint();
            listDrafts.repaint();
            listMaintenance.repaint();
            listMeApprover.repaint();
            listMeMaintainer.repaint();
            listMeReviewer.repaint();
            listReview.repaint();
            listWaiting.repaint();
            ApplicationProperties.setBoolean("showPrefix", showPrefix);
            ApplicationProperties.storeProperties();
        });

        JPanel container = new JPanel(new MigLayout("fill", "[]", "[]"));

        container.add(boxPrefix, "cell 0 0");

        // The point is the bottom centre of the gear, in the gear's own coordinates.
        showMessage(container, source, new Point(source.getWidth() / 2, source.getHeight()));
    }

    /**
     * Opens the user guide through the document action with a synthetic event; any exception is
     * logged under this class.
     */
    private void openManual(ActionEvent evt) {
        try {
            AppDocuments
                    .getOpenDocAction(
                            AppDocuments.AppDocType.USER_GUIDE)
                    .actionPerformed(
                            new ActionEvent(
                                    new Object(),
                                    0,
                                    null
                            ));
        } catch (Exception ex) {
            Logger.getLogger(
                    getClass().getName()).log(
                            Level.SEVERE,
                            "Failed to open manual",
                            ex);
        }
    }

    /**
     * Does nothing for an empty action list. A single action runs directly, while several go into
     * a popup under the source, and each one shown is also bound to its accelerator on this panel.
     */
    private void openSupport(
            JComponent source,
            DrawingBoardToolbar.ActionListGenerator gen
    ) {
        List<Action> actions = gen.generate(source);
        if (!actions.isEmpty()) {
            if (actions.size() == 1) {
                actions
                        .get(0)
                        .actionPerformed(
                                new ActionEvent(
                                        this,
                                        ActionEvent.ACTION_PERFORMED,
                                        null));
            } else {

                JPopupMenu menu = new JPopupMenu();

                actions.stream()
                        .forEach(action -> {
                            menu.add(action);

                            bindKeys(action);
                        });
                menu.show(source, source.getWidth() / 2, source.getHeight());

            }
        }
    }

    private void bindKeys(
            Action action
    ) {
        // Actions without an accelerator are skipped.
        KeyStroke ks = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);

        if (ks != null) {
            // The keystroke's string form serves as the action-map key. WHEN_IN_FOCUSED_WINDOW
            // makes the key work anywhere in the window, and reopening the menu simply overwrites
            // the same entries.
            getInputMap(
                    WHEN_IN_FOCUSED_WINDOW)
                    .put(
                            ks,
                            ks.toString());

            getActionMap().put(
                    ks.toString(),
                    action);
        }
    }

    /**
     * Opens the user guide the same way openManual does, but logs failures under the DrawingBoard
     * logger.
     */
    private final Action createOpenManualAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.manual"), new HiDpiIcon("icon:o24/book_open.png")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    AppDocuments
                            .getOpenDocAction(AppDocuments.AppDocType.USER_GUIDE)
                            .actionPerformed(
                                    new ActionEvent(
                                            new Object(),
                                            0,
                                            null
                                    ));
                } catch (Exception ex) {
                    Logger.getLogger(
                            DrawingBoard.class.getName()).log(
                                    Level.SEVERE,
                                    null,
                                    ex);
                }
            }

        };
    }

    /**
     * Opens the support dialog with the shell frame as owner, sized by pack and centred over the
     * dashboard.
     */
    private final Action createSupportAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.support"), new HiDpiIcon("icon:o24/user_message.png")) {

            @Override
            public void actionPerformed(ActionEvent e) {

                SupportDialog support = new SupportDialog(shell.getShellFrame(), true, services, langBundle);

                support.pack();
                support.setLocationRelativeTo(LiteDashboard.this);
                support.setVisible(true);

            }

        };
    }

    /**
     * Runs the license document's own action with a fresh ActionEvent.
     */
    private final Action createLicenseAgreementAction() {
        return new AbstractAction(langBundle.getString("LicenseInfo.LicenseAgreement"), new HiDpiIcon("icon:o24/scales.png")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                AppDocuments.AppDocType.LICENSE_AGREEMENT.getAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }

        };
    }

    /**
     * The About icon is loaded from a classpath resource relative to this class.
     */
    private final Action createAboutAction() {
        return new AbstractAction(langBundle.getString("DrawingBoard.about"), new HiDpiIcon(getClass().getResource("/images/logo_lite_1.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                AboutDialog dialog = new AboutDialog(shell.getShellFrame(), true);
                dialog.setLocationRelativeTo(LiteDashboard.this);
                dialog.setVisible(true);
            }

        };
    }

    /**
     * Shows the shortcuts dialog, owned by the shell frame and centred over the dashboard.
     */
    private final Action createShortcutsAction() {
        return new AbstractAction(langBundle.getString("ShortcutsDialog.title"), new HiDpiIcon("icon:o24/keyboard_key_a.png")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                ShortcutsDialog dialog = new ShortcutsDialog(shell.getShellFrame(), true);
                dialog.setLocationRelativeTo(LiteDashboard.this);
                dialog.setVisible(true);
            }

        };
    }

    private void openWebform() {
        try {
            UserIdentity identity = services.getUserIdentity();

            String productVersion = services.getProductTicket().getProduct() + services.getProductTicket().getVersion();

            StringBuilder builder = new StringBuilder();

            builder.append(identity.getFirstName());
            builder.append(" ");
            builder.append(identity.getLastName());

            String name = URLEncoder.encode(builder.toString(), StandardCharsets.UTF_8);
            String phone = URLEncoder.encode(identity.getPhone(), StandardCharsets.UTF_8);
            String email = URLEncoder.encode(identity.getEmail(), StandardCharsets.UTF_8);
            String version = URLEncoder.encode(productVersion, StandardCharsets.UTF_8);

            builder = new StringBuilder();
            builder.append("?name=").append(name)
                    .append("&phone=").append(phone)
                    .append("&email=").append(email)
                    .append("&version=").append(version);

            String queryString = builder.toString();

            Desktop.getDesktop().browse(new URL(langBundle.getString("support.webform.adress") + queryString).toURI());

        } catch (URISyntaxException | IOException ex) {
            Logger.getLogger(
                    getClass().getName()).log(
                            Level.SEVERE,
                            null,
                            ex);
        }

    }

    /**
     * Shows a title and a message in a popup. With no point, the arrow targets the bottom centre
     * of source; otherwise only the first point given is used, in source's coordinates.
     */
    private void showError(
            String title,
            String message,
            JComponent source,
            Point... p
    ) {
        Color textColor = UIColorScheme.PELRABEX_GRAY_DARK;
        JLabel lblTitle = new JLabel(title);
        lblTitle.setFont(getDashboardFont(lblTitle, true, 12f));
        lblTitle.setForeground(textColor);
        // The message sits in a disabled, non-editable, transparent text area drawn in the label
        // colour, so it reads like plain text and cannot be edited.
        JTextArea area = new JTextArea(message);
        area.setDisabledTextColor(textColor);
        area.setEditable(false);
        area.setBorder(null);
        area.setOpaque(false);
        area.setFont(getDashboardFont(area, false, 12f));
        area.setEnabled(false);
        // The title row keeps its preferred height and does not grow; the message row also stays
        // at its preferred height.
        JPanel container = new JPanel(new MigLayout("fill",
                "[grow]",
                "[growprio 0, pref!]"
                + "[growprio 100, pref!]"));
        container.setOpaque(false);
        container.add(lblTitle, "cell 0 0");
        container.add(area, "cell 0 1");

        if (p.length == 0) {
            showMessage(container, source, new Point(source.getWidth() / 2, source.getHeight()));
        } else {
            showMessage(container, source, p[0]);
        }
    }

    /**
     * Wraps the given component in a popup whose confirm, cancel and hide handlers do nothing. The
     * arrow prefers to point up, and p is relative to source.
     */
    private void showMessage(
            JComponent message,
            JComponent source,
            Point p
    ) {
        UIPopup popup = new UIPopup(false, true) {

            @Override
            protected void onConfirm() {
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
        popup.setLayout(new BorderLayout());
        popup.add(message, BorderLayout.CENTER);
        popup.pack();
        popup.show(source, p.x, p.y);

    }

    /**
     * Maps each list colour area to one argument. Base, even and odd rows and the input border get
     * base; hover and selected rows get brightest; title and action backgrounds get bright. Add,
     * remove, scroll thumb and border get dark, title-like text gets titleFont, row text gets
     * font, and disabled text gets disabledFont. Any other area falls back to white.
     */
    private Function<UIDashboardEditableList.ColorArea, Color> colorMapOf(
            Color darkest,
            Color dark,
            Color base,
            Color bright,
            Color brightest,
            Color titleFont,
            Color font,
            Color disabledFont
    ) {
        return area -> {
            switch (area) {
                case HOVER_ROW_BG:
                case SELECTED_ROW_BG:
                    return brightest;
                case ACTION_BG:
                case TITLE_BG:
                    return bright;
                case BASE_BG:
                case EVEN_ROW_BG:
                case ODD_ROW_BG:
                    return base;
                case ADD_BG:
                case REMOVE_BG:
                    return dark;
                case SCROLL_THUMB:
                case BORDER:
                    return dark;
                case INPUT_BORDER:
                    return base;
                case ACTION_FG:
                case ADD_FG:
                case TITLE_FG:
                    return titleFont;
                case HOVER_ROW_FG:
                case EVEN_ROW_FG:
                case ODD_ROW_FG:
                case SELECTED_ROW_FG:
                    return font;
                case DISABLED_TEXT_FG:
                    return disabledFont;
                default:
                    return Color.WHITE;
            }
        };
    }

    private Function<UIDashboardDoubleList.ColorArea, Color> greenDoubleMap() {
        Color brightest = new Color(213, 225, 103);
        Color bright = new Color(177, 189, 59);
        Color base = UIColorScheme.PELRABEX_GREEN_MEDIUM;
        Color dark = new Color(112, 123, 5);
        Color darkest = new Color(74, 81, 0);

        return area -> {
            switch (area) {
                case ACTION_BG:
                    return bright;
                case BASE_BG:
                    return base;
                case HOVER_ROW_BG:
                    return brightest;
                case LEFT_RIGHT_TITLE_BG:
                    return base;
                case EVEN_ROW_BG:
                case ODD_ROW_BG:
                    return base;
                case SCROLL_THUMB:
                    return dark;
                case SELECTED_ROW_BG:
                    return dark;
                case TITLE_BG:
                    return bright;
                case HOVER_ROW_FG:
                    return darkest;
                default:
                    return Color.WHITE;
            }
        };
    }

    /**
     * Counts model-info requests. Each selection event takes the next number, and only a result
     * whose number is still current is shown.
     */
    private int selectionSerial = 0;

    private void initModelInfoPanel() {
        Consumer<List<ModelReference>> modelInfoListener
                = models -> {
                    // For example, selecting A takes 1 and selecting B takes 2; if A's lookup
                    // finishes after B was chosen, 1 ≠ 2 and the result is dropped. An empty
                    // selection also takes a number, so a late result cannot reappear after the
                    // info was hidden.
                    int mySerial = ++selectionSerial;
                    if (models.isEmpty()) {
                        modelInfo.hideModelInfo();
                        return;
                    }

                    // Only the first selected model is described.
                    ModelReference ref = models.get(0);
                    // The three role lookups run inside the make step, separately from the send
                    // step that applies the result to the panel.
                    WorkChain
                    .start()
                    .make(() -> {
                        List<String> maintainers = dataSource
                                .getStore()
                                .getServer()
                                .findMaintainersByModel(ref.getID())
                                .stream()
                                .map(user -> user.getFullName())
                                .collect(Collectors.toList());

                        List<String> reviewers = dataSource
                                .getStore()
                                .getServer()
                                .findReviewersByModel(ref.getID())
                                .stream()
                                .map(user -> user.getFullName())
                                .collect(Collectors.toList());

                        List<String> approvers = dataSource
                                .getStore()
                                .getServer()
                                .findApproversByModel(ref.getID())
                                .stream()
                                .map(user -> user.getFullName())
                                .collect(Collectors.toList());

                        // An empty role list gets the localized "none" entry, so its row never
                        // shows blank.
                        if (maintainers.isEmpty()) {
                            maintainers.add(langBundle.getString("LiteDashboard.theNoneUser"));
                        }

                        if (reviewers.isEmpty()) {
                            reviewers.add(langBundle.getString("LiteDashboard.theNoneUser"));
                        }

                        if (approvers.isEmpty()) {
                            approvers.add(langBundle.getString("LiteDashboard.theNoneUser"));
                        }
                        // Order matters: index 0 is maintainers, 1 is reviewers and 2 is
                        // approvers, as read back in the send step.
                        return Arrays.asList(maintainers, reviewers, approvers);
                    })
                    .send(workflowRoles -> {
                        // Ignore results from selections that have since been replaced
                        if (mySerial == selectionSerial) {
                            modelInfo.setModelInfo(
                                    ref.getTitle(),
                                    workflowRoles.get(0),
                                    workflowRoles.get(1),
                                    workflowRoles.get(2),
                                    ref.getRevision());
                        }
                    })
                    .done();
                };
        // The same listener instance is attached to all eight lists, and its keys go into
        // modelInfoListenerKeys for disposePanel.
        modelInfoListenerKeys.addAll(
                Stream.of(
                        listDrafts,
                        listMaintenance,
                        listApprove,
                        listReview,
                        listWaiting,
                        listMeMaintainer,
                        listMeApprover,
                        listMeReviewer)
                .map(editableList -> editableList.addSelectionListener(modelInfoListener))
                .collect(Collectors.toList()));
    }

    /**
     * Makes a selection in one list clear the selection in the other seven. The shared isClearing
     * flag stops recursion: clearing another list may fire that list's own listener, which sees
     * the flag set and does nothing instead of clearing lists again.
     */
    private void ensureOnlyOneListHasSelection() {
        boolean[] isClearing = new boolean[]{false};

        // All eight listeners have the same shape; each differs only in which list it leaves out.
        String draftsKey = listDrafts
                .addSelectionListener(
                        models -> {
                            if (!isClearing[0]) {
                                isClearing[0] = true;
                                listWaiting.clearSelection();
                                listMaintenance.clearSelection();
                                listMeMaintainer.clearSelection();
                                listApprove.clearSelection();
                                listMeApprover.clearSelection();
                                listReview.clearSelection();
                                listMeReviewer.clearSelection();
                                isClearing[0] = false;
                            }
                        });

        String waitingKey = listWaiting
                .addSelectionListener(
                        models -> {
                            if (!isClearing[0]) {
                                isClearing[0] = true;
                                listDrafts.clearSelection();
                                listMaintenance.clearSelection();
                                listMeMaintainer.clearSelection();
                                listApprove.clearSelection();
                                listMeApprover.clearSelection();
                                listReview.clearSelection();
                                listMeReviewer.clearSelection();
                                isClearing[0] = false;
                            }
                        }
                );

        String maintenanceKey = listMaintenance
                .addSelectionListener(
                        models -> {
                            if (!isClearing[0]) {
                                isClearing[0] = true;
                                listDrafts.clearSelection();
                                listWaiting.clearSelection();
                                listMeMaintainer.clearSelection();
                                listApprove.clearSelection();
                                listMeApprover.clearSelection();
                                listReview.clearSelection();
                                listMeReviewer.clearSelection();
                                isClearing[0] = false;
                            }
                        });

        String meMaintainerKey = listMeMaintainer
                .addSelectionListener(
                        models -> {
                            if (!isClearing[0]) {
                                isClearing[0] = true;
                                listDrafts.clearSelection();
                                listWaiting.clearSelection();
                                listMaintenance.clearSelection();
                                listApprove.clearSelection();
                                listMeApprover.clearSelection();
                                listReview.clearSelection();
                                listMeReviewer.clearSelection();
                                isClearing[0] = false;
                            }
                        });

        String approveKey = listApprove
                .addSelectionListener(
                        models -> {
                            if (!isClearing[0]) {
                                isClearing[0] = true;
                                listDrafts.clearSelection();
                                listWaiting.clearSelection();
                                listMaintenance.clearSelection();
                                listMeMaintainer.clearSelection();
                                listMeApprover.clearSelection();
                                listReview.clearSelection();
                                listMeReviewer.clearSelection();
                                isClearing[0] = false;
                            }
                        });

        String meApproverKey = listMeApprover
                .addSelectionListener(
                        models -> {
                            if (!isClearing[0]) {
                                isClearing[0] = true;
                                listDrafts.clearSelection();
                                listWaiting.clearSelection();
                                listMaintenance.clearSelection();
                                listMeMaintainer.clearSelection();
                                listApprove.clearSelection();
                                listReview.clearSelection();
                                listMeReviewer.clearSelection();
                                isClearing[0] = false;
                            }
                        });

        String reviewKey = listReview
                .addSelectionListener(
                        models -> {
                            if (!isClearing[0]) {
                                isClearing[0] = true;
                                listDrafts.clearSelection();
                                listWaiting.clearSelection();
                                listMaintenance.clearSelection();
                                listMeMaintainer.clearSelection();
                                listApprove.clearSelection();
                                listMeApprover.clearSelection();
                                listMeReviewer.clearSelection();
                                isClearing[0] = false;
                            }
                        });

        String meReviewerKey = listMeReviewer
                .addSelectionListener(
                        models -> {
                            if (!isClearing[0]) {
                                isClearing[0] = true;
                                listDrafts.clearSelection();
                                listWaiting.clearSelection();
                                listMaintenance.clearSelection();
                                listMeMaintainer.clearSelection();
                                listApprove.clearSelection();
                                listMeApprover.clearSelection();
                                listReview.clearSelection();
                                isClearing[0] = false;
                            }
                        });

        // Stored together with the model-info keys, so disposePanel detaches these as well.
        modelInfoListenerKeys.addAll(Arrays.asList(draftsKey, waitingKey, maintenanceKey, meMaintainerKey,
                approveKey, meApproverKey, reviewKey, meReviewerKey));
    }

    /**
     * Left-column block showing the selected model's title, maintainers, reviewers, approvers and
     * revision. Each role appears as a caption label above an indented value label.
     */
    private static class ModelInfoPanel extends JPanel {

        private final JLabel modelTitle;
        private final JLabel lblMaintainers;
        private final JLabel lblReviewers;
        private final JLabel lblApprovers;
        private final JLabel lblRevision;
        private final JLabel maintainers;
        private final JLabel reviewers;
        private final JLabel approvers;
        private final JLabel revision;
        /**
         * Value labels are indented by baseIndentation plus indentation (15 + 16 = 31 px),
         * captions by 15 px. maxWidth 230 matches the column's 230 px maximum and bounds the
         * fitted title.
         */
        private final int indentation;
        private final int baseIndentation;
        private final int maxWidth;

        private void initLabel(JLabel label) {
            label.setFont(getDashboardFont(label, false, 13f));
            label.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
        }

        public ModelInfoPanel(ResourceBundle langBundle) {
            super();

            this.indentation = 16;
            this.baseIndentation = 15;
            this.maxWidth = 230;

            this.modelTitle = new JLabel("");
            this.maintainers = new JLabel("");
            this.reviewers = new JLabel("");
            this.approvers = new JLabel("");
            this.revision = new JLabel("");
            this.lblMaintainers = new JLabel(langBundle.getString("WorkflowSettingsPage.modelers"));
            this.lblReviewers = new JLabel(langBundle.getString("WorkflowSettingsPage.reviewers"));
            this.lblApprovers = new JLabel(langBundle.getString("WorkflowSettingsPage.approvers"));
            this.lblRevision = new JLabel(langBundle.getString("WorkflowSettingsPage.revision"));

            // One column capped at 230 px, with nine top-aligned rows; the last row may grow, so
            // extra height collects below the revision.
            this.setLayout(new MigLayout("fill", "[::230]", "[align top]"
                    + "[align top]"
                    + "[align top]"
                    + "[align top]"
                    + "[align top]"
                    + "[align top]"
                    + "[align top]"
                    + "[align top]"
                    + "[grow 200, align top]"));
            this.setOpaque(false);

            initLabel(this.modelTitle);
            // The title has 20 px of space above it, 5 px below, and a 1 px underline from the
            // matte border.
            this.modelTitle.setBorder(
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(20, baseIndentation, 5, 0),
                            BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_GRAY_DARK)));

            initLabel(this.lblMaintainers);
            initLabel(this.lblReviewers);
            initLabel(this.lblApprovers);
            initLabel(this.lblRevision);

            this.lblMaintainers.setBorder(BorderFactory.createEmptyBorder(0, baseIndentation, 0, 0));
            this.lblReviewers.setBorder(BorderFactory.createEmptyBorder(0, baseIndentation, 0, 0));
            this.lblApprovers.setBorder(BorderFactory.createEmptyBorder(0, baseIndentation, 0, 0));
            this.lblRevision.setBorder(BorderFactory.createEmptyBorder(0, baseIndentation, 0, 0));

            initLabel(this.maintainers);
            initLabel(this.reviewers);
            initLabel(this.approvers);
            initLabel(this.revision);

            this.maintainers.setBorder(BorderFactory.createEmptyBorder(0, indentation + baseIndentation, 0, 0));
            this.reviewers.setBorder(BorderFactory.createEmptyBorder(0, indentation + baseIndentation, 0, 0));
            this.approvers.setBorder(BorderFactory.createEmptyBorder(0, indentation + baseIndentation, 0, 0));
            this.revision.setBorder(BorderFactory.createEmptyBorder(0, indentation + baseIndentation, 0, 0));

            this.add(this.modelTitle, "cell 0 0");
            this.add(this.lblMaintainers, "cell 0 1");
            this.add(this.maintainers, "cell 0 2");
            this.add(this.lblReviewers, "cell 0 3");
            this.add(this.reviewers, "cell 0 4");
            this.add(this.lblApprovers, "cell 0 5");
            this.add(this.approvers, "cell 0 6");
            this.add(this.lblRevision, "cell 0 7");
            this.add(this.revision, "cell 0 8");

            // The panel starts empty until setModelInfo is called.
            hideModelInfo();
        }

        public void hideModelInfo() {
            this.modelTitle.setVisible(false);
            this.lblMaintainers.setVisible(false);
            this.lblReviewers.setVisible(false);
            this.lblApprovers.setVisible(false);
            this.lblRevision.setVisible(false);
            this.maintainers.setVisible(false);
            this.reviewers.setVisible(false);
            this.approvers.setVisible(false);
            this.revision.setVisible(false);
        }

        /**
         * Each role list is cut to 9 names joined with HTML line breaks, plus a final "..." line
         * when the list is longer. For example, 12 reviewers show the first 9 and "...", while
         * exactly 9 show all 9 with no ellipsis.
         */
        public void setModelInfo(String title, List<String> maintainers, List<String> reviewers, List<String> approvers, Integer version) {
            int limit = 9;

            String maintainerString = maintainers.stream().limit(limit).collect(Collectors.joining("<br/>"));
            String reviewerString = reviewers.stream().limit(limit).collect(Collectors.joining("<br/>"));
            String approverString = approvers.stream().limit(limit).collect(Collectors.joining("<br/>"));

            if (maintainers.size() > limit) {
                maintainerString += "<br/>...";
            }

            if (reviewers.size() > limit) {
                reviewerString += "<br/>...";
            }

            if (approvers.size() > limit) {
                approverString += "<br/>...";
            }

            maintainerString = "<html>" + maintainerString + "</html>";
            reviewerString = "<html>" + reviewerString + "</html>";
            approverString = "<html>" + approverString + "</html>";

            // Measures with the title label's own Graphics and font metrics, so the fit matches
            // how the label draws.
            Graphics g = this.modelTitle.getGraphics();
            double ellipsisWidth = g.getFontMetrics().getStringBounds("...", g).getWidth();
            StringBuilder refittedTitle = new StringBuilder();

            // Truncate the title so that it fits, leaving room for an ellipsis
            int pos = 0;
            // The width budget is 230 − 15 − the ellipsis width; with a 12 px ellipsis that is 203
            // px. Characters are added one at a time and measured after each, so the loop stops
            // after the character that reaches the budget. The kept text can therefore overrun the
            // budget by part of that character.
            for (double w = 0; w < this.maxWidth - baseIndentation - ellipsisWidth && pos < title.length(); pos++) {
                refittedTitle.append(title.charAt(pos));
                w = g.getFontMetrics().getStringBounds(refittedTitle.toString(), g).getWidth();
            }

            // Only a shortened title gets the ellipsis, after trimming trailing spaces so it
            // follows the last visible character. A title that fits whole is shown unchanged.
            if (pos < title.length()) {
                refittedTitle = new StringBuilder(refittedTitle.toString().trim()).append("...");
            }

            this.modelTitle.setText(refittedTitle.toString());
            this.maintainers.setText(maintainerString);
            this.reviewers.setText(reviewerString);
            this.approvers.setText(approverString);
            this.modelTitle.setVisible(true);
            this.lblMaintainers.setVisible(true);
            this.lblReviewers.setVisible(true);
            this.lblApprovers.setVisible(true);
            this.maintainers.setVisible(true);
            this.reviewers.setVisible(true);
            this.approvers.setVisible(true);

            // Without a revision, both revision rows are hidden, so such a model shows only the
            // three roles.
            if (version != null) {
                this.revision.setText(Integer.toString(version));
                this.lblRevision.setVisible(true);
                this.revision.setVisible(true);
            } else {
                this.lblRevision.setVisible(false);
                this.revision.setVisible(false);
            }
        }
    }
}
