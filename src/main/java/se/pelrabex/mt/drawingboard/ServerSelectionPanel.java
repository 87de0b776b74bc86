/*
 * Shows a centred card where the signed-in user picks a server and a UI language, or chooses
 * offline work, before moving on. With exactly one server and no local repository, the constructor
 * skips the card and logs in at once. Otherwise initForServer builds the card, and the Next button
 * calls openLocally or openServer depending on the offline check box. openServer runs the login
 * through WorkChain and keeps the shell busy until the callback. On success it stores the chosen
 * server as the default unless it is the training server, then moves the UIStateDriver to the
 * dashboard.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.ApplicationLanguageIcon;
import galvovan.language.LanguageManager;
import galvovan.language.LanguageManager.ApplicationLanguage;
import galvovan.util.ConnectionLostDialog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.auth.ui.GaussianFilter;
import se.pelrabex.auth.ui.GraphicsUtil;
import se.pelrabex.extensions.auth.UserAvatar;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.drawingboard.server.ServerDrawingBoardDataSource;
import se.pelrabex.mt.drawingboard.uistate.DisposablePanel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.buttons.UILinkButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;

public class ServerSelectionPanel extends JPanel implements DisposablePanel {

    private final Shell shell;
    private final List<se.pelrabex.extensions.auth.Server> servers;
    private final ServerDrawingBoardDataSource dataSource;
    private final UIStateDriver uiStateDriver;
    private final se.pelrabex.extensions.auth.AuthService authenticationService;

    private final JComboBox<se.pelrabex.extensions.auth.Server> serverSelector;
    private final JComboBox<ApplicationLanguage> languageSelector;
    private final JCheckBox workOffline;
    private final UILinkButton next;

    private final JFrame frame;
    private ResourceBundle langBundle;

    public ServerSelectionPanel(final JFrame frame, final Shell shell,
                                final List<se.pelrabex.extensions.auth.Server> servers,
                                final ServerDrawingBoardDataSource serverSource,
                                final se.pelrabex.extensions.auth.AuthService authenticationService,
                                final boolean isLocalRepositoryEnabled, final UIStateDriver uiStateDriver) {
        super();
        Objects.requireNonNull(shell);
        Objects.requireNonNull(servers);
        Objects.requireNonNull(serverSource);
        Objects.requireNonNull(authenticationService);
        Objects.requireNonNull(uiStateDriver);
        Objects.requireNonNull(frame);

        this.frame = frame;
        this.shell = shell;
        // A copy, so the in-place sort in initForServer never reorders the caller's list.
        this.servers = new ArrayList<>(servers);
        this.dataSource = serverSource;
        this.authenticationService = authenticationService;
        this.uiStateDriver = uiStateDriver;

        this.serverSelector = new JComboBox<>();
        this.languageSelector = new JComboBox<>();
        // The bundle is read once here; setLanguage reloads it and relabels only the check box and
        // the Next button built from it below.
        this.langBundle = LanguageManager.getInstance().getLanguageBundle();
        this.workOffline = new JCheckBox(this.langBundle.getString("LiteDashboard.workOffline"));
        this.next = new UILinkButton(this.langBundle.getString("Next"));

        // On this path no component is added and serverSelector keeps its empty default model, so
        // getSelectedServer falls back to servers.get(0), the only server.
        if (servers.size() == 1 && !isLocalRepositoryEnabled) {
            // Only one server and no local repository: skip the selector.
            openServer();
        } else {
            initForServer(isLocalRepositoryEnabled);
        }
    }

    /**
     * The transition is queued on the event thread rather than run directly, so the Next action
     * listener returns before the state changes.
     */
    private void openLocally() {
        SwingUtilities.invokeLater(() -> uiStateDriver.transition(UIStateDriver.UIState.LocalDrawing));
    }

    /**
     * The server is set on the data source before login, because login uses it. The busy state
     * set here is cleared only in the send callback.
     */
    private void openServer() {
        // The server is read before the work starts, so changing the selector while the login runs
        // does not affect this attempt.
        final se.pelrabex.extensions.auth.Server selectedServer = getSelectedServer();
        this.shell.setBusy(true);
        WorkChain.start().make(() -> {
            this.dataSource.setServer(selectedServer);
            return this.dataSource.login();
        }).send((result, err) -> {
            // A failed login stays here and shows the error, with the choice to switch server or
            // exit.
            if (err.isPresent()) {
                this.shell.setBusy(false);
                // Busy is cleared before the dialog, and nothing else changes, so the card stays
                // usable after the dialog closes.
                ConnectionLostDialog.showDialog(err.get().getCause());
                return;
            }
            // The training server is never written as defaultServer; any other choice overwrites
            // the stored value and is persisted at once. UUID.fromString throws if the ID is not
            // in UUID form.
            if (selectedServer != null
                    && !Services.TRAINING_SERVER_UUID.equals(UUID.fromString(selectedServer.getID()))) {
                galvovan.ApplicationProperties.setProperty("defaultServer", selectedServer.getID());
                galvovan.ApplicationProperties.storeProperties();
            }
            // Busy is cleared only after the transition, so the shell stays busy until the
            // dashboard has been requested.
            uiStateDriver.transition(UIStateDriver.UIState.Dashboard);
            this.shell.setBusy(false);
        }).done();
    }

    private void showErrorAndExit() {
        frame.setVisible(false);
        uiStateDriver.transition(UIStateDriver.UIState.Exit);
    }

    private void initForServer(final boolean isLocalRepositoryEnabled) {
        // One centred column 395 px wide holds the content card in cell 0 0.
        setLayout(new MigLayout("align center center", "[395, fill]", "[fill]"));
        final JPanel contentPanel = new JPanel() {
            @Override
            protected void paintComponent(final Graphics g) {
                // The rounded background is first painted into an off-screen ARGB image, whose
                // alpha shape becomes the shadow's silhouette.
                final BufferedImage componentImg = new BufferedImage(getWidth(), getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                final Graphics2D componentGraphics = componentImg.createGraphics();
                paintRoundedBackground(componentGraphics);
                componentGraphics.dispose();

                // applyShadow returns an image 2 × 5 px larger on each axis, with the silhouette
                // inset by 5. Drawing it at (-5, -5) puts the silhouette exactly under the card,
                // and the 5 px margin lets the blur spread past every edge.
                final int shadowSize = 5;
                final int shadowOffsetX = -5;
                final int shadowOffsetY = -5;

                final Graphics2D g2 = (Graphics2D) g;

                // The clip is widened by the shadow margin so the spread is not cut off. For
                // example, a clip of (0, 0, 395, 300) becomes (-5, -5, 405, 310). The original
                // clip is restored at the end.
                final Rectangle clip = g2.getClipBounds();
                final Shape clipRestore = g2.getClip();
                g2.setClip(clip.x + shadowOffsetX, clip.y + shadowOffsetY, clip.width + 2 * shadowSize,
                        clip.height + 2 * shadowSize);

                final BufferedImage img = applyShadow(shadowSize, componentImg, getGraphicsConfiguration());
                g2.drawImage(img, shadowOffsetX, shadowOffsetY, this);

                // The background is painted again on top, so the card itself is not darkened by
                // its own shadow.
                paintRoundedBackground(g2);
                g2.setClip(clipRestore);
            }

            private void paintRoundedBackground(Graphics2D g2) {
                g2.setPaint(getBackground());
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 5, 5);
            }
        };

        add(contentPanel, "cell 0 0");

        // Displayed under the avatar as first and last name joined by one space.
        final String userName = authenticationService.getUserIdentity().getFirstName() + " " +
                authenticationService.getUserIdentity().getLastName();

        final Icon avatar = authenticationService.getUserAvatar().icon(
                UserAvatar.AvatarSize.SIZE_64);
        final JLabel avatarLabel = new JLabel();
        avatarLabel.setText(userName);
        avatarLabel.setIcon(avatar);
        avatarLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        avatarLabel.setVerticalTextPosition(SwingConstants.BOTTOM);

        // The sort is case-insensitive, so the preselected index 0 is the alphabetically first
        // server. At least one server is needed, because setSelectedIndex(0) throws on an empty
        // model.
        servers.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        final ComboBoxModel<se.pelrabex.extensions.auth.Server> serverSelectorModel = new DefaultComboBoxModel<>(
                servers.toArray(new se.pelrabex.extensions.auth.Server[0]));
        serverSelector.setModel(serverSelectorModel);
        serverSelector.setSelectedIndex(0);
        serverSelector.setRenderer(new UIComboBoxRenderer() {
            @Override
            public void updateRendererComponent(final JLabel label, Object value) {
                final se.pelrabex.extensions.auth.Server server = (se.pelrabex.extensions.auth.Server) value;
                label.setText(server.getName());
                label.setIcon(new HiDpiIcon("icon:t24/server_cloud.png"));
            }
        });

        final ApplicationLanguage[] languages = LanguageManager.getInstance().getInstalledLanguages();
        final ComboBoxModel<ApplicationLanguage> languageSelectorModel = new DefaultComboBoxModel<>(languages);

        languageSelector.setModel(languageSelectorModel);
        // The current language is selected before the action listener is added below, so this
        // initial selection does not call setLanguage.
        languageSelector.setSelectedItem(LanguageManager.getInstance().getCurrentLanguage());

        languageSelector.setRenderer(new UIComboBoxRenderer() {

            @Override
            public void updateRendererComponent(final JLabel label, Object value) {
                final ApplicationLanguage language = (ApplicationLanguage) value;
                label.setText(language.getRepresentative());
                // The icon is taken from the locale of the language, at size 24.
                final MTLocale locale = ApplicationLanguageIcon.create(language).getLocale();
                final URL iconURL = locale.getIconURL(24);
                final Icon icon = new HiDpiIcon(iconURL);
                label.setIcon(icon);
            }
        });

        languageSelector.addActionListener(
                evt -> setLanguage((ApplicationLanguage) languageSelector.getSelectedItem()));

        // Offline mode only disables the selector; Next reads the check box itself to decide which
        // path to take.
        workOffline.addItemListener(
                evt -> serverSelector.setEnabled(!workOffline.isSelected()));

        // Two growing columns. The row gaps are 50 px before the avatar, 75 px before the server
        // selector, the default before the language selector, and 100 px before the button row.
        contentPanel.setLayout(new MigLayout("", "[grow][grow]", "50[]75[][]100[]"));

        next.addActionListener(evt -> {
            if (workOffline.isSelected()) {
                openLocally();
            } else {
                openServer();
            }
        });

        next.setBorder(new EmptyBorder(4, 0, 4, 0));

        contentPanel.add(avatarLabel, "cell 0 0, center, span 2");

        contentPanel.add(serverSelector, "cell 0 1, w 250!, center, span 2");
        contentPanel.add(languageSelector, "cell 0 2, w 250!, center, span 2");

        // Without a local repository the check box is never shown, so it stays unselected and Next
        // always calls openServer.
        if (isLocalRepositoryEnabled) {
            contentPanel.add(workOffline, "cell 0 3");
        }

        contentPanel.add(next, "cell 1 3, align right");
    }

    /**
     * A null selection (the empty model on the direct-login path) falls back to the first server;
     * an empty list would make servers.get(0) throw.
     */
    private se.pelrabex.extensions.auth.Server getSelectedServer() {
        if (serverSelector.getSelectedItem() instanceof se.pelrabex.extensions.auth.Server) {
            return (se.pelrabex.extensions.auth.Server) serverSelector.getSelectedItem();
        }

        return servers.get(0);
    }

    @Override
    public CompletableFuture<Boolean> disposePanel() {
        return CompletableFuture.completedFuture(true);
    }

    /**
     * Changes the application-wide current language through LanguageManager. Only the two texts
     * taken from the bundle are relabelled; the avatar label and the selector entries keep their
     * values.
     */
    private void setLanguage(final ApplicationLanguage language) {
        LanguageManager.getInstance().setCurrentLanguage(language);
        langBundle = LanguageManager.getInstance().getLanguageBundle();
        workOffline.setText(langBundle.getString("LiteDashboard.workOffline"));
        next.setText(langBundle.getString("Next"));
    }

    /**
     * Copies the blurred shadow from generateShadow into a compatible image of the enlarged size,
     * drawn at the origin.
     */
    private static BufferedImage applyShadow(int shadowSize, final BufferedImage source, GraphicsConfiguration configuration) {
        final BufferedImage result = GraphicsUtil
                .createCompatibleImage(configuration, source, source.getWidth() + shadowSize * 2, source.getHeight() + shadowSize * 2);

        final Graphics2D g2d = result.createGraphics();
        g2d.drawImage(generateShadow(shadowSize, source, configuration), 0, 0, null);
        g2d.dispose();

        return result;
    }

    private static BufferedImage generateShadow(final int shadowSize, final BufferedImage source, GraphicsConfiguration configuration) {
        final int width = source.getWidth() + shadowSize * 2;
        final int height = source.getHeight() + shadowSize * 2;

        final BufferedImage imgMask = GraphicsUtil.createCompatibleImage(configuration, width, height);

        final Graphics2D g2 = imgMask.createGraphics();
        GraphicsUtil.applyRenderingHints(g2);

        // Centres the source in the enlarged mask, so the offset equals shadowSize. For example, a
        // 395 px card in a 405 px mask gives x = round(10 / 2) = 5.
        final int x = Math.round((width - source.getWidth()) / 2.0f);
        final int y = Math.round((height - source.getHeight()) / 2.0f);

        g2.drawImage(source, x, y, null);
        g2.dispose();

        return generateBlur(shadowSize, imgMask, configuration);
    }

    private static BufferedImage generateBlur(int shadowSize, final BufferedImage imgSource, GraphicsConfiguration configuration) {
        // The filter is built with twice the shadow size, which is 10 for the card's size of 5.
        final GaussianFilter filter = new GaussianFilter(shadowSize * 2);

        final int imgWidth = imgSource.getWidth();
        final int imgHeight = imgSource.getHeight();

        BufferedImage imgBlur = GraphicsUtil.createCompatibleImage(configuration, imgWidth, imgHeight);

        Graphics2D g2 = imgBlur.createGraphics();
        GraphicsUtil.applyRenderingHints(g2);
        g2.drawImage(imgSource, 0, 0, null);
        // SRC_IN keeps only the pixels where the mask has alpha and turns them black at 20 % of
        // their alpha, so the transparent margin and corners stay clear.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, .2f));
        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, imgSource.getWidth(), imgSource.getHeight());
        g2.dispose();

        // With a null destination the filter returns a new image, which replaces the unblurred
        // one.
        imgBlur = filter.filter(imgBlur, null);

        return imgBlur;
    }
}
