/*
 * Decides at launch whether this process is the first for a folder: it tries an exclusive lock on
 * instance.lock, and the winner opens a loopback server socket whose port it writes to
 * instance.port. A loser closes its channel, optionally sends the byte 'F' to that port and
 * returns false; the winner's daemon thread answers each 'F' by raising the main window on the
 * Swing thread.
 */
package galvovan;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Keeps one running program per application data folder. The first instance holds a lock on a
 * file in the folder and listens on a loopback port that it writes beside it; a later launch finds
 * the lock taken and asks the first, through that port, to bring its windows to front.
 */
public class SingleInstanceProcess {

    /**
     * Static so the channel and lock stay reachable for the life of the process; closing the
     * channel would release the lock.
     */
    private static FileChannel lockChannel;
    private static FileLock lock;

    public static synchronized boolean isSingleAndBringToFront(Path dir, boolean bringToFront) throws IOException {
        Files.createDirectories(dir);
        Path portFile = dir.resolve("instance.port");
        FileChannel channel = FileChannel.open(dir.resolve("instance.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock fileLock;
        try {
            fileLock = channel.tryLock();
        } catch (OverlappingFileLockException ex) {
            fileLock = null;
        }
        if (fileLock == null) {
            channel.close();
            if (bringToFront) {
                // A missing, empty or non-numeric port file, or a port nobody listens on, ends in
                // the catch below: the launch still returns false and only logs.
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(portFile).trim()));
                        OutputStream out = socket.getOutputStream()) {
                    out.write('F');
                } catch (IOException | NumberFormatException ex) {
                    Logger.getLogger(SingleInstanceProcess.class.getName()).log(Level.WARNING, "Could not reach the running instance", ex);
                }
            }
            return false;
        }
        lockChannel = channel;
        lock = fileLock;
        // Port 0 lets the system pick a free port, with a backlog of 5, bound to the loopback
        // address only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Files.writeString(portFile, Integer.toString(server.getLocalPort()));
        Thread listener = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    if (in.read() == 'F') {
                        // Swing components must be touched on the event dispatch thread, hence
                        // invokeLater rather than a direct call.
                        SwingUtilities.invokeLater(SingleInstanceProcess::bringToFront);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(SingleInstanceProcess.class.getName()).log(Level.WARNING, null, ex);
                }
            }
        }, "single-instance");
        // Daemon, so the endless accept loop does not keep the JVM alive once everything else has
        // ended.
        listener.setDaemon(true);
        listener.start();
        return true;
    }

    private static void bringToFront() {
        JFrame frame = Application.getMainFrame();
        if (frame != null) {
            // Clears only the ICONIFIED bit: a minimized maximized window (state 7) becomes
            // maximized again (state 6).
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
            frame.toFront();
            frame.requestFocus();
        }
    }
}
