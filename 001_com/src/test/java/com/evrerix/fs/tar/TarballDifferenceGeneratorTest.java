package com.evrerix.fs.tar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evrerix.fs.tar.TarballDifferenceGenerator.Difference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** An added, a deleted and a changed file between two tarballs. */
public class TarballDifferenceGeneratorTest {
	private static Tarball tarball(String... namesAndData) throws Exception {
		Tarball tb = new Tarball();
		TarballFSObjectFactory fac = new TarballFSObjectFactory();
		TDirectory etc = fac.createDirectory("etc", tb.getRoot());
		for (int i = 0; i < namesAndData.length; i += 2) {
			fac.createFile(namesAndData[i], namesAndData[i + 1].getBytes(), etc);
		}
		return new Tarball(tb.getData());
	}

	@Test
	public void reportsAddedDeletedAndChanged() throws Exception {
		Tarball one = tarball("same", "x\n", "gone", "old\n", "main.config", "a=1\nb=2\nc=3\n");
		Tarball two = tarball("same", "x\n", "main.config", "a=1\nb=5\nc=3\n", "new", "\0\1\2");
		List<String> got = new ArrayList<String>();
		String[] lines = null;
		for (Difference d : TarballDifferenceGenerator.compareTarballs(one, two)) {
			got.add(d.type + " " + d.path);
			if (d.type == Difference.Type.ContentsChanged) lines = d.lineDiff;
		}
		Collections.sort(got);
		assertEquals("[Added etc/new, ContentsChanged etc/main.config, Deleted etc/gone]",
				got.toString());
		assertArrayEquals(new String[] { "=0,0> a=1", "-1,1> b=2", "+1,1> b=5", "=2,2> c=3" },
				lines);
	}
}
