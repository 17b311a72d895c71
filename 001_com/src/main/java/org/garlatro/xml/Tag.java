package org.garlatro.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * An XML element with a name, insertion-ordered attributes, and an ordered mix of string and
 * child-tag contents. Paths separate child names with "/" and put a space before an attribute
 * name, as in "a/b id".
 */
public class Tag implements Iterable<Content> 
{
	private static final String pathSep = "/";
	private static final String attSep = " ";
	private String name;
	private Map<String, String> attributes;
	private List<Content> contents;

	/**
	 * A constructor meant for use by a SAX parser. Converts SAX tag
	 * parameters into persistent strings.
	 * 
	 * @param name
	 *            The name of the tag.
	 * @param atts
	 *            SAX Attributes object containing tag attributes.
	 */
	public Tag(String name, Attributes atts) 
	{
		this(name);

		int l = atts.getLength();
		for (int ii = 0; ii < l; ++ii) 
		{
			// Names and values are trimmed. A later attribute with the same local name replaces an
			// earlier one.
			this.attributes.put(atts.getLocalName(ii).trim(), atts.getValue(
					ii).trim());
		}
	}

	/**
	 * Basic constructor.
	 * 
	 * @param name
	 *            The name for the tag.
	 */
	public Tag(String name) 
	{
		// LinkedHashMap keeps attributes in insertion order, which is the order output writes them
		// in.
		this.attributes = new LinkedHashMap<String, String>();
		this.contents = new LinkedList<Content>();
		// The constructor trims the name, but setName stores its argument as given.
		this.name = name.trim();
	}

	/**
	 * Constructor that can specify some contents.
	 * 
	 * @param name
	 *            The name for the tag.
	 * @param contents
	 *            Content for the tag.
	 */
	public Tag(String name, String contents) 
	{
		this(name);
		addContent(contents);
	}

	/**
	 * Get the name of this Tag.
	 * 
	 * @return The name of this Tag.
	 */
	public String getName() 
	{
		return name;
	}

	/**
	 * Set the name of the Tag.
	 * 
	 * @param name
	 *            The new name (must not be null).
	 */
	public void setName(String name) 
	{
		this.name = name;
	}

	/**
	 * Gets the value of the requested attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * 
	 * @return The requested attribute's value, or the empty String "" if it
	 *         does not exist.
	 */
	public String getStringAttribute(String name) 
	{
		// A missing attribute and an empty one both give "" here. Use attExists to tell them
		// apart.
		return getStringAttribute(name, "");
	}

	/**
	 * Gets the value of the requested attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * @param defVal
	 *            A default value to return if the attribute does not exist.
	 * 
	 * @return The requested attribute's value, or the given default value if it
	 *         does not exist.
	 */
	public String getStringAttribute(String name, String defVal) 
	{
		String value;

		// The name is split at the first space. For example, "child/sub id" looks up
		// getTag("child/sub"), then reads "id" from it. The rest may contain another space and is
		// resolved again relative to the found tag.
		if (name.indexOf(attSep) != -1) {
			Tag t = getTag(name.substring(0, name.indexOf(attSep)));
			if (t == null)
				return defVal;

			return t.getStringAttribute(name.substring(name.indexOf(attSep)
					+ attSep.length()), defVal);
		} 
		else 
		{
			value = attributes.get(name);
			if (value == null)
				return defVal;
		}

		return value;
	}

	/**
	 * Gets the value of an int attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * 
	 * @return The requested attribute's value, or 0 if it does not exist.
	 */
	public int getIntAttribute(String name) 
	{
		return getIntAttribute(name, 0);
	}

	/**
	 * Gets the value of an int attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * @param defVal
	 *            A default value to return if the attribute does not exist.
	 * 
	 * @return The requested attribute's value, or the given default value if it
	 *         does not exist or is not a valid integer.
	 */
	public int getIntAttribute(String name, int defVal) 
	{
		String value;

		// A null default separates "absent" from "present but empty", so only a missing attribute
		// yields defVal before parsing.
		value = getStringAttribute(name, null);
		if (value == null)
			return defVal;

		try 
		{
			// The value is not trimmed here, so " 5" fails and gives defVal. Values that came
			// through the SAX constructor are already trimmed.
			return Integer.parseInt(value);
		} 
		catch (NumberFormatException ex) 
		{
			return defVal;
		}
	}

