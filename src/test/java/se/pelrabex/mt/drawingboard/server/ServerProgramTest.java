/*
 * Drives the running program through its Swing screens from the test thread. Screen changes are
 * posted as UIStateDriver transitions or button clicks, and every read of a component goes through
 * call onto the event thread. Setup writes a settings file into a temporary home that lists one
 * server backed by a folder, then fills that folder from example-repository. Each test checks its
 * result both on screen and in the per-model properties files the server writes there. All state
 * is static and shared: the frame, home and the repository folder. screen() always means the
 * content pane's first child, so the helpers work on whatever screen is current, and internals
 * such as the driver, the data source, the current page and the dashboard's lists are reached
 * through field by reflection.
 */
package se.pelrabex.mt.drawingboard.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.drawingboard.SwingLookup.await;
import static se.pelrabex.mt.drawingboard.SwingLookup.busy;
import static se.pelrabex.mt.drawingboard.SwingLookup.call;
import static se.pelrabex.mt.drawingboard.SwingLookup.field;
import static se.pelrabex.mt.drawingboard.SwingLookup.find;
import static se.pelrabex.mt.drawingboard.SwingLookup.text;

import galvovan.ApplicationProperties;
import galvovan.Main;
import galvovan.util.ConnectionLostDialog;
import galvovan.gui.StatusGroupCombo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.mt.drawingboard.DrawingBoard;
import se.pelrabex.mt.drawingboard.DrawingBoardToolbar;
import se.pelrabex.mt.drawingboard.MainFrame;
import se.pelrabex.mt.drawingboard.RevisionsDialog;
import se.pelrabex.mt.drawingboard.ServerSelectionPanel;
import se.pelrabex.mt.drawingboard.local.LocalDrawingBoard;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver.UIState;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.EditLockDialog;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.shell.modeling.impl.decorators.ActionDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.LiteActionDecorator;
import se.pelrabex.mt.shell.modeling.menu.AbstractContextMenu;
import se.pelrabex.mt.store.Model;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.buttons.UILinkButton;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.workflow.WorkflowTransitionPopup;

/** The server screens' jobs, in the program started as Main starts it with the example repository listed. */
class ServerProgramTest {

    /**
     * The key this server is listed under in the settings. After a successful sign-in the same
     * string comes back as the remembered defaultServer.
     */
    private static final String SERVER = "3f0e5a52-8c1e-4a8e-9a57-0c2f6c1d7e11";

    /**
     * JUnit makes one folder for this static field, shared by every test in the class; start
     * points user.home at it.
     */
    @TempDir
    static Path home;
    /**
     * The folder the server keeps its models in. copyTheExampleRepository rebuilds it before every
     * test.
     */
    private static Path repository;
    /**
     * Looked up once after the program shows it; every helper reads screens and windows from this
     * frame.
     */
    private static MainFrame frame;

