package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.logg.LoggZookeeper;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.mt.drawingboard.MainFrame;

class StartTest {

    @TempDir
    static Path home;

    @Test
    void startShowsTheSplashThenTheProgramsWindowLogsAndSignsIn() throws Exception {
        System.setProperty("user.home", home.toString());
        Main.main(new String[] {"-open", "--base_url https://repository.example -D lite.test=%HOME%/x"});

        assertEquals("https://repository.example", System.getProperty("2c8.base.url"));
        assertEquals(System.getenv("HOME").replace("\\", "\\\\") + "/x", System.getProperty("lite.test"));
        Path log = LoggZookeeper.getLogFile();
        assertTrue(log.startsWith(home) && Files.size(log) > 0, String.valueOf(log));
        assertNotNull(ExtensionFramework.getService(AuthService.class));
        assertNotNull(ExtensionFramework.getService(UserIdentity.class));
        assertTrue(ExtensionFramework.getService(ProductTicket.class).getServers().isEmpty());
        // The splash is gone once the program's window shows the first screen.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JWindow && w.isShowing()));
        assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof MainFrame && w.isShowing()));
    }
}