	/**
	 * Gets the value of a long attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * 
	 * @return The requested attribute's value, or 0 if it does not exist.
	 */
	public long getLongAttribute(String name) 
	{
		return getLongAttribute(name, 0);
	}

	/**
	 * Gets the value of a long attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * @param defVal
	 *            A default value to return if the attribute does not exist.
	 * 
	 * @return The requested attribute's value, or the given default value if it
	 *         does not exist or is not a valid long.
	 */
	public long getLongAttribute(String name, long defVal) 
	{
		String value;

		value = getStringAttribute(name, null);
		if (value == null)
			return defVal;

		try 
		{
			return Long.parseLong(value);
		} 
		catch (NumberFormatException ex) 
		{
			return defVal;
		}
	}

	/**
	 * Gets the value of a float attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * 
	 * @return The requested attribute's value, or 0 if it does not exist.
	 */
	public float getFloatAttribute(String name) 
	{
		return getFloatAttribute(name, 0);
	}

	/**
	 * Gets the value of a float attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * @param defVal
	 *            A default value to return if the attribute does not exist.
	 * 
	 * @return The requested attribute's value, or the given default value if it
	 *         does not exist or is not a valid float.
	 */
	public float getFloatAttribute(String name, float defVal) 
	{
		String value;

		value = getStringAttribute(name, null);
		if (value == null)
			return defVal;

		try 
		{
			return Float.parseFloat(value);
		} 
		catch (NumberFormatException ex) 
		{
			return defVal;
		}
	}

	/**
	 * Gets the value of a double attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * 
	 * @return The requested attribute's value, or 0 if it does not exist.
	 */
	public double getDoubleAttribute(String name) 
	{
		return getDoubleAttribute(name, 0);
	}

	/**
	 * Gets the value of a double attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * @param defVal
	 *            A default value to return if the attribute does not exist.
	 * 
	 * @return The requested attribute's value, or the given default value if it
	 *         does not exist or is not a valid double.
	 */
	public double getDoubleAttribute(String name, double defVal) 
	{
		String value;

		value = getStringAttribute(name, null);
		if (value == null)
			return defVal;

		try 
		{
			return Double.parseDouble(value);
		} 
		catch (NumberFormatException ex) 
		{
			return defVal;
		}
	}

	/**
	 * Gets the value of a boolean attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * 
	 * @return The requested attribute's value, or false if it does not exist.
	 */
	public boolean getBooleanAttribute(String name) 
	{
		return getBooleanAttribute(name, false);
	}

	/**
	 * Gets the value of a boolean attribute.
	 * 
	 * @param name
	 *            The name of the attribute to get.
	 * @param defVal
	 *            A default value to return if the attribute does not exist.
	 * 
	 * @return The requested attribute's value, or the given default value if it
	 *         does not exist.
	 */
	public boolean getBooleanAttribute(String name, boolean defVal) 
	{
		String value;

		value = getStringAttribute(name, null);
		if (value == null)
			return defVal;

		// Any present value other than "true" (ignoring case) gives false, "yes" included. defVal
		// applies only when the attribute is absent.
		return Boolean.parseBoolean(value);
	}

	/**
	 * Adds a string as unescaped contents of this tag.
	 * 
	 * @param contents
	 *            The new content for this tag.
	 */
	public void addContent(String contents) 
	{
		addContent(new Content(contents));
	}

	/**
	 * Adds a tag as unescaped contents of this tag.
	 * 
	 * @param contents
	 *            The new content for this tag.
	 */
	public void addContent(Tag contents) 
	{
		addContent(new Content(contents));
	}

	/**
	 * Add tag content to this tag.
	 * 
	 * @param c
	 *            The new content.
	 */
	public void addContent(Content c) 
	{
		this.contents.add(c);
	}

