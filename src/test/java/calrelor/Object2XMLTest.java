/*
 * Round-trips an object's public fields through Object2XML.write to a temporary file and read
 * back, and checks that read rejects handwritten files with an XMLException whose message starts
 * as expected.
 */
package calrelor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class Object2XMLTest
{
	/**
	 * The class name is the root element read expects, so a file rooted at SessionState is
	 * rejected. The fields cover each array type plus a scalar int and a String.
	 */
	public static class Arrays
	{
		public boolean[] flags;
		public int[] counts;
		public double[] rates;
		public String[] names;
		public int count;
		public String note;
	}

	@Test
	public void arraysOfEveryTypeComeBackAsWritten() throws Exception
	{
		Arrays written = new Arrays();
		written.flags = new boolean[] { true, false, true };
		written.counts = new int[] { -1, 0, 70000 };
		written.rates = new double[] { 31.25, 1500.0 };
		written.names = new String[] { "a", "b<c>" };
		written.count = 7;
		File file = File.createTempFile("arrays", ".xml");
		Object2XML.write(written, file);

		Arrays read = new Arrays();
		new Object2XML().read(read, file);
		file.delete();
		assertArrayEquals(written.flags, read.flags);
		assertArrayEquals(written.counts, read.counts);
		// A delta of 0.0 means the doubles must come back exactly.
		assertArrayEquals(written.rates, read.rates, 0.0);
		// Angle brackets in a string come back as braces: "b<c>" is read as "b{c}".
		assertArrayEquals(new String[] { "a", "b{c}" }, read.names);
		assertEquals(7, read.count);
	}

	@Test
	public void stringsComeBackAsWrittenAndNullFieldsAreLeftOut() throws Exception
	{
		Arrays written = new Arrays();
		// The note has an ampersand and is over 90 characters long, and it must still come back
		// unchanged.
		written.note = "Tom & Jerry " + "0123456789".repeat(8);
		written.names = new String[] { "a&b" };
		File file = File.createTempFile("strings", ".xml");
		Object2XML.write(written, file);

		Arrays read = new Arrays();
		// counts is null when written, so it is left out of the file, and the value 5 set before
		// reading survives the read.
		read.counts = new int[] { 5 };
		new Object2XML().read(read, file);
		file.delete();
		assertEquals(written.note, read.note);
		assertArrayEquals(written.names, read.names);
		assertArrayEquals(new int[] { 5 }, read.counts);
	}

	@Test
	public void wrongFilesAreReported() throws Exception
	{
		// The cases are, in order: a wrong root element, an element that names no field, an int
		// element that is not a number, and an array entry holding x1.
		String[][] cases = {
			{ "<SessionState>\n</SessionState>\n", "Unexpected file type found: SessionState" },
			{ "<Arrays>\n<colour>\n1\n</colour>\n</Arrays>\n", "Internal Error" },
			{ "<Arrays>\n<count>\nten\n</count>\n</Arrays>\n", "Illegal number format found: ten" },
			{ "<Arrays>\n<counts:1>\n<:0>\nx1\n</:0>\n</counts:1>\n</Arrays>\n", "Illegal number format found" },
		};
		for (String[] c : cases)
		{
			File file = File.createTempFile("wrong", ".xml");
			Files.writeString(file.toPath(), c[0]);
			try
			{
				new Object2XML().read(new Arrays(), file);
				fail("read " + c[0]);
			}
			catch (XMLException ex)
			{
				// Only the start of each message is compared, so a message may carry more text
				// after it. The message is also the failure text of the assertion.
				assertTrue(ex.getMessage(), ex.getMessage().startsWith(c[1]));
			}
			finally
			{
				file.delete();
			}
		}
	}
}
