package org.garlatro;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.garlatro.io.MUXInputStream;
import org.garlatro.io.MUXOutputStream;
import org.garlatro.util.Matrix;
import org.garlatro.xml.Tag;
import org.garlatro.xml.XML;
import org.junit.Test;

/** XML Tag trees, Matrix and MUX streams from a caller. */
public class GarlatroTest {
    @Test
    public void xmlParsesAndWritesTagTreeBack() throws Exception {
        String doc = "<?xml version=\"1.0\"?>\n<station id=\"3\" name='a \"b\"'>\n"
            + "  <point type=\"di\">1 &amp; &lt;2&gt;</point>\n  <point type=\"ai\">2.5</point>\n"
            + "  <empty/>\n</station>\n";
        XML xml = new XML();
        Tag root = xml.parseXML(new ByteArrayInputStream(doc.getBytes()), false, false);
        assertEquals(3, root.getIntAttribute("id"));
        assertEquals("a \"b\"", root.getStringAttribute("name"));
        assertEquals("1 & <2>", root.getStringContents("point"));
        assertEquals(2.5, root.getEachTag("", "point")[1].getDoubleContents(), 0);
        assertTrue(root.tagExists("empty"));

        Tag added = new Tag("note", "x<y");
        added.setAttribute("at", 5);
        root.addContent(added);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.writeXMLStream(root, out, true);
        Tag again = xml.parseXML(new ByteArrayInputStream(out.toByteArray()), false, false);
        assertEquals(root.toString(false), again.toString(false));
        assertEquals("x<y", again.getStringContents("note"));
        assertEquals(5, again.getIntAttribute("note at"));

        List<String> messages = new java.util.ArrayList<String>();
        try {
            xml.parseXML(new ByteArrayInputStream("<a><b></a>".getBytes()), false, false, messages);
            fail();
        }
        catch (java.io.IOException expected) {
            assertFalse(messages.isEmpty());
        }
    }

    @Test
    public void xmlWritesParsedAttributeWithBothQuotes() throws Exception {
        XML xml = new XML();
        Tag root = xml.parseXML(new ByteArrayInputStream(
            "<a v='say \"it&apos;s\"'/>".getBytes()), false, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.writeXMLStream(root, out);
        Tag again = xml.parseXML(new ByteArrayInputStream(out.toByteArray()), false, false);
        assertEquals("say \"it's\"", again.getStringAttribute("v"));
    }

    @Test
    public void matrix() {
        Matrix<String, Integer, String> m = new Matrix<String, Integer, String>();
        m.put("a", 1, "a1");
        m.put("a", 2, "a2");
        assertNull(m.put("b", 1, "b1"));
        assertEquals("b1", m.put("b", 1, "B1"));
        assertEquals("a2", m.get("a", 2));
        assertNull(m.get("c", 1));
        assertEquals(3, m.size());
        assertEquals(new HashSet<String>(java.util.Arrays.asList("a", "b")),
            new HashSet<String>(Collections.list(m.keys1(1))));
        assertEquals("a2", m.remove("a", 2));
        assertEquals("[1]", Collections.list(m.keys2("a")).toString());
        assertEquals(new HashSet<String>(java.util.Arrays.asList("a1", "B1")),
            new HashSet<String>(m.values()));
    }

    @Test
    public void muxStreamsRoundTrip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MUXOutputStream out = new MUXOutputStream(bytes);
        for (String part : new String[] { "first", "", "third" }) {
            out.write(part.getBytes());
            out.startNew();
        }
        MUXInputStream in = new MUXInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        StringBuilder parts = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            for (int c; (c = in.read()) != -1;) parts.append((char)c);
            parts.append('|');
            in.startNew();
        }
        assertEquals("first||third|", parts.toString());
        assertEquals(-1, in.read());
    }
}