	/**
	 * Get the position of a particular content in the list of contents.
	 * 
	 * @param content
	 *            The content to look for.
	 * 
	 * @return The index of the content object in the list of content objects,
	 *         or -1 if it is not found.
	 */
	public int getPosition(Content content) 
	{
		// Content does not override equals, so this finds the same object, not an equal one.
		return contents.indexOf(content);
	}

	/**
	 * Gets the unescaped contents of this tag (all unescaped strings joined
	 * together with a space).
	 * 
	 * @return An unescaped String representing the complete content of this
	 *         tag.
	 */
	public String getContents() 
	{
		return getContents(true);
	}

	/**
	 * <p>
	 * Gets the contents (only the strings) of this tag. If <em>space</em> is
	 * true, then strings will be joined with a space, otherwise they will be
	 * concatenated together.
	 * </p>
	 * 
	 * @param space
	 *            Whether to use a space to separate contents.
	 * @return Content string.
	 */
	public String getContents(boolean space) 
	{
		String c = "";

		for (Content content : contents) 
		{
			if (content.isString()) 
			{
				// A space goes in only once some text has been gathered. For example, "a" and "b"
				// give "a b", or "ab" when space is false. A leading empty string adds no space.
				if ((c.length() > 0) && space) 
				{
					c += " ";
				}

				c += content.getString();
			}
		}

		return c;
	}

	/**
	 * Gets the unescaped contents of this tag (all unescaped strings and the
	 * sum of all contained, non-escaped tags contents joined together with a
	 * space).
	 */
	public String getAllContents() 
	{
		return getAllContents(true);
	}

	/**
	 * Gets the unescaped contents (strings and tags) of this tag. If
	 * <em>space</em> is true, all elements will be joined with a space,
	 * otherwise they will be concatenated together.
	 * 
	 * @param space
	 *            Whether to use a space to separate contents.
	 * @return Content string.
	 */
	public String getAllContents(boolean space) 
	{
		String c = "";

		for (Content content : contents) 
		{
			// Unlike getContents, the separator is added before every item once text exists, even
			// when a nested tag adds nothing. For example, "a", an empty tag, then "b" give "a  b"
			// (two spaces).
			if ((c.length() > 0) && space) 
			{
				c += " ";
			}

			if (content.isString())
				c += content.getString();
			else
				c += content.getTag().getAllContents(space);
		}

		return c;
	}

	/**
	 * Gets the string content of this tag. If there are multiple strings, they
	 * will be returned as one string with one space between them. If there are
	 * no strings, "" will be returned.
	 */
	public String getStringContents() 
	{
		return getContents();
	}

	/**
	 * Gets the string content of the requested tag. If there are multiple
	 * strings, they will be returned as one string with one space between them.
	 * If there are no strings, "" will be returned; if the tag is not found,
	 * null will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 */
	public String getStringContents(String name) 
	{
		return getStringContents(name, null);
	}

	/**
	 * Gets the string content of the requested tag. If there are multiple
	 * strings, they will be returned as one string with one space between them.
	 * If there are no strings, "" will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 * @param defVal
	 *            The default value to return if the specified tag is not found.
	 */
	public String getStringContents(String name, String defVal) 
	{
		Tag t;

		// The name may be a path, resolved by getTag.
		t = getTag(name);
		if (t != null)
			return t.getStringContents();
		else
			return defVal;
	}

	/**
	 * Gets the unescaped string content of this tag. If there are multiple
	 * strings, the content of any escaped tags will be joined with the strings
	 * by a space, and the contents will be returned as one string with one
	 * space between them. If there are no strings, "" will be returned.
	 */
	public String getAllStringContents() 
	{
		return getAllContents();
	}

	/**
	 * Gets the int content of this tag. If there are no strings, 0 will be
	 * returned.
	 */
	public int getIntContents() 
	{
		return getIntContents(0);
	}

	/**
	 * Gets the int content of this tag. If there are no strings, defVal will be
	 * returned.
	 * 
	 * @param defValue
	 *            The default value to return based on a content conversion
	 *            failure.
	 */
	public int getIntContents(int defValue) 
	{
		// String pieces are joined with spaces before parsing. For example, "1" and "2" give "1
		// 2", which fails and returns defValue. No strings gives "", which also fails.
		String c = getContents();

		try 
		{
			return Integer.parseInt(c);
		} 
		catch (NumberFormatException ex) 
		{
			return defValue;
		}
	}

