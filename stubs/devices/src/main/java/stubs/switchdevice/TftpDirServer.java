/*
 * Stand-in for a host's own TFTP daemon sharing a folder, the "running TFTP server" whose shared
 * directory the Switch Utility's -d names. Built on the library's TFTP server (server/tftp/TFTP)
 * and DirectoryWatcher: every file that appears in the folder is shared under its name.
 */
package stubs.switchdevice;

import com.evrerix.io.DirectoryWatcher;
import com.evrerix.io.DirectoryWatcher.DirectoryChangeEvent;
import com.evrerix.io.DirectoryWatcher.DirectoryChangeListener;
import com.evrerix.io.DirectoryWatcher.DirectoryChangeType;
import com.evrerix.server.tftp.TFTP;

import java.io.File;
import java.io.IOException;

public class TftpDirServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: TftpDirServer <folder> <port>");
            System.exit(1);
        }
        final TFTP tftp = TFTP.getTFTP(Integer.parseInt(args[1]));
        DirectoryWatcher watcher = new DirectoryWatcher(new File(args[0]), ".*");
        watcher.setScanInterval(100);
        watcher.addDirectoryChangeListener(new DirectoryChangeListener() {
            @Override
            public void directoryChanged(DirectoryChangeEvent event) {
                File file = event.getChangedFile();
                if (event.getChangeType() == DirectoryChangeType.FileDeleted) {
                    tftp.removeFile(file.getName());
                }
                else {
                    tftp.addFile(file.getName(), file);
                }
            }

            @Override
            public void directoryScanned(DirectoryWatcher source) {
            }
        });
        watcher.start();
        System.out.println("Sharing " + args[0] + " on TFTP port " + args[1]);
    }
}
