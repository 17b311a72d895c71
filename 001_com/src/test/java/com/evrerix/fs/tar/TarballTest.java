package com.evrerix.fs.tar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrerix.fs.generic.FSObject;
import com.evrerix.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** A tarball with every kind of entry through tar, gzip, gunzip and untar. */
public class TarballTest {
	@Test
	public void typesSurviveTarGzipAndUntar() throws Exception {
		GZippedTarball tb = new GZippedTarball();
		TarballFSObjectFactory fac = new TarballFSObjectFactory();
		TDirectory etc = fac.createDirectory("etc", tb.getRoot());
		fac.createFile("a.txt", "hello\n".getBytes(), etc);
		fac.createSymlink("link", "a.txt", etc);
		fac.createCharDevice("null", (byte) 1, (byte) 3, etc);
		fac.createBlockDevice("sda", (byte) 8, (byte) 0, etc);
		fac.createFIFO("pipe", etc);

		byte[] gz = tb.getData();
		GZippedTarball back = new GZippedTarball(gz);
		String[][] want = { { "etc", "d" }, { "etc/a.txt", "-" }, { "etc/link", "l" },
				{ "etc/null", "c" }, { "etc/sda", "b" }, { "etc/pipe", "p" } };
		for (String[] w : want) {
			FSObject o = back.getRoot().locate(w[0]);
			assertEquals(w[0], w[1].charAt(0), o.getTypeAsChar());
			assertEquals(w[0], tb.getRoot().locate(w[0]).getModTime(), o.getModTime());
		}
		assertEquals("a.txt", ((TSymlink) back.getRoot().locate("etc/link")).getLinkName());
		assertEquals(3, ((TCharDevice) back.getRoot().locate("etc/null")).getMinor());
		assertEquals(tb.generateMD5(), back.generateMD5());

		// A real tar reads the same types and this year's dates
		File f = File.createTempFile("tarball", ".tgz");
		try {
			Files.write(f.toPath(), back.getData());
			Process p = new ProcessBuilder("tar", "-tvzf", f.getPath()).redirectErrorStream(true).start();
			String out = Utils.returnToEOF(p.getInputStream());
			assertEquals(out, 0, p.waitFor());
			String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
			for (String[] w : want) {
				assertTrue(out, out.matches("(?sm).*^" + w[1] + ".* " + year + "-.* " + w[0] + "(/| -> a.txt)?$.*"));
			}
		} finally {
			f.delete();
		}
	}

	@Test
	public void locatesPathsEndingInDotOrDotDot() throws Exception {
		Tarball tb = new Tarball();
		TDirectory etc = new TarballFSObjectFactory().createDirectory("etc", tb.getRoot());
		assertSame(etc, tb.getRoot().locate("etc/."));
		assertSame(tb.getRoot(), tb.getRoot().locate("etc/.."));
		assertSame(etc, etc.locate("."));
	}
}