	/**
	 * Gets the int content of the requested tag. If there are no strings, 0
	 * will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 */
	public int getIntContents(String name) 
	{
		return getIntContents(name, 0);
	}

	/**
	 * Gets the int content of the requested tag. If there are no strings,
	 * defVal will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 * @param defValue
	 *            The default value to return if the specified tag is not found.
	 */
	public int getIntContents(String name, int defValue) 
	{
		Tag t;

		t = getTag(name);
		if (t != null)
			return t.getIntContents(defValue);
		else
			return defValue;
	}

	/**
	 * Gets the long content of this tag. If there are no strings, 0 will be
	 * returned.
	 */
	public long getLongContents() 
	{
		return getLongContents(0);
	}

	/**
	 * Gets the long content of this tag. If there are no strings, defValue will
	 * be returned.
	 * 
	 * @param defValue
	 *            The default value to return based on a content conversion
	 *            failure.
	 */
	public long getLongContents(long defValue) 
	{
		String c = getContents();

		try 
		{
			return Long.parseLong(c);
		} 
		catch (NumberFormatException ex) 
		{
			return defValue;
		}
	}

	/**
	 * Gets the long content of the requested tag. If there are no strings, 0
	 * will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 */
	public long getLongContents(String name) 
	{
		return getLongContents(name, 0);
	}

	/**
	 * Gets the long content of the requested tag. If there are no strings,
	 * defVal will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 * @param defValue
	 *            The default value to return if the specified tag is not found.
	 */
	public long getLongContents(String name, long defValue) 
	{
		Tag t;

		t = getTag(name);
		if (t != null)
			return t.getLongContents(defValue);
		else
			return defValue;
	}

	/**
	 * Gets the float content of this tag. If there are no strings, 0 will be
	 * returned.
	 */
	public float getFloatContents() 
	{
		return getFloatContents(0);
	}

	/**
	 * Gets the float content of this tag. If there are no strings, defValue
	 * will be returned.
	 * 
	 * @param defValue
	 *            The default value to return based on a content conversion
	 *            failure.
	 */
	public float getFloatContents(float defValue) 
	{
		String c = getContents();

		try 
		{
			return Float.parseFloat(c);
		} 
		catch (NumberFormatException ex) 
		{
			return defValue;
		}
	}

	/**
	 * Gets the float content of the requested tag. If there are no strings, 0
	 * will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 */
	public float getFloatContents(String name) 
	{
		return getFloatContents(name, 0);
	}

	/**
	 * Gets the float content of the requested tag. If there are no strings,
	 * defVal will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 * @param defValue
	 *            The default value to return if the specified tag is not found.
	 */
	public float getFloatContents(String name, float defValue) 
	{
		Tag t;

		t = getTag(name);
		if (t != null)
			return t.getFloatContents(defValue);
		else
			return defValue;
	}

	/**
	 * Gets the double content of this tag. If there are no strings, 0 will be
	 * returned.
	 */
	public double getDoubleContents() 
	{
		return getDoubleContents(0);
	}

	/**
	 * Gets the double content of this tag. If there are no strings, defValue
	 * will be returned.
	 * 
	 * @param defValue
	 *            The default value to return based on a content conversion
	 *            failure.
	 */
	public double getDoubleContents(double defValue) 
	{
		String c = getContents();

		try 
		{
			return Double.parseDouble(c);
		} 
		catch (NumberFormatException ex) 
		{
			return defValue;
		}
	}

	/**
	 * Gets the double content of the requested tag. If there are no strings, 0
	 * will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 */
	public double getDoubleContents(String name) 
	{
		return getDoubleContents(name, 0);
	}

	/**
	 * Gets the double content of the requested tag. If there are no strings,
	 * defVal will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 * @param defValue
	 *            The default value to return if the specified tag is not found.
	 */
	public double getDoubleContents(String name, double defValue) 
	{
		Tag t;

		t = getTag(name);
		if (t != null)
			return t.getDoubleContents(defValue);
		else
			return defValue;
	}

