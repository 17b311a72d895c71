package stubs.station;

import static org.junit.Assert.*;

import com.evrerix.Station.MessageDispatcher;
import com.evrerix.Station.SimpleUDRLib;
import com.evrerix.Station.TransportMethod;
import com.evrerix.Station.UDRLib;
import com.evrerix.UDR.Filesys.FS_Dir;
import com.evrerix.UDR.Gateway.GWY_ReadModuleEERom;
import com.evrerix.UDR.Gateway.GWY_ReadModuleList;
import com.evrerix.UDR.Gateway.GWY_ResetIPm;
import com.evrerix.UDR.UDRLink;
import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.lang.IntRef;
import com.evrerix.util.Conversion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** UDRLib's and SimpleUDRLib's file system and gateway calls against the stand-in. */
public class FileAndGatewayCallsTest {
    static final short ID = 7;
    static UDRLink loop, link;
    static DeviceStation station;
    static UDRLib udr;
    static SimpleUDRLib simple;

    @BeforeClass
    public static void up() throws IOException {
        // UDRLib reaches the station inside the dispatcher; SimpleUDRLib over UDP on loopback
        MessageDispatcher d = MessageDispatcher.getDispatcher();
        loop = new UDRLink(TransportMethod.UDPLoop, "localhost 15947");
        d.registerHandler(loop);
        station = new DeviceStation(d, ID, (short) 2, (short) 2, (short) 1, (short) 1);
        udr = new UDRLib((short) 100, (byte) 1);
        link = new UDRLink(TransportMethod.UDP, "127.0.0.1 15947");
        simple = new SimpleUDRLib(link, ID, (byte) 2);
    }

    @AfterClass
    public static void down() {
        station.close();
        link.close();
        MessageDispatcher.getDispatcher().unregisterHandler(loop);
    }

    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    @Test
    public void fileCalls() throws Exception {
        // UDRLib: create, write (two blocks), read back, stat, rename, dir, copy, delete
        byte[] data = bytes(300, 1);
        udr.closeAlias(ID, udr.createFile(ID, "/ram/a.bin", 0));
        udr.writeFile(ID, "/ram/a.bin", data, 0, null);
        assertArrayEquals(data, udr.readFile(ID, "/ram/a.bin", 0, -1, null));
        int[] size = new int[1];
        udr.statFile(ID, "/ram/a.bin", size, null, null, null);
        assertEquals(300, size[0]);
        udr.renameFile(ID, "/ram/a.bin", "/ram/b.bin");
        File local = File.createTempFile("udr", ".bin");
        Files.write(local.toPath(), bytes(40, 2));
        udr.copyFile(ID, local, "/ram/c.bin");
        // Over the longer b.bin, none of its old tail stays
        udr.copyFile(ID, local, "/ram/b.bin");
        local.delete();
        FS_Dir.DirEntry[] dir = udr.dir(ID, "/ram/", true, null);
        assertEquals(2, dir.length);
        assertEquals("b.bin", dir[0].name);
        assertEquals(40, dir[0].size);
        assertEquals(40, dir[1].size);
        assertArrayEquals(bytes(40, 2), udr.readFile(ID, "/ram/c.bin", 0, -1, null));
        udr.deleteFile(ID, "/ram/b.bin");
        try {
            udr.deleteFile(ID, "/ram/b.bin");
            fail("deleted twice");
        } catch (IOException expected) {
        }

        // SimpleUDRLib: create, open/close, write, read back, stat, rename, delete, upload
        simple.createFile("/ram/s.bin", 250, null);
        IntRef alias = new IntRef(-1);
        simple.openFile("/ram/s.bin", alias);
        simple.writeFile(bytes(250, 3), "/ram/s.bin", 0, 0, 250, alias, null);
        assertArrayEquals(bytes(250, 3), simple.readFile("/ram/s.bin", 0, -1, alias, null));
        simple.closeFile(alias);
        assertEquals(-1, alias.intValue());
        assertEquals(250, simple.statFile("/ram/s.bin", null).size);
        simple.renameFile("/ram/s.bin", "/ram/t.bin");
        simple.uploadFile(bytes(20, 4), "/ram/t.bin", true, null);
        assertEquals(20, simple.statFile("/ram/t.bin", null).size);
        assertArrayEquals(Arrays.copyOfRange(bytes(20, 4), 5, 15),
                simple.readFile("/ram/t.bin", 5, 10, null, null));
        simple.deleteFile("/ram/t.bin");
        try {
            simple.statFile("/ram/t.bin", null);
            fail("stat of a deleted file");
        } catch (IOException expected) {
        }
    }

    @Test
    public void gatewayCalls() throws Exception {
        short[] number = new short[1];
        int[] serial = new int[1], ip = new int[1], mask = new int[1];
        udr.readIPmSettings(ID, number, serial, ip, mask);
        assertEquals(ID, number[0]);
        assertEquals(0x7F000001, ip[0]);
        assertEquals(0xFF000000, mask[0]);

        udr.resetIPm(ID, serial[0], true);
        assertEquals(GWY_ResetIPm.O_SOFT_RESET, station.getLastIPmReset());
        udr.resetIPm(ID, serial[0], false);
        assertEquals(GWY_ResetIPm.O_HARD_RESET, station.getLastIPmReset());
        assertEquals("hello there", udr.executeCommand(ID, "echo hello there"));
        try {
            udr.executeCommand(ID, "reboot");
            fail("unknown command ran");
        } catch (IOException expected) {
        }
        udr.resetGateway(ID);
        for (int i = 0; i < 50 && station.getGatewayResets() == 0; i++) Thread.sleep(20);
        assertEquals(1, station.getGatewayResets());

        // Module list from the gateway module, then the DO module's EEROM
        UDR_Acknowledge list = simple.send(new GWY_ReadModuleList(serial[0]));
        assertEquals(5, GWY_ReadModuleList.getBlockCount(list));
        assertEquals(serial[0], GWY_ReadModuleList.getSerial(list, 0));
        int doSerial = GWY_ReadModuleList.getSerial(list, 2);
        byte[] eerom = GWY_ReadModuleEERom.getData(simple.send(
                new GWY_ReadModuleEERom(serial[0], (byte) 3, (byte) 10, (byte) 0)));
        assertEquals(doSerial, Conversion.bytesToInt(eerom, 0));
        assertEquals(2, Conversion.bytesToShort(eerom, 8));
    }
}
