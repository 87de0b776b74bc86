/*
 * Runs galvovan.Main in a child JVM with the same class path and a temporary home folder, then
 * checks its exit code, printed output and effect on the screen. One test passes an unknown
 * option. The other first claims the single instance in this JVM and covers a red frame with a
 * blue window. It then checks that a plain second launch exits 0 and leaves the frame on top.
 */
package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Robot;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Launches the program as a second process, as a user starts it. */
class CommandLineTest {

    @TempDir
    Path home;

    private Process launch(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Five fixed entries come first (java, the home property, -cp, the class path and the main
        // class), and the arguments follow from index 5.
        String[] command = new String[args.length + 5];
        command[0] = java;
        command[1] = "-Duser.home=" + home;
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = "galvovan.Main";
        System.arraycopy(args, 0, command, 5, args.length);
        // Error output is merged into standard output, so one read sees both the error line and
        // the help text.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    void anUnknownOptionPrintsTheHelpAndExits255() throws Exception {
        Process process = launch("-bogus");
        // Output is read to the end before waitFor, so the child cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(255, process.exitValue());
        assertTrue(output.contains("Unrecognized option: -bogus") && output.contains("usage: ModelingToolCli.exe"), output);
    }

    @Test
    void aSecondLaunchBringsTheFirstToFrontAndEnds() throws Exception {
        // This JVM uses the same temporary home as the child, so the local folder passed to the
        // single-instance check lies under the home the child gets.
        System.setProperty("user.home", home.toString());
        assertTrue(SingleInstanceProcess.isSingleAndBringToFront(new AppData(Application.getVersion()).getLocal().toPath(), true));
        // A one-element array lets the lambda hand the frame out.
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new JFrame();
            frame[0].getContentPane().setBackground(Color.RED);
            frame[0].setBounds(0, 0, 200, 200);
            frame[0].setVisible(true);
            JWindow cover = new JWindow();
            cover.getContentPane().setBackground(Color.BLUE);
            cover.setBounds(0, 0, 200, 200);
            cover.setVisible(true);
        });
        Robot robot = new Robot();
        // The delay lets the windows paint, and the blue pixel shows the cover starts on top.
        robot.delay(500);
        assertEquals(Color.BLUE, robot.getPixelColor(100, 100));

        Process second = launch();
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
        robot.delay(500);
        // Red at the same point means the frame was raised above the cover while the second
        // process ran.
        assertEquals(Color.RED, robot.getPixelColor(100, 100));
    }
}