	/**
	 * Gets the boolean content of this tag. If there are no strings, false will
	 * be returned.
	 */
	public boolean getBooleanContents() 
	{
		return getBooleanContents(false);
	}

	/**
	 * Gets the boolean content of this tag. Anything other than "true"
	 * (ignoring case) gives false.
	 * 
	 * @param defValue
	 *            Not used.
	 */
	public boolean getBooleanContents(boolean defValue) 
	{
		return Boolean.parseBoolean(getContents());
	}

	/**
	 * Gets the boolean content of the requested tag. If there are no strings,
	 * false will be returned.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 */
	public boolean getBooleanContents(String name) 
	{
		return getBooleanContents(name, false);
	}

	/**
	 * Gets the boolean content of the requested tag, or defValue if the tag is
	 * not found.
	 * 
	 * @param name
	 *            The tag to get the content of.
	 * @param defValue
	 *            The default value to return if the specified tag is not found.
	 */
	public boolean getBooleanContents(String name, boolean defValue) 
	{
		Tag t;

		t = getTag(name);
		// defValue matters only when the tag is missing. A found tag whose text is not "true"
		// gives false.
		if (t != null)
			return t.getBooleanContents(defValue);
		else
			return defValue;
	}

	/**
	 * Gets the String contents of the given tags within the given parent.
	 * 
	 * @param tag
	 *            The parent tag to search.
	 * @param name
	 *            The name of the child tags.
	 * 
	 * @return An array of String contents, one per Tag.
	 */
	public String[] getEach(String tag, String name) 
	{
		Tag[] eachTags;
		String[] contents;

		eachTags = getEachTag(tag, name);
		// Each child's strings are joined with a space, giving one entry per child tag.
		contents = new String[eachTags.length];

		for (int ii = 0; ii < contents.length; ++ii)
			contents[ii] = eachTags[ii].getStringContents();

		return contents;
	}

	/**
	 * Gets the Tags within the given tag.
	 * 
	 * @param tag
	 *            The parent tag to search.
	 * @param name
	 *            The name of the desired tags.
	 * 
	 * @return An array of Tags within the parent whose name matches the given
	 *         name.
	 */
	public Tag[] getEachTag(String tag, String name) 
	{
		Vector<Tag> eachTags = new Vector<Tag>();
		Tag eachTag, t;

		t = getTag(tag);
		if (t != null) 
		{
			// Only direct children of the found parent are searched. A null name matches every
			// child tag.
			for (Content content : t) 
			{
				if (!content.isTag())
					continue;

				eachTag = content.getTag();

				if ((name == null) || eachTag.getName().equals(name))
					eachTags.add(eachTag);
			}
		}

		// A missing parent gives an empty array, never null.
		return eachTags.toArray(new Tag[0]);
	}

	/**
	 * Clear the contents of this tag.
	 */
	public void removeContents() 
	{
		contents.clear();
	}

	/**
	 * Clear the attributes of this tag.
	 */
	public void removeAttributes() 
	{
		attributes.clear();
	}

	/**
	 * Remove the listed attribute if it exists, otherwise do nothing and don't
	 * care.
	 * 
	 * @param name
	 *            The attribute to remove.
	 */
	public void removeAttribute(String name) 
	{
		// If the path names a missing tag, nothing happens.
		if (name.indexOf(attSep) != -1) 
		{
			Tag t = getTag(name.substring(0, name.indexOf(attSep)));

			if (t != null) 
			{
				t.removeAttribute(name.substring(name.indexOf(attSep)
						+ attSep.length()));
			}
		} 
		else 
		{
			attributes.remove(name);
		}
	}

