/*
 * Stand-in part: a vendor's firmware bundle for the switch stand-in, built with the library's own
 * fs/vfs FirmwareBundle: an ARM9 directory with imageb, image and imagec, and NONE/layoutVersion.
 */
package stubs.switchdevice;

import com.evrerix.fs.vfs.FirmwareBundle;
import com.evrerix.fs.vfs.VDirectory;
import com.evrerix.fs.vfs.VFSObjectFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public class MakeBundle {
    /**
     * Writes a bundle whose images are random bytes of the given sizes.
     *
     * @param out Where the bundle goes.
     * @param version The firmware version, e.g. "4_2_1".
     * @param layout The partition layout the firmware needs (1 or 2).
     * @param sizes The sizes of imageb, image and imagec.
     */
    public static void write(OutputStream out, String version, int layout, int... sizes)
        throws IOException {
        FirmwareBundle bundle = new FirmwareBundle(1, FirmwareBundle.T_TYPE_MS, version);
        VFSObjectFactory f = new VFSObjectFactory();
        VDirectory root = bundle.getRoot();
        VDirectory arch = f.createDirectory("ARM9", FirmwareBundle.T_ARCH_ARM9, "", root);
        String[] names = {"imageb", "image", "imagec"};
        Random random = new Random(layout);
        for (int i = 0; i < names.length; i++) {
            byte[] data = new byte[sizes[i]];
            random.nextBytes(data);
            f.createFile(names[i], data, FirmwareBundle.stringToType(names[i]), "", arch);
        }
        VDirectory none = f.createDirectory("NONE", FirmwareBundle.T_ARCH_NONE, "", root);
        f.createFile("layoutVersion", (layout + "\n").getBytes(), FirmwareBundle.T_FILE_NONE, "", none);
        bundle.toStream(out);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: MakeBundle <bundle file> <layout 1|2>");
            System.exit(1);
        }
        try (OutputStream out = new FileOutputStream(args[0])) {
            write(out, "4_2_1", Integer.parseInt(args[1]), 70000, 300000, 20000);
        }
        System.out.println("Wrote " + args[0]);
    }
}
