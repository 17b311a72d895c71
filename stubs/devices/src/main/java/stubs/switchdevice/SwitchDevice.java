/*
 * Stand-in for a managed network switch as the library (COM/UBootCommunicator, Switch/SerialLoader,
 * uboot/UBootLoader) and the Switch Utility (002_swutil) see it: a U-Boot console on one end of a
 * serial line (a socat pty pair), with an environment in flash, NAND and RAM, a TFTP client for
 * "tftp", and after a reset into its firmware a web server on port 80 of its ipaddr.
 * Power comes from the operator typing "off"/"on" on the stand-in's standard input, or from a
 * discrete output point of a UDR station (-P), as a DO module would switch it.
 */
package stubs.switchdevice;

import com.evrerix.Station.MessageDispatcher;
import com.evrerix.Station.TransportMethod;
import com.evrerix.Station.UDRLib;
import com.evrerix.UDR.UDRLink;
import com.evrerix.UDR.UDRMessage;
import com.evrerix.server.tftp.TFTP;
import com.evrerix.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.tftp.TFTPClient;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SwitchDevice {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    /** Thrown inside the console when the power goes away. */
    private static class PowerLoss extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /** Sparse memory in 4 KiB pages; unwritten bytes read as the blank value. */
    static class Memory {
        private final byte blank;
        private final Map<Long, byte[]> pages = new HashMap<Long, byte[]>();

        Memory(int blank) {
            this.blank = (byte) blank;
        }

        byte[] read(long addr, int len) {
            byte[] out = new byte[len];
            for (int i = 0; i < len; i++) {
                byte[] p = pages.get((addr + i) >>> 12);
                out[i] = p == null ? blank : p[(int) ((addr + i) & 4095)];
            }
            return out;
        }

        void write(long addr, byte[] data) {
            for (int i = 0; i < data.length; i++) {
                byte[] p = pages.get((addr + i) >>> 12);
                if (p == null) {
                    p = new byte[4096];
                    Arrays.fill(p, blank);
                    pages.put((addr + i) >>> 12, p);
                }
                p[(int) ((addr + i) & 4095)] = data[i];
            }
        }

        void erase(long addr, long len) {
            pages.keySet().removeIf(k -> (k << 12) >= addr && ((k + 1) << 12) <= addr + len);
            for (Map.Entry<Long, byte[]> e : pages.entrySet()) {
                for (int i = 0; i < 4096; i++) {
                    long a = (e.getKey() << 12) + i;
                    if (a >= addr && a < addr + len) e.getValue()[i] = blank;
                }
            }
        }
    }

    private static final long NAND_SIZE = 64L << 20;

    private final InputStream in;
    private final OutputStream out;
    private final int tftpPort;
    private final LinkedBlockingQueue<Integer> rx = new LinkedBlockingQueue<Integer>();
    private final Map<String, String> saved = new LinkedHashMap<String, String>();
    private Map<String, String> env = new LinkedHashMap<String, String>();
    private final Memory nand = new Memory(0xFF);
    private Memory ram = new Memory(0);
    private volatile boolean powered = false;
    private volatile int powerGen = 0;
    private SwitchWebServer web;

    public SwitchDevice(String ptyPath, int tftpPort, Map<String, String> seed) throws IOException {
        this.in = new FileInputStream(ptyPath);
        this.out = new FileOutputStream(ptyPath);
        this.tftpPort = tftpPort;
        saved.put("bootdelay", "1");
        saved.put("baudrate", "9600");
        saved.put("sxid", "9260_9MS-SX");
        saved.put("board", "sxni9260");
        saved.put("ethaddr", "00:a0:1d:00:00:01");
        saved.putAll(seed);
    }

    /** Power the switch on (it boots) or off (it stops at once, its RAM is lost). */
    public synchronized void setPower(boolean on) {
        if (on == powered) return;
        powered = on;
        powerGen++;
        if (!on) stopWeb();
        logger.info("Power " + (on ? "on" : "off"));
        notifyAll();
    }

    public void start() {
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                for (int n; (n = in.read(buf)) != -1;) {
                    for (int i = 0; i < n; i++) {
                        if (powered) rx.add(buf[i] & 0xFF);
                    }
                }
            }
            catch (IOException e) {
                logger.error("Serial line closed", e);
            }
        }, "SwitchDevice serial");
        reader.setDaemon(true);
        reader.start();
        Thread machine = new Thread(this::runMachine, "SwitchDevice");
        machine.setDaemon(true);
        machine.start();
    }

    private void runMachine() {
        while (true) {
            int gen;
            synchronized (this) {
                while (!powered) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
                gen = powerGen;
            }
            try {
                // A reset inside U-Boot boots again without losing power
                while (boot(gen)) {
                    ram = new Memory(0);
                }
            }
            catch (PowerLoss e) {
                ram = new Memory(0);
            }
            catch (IOException e) {
                logger.error("Serial line failed", e);
                return;
            }
        }
    }

    private void print(int gen, String s) throws IOException {
        if (gen != powerGen) throw new PowerLoss();
        out.write(s.getBytes());
        out.flush();
    }

    /** The next byte from the line, or -1 once timeoutMs passed. */
    private int next(int gen, long timeoutMs) {
        long end = timeoutMs == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (gen != powerGen) throw new PowerLoss();
            Integer b;
            try {
                b = rx.poll(50, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                throw new PowerLoss();
            }
            if (b != null) return b;
            if (System.currentTimeMillis() >= end) return -1;
        }
    }

    /** Boots from flash; returns true when U-Boot was told to reset. */
    private boolean boot(int gen) throws IOException {
        env = new LinkedHashMap<String, String>(saved);
        rx.clear();
        print(gen, "\r\n\r\nU-Boot 1.1.4 (switch stand-in)\r\n\r\nDRAM:  64 MB\r\nNAND:  64 MiB\r\n"
            + "In:    serial\r\nOut:   serial\r\nErr:   serial\r\n");
        int delay;
        try {
            delay = Integer.parseInt(env.getOrDefault("bootdelay", "1").trim());
        }
        catch (NumberFormatException e) {
            delay = 1;
        }
        print(gen, "Hit any key to stop autoboot: " + delay);
        if (next(gen, delay * 1000L) != -1) {
            // The key is taken; U-Boot prompts and reads commands
            print(gen, "\b 0 \r\n=>");
            return console(gen);
        }
        print(gen, "\b 0 \r\n## Booting image at 20007fc0 ...\r\nStarting kernel ...\r\n\r\n");
        String ip = env.get("ipaddr");
        if (ip != null) {
            try {
                synchronized (this) {
                    if (gen != powerGen) throw new PowerLoss();
                    web = new SwitchWebServer(InetAddress.getByName(ip), 80);
                    web.start();
                }
                System.out.println("Firmware running, web server on " + ip + ":80");
            }
            catch (IOException e) {
                logger.error("Web server could not start on " + ip, e);
            }
        }
        // The firmware's console takes no U-Boot commands; it runs until the power goes
        while (true) {
            next(gen, Long.MAX_VALUE);
        }
    }

    private synchronized void stopWeb() {
        if (web != null) {
            web.stop();
            web = null;
        }
    }

    /** The U-Boot command line: each character echoed, each line run. True on "reset". */
    private boolean console(int gen) throws IOException {
        StringBuilder line = new StringBuilder();
        int prev = -1;
        while (true) {
            int c = next(gen, Long.MAX_VALUE);
            if (c == '\n' && prev == '\r') {
                prev = c;
                continue;
            }
            prev = c;
            if (c == '\r' || c == '\n') {
                print(gen, "\r\n");
                String text = line.toString();
                line.setLength(0);
                if (runLine(gen, text)) return true;
                print(gen, "=>");
            }
            else if (c == 8 || c == 127) {
                if (line.length() > 0) {
                    line.setLength(line.length() - 1);
                    print(gen, "\b \b");
                }
            }
            else {
                line.append((char) c);
                print(gen, String.valueOf((char) c));
            }
        }
    }

    /**
     * Splits a line at unescaped ';', expands $(name) and drops the backslash of each escape, the
     * way U-Boot's simple parser treats a line; then runs each command.
     */
    private boolean runLine(int gen, String text) throws IOException {
        List<String> cmds = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                cur.append(text.charAt(++i));
            }
            else if (c == ';') {
                cmds.add(cur.toString());
                cur.setLength(0);
            }
            else if (c == '$' && i + 1 < text.length() && text.charAt(i + 1) == '('
                && text.indexOf(')', i) != -1) {
                int close = text.indexOf(')', i);
                cur.append(env.getOrDefault(text.substring(i + 2, close), ""));
                i = close;
            }
            else {
                cur.append(c);
            }
        }
        cmds.add(cur.toString());
        for (String cmd : cmds) {
            String[] argv = cmd.trim().split("\\s+");
            if (argv[0].length() == 0) continue;
            if (run(gen, argv)) return true;
        }
        return false;
    }

    private static long num(String s) {
        return Long.parseLong(s.startsWith("0x") ? s.substring(2) : s, 16);
    }

    private boolean run(int gen, String[] argv) throws IOException {
        String cmd = argv[0];
        if (cmd.equals("setenv") && argv.length >= 2) {
            if (argv.length == 2) {
                env.remove(argv[1]);
            }
            else {
                env.put(argv[1], String.join(" ", Arrays.copyOfRange(argv, 2, argv.length)));
            }
        }
        else if (cmd.equals("printenv")) {
            if (argv.length == 1) {
                for (Map.Entry<String, String> e : env.entrySet()) {
                    print(gen, e.getKey() + "=" + e.getValue() + "\r\n");
                }
            }
            for (int i = 1; i < argv.length; i++) {
                String v = env.get(argv[i]);
                print(gen, v == null ? "## Error: \"" + argv[i] + "\" not defined\r\n"
                    : argv[i] + "=" + v + "\r\n");
            }
        }
        else if (cmd.equals("saveenv")) {
            saved.clear();
            saved.putAll(env);
            print(gen, "Saving Environment to NAND...\r\nErasing Nand...Writing to Nand... done\r\n");
        }
        else if (cmd.equals("echo")) {
            print(gen, String.join(" ", Arrays.copyOfRange(argv, 1, argv.length)) + "\r\n");
        }
        else if (cmd.equals("nand") && argv.length >= 2 && argv[1].equals("erase")) {
            int a = argv.length > 2 && argv[2].equals("clean") ? 3 : 2;
            long off = argv.length > a + 1 ? num(argv[a]) : 0;
            long len = argv.length > a + 1 ? num(argv[a + 1]) : NAND_SIZE;
            nand.erase(off, len);
            print(gen, String.format("\r\nNAND erase: device 0 offset 0x%x, size 0x%x\r\n"
                + "Erasing at 0x%x -- 100%% complete.\r\nOK\r\n", off, len, off + len - 0x20000));
        }
        else if (cmd.equals("nand") && argv.length == 5
            && (argv[1].startsWith("write") || argv[1].startsWith("read"))) {
            long addr = num(argv[2]), off = num(argv[3]);
            int len = (int) num(argv[4]);
            if (argv[1].startsWith("write")) {
                byte[] data = ram.read(addr, len);
                nand.write(off, data);
                System.out.printf("nand write at 0x%x: %d bytes, md5 %s%n", off, len, md5(data));
            }
            else {
                ram.write(addr, nand.read(off, len));
            }
            print(gen, String.format("\r\nNAND %s: device 0 offset 0x%x, size 0x%x\r\n"
                + " %d bytes %s: OK\r\n", argv[1].startsWith("write") ? "write" : "read", off, len,
                len, argv[1].startsWith("write") ? "written" : "read"));
        }
        else if ((cmd.equals("tftp") || cmd.equals("tftpboot")) && argv.length == 3) {
            tftp(gen, num(argv[1]), argv[2]);
        }
        else if (cmd.equals("mw.b") && argv.length >= 3) {
            byte[] fill = new byte[argv.length > 3 ? (int) num(argv[3]) : 1];
            Arrays.fill(fill, (byte) num(argv[2]));
            ram.write(num(argv[1]), fill);
        }
        else if (cmd.equals("cp.b") && argv.length == 4) {
            ram.write(num(argv[2]), ram.read(num(argv[1]), (int) num(argv[3])));
        }
        else if (cmd.equals("md.b") && argv.length == 3) {
            long addr = num(argv[1]);
            byte[] data = ram.read(addr, (int) num(argv[2]));
            for (int i = 0; i < data.length; i += 16) {
                StringBuilder hex = new StringBuilder(), text = new StringBuilder();
                for (int j = i; j < Math.min(i + 16, data.length); j++) {
                    hex.append(String.format(" %02x", data[j]));
                    text.append(data[j] >= 32 && data[j] < 127 ? (char) data[j] : '.');
                }
                print(gen, String.format("%08x:%-48s    %s\r\n", addr + i, hex, text));
            }
        }
        else if (cmd.equals("reset")) {
            print(gen, "resetting ...\r\n");
            return true;
        }
        else {
            print(gen, "Unknown command '" + cmd + "' - try 'help'\r\n");
        }
        return false;
    }

    /** U-Boot's tftp: fetch the file from serverip into RAM and set filesize. */
    private void tftp(int gen, long addr, String name) throws IOException {
        String server = env.get("serverip");
        print(gen, "Using macb0 device\r\nTFTP from server " + server + "; our IP address is "
            + env.get("ipaddr") + "\r\nFilename '" + name + "'.\r\nLoad address: 0x"
            + Long.toHexString(addr) + "\r\nLoading: ");
        byte[] data;
        try {
            String ip = env.get("ipaddr");
            data = tftpGet(ip == null ? null : InetAddress.getByName(ip), server, tftpPort, name);
        }
        catch (IOException e) {
            print(gen, "\r\nTFTP error: '" + e.getMessage() + "'\r\n");
            return;
        }
        ram.write(addr, data);
        // One mark for every 10 TFTP blocks begun
        int blocks = data.length / TFTP.BLOCK_SIZE + 1;
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < (blocks + 9) / 10; i++) {
            marks.append('#');
            if (i % 65 == 64) marks.append("\r\n\t ");
        }
        env.put("filesize", Integer.toHexString(data.length));
        print(gen, marks + "\r\ndone\r\nBytes transferred = " + data.length + " ("
            + Integer.toHexString(data.length) + " hex)\r\n");
    }

    /** Fetches a file in binary from a TFTP server, sending from the given local address. */
    static byte[] tftpGet(InetAddress local, String server, int port, String name) throws IOException {
        try (TFTPClient client = new TFTPClient()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.setDefaultTimeout(Duration.ofSeconds(2));
            client.open(0, local);
            client.receiveFile(name, TFTPClient.BINARY_MODE, out, InetAddress.getByName(server), port);
            return out.toByteArray();
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void usage() {
        System.err.println("Usage: SwitchDevice [-t <tftp port>] [-P <station ip> <DO point>] <pty>"
            + " [name=value]...");
        System.exit(1);
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        int tftpPort = TFTP.DEF_SERVER_PORT_NUM;
        String station = null;
        int point = 0;
        int a = 0;
        for (; a < args.length && args[a].startsWith("-"); a++) {
            if (args[a].equals("-t") && a + 1 < args.length) {
                tftpPort = Integer.parseInt(args[++a]);
            }
            else if (args[a].equals("-P") && a + 2 < args.length) {
                station = args[++a];
                point = Integer.parseInt(args[++a]);
            }
            else {
                usage();
            }
        }
        if (a >= args.length) usage();
        String pty = args[a++];
        Map<String, String> seed = new LinkedHashMap<String, String>();
        for (; a < args.length; a++) {
            int eq = args[a].indexOf('=');
            if (eq < 1) usage();
            seed.put(args[a].substring(0, eq), args[a].substring(eq + 1));
        }
        SwitchDevice sw = new SwitchDevice(pty, tftpPort, seed);
        sw.start();
        System.out.println("Switch stand-in on " + pty + (station == null
            ? "; type off / on to switch its power" : "; powered by DO point " + point + " of " + station));
        if (station == null) {
            sw.setPower(true);
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
            for (String l; (l = console.readLine()) != null;) {
                if (l.trim().equals("on")) sw.setPower(true);
                else if (l.trim().equals("off")) sw.setPower(false);
            }
            // Standard input closed: keep running until killed
            Thread.sleep(Long.MAX_VALUE);
        }
        else {
            // Follow the DO point as a DO module's relay would
            MessageDispatcher.getDispatcher().registerHandler(new UDRLink(TransportMethod.UDP, station));
            // Asks as station 255, as the Switch Utility does; area 11 is the discrete outputs
            UDRLib udr = new UDRLib(UDRMessage.STA_ANY, (byte) 0);
            while (true) {
                try {
                    sw.setPower(udr.getD(UDRMessage.STA_ANY, UDRMessage.T_D_DOUT, (short) (point - 1), (short) 1)[0]);
                }
                catch (Exception e) {
                    logger.debug("DO point not read", e);
                }
                Thread.sleep(10);
            }
        }
    }
}
