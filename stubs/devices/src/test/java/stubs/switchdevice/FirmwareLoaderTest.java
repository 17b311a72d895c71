package stubs.switchdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrerix.Switch.FirmwareLoader;
import com.evrerix.Switch.FirmwareLoaderUI;
import com.evrerix.Switch.SwitchConfig;
import com.evrerix.Switch.WebUI;
import com.evrerix.fs.generic.File;
import com.evrerix.fs.vfs.FirmwareBundle;
import com.evrerix.fs.vfs.VDirectory;
import com.evrerix.fs.vfs.VFSObjectFactory;
import com.evrerix.io.INIParser;
import com.evrerix.server.tftp.TFTP;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** FirmwareLoader and WebUI against the switch stand-in's web server. */
public class FirmwareLoaderTest {
	private static final String SW = "127.0.0.25";
	private final byte[] boot = "boot image".getBytes(), root = new byte[3000];
	private SwitchWebServer server;
	private FirmwareBundle bundle;

	/** The caller's UI: keeps the failure; shares a -d folder through the project's TFTP server. */
	private static class UI implements FirmwareLoaderUI {
		java.io.File dir;
		Exception failure;

		public void handleException(Exception exc, String task, boolean multiThread) { failure = exc; }
		public void updateState(int state) {
			if (state == S_UPGRADE_REQUEST && dir != null) {
				try {
					for (java.io.File f : dir.listFiles()) TFTP.getTFTP().addFile(f.getName(), f);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		public void tftpProgress(float progress) { }
		public String getTFTPAddr() { return "127.0.0.1"; }
		public String getTFTPDir() { return dir == null ? null : dir.getPath(); }
		public void saveSwitchState(SwitchConfig cfg) { }
	}

	@Before
	public void setUp() throws Exception {
		server = new SwitchWebServer(InetAddress.getByName(SW), 80);
		server.start();
		new java.util.Random(1).nextBytes(root);
		FirmwareBundle fwb = new FirmwareBundle(1, FirmwareBundle.T_TYPE_MS, "4.3");
		VFSObjectFactory fac = new VFSObjectFactory();
		VDirectory arm9 = fac.createDirectory("arm9", FirmwareBundle.T_ARCH_ARM9, "", fwb.getRoot());
		fac.createFile("imageb", boot, FirmwareBundle.T_FILE_IMAGEB, "", arm9);
		fac.createFile("image", root, FirmwareBundle.T_FILE_IMAGE, "", arm9);
		bundle = new FirmwareBundle(fwb.getData());
	}

	@After
	public void tearDown() throws IOException {
		server.stop();
		if (TFTP.isRunning()) TFTP.getTFTP().close();
	}

	/** Sets (value != null) or reads the switch name in main.config through WebUI. */
	private static String name(String value) throws IOException {
		SwitchConfig cfg = WebUI.readSwitchConfig(SW, "admin", "admin");
		File f = (File) cfg.getRoot().locate("etc/switch/main.config");
		INIParser ini = new INIParser(new ByteArrayInputStream(f.getData()));
		if (value != null) {
			ini.setValue("system", "name", value);
			f.setData(ini.getBytes());
			WebUI.writeSwitchConfig(cfg, SW, "admin", "admin");
		}
		return ini.getValue("system", "name");
	}

	private void load(UI ui, boolean backup) {
		FirmwareLoader fl = new FirmwareLoader(ui, SW, "255.0.0.0", "127.0.0.1", "admin", "admin");
		fl.setResponseTimeout(20000);
		fl.loadFirmware(bundle, backup);
		assertNull(ui.failure);
		List<byte[]> got = new ArrayList<byte[]>(server.getFetched().values());
		assertEquals(2, got.size());
		assertArrayEquals(boot, got.get(0));
		assertArrayEquals(root, got.get(1));
	}

	@Test(timeout = 60000)
	public void webUIAndLoadOverTFTPKeepingSettings() throws Exception {
		assertEquals(8, WebUI.getPortCount(SW, "admin", "admin"));
		assertEquals("4.2", WebUI.getFirmwareVersion(SW, "admin", "admin"));
		try {
			WebUI.getPortCount(SW, "admin", "wrong");
			fail("wrong password accepted");
		} catch (IOException expected) {
		}
		name("lab");
		assertEquals("lab", name(null));
		load(new UI(), true);
		assertEquals("lab", name(null));
	}

	@Test(timeout = 60000)
	public void loadThroughFolderWithoutBackup() throws Exception {
		name("lab");
		UI ui = new UI();
		ui.dir = Files.createTempDirectory("tftpdir").toFile();
		try {
			load(ui, false);
			assertEquals(0, ui.dir.list().length);
		} finally {
			for (java.io.File f : ui.dir.listFiles()) f.delete();
			ui.dir.delete();
		}
		assertEquals("switch", name(null));
	}

	@Test(timeout = 60000)
	public void loadFailsWhenTheSwitchNeverFetchesItsImages() throws Exception {
		final HttpServer[] quiet = new HttpServer[1];
		UI ui = new UI() {
			public void updateState(int state) {
				if (state != S_UPGRADE_REQUEST) return;
				// From here on the switch takes each request and fetches nothing
				server.stop();
				try {
					quiet[0] = HttpServer.create(new InetSocketAddress(SW, 80), 0);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				quiet[0].createContext("/", ex -> {
					ex.sendResponseHeaders(200, -1);
					ex.close();
				});
				quiet[0].start();
			}
		};
		FirmwareLoader fl = new FirmwareLoader(ui, SW, "255.0.0.0", "127.0.0.1", "admin", "admin");
		fl.setResponseTimeout(2000);
		try {
			fl.loadFirmware(bundle, false);
		} finally {
			quiet[0].stop(0);
		}
		assertTrue(String.valueOf(ui.failure), ui.failure.getMessage().contains("fetch its images"));
	}

	@Test(timeout = 60000)
	public void configUploadIsAStandardMultipartForm() throws Exception {
		final String[] form = new String[2];
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/cgi-bin/", ex -> {
			if (ex.getRequestURI().getPath().endsWith("cfgul.cgi")) {
				form[0] = ex.getRequestHeaders().getFirst("Content-Type");
				form[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		web.start();
		SwitchConfig cfg = new SwitchConfig(new ByteArrayInputStream(SwitchWebServer.factoryConfig(2)));
		try {
			WebUI.writeSwitchConfig(cfg, "127.0.0.1:" + web.getAddress().getPort(), "admin", "admin");
		} finally {
			web.stop(0);
		}
		// RFC 2046: "--" boundary opens the first part, CRLF "--" boundary ends each part, "--" closes
		String b = "--" + form[0].substring(form[0].indexOf("boundary=") + 9), text = form[1];
		assertTrue(text.startsWith(b + "\r\n"));
		int start = text.indexOf("\r\n\r\n") + 4, end = text.indexOf("\r\n" + b + "\r\n", start);
		assertTrue(end > 0);
		assertArrayEquals(cfg.getData(), text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(text.endsWith("\r\n" + b + "--"));
	}
}
