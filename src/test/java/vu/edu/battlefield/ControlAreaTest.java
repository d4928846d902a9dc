package vu.edu.battlefield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Tests the port list, Start, Restart, Stop and the labels against a pseudo-terminal pair made
 * by socat, playing the kit at its other end (needs socat and root)
 */
public class ControlAreaTest
{
    /**
     * Lists the components of this type under a container, as a user sees them.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type)
    {
        // Depth-first in component order; callers index the result, so the order in which
        // ControlArea adds its components matters.
        List<T> found = new ArrayList<T>();
        for (Component child : root.getComponents())
        {
            if (type.isInstance(child))
                found.add(type.cast(child));
            // Swing components are containers too, so matched components are searched as well.
            if (child instanceof Container)
                found.addAll(find((Container) child, type));
        }
        return found;
    }

    /**
     * Finds the button with this text under a container (the combo's arrow is a button too).
     */
    private static AbstractButton button(Container root, String text)
    {
        // get throws NoSuchElementException if no button carries the text; the combo's arrow has
        // none, so the filter skips it.
        return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /**
     * Waits up to three seconds for a condition.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // 300 × 10 ms = 3 s; it returns quietly on timeout, so callers assert afterwards.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
    }

    /**
     * Counts the bytes that reach the kit.
     */
    private static int bytesArriving(InputStream kit) throws Exception
    {
        // wait for the first byte, then a little for any more
        waitFor(() -> { try { return kit.available() > 0; } catch (Exception e) { return false; } });
        // The pause lets a second byte arrive, so sending more than one is caught; if none came, a
        // read of length 0 gives 0.
        Thread.sleep(200);
        return kit.read(new byte[64], 0, kit.available());
    }

    /**
     * Starts, restarts and stops a game with the kit over a serial port.
     */
    @Test
    public void startsRestartsAndStops(@TempDir Path dir) throws Exception
    {
        // link a pseudo-terminal pair: the program's side under /dev, the kit's side here
        Path kitPath = dir.resolve("kit");
        // raw and echo=0 pass bytes through unchanged and never echo them back; making a link
        // under /dev is why this needs root.
        Process socat = new ProcessBuilder("socat", "pty,link=/dev/ttyKITTEST,raw,echo=0",
                                           "pty,link=" + kitPath + ",raw,echo=0").start();
        try
        {
            // socat makes the links after it starts, so wait for both before using them.
            waitFor(() -> Files.exists(Path.of("/dev/ttyKITTEST")) && Files.exists(kitPath));

            // the controls as the window joins them
            CommThread commThread = new CommThread();
            ControlArea controls = new ControlArea(commThread);
            JComboBox<?> ports = find(controls, JComboBox.class).get(0);
            AbstractButton start = button(controls, "Start");
            AbstractButton stop = button(controls, "Stop");
            // Indexes 1 and 2 follow the order in which the labels are added.
            JLabel time = find(controls, JLabel.class).get(1);
            JLabel hits = find(controls, JLabel.class).get(2);

            try (FileInputStream kitIn = new FileInputStream(kitPath.toFile());
                 FileOutputStream kitOut = new FileOutputStream(kitPath.toFile()))
            {
                // choose the pseudo-terminal and press Start: one start byte reaches the kit
                SwingUtilities.invokeAndWait(() -> ports.setSelectedItem("PTY Device"));
                assertEquals("PTY Device", ports.getSelectedItem());
                SwingUtilities.invokeAndWait(start::doClick);
                assertEquals(1, bytesArriving(kitIn));
                assertEquals("Restart", start.getText());
                assertTrue(stop.isEnabled());

                // the kit's state packet comes through, and the labels show it after a second
                kitOut.write(CommThreadTest.statePacket(7, new int[][] { { 1, 1, 90, 50, 100, 100 } }, new int[0][]));
                kitOut.flush();
                byte[] message = assertTimeoutPreemptively(Duration.ofSeconds(5), commThread::receiveMessage);
                assertEquals('M', message[0]);
                waitFor(() -> hits.getText().equals("Hit Count: 7"));
                assertEquals("Hit Count: 7", hits.getText());
                // trim because the label text may carry padding.
                assertEquals("Time Elapsed: 0:01", time.getText().trim());

                // Restart sends one more start byte and the time starts over
                waitFor(() -> time.getText().trim().equals("Time Elapsed: 0:02"));
                SwingUtilities.invokeAndWait(start::doClick);
                assertEquals(1, bytesArriving(kitIn));
                waitFor(() -> !time.getText().trim().equals("Time Elapsed: 0:02"));
                assertEquals("Time Elapsed: 0:01", time.getText().trim());

                // Stop puts the buttons back and closes the port
                SwingUtilities.invokeAndWait(stop::doClick);
                assertEquals("Start", start.getText());
                assertFalse(stop.isEnabled());
                // Read through reflection because the field is private; renaming it breaks this
                // test.
                Field comPort = ControlArea.class.getDeclaredField("comPort");
                comPort.setAccessible(true);
                assertFalse(((SerialPort) comPort.get(controls)).isOpen());

                // Start on a port held open elsewhere tells the user and puts the buttons back
                SerialPort holder = SerialPort.getCommPort("/dev/ttyKITTEST");
                // Holding the port open here makes the open done by Start fail.
                assertTrue(holder.openPort());
                // invokeLater, because the handler shows a modal dialog and only returns once this
                // thread has disposed of it.
                SwingUtilities.invokeLater(start::doClick);
                waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isVisible()));
                // Disposing of the dialog on the event thread lets the handler go on and put the
                // buttons back.
                SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog).forEach(Window::dispose));
                waitFor(() -> start.getText().equals("Start"));
                holder.closePort();
                assertEquals("Start", start.getText());
                assertFalse(stop.isEnabled());
            }
        }
        finally
        {
            // end socat
            socat.destroy();
            // Wait for socat to end, so it has stopped before the test returns.
            socat.waitFor();
        }
    }

    /**
     * Stops after a Start that found no port matching the selection.
     */
    @Test
    public void stopsAfterStartWithNoPort() throws Exception
    {
        // choose a port that is not there, then press Start and Stop
        ControlArea controls = new ControlArea(new CommThread());
        JComboBox<?> ports = find(controls, JComboBox.class).get(0);
        AbstractButton start = button(controls, "Start");
        AbstractButton stop = button(controls, "Stop");
        // A combo that is not editable ignores an item missing from its list, so it is made
        // editable to select a port that is not there.
        SwingUtilities.invokeAndWait(() -> { ports.setEditable(true); ports.setSelectedItem("Unplugged Port"); });
        SwingUtilities.invokeAndWait(start::doClick);
        SwingUtilities.invokeAndWait(stop::doClick);
        // Stop must restore the buttons even though no port was opened.
        assertEquals("Start", start.getText());
    }
}
