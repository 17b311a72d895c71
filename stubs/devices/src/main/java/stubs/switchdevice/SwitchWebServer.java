/*
 * Stand-in part: the web server of a managed switch, with the CGI pages that Switch/WebUI and
 * Switch/FirmwareLoader ask for (configuration download/upload/commit, port status, system and
 * switch information, TFTP patch and firmware install), behind the admin login. Started alone by
 * its main, or by the switch stand-in SwitchDevice after a reset.
 */
package stubs.switchdevice;

import com.evrerix.Switch.SwitchConfig;
import com.evrerix.fs.tar.GZippedTarball;
import com.evrerix.fs.tar.TDirectory;
import com.evrerix.fs.tar.TarballFSObjectFactory;
import com.evrerix.server.tftp.TFTP;
import com.evrerix.util.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/** Serves a switch's CGI pages over HTTP on one address and port. */
public class SwitchWebServer {
	private static final Logger logger = Logger.getLogger(Utils.thisClassName());

	/** Number of ports of the factory configuration. */
	public static final int DEFAULT_PORTS = 8;

	private final InetAddress address;
	private final HttpServer server;
	private ExecutorService executor;

	private String sxid = "SX_sxni9260", boardId = "SXNI9260", fwRev = "4.2";
	private String userName = "admin", password = "admin";

	/** The configuration in flash, and one uploaded by cfgul.cgi waiting for cfgcommit.cgi. */
	private byte[] config, uploaded;
	/** Files fetched over TFTP (firmware images and patches), by name. */
	private final Map<String, byte[]> fetched = new LinkedHashMap<String, byte[]>();

	public SwitchWebServer(InetAddress address, int port) throws IOException {
		this.address = address;
		config = factoryConfig(DEFAULT_PORTS);
		server = HttpServer.create(new InetSocketAddress(address, port), 10);
		server.createContext("/cgi-bin/", this::handle);
	}

