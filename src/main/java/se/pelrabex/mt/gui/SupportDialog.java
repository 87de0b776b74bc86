/*
 * Support dialog showing contact rows, a web-form link and a screenshare link, plus read-only
 * fields with the log file, settings folder and plugin folder paths beside buttons that open them.
 * The constructor first builds every widget with default texts in initComponents and then
 * overwrites those texts, mostly from the resource bundle, so the bundle must hold every key read
 * there. Clicking the web-form link adds the user's name, phone, email and product version as
 * query parameters to the bundle's web-form address and opens the result in the desktop browser.
 * Each handler catches its checked exceptions and logs them at SEVERE; none reports the failure in
 * the dialog.
 */
package se.pelrabex.mt.gui;

import galvovan.logg.LogFileManager;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class SupportDialog extends UIDialog {

    /**
     * Source of the visible texts and of both link addresses; the addresses are read again from it
     * on each click.
     */
    private final ResourceBundle resourceBundle;
    private final Services services;

    /**
     * Both data folders come from system properties. new File throws NullPointerException when a
     * property is absent, so both properties must be set before the dialog is constructed, since
     * field initializers run before the constructor body.
     */
    private final File local = new File(System.getProperty("2c8.appdata.local"));
    private final File roaming = new File(System.getProperty("2c8.appdata.roaming"));
    /**
     * Log path shown in the log field and opened by the log button.
     */
    private final Path logfile = LogFileManager.getLogFile();
    /**
     * The plugin folder is the ext subfolder of the local data folder, shown in the extensions
     * field and opened by the plugin button.
     */
    private final File pluginFolder = new File(local,"ext");

    public SupportDialog(Frame parent, boolean modal, Services services, ResourceBundle resourceBundle) {
        super(parent, modal);
        this.resourceBundle = resourceBundle;
        this.services = services;
        // Must run first: it creates every component, and the text assignments below replace the
        // defaults it set.
        initComponents();

        setTitle(resourceBundle.getString("support.title"));

        // Each path field mirrors what its neighbouring button opens: settings shows the roaming
        // folder, log shows the log file, and extensions shows the plugin folder.
        textFieldSettings.setText(roaming.getAbsolutePath());

        emailInfoLabel.setText("support@helpdesk.example");
        emailLabel.setText(resourceBundle.getString("support.email"));

        textFieldLog.setText(logfile.toAbsolutePath().toString());

        openPelrabexButton.setText(resourceBundle.getString("support.open.2conciliate.folder"));
        openPluginButton.setText(resourceBundle.getString("support.open.plugin.folder"));
        phoneInfoLabel.setText("+00 (0)00 00 00 01");
        phoneLabel.setText(resourceBundle.getString("support.phone"));
        textFieldExtensions.setText(pluginFolder.getAbsolutePath());
        sendLogFileButton.setText(resourceBundle.getString("support.sendlogfile"));

        supportInfoTitel.setText(resourceBundle.getString("support.subheading1"));
        stuffWeMightNeedTitel.setText(resourceBundle.getString("support.subheading2"));
        // The label is HTML whose href and text both come from the bundle. A JLabel does not
        // follow links, so the href only affects display; clicks go to webInfoLabelMouseReleased,
        // which builds its own URL with user details.
        webInfoLabel.setText("<html><a href=\""+resourceBundle.getString("support.webform.adress")+"\">"+resourceBundle.getString("support.webform.text")+"</a></html>");
        webLabel.setText(resourceBundle.getString("support.webform"));
        // The hand cursor is the only cue that the label is clickable.
        webInfoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        screenshareLabel.setText(resourceBundle.getString("support.screenshare.title"));
        // Same HTML pattern as the web-form label; the click handler re-reads the address from the
        // bundle rather than parsing this markup.
        screenshareLink.setText("<html><a href=\""+resourceBundle.getString("support.screenshare.adress")+"\">"+resourceBundle.getString("support.screenshare.text")+"</a></html>");
        screenshareLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }


    /**
     * Creates the widgets with default texts, attaches their listeners and lays them out with
     * GroupLayout: a heading, label/value rows for contact details, a second heading, button/path
     * rows, and a spacer label at the bottom.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        emailLabel = new javax.swing.JLabel();
        emailInfoLabel = new javax.swing.JLabel();
        supportInfoTitel = new javax.swing.JLabel();
        phoneLabel = new javax.swing.JLabel();
        phoneInfoLabel = new javax.swing.JLabel();
        webLabel = new javax.swing.JLabel();
        webInfoLabel = new javax.swing.JLabel();
        stuffWeMightNeedTitel = new javax.swing.JLabel();
        sendLogFileButton = new javax.swing.JButton();
        openPelrabexButton = new javax.swing.JButton();
        openPluginButton = new javax.swing.JButton();
        spaceLabel = new javax.swing.JLabel();
        textFieldLog = new javax.swing.JTextField();
        textFieldSettings = new javax.swing.JTextField();
        textFieldExtensions = new javax.swing.JTextField();
        screenshareLabel = new javax.swing.JLabel();
        screenshareLink = new javax.swing.JLabel();

        // Closing the window disposes the dialog instead of only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        emailLabel.setText("Email:");

        emailInfoLabel.setText("support@helpdesk.example");

        // Both headings use a bold 12-point Tahoma font; the style value 1 is Font.BOLD.
        supportInfoTitel.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        supportInfoTitel.setText("Contact 2conciliate software support");

        phoneLabel.setText("Phone:");

        phoneInfoLabel.setText("+00 (0)000 00 00 02");

        webLabel.setText("Webform:");

        webInfoLabel.setText("<html><a href=\"http://helpdesk.example/supportform\">support web form</a></html>");
        // The web-form label reacts to mouse release, whereas the screenshare label below reacts
        // to a full click.
        webInfoLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                webInfoLabelMouseReleased(evt);
            }
        });

        stuffWeMightNeedTitel.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        stuffWeMightNeedTitel.setText("Support may ask for the following things");

        sendLogFileButton.setText("Send log file");
        // Each button forwards to a private handler further down that opens its path through
        // java.awt.Desktop.
        sendLogFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendLogFileButtonActionPerformed(evt);
            }
        });

        openPelrabexButton.setText("Open .2conciliate folder");
        openPelrabexButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openPelrabexButtonActionPerformed(evt);
            }
        });

        openPluginButton.setText("Open plugin folder");
        openPluginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openPluginButtonActionPerformed(evt);
            }
        });

        // Blank text gives the spacer label a real size, so it can hold space in both the heading
        // column and the bottom row.
        spaceLabel.setText("      ");

        // The path fields cannot be edited, but a non-editable JTextField still lets the user
        // select and copy the path.
        textFieldLog.setEditable(false);

        textFieldSettings.setEditable(false);

        textFieldExtensions.setEditable(false);

        screenshareLabel.setText("screenshare:");

        screenshareLink.setText("jLabel2");
        screenshareLink.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                screenshareLinkMouseClicked(evt);
            }
        });

        // GroupLayout needs a horizontal group and a vertical group, and each component must
        // appear in both.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally: the headings and spacer share one column followed by a 300-pixel gap.
        // Below that, the buttons sit in a column indented 10 pixels, with their path fields to
        // the right. The contact labels are indented 10 pixels, followed by a 30-pixel gap and
        // then their values.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(supportInfoTitel)
                            .addComponent(spaceLabel)
                            .addComponent(stuffWeMightNeedTitel))
                        .addGap(300, 300, 300))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addComponent(openPluginButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(openPelrabexButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(sendLogFileButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(textFieldLog)
                                    .addComponent(textFieldSettings)
                                    .addComponent(textFieldExtensions)))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(phoneLabel)
                                    .addComponent(emailLabel)
                                    .addComponent(webLabel)
                                    .addComponent(screenshareLabel))
                                .addGap(30, 30, 30)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(emailInfoLabel)
                                    .addComponent(phoneInfoLabel)
                                    .addComponent(webInfoLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(screenshareLink, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                        .addContainerGap())))
        );

        // Each linkSize call gives its three components one common width, so the buttons, the
        // contact names and the contact values each line up as columns.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {openPelrabexButton, openPluginButton, sendLogFileButton});

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {emailLabel, phoneLabel, webLabel});

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {emailInfoLabel, phoneInfoLabel, webInfoLabel});

        // Vertically: the first heading, then the email, phone, web-form and screenshare rows
        // aligned on baselines, an 18-pixel gap, the second heading, then the three button/field
        // rows. A gap that can stretch up to Short.MAX_VALUE pushes the spacer to the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(supportInfoTitel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(emailLabel)
                    .addComponent(emailInfoLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(phoneLabel)
                    .addComponent(phoneInfoLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(webInfoLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(webLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(screenshareLabel)
                    .addComponent(screenshareLink))
                .addGap(18, 18, 18)
                .addComponent(stuffWeMightNeedTitel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(sendLogFileButton)
                    .addComponent(textFieldLog, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(openPelrabexButton)
                    .addComponent(textFieldSettings, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(openPluginButton)
                    .addComponent(textFieldExtensions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(spaceLabel))
        );

        // Sizes the dialog to the layout's preferred sizes, which are computed from the default
        // texts set above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Builds a query from the identity and product services and opens the bundle's web-form
     * address with it in the default browser.
     */
    private void webInfoLabelMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_webInfoLabelMouseReleased
        try {
            String queryString = "";
            // Both services are looked up on every click, so the current identity and version are
            // sent each time.
            UserIdentity user =  ExtensionFramework.getService(UserIdentity.class);
            ProductTicket product = ExtensionFramework.getService(ProductTicket.class);
            StringBuilder builder = new StringBuilder();
            // The name is the first and last name joined by one space; for example first "A" and
            // last "B" give "A B", which encodes to "A+B".
            builder.append(user.getFirstName()).append(" ").append(user.getLastName());
            // Each value is form-encoded as UTF-8, so spaces, plus signs, ampersands and at signs
            // in user data become +, %2B, %26 and %40 and cannot break the query.
            String name = URLEncoder.encode(builder.toString(),"UTF-8");
            String phone = URLEncoder.encode(user.getPhone(),"UTF-8");
            String email = URLEncoder.encode(user.getEmail(),"UTF-8");
            String version = URLEncoder.encode(product.getVersion(),"UTF-8");

            // The query starts with "?", so the bundle's address must not already carry a query of
            // its own.
            builder = new StringBuilder();
            // For example name "A+B", phone "1", email "x%40y" and version "2" give
            // "?names=A+B&phone=1&email=x%40y&version=2".
            builder.append("?names=").append(name).append("&phone=").append(phone).append("&email=").append(email).append("&version=").append(version);
            queryString = builder.toString();

            // A URL is built first, which rejects a malformed address, and is then converted to a
            // URI for Desktop.browse.
            Desktop.getDesktop().browse(new URL(resourceBundle.getString("support.webform.adress")+queryString).toURI());
        } catch (MalformedURLException ex) {
            // Failures are logged with a null message and only the exception; the dialog stays
            // open unchanged.
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_webInfoLabelMouseReleased

    /**
     * Opens the log file with the application the desktop associates with it.
     */
    private void sendLogFileButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sendLogFileButtonActionPerformed
        try {
            Desktop.getDesktop().open(logfile.toFile());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_sendLogFileButtonActionPerformed

    /**
     * Opens the roaming data folder, the same path shown in the settings field, by browsing its
     * file URI.
     */
    private void openPelrabexButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openPelrabexButtonActionPerformed
        try {
            Desktop.getDesktop().browse(roaming.toURI());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_openPelrabexButtonActionPerformed

    /**
     * Opens the plugin folder shown in the extensions field, again by browsing a file URI.
     */
    private void openPluginButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openPluginButtonActionPerformed
        try {
            Desktop.getDesktop().browse(pluginFolder.toURI());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_openPluginButtonActionPerformed

    /**
     * Catches every exception, so a missing bundle key (MissingResourceException) or a malformed
     * address is logged instead of thrown.
     */
    private void screenshareLinkMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_screenshareLinkMouseClicked
        try {
            Desktop.getDesktop().browse(new URL(resourceBundle.getString("support.screenshare.adress")).toURI());
        } catch (Exception ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_screenshareLinkMouseClicked

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel emailInfoLabel;
    private javax.swing.JLabel emailLabel;
    private javax.swing.JButton openPelrabexButton;
    private javax.swing.JButton openPluginButton;
    private javax.swing.JLabel phoneInfoLabel;
    private javax.swing.JLabel phoneLabel;
    private javax.swing.JLabel screenshareLabel;
    /**
     * Its default text from initComponents is always replaced in the constructor with HTML built
     * from the bundle.
     */
    private javax.swing.JLabel screenshareLink;
    private javax.swing.JButton sendLogFileButton;
    private javax.swing.JLabel spaceLabel;
    private javax.swing.JLabel stuffWeMightNeedTitel;
    private javax.swing.JLabel supportInfoTitel;
    private javax.swing.JTextField textFieldExtensions;
    private javax.swing.JTextField textFieldLog;
    private javax.swing.JTextField textFieldSettings;
    /**
     * HTML link label that opens the web form with the user's details when the mouse is released
     * over it.
     */
    private javax.swing.JLabel webInfoLabel;
    private javax.swing.JLabel webLabel;
    // End of variables declaration//GEN-END:variables
}
