/*
 * Writes an object's public fields as an indented tag tree and reads such text back into an object
 * through a SAX handler. The root tag is the class's simple name, and each field is a child tag
 * holding the value's toString text. An array field is written as name:N with children :0 to :N-1.
 * write is static and needs no state. read is an instance method because the inner handler records
 * problems in the shared errorMsg field, which read turns into an XMLException after parsing ends.
 */
package calrelor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Object2XML
{
    /**
     * Null after a clean parse and reset at each document start; once it is set, the handler does
     * no further work for the rest of the document.
     */
    private String errorMsg;


	//makes sure lines do not exceed this length
	private static final int MAX_LEN = 70;



	/**
 	*	Write an object of any class into an XML file.  The object to be written must be an
 	*	instantiation of a class with only public fields of the following types:
	*		boolean, int, double, String, and array of any of these types.
 	*	@param obj The object to be written
 	*	@param file The XML file to write to
 	*/
	public static void write(Object obj, File file) throws IOException
	{
		// Indentation starts at level 0 for the root tag; the file is closed even when writing fails.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
		{
			write(obj, writer, 0);
		}
	}


	//write indentation for the given tree level
	private static void writeIndent(BufferedWriter writer, int level) throws IOException
	{
		// Three spaces per level, so level 2 gives six spaces.
		while (level-- > 0)
			writer.write("   ");
	}


	//writes a string with & escaped, < and > replaced by { and }, respectively, and
	//splits it into strings with length MAX_LEN
	private static void writeString(BufferedWriter writer, String text, int level) throws IOException
	{
		//an & would start an entity; the reader turns &amp; back into &
		text = text.replaceAll("&", "&amp;");
		//replace < and > with { and }; otherwise, there will be issues
		text = text.replaceAll("<", "{");
		// The text then has no angle brackets that could be read as markup; reading does not
		// reverse the swap, so a value "a<b" comes back as "a{b".
		text = text.replaceAll(">", "}");

		//line length should not be too big
		while (text.length() > MAX_LEN)
		{
			// Worked example: a 150-character value is written as lines of 70, 70 and 10
			// characters, each indented, and the reader drops the line breaks and indents between them.
			writeIndent(writer, level);
			writer.write(text.substring(0, MAX_LEN) + "\n");
			text = text.substring(MAX_LEN);
		}

		writeIndent(writer, level);
		// The last piece always gets its own line, even when it is empty.
		writer.write(text + "\n");
	}


	/**
 	*	Write an object of any class into an XML file.  This method is called by 
 	*	Object2XML.write(Object, File) and is not called by the end user.
 	*	@param obj The object to be written
 	*	@param writer The XML writer buffer
	*	@param level The tree level passed for indentation
 	*/
	public static void write(Object obj, BufferedWriter writer, int level) throws IOException
	{
		//write the name of the class
		writeIndent(writer, level++);
		// Example: an object of class SessionState opens with <SessionState> at this level, and
		// each of its fields is written one level deeper.
		writer.write("<" + obj.getClass().getSimpleName() + ">\n");

		//ask the Java Virtual Machine for all the public members in the object
		Field fields[] = obj.getClass().getFields();
		for (int i = 0; i < fields.length; i++)
		{
			try
			{
				//read field name 
				String      fName = fields[i].getName();
				//a field still null is left out, so a read leaves it as it is
				if (fields[i].get(obj) == null)
					continue;

				if (fields[i].getType().isArray())
				{
					//read value
					Object      array = fields[i].get(obj);
					//add array length to the field name (:<N>)
					fName += ":" + Array.getLength(array);

					//write field name that contains array length
					writeIndent(writer, level++);
					// For a three-element field named data, this writes <data:3>, then <:0> to
					// <:2> each with its value one level deeper; the shared close below emits
					// </data:3>.
					writer.write("<" + fName + ">\n");

					//write values with index (:0..:N-1)
					for (int j = 0; j < Array.getLength(array); j++)
					{
						//write the index [0..N-1]
						writeIndent(writer, level++);
						writer.write("<:" + j + ">\n");
						//write value (split into several lines if > MAX_LEN)
						String text = Array.get(array, j).toString();
						writeString(writer, text, level);
						// This undoes the level++ from the index tag so that every element sits at
						// the same depth.
						level--;
						writeIndent(writer, level);
						writer.write("</:" + j + ">\n");
					}
				}
				else
				{
					//read single value
					writeIndent(writer, level++);
					writer.write("<" + fName + ">\n");
					String text = fields[i].get(obj).toString();
					writeString(writer, text, level);
				}

				// Closes the field tag at the depth where it was opened, for both the array branch
				// and the single-value branch.
				level--;
				writeIndent(writer, level);
				writer.write("</" + fName + ">\n");
			}
			catch (IllegalArgumentException ex)
			{
				// Reflection failures are rethrown as IOException, so callers of write handle one
				// exception type.
				throw new IOException("Writer internal error (Illegal Argument Exception): " + ex.getMessage());
			}
			catch (IllegalAccessException ex)
			{
				throw new IOException("Writer internal error (Illegal Access Exception): " + ex.getMessage());
			}
		}

		// This undoes the level++ from the root tag so that the closing tag matches its opening
		// indent.
		level--;
		writeIndent(writer, level);
		writer.write("</" + obj.getClass().getSimpleName() + ">\n");
	}


	/**
 	*	Read an XML file into an object of any class.  The object to read into must be an
 	*	instantiation of a class with only public fields of the following types:
	*		boolean, int, double, String, and array of any of these types.
 	*	@param obj The object to read into
 	*	@param file The XML file to read from
 	*/
	public void read(Object obj, File file) throws IOException, SAXException, XMLException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser        parser = null;

		try
		{
			//files written by this class never contain a DOCTYPE
			spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// If the factory rejects the feature or no parser can be built, the failure is
			// rethrown as IOException; a document that does contain a DOCTYPE is rejected during
			// parse with a SAXException.
			parser = spf.newSAXParser();
		}
		catch (Exception ex)
		{
			throw new IOException("Reader internal error. Failed to create parser: " + ex.getMessage());
		}

		XMLReader        reader = parser.getXMLReader();
		reader.setContentHandler(new XMLhandler(obj));
		// Malformed XML surfaces here as SAXException, while content problems are only recorded by
		// the handler and reported below.
		try (FileInputStream in = new FileInputStream(file))
		{
			reader.parse(new InputSource(in));
		}

		// Any recorded problem makes the whole read fail, but fields stored before it keep their
		// new values.
		if (errorMsg != null)
			throw new XMLException(errorMsg);
	}


	/**
 	*	Read an XML string into an object of any class.  The object to read into must be an
 	*	instantiation of a class with only public fields of the following types:
	*		boolean, int, double, String, and array of any of these types.
 	*	@param obj The object to read into
 	*	@param xml The XML string to read from
 	*/
	public void read(Object obj, String xml) throws IOException, SAXException, XMLException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser        parser = null;

		try
		{
			//strings written by this class never contain a DOCTYPE
			spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parser = spf.newSAXParser();
		}
		catch (Exception ex)
		{
			throw new IOException("Reader internal error. Failed to create parser: " + ex.getMessage());
		}

		XMLReader        reader = parser.getXMLReader();
		reader.setContentHandler(new XMLhandler(obj));
		// Same parse as the file version, reading from the given string.
		reader.parse(new InputSource(new StringReader(xml)));

		if (errorMsg != null)
			throw new XMLException(errorMsg);
	}



	/**
 	*	XMLhandler (SAX XML Reader File Content Handler)
 	*/
	private class XMLhandler extends DefaultHandler
	{
		/**
		 * Text of the element being read, reset at each start tag.
		 */
		private String string;
		/**
		 * Depth of the current tag (0 root, 1 field, 2 array index), as seen by startElement
		 * before its increment and by endElement after its decrement.
		 */
		private int level;
		private Object obj;
		/**
		 * Declared size of the array being read, or 0 inside a plain field; level-2 tags are
		 * accepted only while it is nonzero.
		 */
		private int arraySize;
		private boolean bArray[];
		private int iArray[];
		private double dArray[];
		/**
		 * Holds each element's text from the <:i> tags, indexed by i.
		 */
		private String sArray[];

		public XMLhandler(Object obj)
		{
			this.obj = obj;
		}
		

		public void startDocument()
		{
			// Clearing errorMsg here lets one Object2XML instance be reused for several reads.
			errorMsg = null;
			level = 0;
		}

		public void endDocument()
		{
		}

		public void startElement(String uri, String localName, String qname, Attributes attributes)
		{
			// The reset comes before the error check, so text from a previous tag never carries
			// into this one.
			string = "";

			//if a previous exception has occurred, exit immediately
			if (errorMsg != null)
				return;

			// After an error, the early return above skips the increment while endElement still
			// decrements, so depth is no longer tracked; nothing after an error uses it.
			if (level == 0)
			{
				//top-level tag MUST be the same as the object's name
				if (!qname.equals(obj.getClass().getSimpleName()))
					errorMsg = "Unexpected file type found: " + qname;
			}
			else if (level == 1)
			{
				//check for an array parameter by looking ahead in qname
				if (qname.matches("^[^:]+:[0-9]+$"))
				{
					// Example: the tag "data:4" gives arraySize 4 and fresh four-slot arrays.
					// Integer.decode reads a leading 0 as octal, but the writer never writes one.
					arraySize = Integer.decode(qname.substring(qname.indexOf(':') + 1));

					if (arraySize < 0)
						errorMsg = "Illegal array size found: " + qname;
					else
					{
						sArray = new String[arraySize];
						bArray = new boolean[arraySize];
						iArray = new int[arraySize];
						dArray = new double[arraySize];
					}
				}
				else
				{
					arraySize = 0;
				}
			}
			else if (level == 2)
			{
				if (!qname.matches("^:[0-9]+$"))
					errorMsg = "Illegal array index found: " + qname;
			}

			level++;
		}

		public void endElement(String uri, String localName, String qname)
		{
			// Decrementing first makes level match the value startElement saw for this same tag.
			level--;
			// Drops the newlines and indentation the writer puts around values and between split
			// lines, so a value split over several lines is joined as written.
			string = string.replaceAll("\n *", "");

			//if a previous exception has occurred, halt processing
			if (errorMsg != null)
				return;

			try
			{
				if (level == 1)
				{
					//check for an array parameter of format <name:D>
					if (qname.matches("^[^:]+:[0-9]+$"))
					{
						//extract field name
						String fieldName = qname.substring(0, qname.indexOf(':'));
						//cast as a field name
						Field field = obj.getClass().getField(fieldName);

						for (int i = 0; i < sArray.length; i++)
						{
							if (field.getType().equals(boolean[].class))
								bArray[i] = Boolean.parseBoolean(sArray[i]);
							else if (field.getType().equals(int[].class))
								iArray[i] = Integer.decode(sArray[i]);
							else if (field.getType().equals(double[].class))
								dArray[i] = Double.parseDouble(sArray[i]);
							//no need to do anything for String; it is automatically done
							else if (!field.getType().equals(String[].class))
								errorMsg = "Unsupported field type found: " + field.getType().getSimpleName();
						}

						// The array is stored into the field as one object when the closing name:N
						// tag arrives, and arraySize returns to 0 so that later level-2 tags are
						// refused.
						if (field.getType().equals(boolean[].class))
							field.set(obj, bArray);
						else if (field.getType().equals(int[].class))
							field.set(obj, iArray);
						else if (field.getType().equals(double[].class))
							field.set(obj, dArray);
						else if (field.getType().equals(String[].class))
							field.set(obj, sArray);
						else
							errorMsg = "Unsupported field type found: " + field.getType().getSimpleName();

						arraySize = 0;
					}
					else
					{
						// A scalar tag must name a public field of obj; an unknown name throws
						// NoSuchFieldException, which is reported as "Internal Error".
						Field field = obj.getClass().getField(qname);
						storeFieldValue(field);
					}
				}
				else if (level == 2)
				{
					// A nested tag inside a plain field is a format error.
					if (arraySize == 0)
					{
						errorMsg = "Illegal file format found";
					}
					else if (qname.matches("^:[0-9]+$"))
					{
						//extract field index
						int index = Integer.decode(qname.substring(qname.indexOf(':') + 1));
						// An index at or past the declared size throws, and the final catch
						// reports it as an unexpected field name.
						sArray[index] = string;
					}
					else
					{
						errorMsg = "Illegal array index found: " + qname;
					}
				}
				else if (level != 0)
				{
					errorMsg = "Illegal file format found";
				}
			}
			catch (NoSuchFieldException ex)
			{
				errorMsg = "Internal Error";
			}
			catch (SecurityException ex)
			{
				errorMsg = "Internal Error";
			}
			catch (NumberFormatException ex)
			{
				// Reached from Integer.decode or Double.parseDouble; Boolean.parseBoolean never
				// throws and turns any text other than "true", ignoring case, into false.
				errorMsg = "Illegal number format found: " + string;
			}
			catch (Exception ex)
			{
				errorMsg = "Unexpected field name found: " + qname;
			}
		}

		//called with one part of the text of the current element
		public void characters(char ch[], int start, int length)
		{
			// The parser may split one text run over several calls, so pieces are appended as they
			// come; endElement drops the writer's newlines and indentation.
			string += String.valueOf(ch, start, length);
		}


		private void storeFieldValue(Field field) throws IllegalArgumentException, IllegalAccessException
		{
			// For int fields, Integer.decode accepts forms such as "0x1F" and "#1F" and reads a
			// leading 0 as octal, so "010" becomes 8.
			if (field.getType().equals(boolean.class))
				field.setBoolean(obj, Boolean.parseBoolean(string));
			else if (field.getType().equals(int.class))
				field.setInt(obj, Integer.decode(string));
			else if (field.getType().equals(double.class))
				field.setDouble(obj, Double.parseDouble(string));
			else if (field.getType().equals(String.class))
				field.set(obj, string);
			else
				errorMsg = "Unsupported field type found: " + field.getType().getSimpleName();
		}
	}
}