	public void start() {
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		logger.info("Switch web server on " + server.getAddress());
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** @return The configuration in flash, a gzipped tarball. */
	public synchronized byte[] getConfig() {
		return config;
	}

	/** @return The files fetched over TFTP so far, by name. */
	public synchronized Map<String, byte[]> getFetched() {
		return new LinkedHashMap<String, byte[]>(fetched);
	}

	/**
	 * A factory configuration: etc/switch/main.config with network firmware loading enabled, and
	 * etc/switch/port1..N.config with each port enabled.
	 */
	public static byte[] factoryConfig(int ports) throws IOException {
		GZippedTarball tb = new GZippedTarball();
		TarballFSObjectFactory fac = new TarballFSObjectFactory();
		TDirectory sw = fac.createDirectory("switch", fac.createDirectory("etc", tb.getRoot()));
		fac.createFile("main.config", ("[remote configuration]\nfirmware_load=network\n\n"
				+ "[system]\nname=switch\n").getBytes(), sw);
		for (int i = 1; i <= ports; i++) {
			fac.createFile("port" + i + ".config",
					"[port configuration]\nport_enable=enabled\n".getBytes(), sw);
		}
		return tb.getData();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String want;
			synchronized (this) {
				want = "Basic " + Base64.getEncoder().encodeToString(
						(userName + ":" + password).getBytes());
			}
			if (!want.equals(auth)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"switch\"");
				reply(ex, 401, "text/html", "<html>Login required</html>".getBytes());
				return;
			}
			byte[] body = Utils.bytesToEOF(ex.getRequestBody());
			String page = ex.getRequestURI().getPath().substring("/cgi-bin/".length());
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if (ex.getRequestMethod().equals("POST") && !page.equals("cfgul.cgi")) {
				q.putAll(params(new String(body, StandardCharsets.ISO_8859_1)));
			}
			logger.debug(ex.getRequestMethod() + " " + page + " " + q);
			switch (page) {
				case "cfgdl.cgi":
					reply(ex, 200, "application/octet-stream", getConfig());
					break;
				case "cfgul.cgi":
					html(ex, upload(ex.getRequestHeaders().getFirst("Content-Type"), body));
					break;
				case "cfgcommit.cgi":
					html(ex, commit(q.get("cfgtype")));
					break;
				case "portstat.cgi":
					html(ex, portStatus());
					break;
				case "sysinfo.cgi":
					html(ex, "<table><tr><td>Firmware revision</td><td>" + fwRev + "</td></tr></table>");
					break;
				case "getinfo.cgi":
					reply(ex, 200, "text/plain", String.format("sxid=%s&fwRev=%s&boardId=%s",
							sxid, fwRev, boardId).getBytes());
					break;
				case "updcommit.cgi":
					fetch(q.get("tftp"), q.get("file"));
					html(ex, "Update applied");
					break;
				case "perform_fwinstall.cgi":
					html(ex, install(q));
					break;
				default:
					reply(ex, 404, "text/html", "<html>Not found</html>".getBytes());
			}
		} catch (IOException | RuntimeException e) {
			logger.warn("Request failed", e);
			reply(ex, 500, "text/html", ("<html>" + e.getMessage() + "</html>").getBytes());
		}
	}

	/** cfgul.cgi: keeps the file part of the form until cfgcommit.cgi moves it to flash. */
	private String upload(String contentType, byte[] body) throws IOException {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"upload\"")) + 4;
		int end = text.indexOf(boundary, start);
		// A standard form ends the file with "\r\n--" before the boundary
		if (text.startsWith("\r\n--", end - 4)) end -= 4;
		byte[] data = text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
		new SwitchConfig(new ByteArrayInputStream(data));
		synchronized (this) {
			uploaded = data;
		}
		return "Configuration uploaded";
	}

	/** cfgcommit.cgi: type 1 prepares the download, type 2 writes the uploaded one to flash. */
	private synchronized String commit(String cfgType) {
		if ("1".equals(cfgType)) {
			return "Configuration ready";
		} else if ("2".equals(cfgType) && uploaded != null) {
			config = uploaded;
			uploaded = null;
			return "Configuration saved";
		}
		return "<script>alert('No configuration uploaded (cfgtype " + cfgType + ")');</script>";
	}

	/** @return The number of etc/switch/port<i>N</i>.config files in a configuration. */
	private static int portCount(byte[] cfg) throws IOException {
		TDirectory root = new SwitchConfig(new ByteArrayInputStream(cfg)).getRoot();
		int n = 0;
		while (root.locate("etc/switch/port" + (n + 1) + ".config") != null) n++;
		return n;
	}

	private String portStatus() throws IOException {
		StringBuilder sb = new StringBuilder("<table>");
		for (int i = 1, n = portCount(getConfig()); i <= n; i++) {
			sb.append("<tr><td>port_").append(i).append("</td><td>Up</td></tr>");
		}
		return sb.append("</table>").toString();
	}

	/** perform_fwinstall.cgi: fetch both images, then start again with the factory settings. */
	private String install(Map<String, String> q) {
		try {
			fetch(q.get("serverip"), q.get("bootimage"));
			fetch(q.get("serverip"), q.get("rootimage"));
			synchronized (this) {
				config = factoryConfig(portCount(config));
			}
			return "Firmware loaded, restarting";
		} catch (IOException e) {
			logger.warn("Firmware install failed", e);
			return "Failed to load firmware: " + e.getMessage();
		}
	}

	private void fetch(String server, String file) throws IOException {
		byte[] data = SwitchDevice.tftpGet(address, server, TFTP.DEF_SERVER_PORT_NUM, file);
		synchronized (this) {
			fetched.put(file, data);
		}
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null) return m;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		reply(ex, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes());
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Starts the web server alone.
	 *
	 * @param args The address and port to serve on, e.g. 127.0.0.3 8080.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: SwitchWebServer <address> <port>");
			System.exit(1);
		}
		new SwitchWebServer(InetAddress.getByName(args[0]), Integer.parseInt(args[1])).start();
	}
}
