package org.garlatro.xml;

import com.evrerix.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
  * A helper class for parsing and writing XML.
  */
public class XML
{
	private static final Logger logger = Logger.getLogger(Utils.thisClassName());
	
	/**
	  * Parse a file into a <code>Tag</code> structure.
	  * 
	  * @param filename The name of the file to read from.
	  * @param validate Whether or not to validate the XML.
	  * @param preserveSpaces Whether or not to preserve spaces in the XML
	  *                       document.
	  * @return The main tag read from the file.
	  * @throws IOException If there is a problem reading from the file.
	  */
	public Tag parseXML(String filename, boolean validate,
		boolean preserveSpaces)
		throws IOException
	{
		// The file stream is opened and closed here, whether parsing returns or throws.
		InputStream in = new FileInputStream(filename);
		
		try
		{
			return this.parseXML(in, validate, preserveSpaces);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	  * Parse a file into a <code>Tag</code> structure.
	  * 
	  * @param file The <code>File</code> object to read from.
	  * @param validate Whether or not to validate the XML.
	  * @param preserveSpaces Whether or not to preserve spaces in the XML
	  *                       document.
	  * @return The main tag read from the file.
	  * @throws IOException If there is a problem reading from the file.
	  */
	public Tag parseXML(File file, boolean validate, boolean preserveSpaces)
		throws IOException
	{
		InputStream in = new FileInputStream(file);
		
		try
		{
			return this.parseXML(in, validate, preserveSpaces);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	  * Parse a stream into a <code>Tag</code> structure.
	  * 
	  * @param in The stream to read from.
	  * @param validate Whether or not to validate the XML.
	  * @param preserveSpaces Whether or not to preserve spaces in the XML
	  *                       document.
	  * @return The main tag read from the stream.
	  * @throws IOException If there is a problem with the stream.
	  */
	public Tag parseXML(InputStream in, boolean validate, boolean preserveSpaces)
		throws IOException
	{
		return parseXML(new InputSource(in), validate, preserveSpaces, null);
	}
	
	/**
	  * Parse a stream into a <code>Tag</code> structure.
	  * 
	  * @param in The stream to read from.
	  * @param validate Whether or not to validate the XML.
	  * @param preserveSpaces Whether or not to preserve spaces in the XML
	  *                       document.
	  * @return The main tag read from the stream.
	  * @throws IOException If there is a problem with the stream.
	  */
	public Tag parseXML(Reader in, boolean validate, boolean preserveSpaces)
		throws IOException
	{
		return parseXML(new InputSource(in), validate, preserveSpaces, null);
	}
	
	/**
	  * Parse a stream into a <code>Tag</code> structure.
	  * 
	  * @param in The stream to read from.
	  * @param validate Whether or not to validate the XML.
	  * @param preserveSpaces Whether or not to preserve spaces in the XML
	  *                       document.
	  * @param messages A <code>List</code> to store all parse messages in.
	  * @return The main tag read from the stream.
	  * @throws IOException If there is a problem with the stream.
	  */
	public Tag parseXML(InputStream in, boolean validate, boolean preserveSpaces,
		final List<String> messages)
		throws IOException
	{
		return parseXML(new InputSource(in), validate, preserveSpaces, messages);
	}
	
	/**
	  * Parse a stream into a <code>Tag</code> structure.
	  * 
	  * @param in The stream to read from.
	  * @param validate Whether or not to validate the XML.
	  * @param preserveSpaces Whether or not to preserve spaces in the XML
	  *                       document.
	  * @param messages A <code>List</code> to store all parse messages in.
	  * @return The main tag read from the stream.
	  * @throws IOException If there is a problem with the stream.
	  */
	public Tag parseXML(Reader in, boolean validate, boolean preserveSpaces,
		final List<String> messages)
		throws IOException
	{
		return parseXML(new InputSource(in), validate, preserveSpaces, messages);
	}
		
	/**
	 * All public parse overloads end here. messages may be null, in which case nothing is
	 * collected.
	 */
	private Tag parseXML(final InputSource from, boolean validate,
		boolean preserveSpaces, final List<String> messages)
		throws IOException
	{
		// An error handler that records each parse message (warning, error, or
		// fatal), with the line number when it is known.
		ErrorHandler eh = new ErrorHandler()
		{
			@Override
			public void error(SAXParseException exception)
				throws SAXException
			{
				// Returning without throwing lets the parser go on. With validation on, validity
				// errors are recorded instead of ending the parse.
				System.err.println("error");
				if(messages != null)
				{
					// A line number is added only when the source was given a LineNumberReader. It
					// is the position taken from the exception.
					if(from.getCharacterStream() != null &&
						from.getCharacterStream() instanceof LineNumberReader)
					{
						messages.add(String.format("Error (line %d): %s",
							exception.getLineNumber(), exception.getMessage()));
					}
					else
					{
						messages.add(String.format("Error: %s",
							exception.getMessage()));
					}
				}
			}

			@Override
			public void fatalError(SAXParseException exception)
				throws SAXException
			{
				System.err.println("fatal");
				if(messages != null)
				{
					if(from.getCharacterStream() != null &&
						from.getCharacterStream() instanceof LineNumberReader)
					{
						messages.add(String.format("Fatal (line %d): %s",
							exception.getLineNumber(), exception.getMessage()));
					}
					else
					{
						messages.add(String.format("Fatal: %s",
							exception.getMessage()));
					}
				}
			}

			@Override
			public void warning(SAXParseException exception)
				throws SAXException
			{
				System.err.println("warning");
				if(messages != null)
				{
					if(from.getCharacterStream() != null &&
						from.getCharacterStream() instanceof LineNumberReader)
					{
						messages.add(String.format("Warning (line %d): %s",
							exception.getLineNumber(), exception.getMessage()));
					}
					else
					{
						messages.add(String.format("Warning: %s",
							exception.getMessage()));
					}
				}
			}
		};
		
		TagHandler handler = new TagHandler(preserveSpaces);
		
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(validate);
			
			// Do not resolve external entities in the document
			try
			{
				// These are set on the factory before newSAXParser, so the parser it makes has
				// them. A factory that does not know them is still used, with its own defaults.
				spf.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
				spf.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			}
			catch(ParserConfigurationException | SAXException ignored)
			{
				// Parser does not support these features
			}
			
			XMLReader reader = spf.newSAXParser().getXMLReader();
			reader.setErrorHandler(eh);
			
			// Parse through the reader: SAXParser.parse(from, handler) would replace eh with the
			// handler's own (silent) error methods
			reader.setContentHandler(handler);
			reader.parse(from);
			
			return handler.getMainTag();
		}
		catch(SAXException saxe)
		{
			// Something went wrong parsing the XML
			if(logger.isEnabledFor(Level.DEBUG))
			{
				// These are the elements still open when parsing failed, outermost first. Each is
				// shown as its start tag with attributes, and no children are printed.
				logger.debug("Element stack:");
				for(Tag tag : handler.getElementStack())
				{
					StringBuilder sb = new StringBuilder();
					sb.append("<").append(tag.getName());
					
					for(String attname : tag.getAttNames())
					{
						sb.append(" ").append(attname).append("=\"").
							append(tag.getStringAttribute(attname)).append("\"");
					}
					
					sb.append(">");
					
					logger.debug(sb.toString());
				}
			}
			
			// Parse failures reach callers as IOException, the same type as read failures.
			throw new IOException(saxe);
		}
		catch(ParserConfigurationException pce)
		{
			// This comes from parser setup, not from the input, so it is not reported as an
			// IOException.
			throw new RuntimeException(pce);
		}
	}
	
	/**
	  * Write the <code>Tag</code> structure out to a file.
	  * 
	  * @param rootTag The <code>Tag</code> to write.
	  * @param filename The name of the file to write to.
	  * @throws IOException If there is a problem writing to the file.
	  */
	public void writeXMLFile(Tag rootTag, String filename)
		throws IOException
	{
		OutputStream out = new FileOutputStream(filename);
		
		try
		{
			// Files are always written pretty. The stream overload without the flag writes without
			// formatting.
			this.writeXMLStream(rootTag, out, true);
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	  * Write the <code>Tag</code> structure out to a file.
	  * 
	  * @param rootTag The <code>Tag</code> to write.
	  * @param file The <code>File</code> object to write to.
	  * @throws IOException If there is a problem writing to the file.
	  */
	public void writeXMLFile(Tag rootTag, File file)
		throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		
		try
		{
			this.writeXMLStream(rootTag, out, true);
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	  * Write the <code>Tag</code> structure out to a stream.
	  * 
	  * @param rootTag The <code>Tag</code> to write.
	  * @param out The stream to write to.
	  * @throws IOException If there is a problem writing to the stream.
	  */
	public void writeXMLStream(Tag rootTag, OutputStream out)
		throws IOException
	{
		this.writeXMLStream(rootTag, out, false);
	}
	
	/**
	  * Write the <code>Tag</code> structure out to a stream.
	  * 
	  * @param rootTag The <code>Tag</code> to write.
	  * @param out The stream to write to.
	  * @param isPretty Whether or not to format it pretty.
	  * @throws IOException If there is a problem writing to the stream.
	  */
	public void writeXMLStream(Tag rootTag, OutputStream out, boolean isPretty)
		throws IOException
	{
		// This uses UTF-8, and the declaration written next names no encoding.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out,
			StandardCharsets.UTF_8));
		
		writer.println("<?xml version=\"1.0\"?>");
		
		rootTag.toStream(writer, 0, isPretty);
		
		writer.println();
		
		// The stream is flushed but not closed, so the caller keeps ownership. The file overloads
		// close their own stream.
		writer.flush();
		if (writer.checkError())
			throw new IOException("Error writing to output stream");
	}
}
