package org.garlatro.xml;

/**
 * A single piece of content, either a string or a Tag. 
 */
public class Content 
{
	/**
	 * Each constructor sets exactly one field. A null argument leaves both null, so isString and
	 * isTag both return false.
	 */
	private String stringVal;
	private Tag tagVal;

	public Content(String s) 
	{
		this.stringVal = s;
		this.tagVal = null;
	}

	public Content(Tag t) 
	{
		this.tagVal = t;
		this.stringVal = null;
	}

	/**
	 * Determine whether the content is a string value.
	 */
	public boolean isString() 
	{
		return this.stringVal != null;
	}

	/**
	 * Determine whether the content is a Tag value.
	 */
	public boolean isTag() 
	{
		return this.tagVal != null;
	}

	/**
	 * Get the string value of this content.
	 */
	public String getString() 
	{
		return this.stringVal;
	}

	/**
	 * Get the Tag value of this content.
	 */
	public Tag getTag() 
	{
		return this.tagVal;
	}
}