	/**
	 * Set the value of an attribute.
	 * 
	 * @param name
	 *            The name of the attribute to set.
	 * @param value
	 *            The attribute value to set.
	 */
	public void setAttribute(String name, String value) 
	{
		// if it contains both types of quote, throw an exception
		if ((value.indexOf('"') != -1) && (value.indexOf('\'') != -1))
			throw new IllegalArgumentException(
					"Attribute value contains both types of quote characters");

		// it contains at most one type of quote, handle it
		// we recursively call this method if it's a path and then
		// set the attribute on the found tag (if it exists)
		if (name.indexOf(attSep) != -1) 
		{
			Tag t = getTag(name.substring(0, name.indexOf(attSep)));

			// Unlike the getters and removeAttribute, a missing tag in the path throws here.
			if (t == null)
				throw new NullPointerException("The specified tag does not exist");

			t.setAttribute(name.substring(name.indexOf(attSep)
							+ attSep.length()), value);
		} 
		else 
		{
			// The value is stored raw. Escaping and the choice of quote happen only on output.
			attributes.put(name, value);
		}
	}

	/**
	 * Set the value of an integer attribute.
	 * 
	 * @param name
	 *            The name of the attribute to set.
	 * @param value
	 *            An attribute value to set.
	 */
	public void setAttribute(String name, int value) 
	{
		// For example, 1.5f becomes "1.5" and 1e10 becomes "1.0E10". Both read back with the
		// matching parse method, but "1.0E10" does not parse as a long.
		setAttribute(name, "" + value);
	}

	/**
	 * Set the value of an long attribute.
	 * 
	 * @param name
	 *            The name of the attribute to set.
	 * @param value
	 *            An attribute value to set.
	 */
	public void setAttribute(String name, long value) 
	{
		setAttribute(name, "" + value);
	}

	/**
	 * Set the value of an float attribute.
	 * 
	 * @param name
	 *            The name of the attribute to set.
	 * @param value
	 *            An attribute value to set.
	 */
	public void setAttribute(String name, float value) 
	{
		setAttribute(name, "" + value);
	}

	/**
	 * Set the value of an double attribute.
	 * 
	 * @param name
	 *            The name of the attribute to set.
	 * @param value
	 *            An attribute value to set.
	 */
	public void setAttribute(String name, double value) 
	{
		setAttribute(name, "" + value);
	}

	/**
	 * Set the value of an boolean attribute.
	 * 
	 * @param name
	 *            The name of the attribute to set.
	 * @param value
	 *            An attribute value to set.
	 */
	public void setAttribute(String name, boolean value) 
	{
		setAttribute(name, "" + value);
	}

	/**
	 * Get an iterator over the contents (strings and tags).
	 */
	@Override
	public Iterator<Content> iterator() 
	{
		// This is the live list's iterator, so remove() takes content out of this tag.
		return contents.iterator();
	}

	/**
	 * Get the set of attribute names.
	 * 
	 * @return A Set of Strings representing the names of all attributes.
	 */
	public Set<String> getAttNames() 
	{
		// This is a live view of the attribute map. Removing a name from it removes the attribute.
		return attributes.keySet();
	}

	/**
	 * Gets a specific tag within this one.
	 * 
	 * @param name
	 *            The name of the tag to get, or a path like "localName/aTag".
	 * 
	 * @return The requested tag, or null if not found.
	 */
	public Tag getTag(String name) 
	{
		// Empty tokens are skipped, so "a//b/" resolves like "a/b", and an empty path returns this
		// tag itself.
		StringTokenizer tok = new StringTokenizer(name, pathSep);
		Tag t = this; // paths are always relative to this tag

		while (tok.hasMoreTokens()) 
		{
			// Only the first child with each name is followed, so later siblings with the same
			// name cannot be reached by path.
			t = t.getChild(tok.nextToken());

			if (t == null)
				return null;
		}

		return t;
	}

	/**
	 * Remove a specific tag within this one.
	 * 
	 * @param name
	 *            The name of the tag to get, or a path like "localName/aTag".
	 */
	public void removeTag(String name) 
	{
		StringTokenizer tok = new StringTokenizer(name, pathSep);
		Tag p = null;
		Tag t = this;

		while (tok.hasMoreTokens()) 
		{
			String tokStr = tok.nextToken();

			// p trails t by one step, so after the loop it is the parent of the tag to remove.
			p = t;
			t = t.getChild(tokStr);
			if (t == null)
				return;
		}

		p.removeTag(t);
	}

