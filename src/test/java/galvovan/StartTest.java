/*
 * Starts Main inside this JVM with -open and one argument carrying further options, then checks
 * the system properties and the log file they produce.
 */
package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.logg.LogFileManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    static Path home;

    @Test
    void startTakesTheOpenOptionsAndLogsInTheLocalFolder() throws Exception {
        System.setProperty("user.home", home.toString());
        Main.main(new String[] {"-open", "--base_url https://repository.example -D lite.test=%HOME%/x"});

        assertEquals("https://repository.example", System.getProperty("2c8.base.url"));
        // %HOME% is replaced by the HOME variable with each backslash doubled, and /x follows it.
        assertEquals(System.getenv("HOME").replace("\\", "\\\\") + "/x", System.getProperty("lite.test"));
        Path log = LogFileManager.getLogFile();
        assertEquals(home.resolve(".lite/1.0/local/lite.log"), log);
        assertTrue(Files.readString(log).contains(Main.class.getName()), Files.readString(log));
    }
}
