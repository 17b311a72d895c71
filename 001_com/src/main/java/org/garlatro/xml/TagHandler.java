package org.garlatro.xml;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
  * Turns XML read from some source into a tree structure of <code>Tag</code>
  * objects for easier viewing and manipulation.
  */
public class TagHandler
	extends DefaultHandler
{
	/**
	 * The element being built now. Its open ancestors sit in elementStack, outermost at the
	 * bottom. After the root closes it stays here as the finished tree.
	 */
	protected Tag myTag;
	protected Stack<Tag> elementStack;
	protected boolean preserveSpaces;
	
	/**
	  * Create a new TagHandler object.  This can be used by the SAXParser to
	  * parse an XML file.
	  * 
	  * @param preserveSpaces Whether or not to preserve spaces in the XML
	  *                       document.
	  */
	public TagHandler(boolean preserveSpaces)
	{
		this.preserveSpaces = preserveSpaces;
		elementStack = new Stack<Tag>();
	}
	
	/**
	  * Get the value of the element stack.  This is a copy of the stack, but
	  * the values are not copies; they are the actual element objects.  Useful
	  * if there was an error parsing the XML and you want to know which element
	  * wasn't closed properly, for example.  Note that the values on the
	  * element stack are not complete, since their children are still tied up
	  * in whatever the child elements are doing.
	  * 
	  * @return A <code>List</code> of <code>Tag</code>s, representing the 
	  *         currently on-going elements, in order from first to last.
	  */
	public List<Tag> getElementStack()
	{
		// A stack copies from bottom to top, so the list runs from the outermost open element to
		// the current one, which is added last.
		List<Tag> ret = new LinkedList<Tag>(elementStack);
		
		if(myTag != null)
			ret.add(myTag);
		
		return ret;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
		Attributes attributes)
		throws SAXException
	{
		if(myTag != null)
			elementStack.push(myTag);
		
		// The new element becomes current. The previous one waits on the stack until this one
		// ends.
		myTag = new Tag(qName, attributes);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
		// The root has no parent to pop, so it stays in myTag for getMainTag.
		if(!elementStack.empty())
		{
			Tag parent = elementStack.pop();
			
			parent.addContent(myTag);
			
			myTag = parent;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		// One text run can arrive over several calls. cleanup later joins the pieces.
		myTag.addContent(new String(ch, start, length));
	}
	
	/**
	  * Get the main tag of this XML document.
	  * 
	  * @return The main tag of the document.
	  */
	public Tag getMainTag()
	{
		// This joins and trims the text of the whole tree in place, every time it is called.
		cleanup(myTag);
		
		return myTag;
	}
	
	/**
	  * Clean up the Strings in a tangle of tags so that any not separated by
	  * sub-tags are in a single String, trimmed unless spaces are preserved.
	  * 
	  * @param parent The tag to clean up.
	  */
	private void cleanup(Tag parent)
	{
		// Divide strings by tags and accumulate tags until a new string
		StringBuilder sb = new StringBuilder();
		// Every child is taken out of parent and the regrouped list is added back. Child order is
		// kept, and runs of adjacent strings become one. The length check comes before trimming,
		// so text that is only whitespace is still added, as an empty string.
		List<Content> content = new LinkedList<Content>();
		
		Iterator<Content> it = parent.iterator();
		
		while(it.hasNext())
		{
			Content c = it.next();
			
			if(c.isTag())
			{
				if(sb.length() > 0)
				{
					// Flush out the accumulated string, trimming if necessary
					String str = sb.toString();
					
					if(!preserveSpaces)
						str = str.trim();
					
					content.add(new Content(str));
					
					sb = new StringBuilder();
				}
				
				cleanup(c.getTag());
				
				content.add(c);
			}
			else
			{
				sb.append(c.getString());
			}
			
			// Remove the item from the parent
			it.remove();
		}
		
		if(sb.length() > 0)
		{
			// Flush out the unfinished string
			String str = sb.toString();
			
			if(!preserveSpaces)
				str = str.trim();
			
			content.add(new Content(str));
		}
		
		// Put the tags back
		for(Content c : content)
		{
			parent.addContent(c);
		}
	}
}
