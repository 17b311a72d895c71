package com.evrerix.swutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrerix.server.tftp.TFTP;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.switchdevice.MakeBundle;
import stubs.switchdevice.SwitchDevice;

/**
 * The Switch Utility's window (under Xvfb) updates the switch stand-in: Load, the power
 * dialogs answered after switching the stand-in, progress, the result dialog and ~/.swutilrc.
 */
public class SwitchUtilityGUITest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Process> procs = new ArrayList<Process>();

    @After
    public void stop() throws Exception {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        if (TFTP.isRunning()) TFTP.getTFTP().close();
        for (Process p : procs) p.destroy();
    }

    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || (child instanceof AbstractButton
                ? ((AbstractButton) child).getText() : ((JLabel) child).getText()).startsWith(text))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test(timeout = 60000)
    public void loadsTheSwitchFromTheWindow() throws Exception {
        File line = new File(tmp.getRoot(), "sw"), other = new File(tmp.getRoot(), "sw.switch");
        procs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + line,
            "pty,raw,echo=0,link=" + other).start());
        while (!line.exists() || !other.exists()) Thread.sleep(20);
        Process device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), SwitchDevice.class.getName(), other.getPath())
            .redirectErrorStream(true).start();
        procs.add(device);
        final StringBuffer deviceOut = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (InputStream in = device.getInputStream()) {
                for (int b; (b = in.read()) != -1;) deviceOut.append((char) b);
            }
            catch (Exception e) {
                // Gone
            }
        });
        reader.setDaemon(true);
        reader.start();

        File bundle = tmp.newFile("fw.fwb");
        try (OutputStream out = new FileOutputStream(bundle)) {
            MakeBundle.write(out, "4_2_1", 1, 70000, 300000, 20000);
        }
        File home = tmp.newFolder("home");
        System.setProperty("user.home", home.getPath());

        SwitchUtility.main(new String[] {"-f", bundle.getPath(), "-w", "30", "-s", line.getPath(),
            "-a", "127.0.0.47", "-i", "127.0.0.1"});
        JFrame frame = null;
        for (Window w : Window.getWindows()) {
            if (w instanceof JFrame && ((JFrame) w).getTitle().startsWith("Switch Utility")) {
                frame = (JFrame) w;
            }
        }
        assertTrue(find(frame, JLabel.class, "Version:").getText().equals("Version: 4.2.1"));
        JProgressBar bar = find(frame, JProgressBar.class, null);
        AbstractButton load = find(frame, AbstractButton.class, "Load");
        SwingUtilities.invokeLater(load::doClick);

        // Answer the dialogs as the operator does until the result comes
        List<String> asked = new ArrayList<String>();
        String result = null;
        while (result == null) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing()) continue;
                JOptionPane pane = find((JDialog) w, JOptionPane.class, null);
                String msg = String.valueOf(pane.getMessage());
                if (((JDialog) w).getTitle().equals("Power Control")) {
                    asked.add(msg);
                    OutputStream power = device.getOutputStream();
                    power.write((msg.contains("OFF") ? "off\n" : "on\n").getBytes());
                    power.flush();
                }
                else {
                    result = msg;
                }
                AbstractButton ok = find((JDialog) w, AbstractButton.class, "OK");
                SwingUtilities.invokeAndWait(ok::doClick);
            }
        }
        assertEquals(asked + result, 2, asked.size());
        assertEquals("Load completed successfully", result);
        assertEquals(100, bar.getValue());
        assertTrue(deviceOut.toString(), deviceOut.toString().contains("Firmware running"));
        // The window remembers the bundle
        assertTrue(new String(Files.readAllBytes(new File(home, ".swutilrc").toPath()))
            .contains(bundle.getPath()));
    }
}
