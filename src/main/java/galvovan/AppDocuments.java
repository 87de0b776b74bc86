/*
 * Maps each bundled document to its file name and gives Swing actions that open it. An action
 * calls copy(), which writes the classpath resource /documents/<name> into a "documents" folder
 * under the local data folder, then passes that file to the desktop's default handler; any failure
 * is only logged.
 */
package galvovan;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The documents that ship with the program. Opening one copies it into the local application data
 * folder and hands it to the system's viewer.
 */
public class AppDocuments {

    public enum AppDocType {
        USER_GUIDE("user-guide.html"),
        LICENSE_AGREEMENT("license-agreement.html");

        private final String fileName;

        AppDocType(String fileName) {
            this.fileName = fileName;
        }

        public Action getAction() {
            return new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Desktop.getDesktop() throws UnsupportedOperationException where the
                        // platform has no desktop support, which is why RuntimeException is caught
                        // beside IOException.
                        Desktop.getDesktop().open(copy());
                    } catch (IOException | RuntimeException ex) {
                        Logger.getLogger(AppDocuments.class.getName()).log(Level.SEVERE, "Cannot open " + fileName, ex);
                    }
                }
            };
        }

        /** The document as a file of its own, written anew from the program's resources. */
        File copy() throws IOException {
            // Falls back to the JVM's temporary folder when no AppData has been constructed yet
            // and so the property is unset.
            File folder = new File(System.getProperty("2c8.appdata.local", System.getProperty("java.io.tmpdir")), "documents");
            File file = new File(folder, fileName);
            Files.createDirectories(folder.toPath());
            try (InputStream in = AppDocuments.class.getResourceAsStream("/documents/" + fileName)) {
                // REPLACE_EXISTING makes every open overwrite the earlier copy, so the file always
                // matches the resource shipped with the program.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        }
    }

    public static Action getOpenDocAction(AppDocType type) {
        return type.getAction();
    }
}
