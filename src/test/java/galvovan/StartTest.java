package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

class StartTest {

    @TempDir
    static Path home;

    @Test
    void startShowsTheSplashLogsAndSignsIn() throws Exception {
        System.setProperty("user.home", home.toString());
        Main.main(new String[] {"-open", "--base_url https://repository.example -D lite.test=%HOME%/x"});

        assertEquals("https://repository.example", System.getProperty("2c8.base.url"));
        assertEquals(System.getenv("HOME").replace("\\", "\\\\") + "/x", System.getProperty("lite.test"));
        Path log = LoggZookeeper.getLogFile();
        assertTrue(log.startsWith(home) && Files.size(log) > 0, String.valueOf(log));
        assertNotNull(ExtensionFramework.getService(AuthService.class));
        assertNotNull(ExtensionFramework.getService(UserIdentity.class));
        assertTrue(ExtensionFramework.getService(ProductTicket.class).getServers().isEmpty());
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JWindow && w.isShowing()));
    }
}
