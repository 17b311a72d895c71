/*
 * Builds the text of a hex-dump view over a byte array, on top of a JTextArea whose constructors
 * pass straight to JTextArea's. HexContent holds a private copy of the bytes and turns each group
 * of 16 bytes into one text line of LINELEN characters: an 8-digit hex offset, the hex bytes, then
 * the printable characters. Text offsets map to byte lines by dividing by LINELEN; getChars and
 * insertString both use this mapping, and makeLine draws a single line. Positions handed out by
 * createPosition are kept so their offsets stay reachable.
 */
package com.evrerix.GUI;

import com.evrerix.util.Utils;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.undo.UndoableEdit;

/**
 * A hex-dumper/editor
 */
@SuppressWarnings("serial")
public class HexEdit
extends JTextArea
{
	public HexEdit()
	{
		super();
	}
	
	public HexEdit(String startData)
	{
		super(startData);
	}
	
	public HexEdit(Document doc)
	{
		super(doc);
	}
	
	public HexEdit(int rows, int columns)
	{
		super(rows, columns);
	}
	
	public HexEdit(String startData, int rows, int columns)
	{
		super(startData, rows, columns);
	}
	
	public HexEdit(Document doc, String startData, int rows, int columns)
	{
		super(doc, startData, rows, columns);
	}
	
	// Inner classes
	private static class HexDocument
	extends AbstractDocument
	{
		protected HexDocument(byte[] data)
		{
			super(createContent(data));
		}
		
		private static Content createContent(byte[] data)
		{
			return null;
		}
		
		@Override
		public Element getDefaultRootElement()
		{
			return null;
		}
		
		@Override
		public Element getParagraphElement(int pos)
		{
			return null;
		}
	}
	
	private static class HexContent
	implements AbstractDocument.Content
	{
		// 75 = when a line is described in clear-text (like this class does
		// it),
		// this is the total length of a full line
		private static final int LINELEN = 75;
		
		/**
		 * Filled by the constructor with its own copy, so later changes to the caller's array
		 * never show here.
		 */
		private byte[] data;
		/**
		 * Every Position created through createPosition is appended here.
		 */
		private List<HexPosition> positions = new LinkedList<HexPosition>();
		
		public HexContent(byte[] initialData)
		{
			data = new byte[initialData.length];
			System.arraycopy(initialData, 0, data, 0, initialData.length);
		}
		
		@Override
		public Position createPosition(int offset)
		throws BadLocationException
		{
			HexPosition pos = new HexPosition(offset);
			positions.add(pos);
			return pos;
		}
		
		@Override
		public void getChars(int where, int len, Segment txt)
		throws BadLocationException
		{
			/* Make sure the range won't run past the end of our data */
			int strLine = where / LINELEN;
			int nextPos = strLine * 16;
			
			if(nextPos + len > data.length)
				throw new BadLocationException("Selection past end of data", where + len - 1);
			
			/* Build the first line that will get some chars in our result */
			Segment firstLine = new Segment();
			
			makeLine(nextPos, firstLine);
			
			/* Pare it down a little */
			int firstOff = (where - (strLine * LINELEN));
			firstLine.offset += firstOff;
			firstLine.count -= firstOff;
			
			/* It may be the only string we need to worry about */
			if(firstLine.count >= len)
			{
				// When the first line alone covers len, the result points into that line's array
				// and nothing is copied.
				txt.offset = firstLine.offset;
				txt.count = len;
				txt.array = firstLine.array;
				
				return;
			}
			
			/* Start building a collection */
			List<Segment> segments = new LinkedList<Segment>();
			segments.add(firstLine);
			
			/* Continue building segments until we have enough */
			int remaining = txt.count;
			
			while(remaining < len)
			{
				strLine++;
				nextPos += 16;
				
				Segment nextLine = makeLine(nextPos, new Segment());
				segments.add(nextLine);
				
				remaining += nextLine.count;
				
				// Cut the last line so that the segments together hold no more than len
				// characters.
				if(remaining > len)
					nextLine.count -= (remaining - len);
			}
			
			/* Now, copy all the desired characters into the output segment */
			txt.offset = 0;
			txt.count = len;
			txt.array = new char[len];
			
			int at = 0;
			
			// The segments are copied in order, each placed right after the previous one.
			for(Segment seg : segments)
			{
				System.arraycopy(seg.array, seg.offset, txt.array, at, seg.count);
				
				at += seg.count;
			}
		}
		
		@Override
		public String getString(int where, int len)
		throws BadLocationException
		{
			Segment txt = new Segment();
			
			getChars(where, len, txt);
			
			return txt.toString();
		}
		
		@Override
		public UndoableEdit insertString(int where, String str)
		throws BadLocationException
		{
			// Same offset-to-line mapping as getChars; pos becomes the column within the line.
			int line = where / LINELEN;
			
			Segment posLine = makeLine(line * 16, new Segment());
			
			int pos = where - (line * LINELEN);
			
			// Is it a valid position?
			if((pos < 10) || (pos > 48))
				throw new BadLocationException("Cannot write in that section", where);
			
			Utils.debug("insertString(" + where + ", '" + str + "')");
			
			return null;
		}
		
		@Override
		public int length()
		{
			return 0;
		}
		
		@Override
		public UndoableEdit remove(int where, int nitems)
		throws BadLocationException
		{
			return null;
		}
		
		public Segment makeLine(int startPos, Segment line)
		{
			// Round down to a multiple of 16
			startPos = startPos & 0xFFFFFFF0;
			
			// The buffer is always 75 characters, and sb.getChars copies exactly that many from
			// the builder.
			line.offset = 0;
			line.count = 75;
			line.array = new char[line.count];
			
			StringBuilder sb = new StringBuilder();
			
			// Eight hex digits plus two spaces make 10 characters, so the hex bytes start at
			// column 10; startPos 32 gives "00000020  ".
			sb.append(String.format("%08x  ", startPos));
			
			// Each byte takes 3 characters ("%02x "), and the loop stops early at the end of the
			// data.
			for(int i = startPos; (i < startPos + 16) && (i < data.length); i++)
				sb.append(String.format("%02x ", data[i]));
			
			sb.append(String.format("%" + (3 * (16 - startPos)) + "s", ""));
			
			for(int i = startPos; (i < startPos + 16) && (i < data.length); i++)
			{
				// Bytes are signed, so values at or above 0x80 are negative, fail the range test
				// and are shown as '.' like control characters.
				if((0x20 <= data[i]) && (data[i] <= 0x7e))
					sb.append((char)data[i]);
				else
					sb.append(".");
			}
			
			sb.getChars(0, line.count, line.array, 0);
			
			return line;
		}
	}
	
	private static class HexPosition
	implements Position
	{
		public int offset;
		/**
		 * getOffset returns the stored offset unchanged; nothing here shifts it when content
		 * changes.
		 */
		public Bias bias = Bias.Forward;
		
		public HexPosition(int offset)
		{
			this.offset = offset;
		}
		
		@Override
		public int getOffset()
		{
			return offset;
		}
	}
}