	/**
	 * Remove a specific tag object from this tag.
	 * 
	 * @param child
	 *            The tag to remove.
	 */
	public void removeTag(Tag child) 
	{
		for (Iterator<Content> iter = contents.iterator(); iter.hasNext();) 
		{
			Content content = iter.next();

			// Tags are compared by reference, and only the first match is removed.
			if (content.getTag() == child) 
			{
				iter.remove();
				return;
			}
		}
	}

	/**
	 * Gets a specific child Tag within this one.
	 * 
	 * @param name
	 *            The name of the tag to get.
	 * 
	 * @return The requested tag, or null if not found.
	 */
	public Tag getChild(String name) 
	{
		for (Content content : contents) 
		{
			if (!content.isTag())
				continue;

			Tag t = content.getTag();

			if (t.getName().equals(name))
				return t;
		}

		return null;
	}

	/**
	 * Checks whether a tag exists.
	 * 
	 * @param name
	 *            The name of the tag to check for, or a path like
	 *            "localName/aTag".
	 * 
	 * @return true if the tag exists, false if not.
	 */
	public boolean tagExists(String name) 
	{
		return getTag(name) != null;
	}

	/**
	 * Checks whether an attribute exists in this tag.
	 * 
	 * @param name
	 *            The name of the attribute to check for, or a tag path and
	 *            attribute name like "localName/aTag attName".
	 * 
	 * @return true if the attribute exists, false if not.
	 */
	public boolean attExists(String name) 
	{
		// A missing tag in the path gives false instead of throwing.
		if (name.indexOf(attSep) != -1) 
		{
			Tag t = getTag(name.substring(0, name.indexOf(attSep)));

			if (t != null)
				return t.attExists(name.substring(name.indexOf(attSep)+ attSep.length()));
			else
				return false;
		} 
		else 
		{
			return attributes.containsKey(name);
		}
	}

	/**
	 * Gets the number of contents contained within this tag (directly).
	 */
	public int countContents() 
	{
		return contents.size();
	}

	/**
	 * Gets the number of attributes contained within this tag.
	 */
	public int countAttributes() 
	{
		return attributes.size();
	}

	/**
	 * Get a single String concatenating all contents of this tag.
	 */
	@Override
	public String toString() 
	{
		return toString(0, true);
	}

	/**
	 * Get a single String concatenating all contents of this tag.
	 * 
	 * @param pretty
	 *            Whether to spread the tag over lines with tabs.
	 */
	public String toString(boolean pretty) 
	{
		return toString(0, pretty);
	}

	/**
	 * <p>
	 * Get a single String concatenating all contents of this tag, specifying
	 * whether to automatically generate newlines and tabs.
	 * </p>
	 * 
	 * @param depth
	 *            The depth at which to start with tabs.
	 * @param pretty
	 *            Whether to spread the tag over lines with tabs.
	 * @return String representation of contents.
	 */
	public String toString(int depth, boolean pretty) 
	{
		String tagStr = "";

		if (pretty) 
		{
			tagStr += tabs(depth);
		}

		tagStr += "<" + getName();

		for (String name : getAttNames()) 
		{
			String att = getStringAttribute(name);

			tagStr += " " + name;

			// If there aren't any double-quotes in the attribute value,
			// surround with double-quotes, otherwise use single-quotes
			// and escape any single-quotes in it (a value read by the SAX
			// constructor can hold both kinds)
			if (att.indexOf('"') == -1) 
			{
				// sanitize leaves quote characters alone, so the delimiter has to be the quote
				// type that the value does not contain.
				tagStr += "=\"" + sanitize(att) + "\"";
			} 
			else 
			{
				tagStr += "=\'" + sanitize(att).replace("'", "&apos;") + "\'";
			}
		}

		// A tag with no contents is written self-closed, as in "<a x="1" />". A tag holding only
		// an empty string still gets an open and a close tag.
		if (contents.size() > 0) 
		{
			tagStr += ">";

			for (Content content : this) 
			{
				if (pretty)
					tagStr += "\n";

				if (content.isString()) 
				{
					if (pretty) 
					{
						tagStr += tabs(depth + 1);
					}

					tagStr += sanitize(content.getString());
				} 
				else 
				{
					// The nested tag writes its own indentation, so no tabs are added for it here.
					tagStr += content.getTag().toString(depth + 1, pretty);
				}
			}

			if (pretty) 
			{
				tagStr += "\n" + tabs(depth);
			}

			tagStr += "</" + getName() + ">";
		} 
		else 
		{
			tagStr += " />";
		}

		return tagStr;
	}