    @BeforeAll
    static void start() throws Exception {
        // This must come before Main.main, so that the program reads and writes its settings under
        // the temporary home and not the real one.
        System.setProperty("user.home", home.toString());
        repository = home.resolve("repo");
        // The later showPrefix check reads settings.properties from this same folder, so this is
        // where the program keeps its settings.
        Path roaming = Files.createDirectories(home.resolve(".lite/1.0/roaming"));
        // Backslashes become slashes because Properties.load treats a backslash as an escape
        // character and would drop the separators of a Windows path. The language is fixed to en
        // because next() looks for the literal text "Next".
        Files.writeString(roaming.resolve("settings.properties"), "servers=" + SERVER + "|Example repository\nserver." + SERVER
                + ".folder=" + repository.toString().replace("\\", "/") + "\napplicationLanguage=en\n"
                + "user.email=anna@example.com\nuser.firstName=Anna\nuser.lastName=Berg\n");
        // The server folder must exist before the selection screen offers the server.
        copyTheExampleRepository();
        Main.main(new String[0]);
        // Polled rather than taken at once, since the frame may not be showing yet when main
        // returns.
        await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof MainFrame && f.isShowing()));
        frame = (MainFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MainFrame).findFirst().get();
        // Startup ends on server selection. Each test's @BeforeEach then signs in from there.
        await(() -> screen() instanceof ServerSelectionPanel);
    }

    /** The server reads its models from the folder at each call: each test starts on the example's. */
    @BeforeEach
    void toAFreshDashboard() throws Exception {
        // Discards anything the previous test wrote to the server folder.
        copyTheExampleRepository();
        Container old = screen();
        // From the dashboard, a Dashboard transition rebuilds it so the lists are read again. From
        // any other screen the test goes to the selection screen and signs in with Next.
        go(old instanceof LiteDashboard ? UIState.Dashboard : UIState.SelectServer);
        // This relies on every transition replacing the content pane's first child, so the old
        // reference is never seen again.
        await(() -> screen() != old);
        if (screen() instanceof ServerSelectionPanel) {
            // The offline box is unchecked at this point, so Next signs in to the listed server.
            next();
        }
        // A drafts list that is not yet empty, together with an enabled frame, marks the end of
        // loading. Without this wait, tests would read lists that are half filled.
        await(() -> screen() != old && screen() instanceof LiteDashboard && !titles("listDrafts").isEmpty() && frame.isEnabled());
    }

    @Test
    void theSelectionSwitchesTheLanguageSignsInRemembersTheServerOrWorksOfflineAndOneServerSignsInAtOnce() throws Exception {
        // Logging out leaves the program on a local store, as the next assertion checks.
        go(UIState.LogoutFromServer);
        await(() -> screen() instanceof ServerSelectionPanel);
        assertFalse(dataSource().getStore().isRemote());
        // The second combo box on the selection screen holds the languages. Index 1 gives the
        // label checked below, and index 0 is selected again before Next, because next() finds its
        // button by English text.
        JComboBox<?> languages = call(() -> find(screen(), JComboBox.class).get(1));
        SwingUtilities.invokeAndWait(() -> languages.setSelectedIndex(1));
        assertEquals("Arbeta offline", call(() -> find(screen(), JCheckBox.class).get(0).getText()));
        SwingUtilities.invokeAndWait(() -> languages.setSelectedIndex(0));
        next();
        await(() -> screen() instanceof LiteDashboard);
        assertTrue(dataSource().getStore().isRemote());
        // Signing in stores the server as defaultServer, so the next start skips the choice.
        assertEquals(SERVER, ApplicationProperties.getProperty("defaultServer"));

        go(UIState.SelectServer);
        await(() -> screen() instanceof ServerSelectionPanel);
        // Checking the first box (work offline) and pressing Next opens the local board instead of
        // the dashboard.
        call(() -> find(screen(), JCheckBox.class).get(0)).doClick();
        next();
        await(() -> screen() instanceof LocalDrawingBoard);
        assertFalse(dataSource().getStore().isRemote());

        // With local repositories switched off, SelectServer leads straight back to the signed-in
        // dashboard. Setting the property to null afterwards puts back the default for later
        // tests.
        ApplicationProperties.setProperty("localRepositoriesEnabled", "false");
        go(UIState.SelectServer);
        await(() -> screen() instanceof LiteDashboard && !titles("listDrafts").isEmpty());
        ApplicationProperties.setProperty("localRepositoriesEnabled", null);
    }

    @Test
    void theEightListsHoldTheUsersModelsAndASelectionShowsItsRoles() throws Exception {
        // These titles and counts come from the example repository's records as seen by the
        // signed-in user. The per-test reset keeps them the same in every test.
        assertEquals(List.of("Customer journey", "Order handling"), titles("listDrafts"));
        assertEquals(List.of("Supplier evaluation"), titles("listWaiting"));
        assertEquals(3, titles("listMaintenance").size());
        assertEquals(List.of("Complaints"), titles("listReview"));
        assertEquals(2, titles("listApprove").size());
        assertEquals(List.of("Order to delivery", "Organisation", "Product portfolio", "Supplier evaluation"), titles("listMeMaintainer"));
        assertEquals(List.of("Complaints", "Stakeholders"), titles("listMeReviewer"));
        assertEquals(List.of("New web shop", "Quality requirements", "Recruitment"), titles("listMeApprover"));
        JList<ModelReference> review = jlist("listReview");
        // The tooltip is read for a point 5 pixels inside the first cell, so the cell's bounds
        // must be known first.
        Rectangle cell = call(() -> review.getCellBounds(0, 0));
        assertEquals("Repository: Example repository", call(() -> review.getToolTipText(mouse(review, cell.x + 5, cell.y + 5, 0))));

        int organisation = titles("listMaintenance").indexOf("Organisation");
        SwingUtilities.invokeAndWait(() -> {
            review.setSelectedIndex(0);
            // Selecting a row in another list clears the first list's selection. Only one model is
            // selected across the lists at a time.
            jlist("listMaintenance").setSelectedIndex(organisation);
        });
        assertEquals(-1, call(review::getSelectedIndex));
        // The roles panel fills in after the selection, so the test waits for the model's title
        // and the names of its role holders.
        await(() -> labels().containsAll(List.of("Organisation", "Anna Berg", "Bo Dahl", "Carl Ek")));
    }

    @Test
    void aNewModelIsADraftOnTheServerOpenedOnABoard() throws Exception {
        // The new-model label acts on mouse release, so a MOUSE_RELEASED event is sent rather than
        // a click.
        call(() -> click(label(text("LiteDashboard.newModel"), null), MouseEvent.MOUSE_RELEASED));
        await(() -> menuItem("Process model") != null);
        call(() -> menuItem("Process model")).doClick();
        await(() -> screen() instanceof ServerDrawingBoard && "New draft".equals(boardTitle()));
        // The example's highest model number is 13 and the folder is reset before each test, so
        // the new draft is always record 14.
        assertTrue(Files.readString(repository.resolve("models/14.properties")).contains("type=PROCESS_MODEL"));
    }

    @Test
    void aModelOpensFromAListAndOneThatCannotLoadShowsTheError() throws Exception {
        // Replacing the model file with text that is not XML makes the model fail to load when it
        // is opened from its list.
        Files.writeString(repository.resolve("models/7.bmt"), "no model");
        row("listMaintenance", "Organisation", 2, false);
        await(() -> shown(UIPopup.class, JLabel.class).stream().anyMatch(l -> text("DrawingBoard.dashboard.errorOpenModel.title").equals(l.getText())));

        // After the error popup, a different model still opens, so the dashboard stays usable.
        row("listMeMaintainer", "Order to delivery", 2, false);
        await(() -> screen() instanceof ServerDrawingBoard && "Order to delivery".equals(boardTitle()));
    }

    @Test
    void draftsAreDeletedAndReloaded() throws Exception {
        // One click 5 pixels from the cell's right edge hits the row's remove button.
        row("listDrafts", "Customer journey", 1, true);
        await(() -> !titles("listDrafts").contains("Customer journey"));
        // Record 2 is the deleted draft; its file goes away with it.
        assertFalse(Files.exists(repository.resolve("models/2.properties")));

        // This record is written straight into the folder. It appears in the list only after the
        // reload label is clicked.
        Files.writeString(repository.resolve("models/30.properties"), "type=GENERAL_MODEL\ntitle=Elsewhere\nstate=DRAFT\nowner=anna\n");
        // The reload label has no text, so it is found by its tooltip.
        call(() -> click(label(null, text("LiteDashboard.reloadTooltip")), MouseEvent.MOUSE_RELEASED));
        await(() -> titles("listDrafts").contains("Elsewhere"));
    }

    @Test
    void anImportedDraftIsANewModelWhoseSymbolsStaySharedAndABrokenFileIsRefused() throws Exception {
        JLabel importer = call(() -> label(text("LiteDashboard.import"), null));
        // choose starts its watcher first, so the chooser the import opens is answered as soon as
        // it shows.
        choose(repository.resolve("models/13.bmt"));
        // Posted rather than run through call, so the test thread is not held while the modal
        // chooser is open.
        SwingUtilities.invokeLater(() -> click(importer, MouseEvent.MOUSE_CLICKED));
        // Model 13 is imported as a new draft and lands in the drafts list after the two drafts
        // already there.
        await(() -> titles("listDrafts").equals(List.of("Customer journey", "Order handling", "Stakeholders")));
        // An unclosed root element makes the file unreadable as XML, and the import reports
        // failure.
        choose(Files.writeString(home.resolve("broken.bmt"), "<modeling-tool-export>"));
        SwingUtilities.invokeLater(() -> click(importer, MouseEvent.MOUSE_CLICKED));
        await(() -> shown(UIPopup.class, JLabel.class).stream().anyMatch(l -> "Import failed".equals(l.getText())));

        open("listDrafts", "Stakeholders");
        // The value marks the symbol's home model. The imported copy is not the home (false),
        // while the model the symbol came from is (true).
        Map<MTModelHeader, Boolean> usedIn = vertex("Supplier").getSymbol().findParticipatesInModels();
        assertEquals(2, usedIn.size());
        assertFalse(usedIn.get(controller().getModel().getModelData()));
        assertTrue(usedIn.containsValue(true));
    }

    @Test
    void thePrefixSettingIsKeptAndTheHelpMenuHoldsTheDocumentsAndDialogs() throws Exception {
        // Settings opens a popup whose first checkbox turns the title prefix on or off.
        call(() -> click(label(null, text("LiteDashboard.settings")), MouseEvent.MOUSE_RELEASED));
        await(() -> !shown(UIPopup.class, JCheckBox.class).isEmpty());
        call(() -> shown(UIPopup.class, JCheckBox.class).get(0)).doClick();
        // The choice is written to the settings file at once, not only when the program exits.
        assertTrue(Files.readString(home.resolve(".lite/1.0/roaming/settings.properties")).contains("showPrefix=false"));
        go(UIState.Dashboard);
        // A fresh dashboard reads the setting back into its showPrefix field.
        await(() -> !((Boolean) field(screen(), LiteDashboard.class, "showPrefix")));
        // Restores the default so later dashboards show prefixes again.
        ApplicationProperties.setBoolean("showPrefix", true);

        call(() -> click(label(null, text("LiteDashboard.supportTooltip")), MouseEvent.MOUSE_RELEASED));
        // The support label's menu must hold all five entries, each looked up by its translated
        // text.
        await(() -> Stream.of("DrawingBoard.manual", "DrawingBoard.support", "ShortcutsDialog.title", "LicenseInfo.LicenseAgreement",
                "DrawingBoard.about").allMatch(key -> menuItem(text(key)) != null));
    }

    @Test
    void switchServerLeavesTheServerAndTheUserCardAndRenewalShow() throws Exception {
        // The user card shows first and last name as separate labels.
        assertTrue(labels().containsAll(List.of("Anna", "Berg")));
        Path settings = repository.resolve("server.properties");
        // Three days plus one hour, so that seconds spent in the test still leave three full days.
        // For example, 3 days 59 minutes later still reads "Renew within 3 days".
        Files.writeString(settings, Files.readString(settings).replaceAll("subscription.expires=.*",
                "subscription.expires=" + Instant.now().plus(Duration.ofDays(3).plusHours(1))));
        // Switch server leaves the remote store before the selection screen shows.
        call(() -> button(screen(), text("LiteDashboard.switchserver"))).doClick();
        await(() -> screen() instanceof ServerSelectionPanel);
        assertFalse(dataSource().getStore().isRemote());
        next();
        await(() -> screen() instanceof LiteDashboard && labels().contains("Renew within 3 days"));
    }

    @Test
    void anExpiredSubscriptionRefusesTheServerWithTheDialogToSwitchOrExit() throws Exception {
        Path settings = repository.resolve("server.properties");
        // Setting the expiry one day in the past makes the server refuse the sign-in.
        Files.writeString(settings, Files.readString(settings).replaceAll("subscription.expires=.*",
                "subscription.expires=" + Instant.now().minus(Duration.ofDays(1))));
        go(UIState.LogoutFromServer);
        await(() -> screen() instanceof ServerSelectionPanel);
        // A marker value, so the test can tell afterwards whether the refused server was stored.
        ApplicationProperties.setProperty("defaultServer", "none");
        next();
        await(() -> !shown(Window.class, JOptionPane.class).isEmpty());
        assertFalse(dataSource().getStore().isRemote());
        // The refused server is not remembered, and the selection stays.
        assertEquals("none", ApplicationProperties.getProperty("defaultServer"));
        // The refusal must not leave the selection screen busy, or the user could not pick again.
        assertTrue(call(() -> screen() instanceof ServerSelectionPanel && !busy()));
        // The refusal dialog offers a switch-server button; pressing it keeps the user on the
        // selection screen.
        call(() -> button(shown(Window.class, JOptionPane.class).get(0), text("LiteDashboard.switchserver"))).doClick();
        await(() -> screen() instanceof ServerSelectionPanel);
    }

    @Test
    void theBoardGoesToTheDashboardMakesDraftsSavesToAFileAndSwitchesTheUsersGroup() throws Exception {
        open("listMeMaintainer", "Order to delivery");
        assertTrue(labels().contains("Anna Berg"));
        // The group combo on the board lists the user's two permission groups. Selecting one sets
        // the data source's current group right away.
        StatusGroupCombo groups = call(() -> find(screen(), StatusGroupCombo.class).get(0));
        assertEquals(2, (int) call(groups::getItemCount));
        SwingUtilities.invokeAndWait(() -> groups.setSelectedIndex(1));
        assertEquals("Process owners", dataSource().getCurrentPermissionGroup().getTitle());

        // The help button's menu holds the about entry, as on the dashboard.
        call(() -> button(screen(), text("DrawingBoard.help"))).doClick();
        assertTrue(call(() -> menuItem(text("DrawingBoard.about")) != null));
        call(() -> button(screen(), text("DrawingBoard.send"))).doClick();
        // The watcher is started before the menu item, because the item opens a modal chooser.
        choose(home.resolve("copy.bmt"));
        JMenuItem save = call(() -> menuItem(text("ServerDrawingBoard.saveToFile")));
        SwingUtilities.invokeLater(save::doClick);
        await(() -> Files.exists(home.resolve("copy.bmt")) && read(home.resolve("copy.bmt")).contains("Order to delivery"));
        // A file that cannot be written leaves the board usable.
        call(() -> button(screen(), text("DrawingBoard.send"))).doClick();
        // This folder does not exist, so the save fails. The board still remembers the folder as
        // saveDir, and the busy state has to end.
        choose(home.resolve("removed/copy.bmt"));
        SwingUtilities.invokeLater(call(() -> menuItem(text("ServerDrawingBoard.saveToFile")))::doClick);
        await(() -> home.resolve("removed").toFile().equals(field(screen(), DrawingBoard.class, "saveDir")));
        await(() -> !busy());

        // Add draft offers model types; a project model becomes record 14 with its type stored.
        call(() -> button(screen(), text("ServerDrawingBoard.addDraft"))).doClick();
        call(() -> menuItem("Project model")).doClick();
        await(() -> "New draft".equals(boardTitle()) && "PROJECT_MODEL".equals(property(14, "type")));
        // The dashboard button leaves the board, and the new draft is listed.
        call(() -> button(screen(), text("DrawingBoard.dashboard"))).doClick();
        await(() -> screen() instanceof LiteDashboard && titles("listDrafts").contains("New draft"));
    }

    @Test
    void editsTheTitleAndTheTranslatedMarkReachTheServer() throws Exception {
        open("listMaintenance", "Product portfolio");
        MTStore store = ExtensionFramework.getStore();
        MTAttributeType description = store.getCurrentRepository().findAttributeTypes(vertex("Web order").getType()).get(0);
        call(() -> {
            // postActionEvent commits the title as Enter would; a plain setText is not saved.
            JTextField title = find(screen(), JTextField.class).get(0);
            title.setText("Portfolio");
            title.postActionEvent();
            // The first checkbox marks the model as translated. The server stores the current
            // language code under translated.
            find(screen(), JCheckBox.class).get(0).doClick();
            return null;
        });
        // Record 8 is the opened model.
        await(() -> "Portfolio".equals(property(8, "title")) && "en".equals(property(8, "translated")));
        call(() -> {
            // A symbol saved on its own, as the description editor saves it.
            MTCompleteSymbol symbol = vertex("Web order").getSymbol();
            // The description is the first attribute type of the vertex's type, written in the
            // store's current language.
            symbol.getAttribute(description).setData(store.getCurrentLanguage(), "Ordered on the web");
            symbol.save();
            return null;
        });
        go(UIState.Dashboard);
        await(() -> screen() instanceof LiteDashboard && titles("listMaintenance").contains("Portfolio"));
        // Reopening reads the model back from the server, so the final check proves both the title
        // and the description were stored.
        open("listMaintenance", "Portfolio");
        assertEquals("Ordered on the web",
                vertex("Web order").getSymbol().getAttribute(description).getData(store.getCurrentLanguage()));
    }

    @Test
    void theTitleIsReadOnlyWhereTheModelCannotBeWritten() throws Exception {
        Path record = repository.resolve("models/5.properties");
        // A lock held by another user on record 5 (the first model opened here) must make its
        // title field read-only. The next model, which has no lock, stays editable.
        Files.writeString(record, Files.readString(record) + "lockedBy=bo\n");
        open("listMeMaintainer", "Order to delivery");
        assertFalse(call(() -> find(screen(), JTextField.class).get(0).isEditable()));
        open("listMaintenance", "Product portfolio");
        assertTrue(call(() -> find(screen(), JTextField.class).get(0).isEditable()));
    }

    @Test
    void theWorkflowButtonMovesTheModelAsTheServerAllowsAndTheDashboardFollows() throws Exception {
        open("listDrafts", "Order handling");
        // Toolbar buttons are found by their HTML tooltip; the workflow button opens a popup of
        // allowed target states.
        call(() -> tool(text("ToolbarActions.maintenanceFlow"))).doClick();
        await(() -> link(text("WorkflowState.NEW")) != null);
        call(() -> link(text("WorkflowState.NEW"))).doClick();
        // Moving record 1 to NEW removes the workflow button, since nothing more is allowed from
        // that state.
        await(() -> "NEW".equals(property(1, "state")) && tool(text("ToolbarActions.maintenanceFlow")) == null);
        go(UIState.Dashboard);
        // The dashboard follows: the model leaves drafts for the waiting list.
        await(() -> screen() instanceof LiteDashboard && titles("listWaiting").contains("Order handling")
                && !titles("listDrafts").contains("Order handling"));
    }

    @Test
    void aNewRevisionLeavesTheWorkflowButtonEnabled() throws Exception {
        open("listMeMaintainer", "Order to delivery");
        AbstractButton workflow = call(() -> tool(text("ToolbarActions.maintenanceFlow")));
        workflow.doClick();
        await(() -> link(text("WorkflowState.UNDER_REVISION")) != null);
        call(() -> link(text("WorkflowState.UNDER_REVISION"))).doClick();
        // A new revision rebuilds the toolbar, so a different button instance must appear, and it
        // must be enabled.
        await(() -> "3".equals(property(5, "revision")) && tool(text("ToolbarActions.maintenanceFlow")) != null
                && tool(text("ToolbarActions.maintenanceFlow")) != workflow);
        assertTrue(call(() -> tool(text("ToolbarActions.maintenanceFlow")).isEnabled()));
        // The released revision stays as a locked earlier one that shares the symbols.
        Model model = (Model) controller().getModel().getModelData();
        List<MTRevisionInfo> revisions = model.findRevisions();
        // Revision 2 is the released one and stays locked. Revision 3 is the new editable one.
        assertEquals(List.of(1, 2, 3), revisions.stream().map(MTRevisionInfo::getRevision).collect(Collectors.toList()));
        assertTrue(revisions.get(1).isLocked() && !revisions.get(2).isLocked());
        Model released = (Model) ExtensionFramework.getStore().getModelStore().findModel(revisions.get(1).getID());
        assertFalse(released.getEditState().isEditable());
        // assertSame checks that both revisions hold the very same symbol instance, not copies.
        assertSame(released.getVertices().get(0).getSymbol(), model.getVertices().get(0).getSymbol());
    }

    @Test
    void theVersionHistoryOpensAnEarlierRevisionReadOnly() throws Exception {
        open("listMeMaintainer", "Order to delivery");
        AbstractButton versions = call(() -> tool(text("ToolbarActions.versions")));
        SwingUtilities.invokeLater(versions::doClick);
        await(() -> !shown(RevisionsDialog.class, JList.class).isEmpty());
        JList<?> revisions = call(() -> shown(RevisionsDialog.class, JList.class).get(0));
        // The dialog lists the model's two earlier revisions. Index 0 opens record 6, which has
        // three vertices and is shown read-only.
        assertEquals(2, (int) call(() -> revisions.getModel().getSize()));
        SwingUtilities.invokeAndWait(() -> revisions.setSelectedIndex(0));
        call(() -> shown(RevisionsDialog.class, AbstractButton.class).stream()
                .filter(b -> text("RevisionsDialog.open").equals(b.getText())).findFirst().get()).doClick();
        await(() -> controller() != null && controller().getModel().getModelData().getID() == 6);
        assertEquals(3, controller().getModel().getModelData().getVertices().size());
        assertFalse(controller().isEditable());
    }

    @Test
    void breakdownsAreMadeOnTheServerLinkedOpenedAndRemoved() throws Exception {
        open("listMaintenance", "Product portfolio");
        MTCompleteVertex order = vertex("Web order");
        // Menu entries are reached by their path. A vertex's new breakdown becomes record 14, a
        // draft whose breakdownOf is the symbol's UUID and which starts with that one vertex.
        click(menu(order).get("Breakdowns/New breakdown"));
        await(() -> "Web order".equals(boardTitle()) && order.getSymbol().getUUID().equals(property(14, "breakdownOf")));
        assertEquals("DRAFT", property(14, "state"));
        assertEquals(1, controller().getModel().getModelData().getVertices().size());

        open("listMaintenance", "Product portfolio");
        // Once linked, the breakdown is listed under its title with Open and Remove entries.
        click(menu(vertex("Web order")).get("Breakdowns/Web order/Open"));
        await(() -> "Web order".equals(boardTitle()));
        open("listMaintenance", "Product portfolio");
        click(menu(vertex("Web order")).get("Breakdowns/Web order/Remove"));
        // Removing the link leaves breakdownOf empty rather than deleting the key.
        await(() -> "".equals(property(14, "breakdownOf")));
        MTCompleteEdge edge = controller().getModel().getModelData().getEdges().get(0);
        // An edge's breakdown becomes record 15. Its title joins the two vertex titles with a
        // slash, and breakdownOf ends with the two symbols' UUIDs joined the same way.
        click(menu(edge).get("Breakdowns/New breakdown"));
        await(() -> "Web order/Invoice".equals(boardTitle()) && property(15, "breakdownOf").endsWith(
                edge.getFrom().getSymbol().getUUID() + "/" + edge.getTo().getSymbol().getUUID()));
    }

    @Test
    void aRevisionLockedSymbolIsRevisedAndItsUsedInListsItsModelsTheHomeMarked() throws Exception {
        DefaultModelingController controller = open("listMeMaintainer", "Order to delivery");
        MTCompleteVertex customer = vertex("Customer");
        // The map, turned into title to home flag: this model is the customer symbol's home, and
        // Stakeholders only uses it.
        assertEquals(Map.of("Order to delivery", true, "Stakeholders", false), customer.getSymbol().findParticipatesInModels()
                .entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getTitle(), Map.Entry::getValue)));
        // The decorator that edits locked symbols is taken from the model view's decorators.
        LiteActionDecorator bar = (LiteActionDecorator) call(() -> find(screen(), DefaultModelingView.class).get(0)).getViewDecorators().stream()
                .filter(d -> d instanceof LiteActionDecorator).findFirst().get();
        assertTrue(customer.getSymbol().isRevisionLocked());
        SwingUtilities.invokeAndWait(() -> bar.editLockedSymbol(customer));
        // A symbol used elsewhere asks for a new name in a popup that names the other models.
        await(() -> shown(ActionDecorator.RevisionTransitionPopup.class, JLabel.class).stream()
                .anyMatch(l -> l.getText().contains("Stakeholders")));
        call(() -> {
            shown(ActionDecorator.RevisionTransitionPopup.class, JTextField.class).get(0).setText("A new name");
            return button(shown(ActionDecorator.RevisionTransitionPopup.class, JLabel.class).get(0).getRootPane(), "OK");
        }).doClick();
        Path symbols = repository.resolve("symbols.properties");
        // After OK the symbol is unlocked and its new name reaches symbols.properties.
        await(() -> !customer.getSymbol().isRevisionLocked() && read(symbols).contains("=A new name"));
        MTCompleteVertex receive = vertex("Receive order");
        // This symbol is unlocked without any popup being answered.
        SwingUtilities.invokeAndWait(() -> bar.editLockedSymbol(receive));
        await(() -> !receive.getSymbol().isRevisionLocked());

        // The Used in submenu lists the other models. Opening one from there shows it read-only.
        click(menu(customer).get("Used in/Stakeholders"));
        await(() -> "Stakeholders".equals(boardTitle()));
        assertFalse(controller().isEditable());
    }

    @Test
    void theModelMenuLocksTheModelAndSubscribesOnTheServer() throws Exception {
        open("listMaintenance", "Product portfolio");
        // With no items given, menu() returns the model menu.
        Action lock = menu().get(text("ToolbarActions.lockModel"));
        SwingUtilities.invokeLater(() -> lock.actionPerformed(null));
        await(() -> dialogButton(text("EditLockDialog.lock")) != null);
        call(() -> dialogButton(text("EditLockDialog.lock"))).doClick();
        // The lock dialog writes the signed-in user's id to lockedBy; unlocking removes the key,
        // so property returns null.
        await(() -> "anna".equals(property(8, "lockedBy")) && dialogButton(text("EditLockDialog.unlock")) != null);
        call(() -> dialogButton(text("EditLockDialog.unlock"))).doClick();
        await(() -> property(8, "lockedBy") == null);
        call(() -> dialogButton(text("EditLockDialog.close"))).doClick();

        // Subscribing asks in a popup. Checking its box and pressing OK adds the user to
        // subscribers.
        click(menu().get(text("LiteSubscriberAction.subscribe")));
        await(() -> !shown(UIPopup.class, JCheckBox.class).isEmpty());
        call(() -> {
            shown(UIPopup.class, JCheckBox.class).get(0).doClick();
            return button(shown(UIPopup.class, JCheckBox.class).get(0).getRootPane(), "OK");
        }).doClick();
        await(() -> "anna".equals(property(8, "subscribers")));
    }

    private static DefaultModelingController open(String list, String title) {
        // Only leaves the board when needed, then waits until the dashboard's lists are filled and
        // the frame takes input.
        if (!(screen() instanceof LiteDashboard)) {
            go(UIState.Dashboard);
            await(() -> screen() instanceof LiteDashboard && !titles(list).isEmpty() && frame.isEnabled());
        }
        // A double click 30 pixels into the row opens the model.
        row(list, title, 2, false);
        // Waits for the controller too, since the board's title can show before the page is set.
        await(() -> screen() instanceof ServerDrawingBoard && title.equals(boardTitle()) && controller() != null);
        return controller();
    }

    private static DefaultModelingController controller() {
        return call(() -> {
            // Both fields are read by reflection. Before a page exists this returns null, and the
            // awaits treat that as not ready.
            ModelingPage page = field(screen(), DrawingBoard.class, "currentPage");
            return page == null ? null : field(page, ModelingPage.class, "controller");
        });
    }

    private static MTCompleteVertex vertex(String title) {
        // The first vertex whose symbol has this title, or null when no vertex matches.
        return controller().getModel().getModelData().getVertices().stream()
                .filter(v -> title.equals(v.getSymbol().getTitle())).findFirst().orElse(null);
    }

    /** The entries of the items' menu by path ("Breakdowns/New breakdown"); none: the model menu. */
    private static Map<String, Action> menu(Object... items) {
        // Insertion order follows the menu. An entry at the same path as an earlier one replaces
        // it.
        Map<String, Action> entries = new LinkedHashMap<>();
        call(() -> {
            DefaultModelingController controller = controller();
            // The menu is built from the selection, so the items are split into vertices and
            // edges. With no items the selection is empty.
            controller.getSelectionModel().setSelection(Stream.of(items).filter(i -> i instanceof MTCompleteVertex)
                    .map(i -> (MTCompleteVertex) i).collect(Collectors.toList()), Stream.of(items)
                    .filter(i -> i instanceof MTCompleteEdge).map(i -> (MTCompleteEdge) i).collect(Collectors.toList()));
            // The point is where the menu would show. The actions are built on the event thread
            // through call.
            collect("", AbstractContextMenu.create(controller.getSelectionModel().getSelection())
                    .createModelingActions(controller, new Point(10, 10)), entries);
            return null;
        });
        return entries;
    }

    /**
     * Walks the action tree depth first. A group named Breakdowns with a child New breakdown
     * yields both "Breakdowns" and "Breakdowns/New breakdown".
     */
    private static void collect(String path, List<ModelingAction> actions, Map<String, Action> entries) {
        for (ModelingAction action : actions) {
            Object name = action.getSwingAction().getValue(Action.NAME);
            entries.put(path + name, action.getSwingAction());
            if (action instanceof ModelingActionGroup) {
                // A group without a name adds its children at the group's own level.
                collect(name == null ? path : path + name + "/", ((ModelingActionGroup) action).getChildren(), entries);
            }
        }
    }

    private static void click(Action action) {
        // Posted rather than run at once, because many of these actions open modal dialogs that
        // would hold the caller.
        SwingUtilities.invokeLater(() -> action.actionPerformed(null));
    }

    private static String property(long model, String key) {
        // Read fresh from the model's record on every call, so awaits see what the server has just
        // written.
        Properties values = new Properties();
        try (Reader in = Files.newBufferedReader(repository.resolve("models/" + model + ".properties"))) {
            values.load(in);
        } catch (IOException ex) {
            // A missing or unreadable record gives null, which the awaits treat as not yet
            // written. A missing key also gives null.
            return null;
        }
        return values.getProperty(key);
    }

    /** The showing button of the modelling toolbar with the tooltip. */
    private static AbstractButton tool(String tooltip) {
        // Toolbar tooltips are HTML, so the text is matched between a closing and an opening tag
        // bracket. String.valueOf turns a missing tooltip into "null", which never matches.
        return find(screen(), AbstractButton.class).stream().filter(b -> b.isShowing()
                && String.valueOf(b.getToolTipText()).contains(">" + tooltip + "<")).findFirst().orElse(null);
    }

    /**
     * Only links in a showing workflow popup count, so null means the popup is not open yet.
     */
    private static UILinkButton link(String text) {
        return shown(WorkflowTransitionPopup.class, UILinkButton.class).stream().filter(b -> text.equals(b.getText()))
                .findFirst().orElse(null);
    }

    private static AbstractButton dialogButton(String text) {
        // Null while no lock dialog shows or it lacks the button, which the lock test polls for.
        return shown(EditLockDialog.class, AbstractButton.class).stream().filter(b -> text.equals(b.getText()))
                .findFirst().orElse(null);
    }

    private static void copyTheExampleRepository() throws Exception {
        // The tree is removed first, so the copies below never meet an existing file.
        FileUtil.deltree(repository.toFile());
        // Only the models folder is created, so the example's files must sit at its top level or
        // in models. The path is relative to the working directory.
        Files.createDirectories(repository.resolve("models"));
        try (Stream<Path> files = Files.walk(Paths.get("example-repository"))) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Files.copy(file, repository.resolve(Paths.get("example-repository").relativize(file).toString()));
            }
        }
    }

    private static Container screen() {
        // Null while the content pane is empty between screens.
        return call(() -> frame.getContentPane().getComponentCount() == 0 ? null : (Container) frame.getContentPane().getComponent(0));
    }

    private static void go(UIState state) {
        // Posted, so the caller must await the new screen.
        SwingUtilities.invokeLater(() -> driver().transition(state));
    }

    private static void next() {
        // Found by literal English text, so the selection screen must be in English when this is
        // called.
        call(() -> button(screen(), "Next")).doClick();
    }

    private static UIStateDriver driver() {
        // A null target reads the static uiState field that ConnectionLostDialog holds.
        return field(null, ConnectionLostDialog.class, "uiState");
    }

    private static ServerDrawingBoardDataSource dataSource() {
        // The data source tells whether the store is local or remote and which permission group is
        // current.
        return field(driver(), UIStateDriver.class, "dataSource");
    }

    private static List<String> titles(String list) {
        // The list is taken from the dashboard field of that name, so the names passed in must
        // match its fields.
        return call(() -> ((UIDashboardEditableList<ModelReference>) field(screen(), LiteDashboard.class, list)).getElements()
                .stream().map(ModelReference::getTitle).collect(Collectors.toList()));
    }

    private static JList<ModelReference> jlist(String list) {
        // The JList is the first one inside the dashboard's list component.
        return call(() -> find((Container) field(screen(), LiteDashboard.class, list), JList.class).get(0));
    }

    private static List<String> labels() {
        // HTML tags are removed, so "<html><b>Orders</b></html>" compares as "Orders". Only
        // visible labels count.
        return call(() -> find(screen(), JLabel.class).stream().filter(Component::isVisible)
                .map(l -> String.valueOf(l.getText()).replaceAll("<[^>]+>", "")).collect(Collectors.toList()));
    }

    /** Clicks the row: twice on its text, or once on its action or on its remove button. */
    private static void row(String list, String title, int count, boolean remove) {
        JList<ModelReference> rows = jlist(list);
        int index = titles(list).indexOf(title);
        call(() -> {
            Rectangle cell = rows.getCellBounds(index, index);
            // A double click lands 30 pixels from the left, on the row's text. A remove click
            // lands 5 pixels from the right edge, and any other single click 30 pixels from it.
            int x = count == 2 ? cell.x + 30 : remove ? cell.x + cell.width - 5 : cell.x + cell.width - 30;
            // The event goes straight to the list, so no real mouse or focus is needed.
            rows.dispatchEvent(mouse(rows, x, cell.y + 5, count));
            return null;
        });
    }

    private static String boardTitle() {
        // The title the board shows in its toolbar.
        return find(screen(), DrawingBoardToolbar.class).get(0).getTitle();
    }

    private static JLabel label(String text, String tooltip) {
        // Matches on text when it is given, otherwise on tooltip. It throws when no label matches.
        return find(screen(), JLabel.class).stream().filter(l -> text != null ? text.equals(l.getText())
                : tooltip.equals(l.getToolTipText())).findFirst().get();
    }

    private static Object click(JLabel label, int id) {
        // The label is clicked 5 pixels in from its top left corner.
        label.dispatchEvent(mouse(label, 5, 5, 1, id));
        // Returns null so that it can be used as the body of call.
        return null;
    }

    private static String read(Path file) {
        return call(() -> Files.readString(file));
    }

    /** The showing components of the type in the showing windows of the kind. */
    private static <T extends Component> List<T> shown(Class<?> window, Class<T> type) {
        // Both the window and the component must be showing, so hidden leftovers of closed popups
        // are skipped.
        return Arrays.stream(Window.getWindows()).filter(w -> window.isInstance(w) && w.isShowing())
                .flatMap(w -> find(w, type).stream()).filter(Component::isShowing).collect(Collectors.toList());
    }

    private static JMenuItem menuItem(String text) {
        // Menus show in their own windows, so every showing window is searched.
        return shown(Window.class, JMenuItem.class).stream().filter(item -> text.equals(item.getText())).findFirst().orElse(null);
    }

    private static MouseEvent mouse(Component on, int x, int y, int count, int... id) {
        // The event id defaults to MOUSE_CLICKED when none is given. It is always a left-button
        // event with no modifier keys.
        return new MouseEvent(on, id.length > 0 ? id[0] : MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y,
                count, false, MouseEvent.BUTTON1);
    }

    private static AbstractButton button(Container root, String text) {
        // Throws when no button has this text, which makes the test fail at once.
        return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /** Approves the file in the next file chooser that shows. */
    private static void choose(Path file) {
        // A separate thread, because the chooser is modal and holds the event thread's caller
        // until it closes. The approval is then posted back onto the event thread.
        new Thread(() -> {
            // Polls until a chooser shows in any window, so it can be started before the action
            // that opens the chooser.
            await(() -> !shown(Window.class, JFileChooser.class).isEmpty());
            JFileChooser chooser = call(() -> shown(Window.class, JFileChooser.class).get(0));
            SwingUtilities.invokeLater(() -> {
                chooser.setSelectedFile(file.toFile());
                chooser.approveSelection();
            });
        }).start();
    }
}
