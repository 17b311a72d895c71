package com.evrerix.util;

import static org.junit.Assert.*;

import com.evrerix.util.DependencyGraph.DependencyGraph;
import com.evrerix.util.DependencyGraph.DependencySatisfactionEvent;
import com.evrerix.util.DependencyGraph.DependencySatisfactionListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The util package from a caller. */
public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 40000)
    public void pluginJarDroppedIntoWatchedFolderLoads() throws Exception {
        // The plugin class is compiled here, so only the jar can supply it
        File src = tmp.newFolder("src");
        Files.write(new File(src, "DroppedPlugin.java").toPath(), ("public class DroppedPlugin {"
            + " static { System.setProperty(\"dropped.plugin\", \"loaded\"); } }").getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
            src.getPath(), new File(src, "DroppedPlugin.java").getPath()));
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes plugin = new Attributes();
        plugin.putValue("Plugin-Program", "tester");
        plugin.putValue("Plugin-Class", "DroppedPlugin");
        mf.getEntries().put("Plugin", plugin);
        File jar = new File(tmp.getRoot(), "plugin.tmp");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            out.putNextEntry(new JarEntry("DroppedPlugin.class"));
            out.write(Files.readAllBytes(new File(src, "DroppedPlugin.class").toPath()));
        }
        try (JarInputStream in = new JarInputStream(new FileInputStream(jar))) {
            JarClassLoader loader = new JarClassLoader(in);
            assertEquals(Collections.singleton("DroppedPlugin"), loader.getClassNames());
            assertSame(loader, loader.loadClass("DroppedPlugin").getClassLoader());
        }

        File dir = tmp.newFolder("plugins");
        new PluginLoader("tester").watchDirectory(dir);
        assertNull(System.getProperty("dropped.plugin"));
        assertTrue(jar.renameTo(new File(dir, "plugin.jar")));
        for (int i = 0; i < 300 && System.getProperty("dropped.plugin") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("loaded", System.getProperty("dropped.plugin"));
        try {
            new PluginLoader("other").loadPlugin(new File(dir, "plugin.jar"));
            fail();
        }
        catch (Exception e) {
            assertTrue(e.getMessage().contains("'tester' not recognized"));
        }
    }

    @Test
    public void dependencyGraphOrdersItemsAndTellsItsListener() {
        final DependencyGraph<String> g = new DependencyGraph<String>();
        g.addDependency("power", "boot");
        g.addDependency("power", "link");
        g.addDependency("boot", "load");
        g.addDependency("link", "load");
        final List<String> order = new ArrayList<String>();
        g.addDependencySatisfactionListener(new DependencySatisfactionListener<String>() {
            public void dependencySatisfied(DependencySatisfactionEvent<String> e) {
                order.add(e.getItem());
                g.satisfy(e.getItem());
            }
        });
        assertEquals(Collections.singleton("power"), g.getStartingItems());
        assertEquals("power", g.getFirstUnsatisfiedDependency("boot"));
        g.satisfy("power");
        assertEquals(3, order.size());
        assertEquals("load", order.get(2));
        assertTrue(g.isSatisfied("load"));
    }

    @Test(timeout = 10000)
    public void alarmNotifiesAndInterrupts() throws Exception {
        Object lock = new Object();
        long start = System.currentTimeMillis();
        synchronized (lock) {
            Alarm.setAlarm(new Date(start + 200), lock);
            lock.wait(5000);
        }
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited + " ms", waited >= 150 && waited < 4000);

        Alarm.setAlarm(new Date(System.currentTimeMillis() + 200));
        try {
            Thread.sleep(5000);
            fail("not interrupted");
        }
        catch (InterruptedException expected) {
        }
        Alarm.clearAlarms();
    }

    @Test(timeout = 10000)
    public void alarmFiresWhileOwnerHoldsTheObjectLock() throws Exception {
        Object lock = new Object();
        synchronized (lock) {
            Alarm.setAlarm(new Date(System.currentTimeMillis() - 1), lock);
            Thread.sleep(300);
            Alarm.clearAlarms(lock);
        }
    }

    @Test
    public void streamReadsFindDelimitersAndKeepText() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream("U-Boot ==> x <</td>".getBytes());
        Utils.readUntil(in, "=>");
        assertEquals(" x <", Utils.returnUntil(in, "</td>"));
        assertEquals("T=20", Utils.returnUntil(new ByteArrayInputStream(
            "T=20\u00b0C".getBytes()), "\u00b0C"));
        byte[] text = ("x" + "\u00e9".repeat(600)).getBytes();
        assertEquals(new String(text), Utils.returnToEOF(new ByteArrayInputStream(text)));
    }

    @Test
    public void versionsCompare() {
        List<Version> list = new ArrayList<Version>();
        for (String v : "2.10 2.9.1 2.9 2.9b 1.0 2.9rc10 2.9rc9 10.0".split(" ")) list.add(new Version(v));
        Collections.sort(list);
        assertEquals("[1.0, 2.9, 2.9.1, 2.9b, 2.9rc9, 2.9rc10, 2.10, 10.0]", list.toString());
        assertEquals(0, new Version("3.1.A").compareTo(new Version("3.1.a")));
    }

    @Test
    public void versionsCompareLongBuildNumbersAndLeadingZeros() {
        assertTrue(new Version("5.1.20240101120000").compareTo(new Version("5.1.20240102120000")) < 0);
        assertTrue(new Version("5.1rc99999999999").compareTo(new Version("5.1rc100000000000")) < 0);
        assertEquals(0, new Version("5.01b").compareTo(new Version("5.1b")));
        assertEquals(0, new Version("5.1b").compareTo(new Version("5.01b")));
    }
}