	/**
	 * Writes this tag/contents as a raw string to the given stream.
	 * 
	 * @param stream
	 *            The stream to write to.
	 * @throws IOException
	 *             If an IOException occurs.
	 */
	public void toStream(OutputStream stream) throws IOException 
	{
		toStream(stream, false);
	}

	/**
	 * Writes this tag/contents as a formated string to the given stream.
	 * 
	 * @param stream
	 *            The stream to write to.
	 * @param pretty
	 *            Whether to spread the tag over lines with tabs.
	 * @throws IOException
	 *             If an IOException occurs.
	 */
	public void toStream(OutputStream stream, boolean pretty)
			throws IOException 
	{
		// The writer uses the platform default charset. It is flushed but not closed, so the
		// caller's stream stays open.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(stream));
		toStream(out, 0, pretty);
		if (out.checkError())
			throw new IOException("Error writing to output stream");
	}

	/**
	 * Write a single String concatenating all contents of this tag, specifying
	 * whether to automatically generate newlines and tabs.
	 * 
	 * @param out
	 *            The PrintWriter to send the output to.
	 * @param depth
	 *            The depth at which to start with tabs.
	 * @param pretty
	 *            Whether to spread the tag over lines with tabs.
	 * 
	 * @throws IOException
	 *             If an error occurred writing the contents.
	 */
	public void toStream(PrintWriter out, int depth, boolean pretty)
			throws IOException 
	{
		if (pretty) 
		{
			out.print(tabs(depth));
		}

		out.print("<");
		out.print(getName());

		for (String name : getAttNames()) 
		{
			String att = getStringAttribute(name);

			out.print(" ");
			out.print(name);

			// If there aren't any double-quotes in the attribute value,
			// surround with double-quotes, otherwise use single-quotes
			// and escape any single-quotes in it (a value read by the SAX
			// constructor can hold both kinds)
			if (att.indexOf('"') == -1) 
			{
				out.print("=\"");
				out.print(sanitize(att));
				out.print("\"");
			} 
			else 
			{
				out.print("=\'");
				out.print(sanitize(att).replace("'", "&apos;"));
				out.print("\'");
			}
		}

		if (contents.size() > 0) 
		{
			out.print(">");

			for (Content content : this) 
			{
				if (pretty)
					out.println();

				if (content.isString()) 
				{
					if (pretty) 
					{
						out.print(tabs(depth + 1));
					}

					out.print(sanitize(content.getString()));
				} 
				else 
				{
					content.getTag().toStream(out, depth + 1, pretty);
				}
			}

			if (pretty) 
			{
				out.println();
				out.print(tabs(depth));
			}

			out.print("</");
			out.print(getName());
			out.print(">");
		} 
		else 
		{
			out.print(" />");
		}

		// Because of the recursion, every nested tag flushes as well as the outermost one.
		out.flush();
	}

	/**
	 * Generate a string of X tab characters.
	 * 
	 * @param count
	 *            The number of tabs to generate.
	 * @return a String representation of 'count' tabs
	 */
	protected static String tabs(int count) 
	{
		// count must not be negative. For example, tabs(2) gives two tab characters.
		char[] chars = new char[count];
		for (int ii = 0; ii < count; ++ii)
			chars[ii] = '\t';

		return new String(chars);
	}

	private String sanitize(String input) 
	{
		String sanitized;
		// "&" must be replaced first. Otherwise the "&" inside "&lt;" would be escaped again,
		// giving "&amp;lt;". None of these characters is special to the regex in replaceAll.
		sanitized = input.replaceAll("&", "&amp;");
		sanitized = sanitized.replaceAll("<", "&lt;");
		sanitized = sanitized.replaceAll(">", "&gt;");

		return sanitized;
	}
}
