package calrelor;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowListener;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static calrelor.ViewFixture.named;
import static calrelor.ViewFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The number converter started on its own, as its main starts it.
 */
public class NumberConverterTest
{
	private NumberConverter converter;

	@Before
	public void start() throws Exception
	{
		NumberConverter.main(new String[0]);
		long end = System.currentTimeMillis() + 5000;
		while (converter == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			for (Window window : Window.getWindows())
			{
				if (window instanceof NumberConverter && window.isShowing())
					converter = (NumberConverter) window;
			}
		}
		assertTrue(converter.isModal());
	}

	@After
	public void close() throws Exception
	{
		// main exits the process when its dialog closes; the test's JVM goes on
		for (WindowListener l : converter.getWindowListeners())
			converter.removeWindowListener(l);
		run(converter::closeDialog);
	}

	/**
	 * Types text into field: its text changes, then the key press arrives.
	 */
	private void type(String field, String text) throws Exception
	{
		JTextField box = named(converter.getContentPane(), field);
		run(() ->
		{
			box.setText(text);
			box.getKeyListeners()[0].keyPressed(Keys.key(KeyEvent.VK_0, '0', 0));
		});
		run(() -> { });
	}

	private String text(String field)
	{
		return ((JTextField) named(converter.getContentPane(), field)).getText();
	}

	@Test
	public void eachFieldFillsTheOtherTwo() throws Exception
	{
		type("hexTextbox", "ff");
		assertEquals("FF", text("hexTextbox"));
		assertEquals("255", text("decimalTextbox"));
		assertEquals("11111111", text("binaryTextbox"));
		type("decimalTextbox", "10");
		assertEquals("A", text("hexTextbox"));
		assertEquals("1010", text("binaryTextbox"));
		type("binaryTextbox", "101");
		assertEquals("5", text("decimalTextbox"));
		assertEquals("5", text("hexTextbox"));
	}

	@Test
	public void invalidKeyRestoresAndEmptyingClears() throws Exception
	{
		type("decimalTextbox", "12");
		type("decimalTextbox", "12x");
		assertEquals("12", text("decimalTextbox"));
		assertEquals("C", text("hexTextbox"));
		// the hex field filled from the decimal one is what an invalid key there restores
		type("hexTextbox", "CG");
		assertEquals("C", text("hexTextbox"));
		assertEquals("12", text("decimalTextbox"));
		type("hexTextbox", "");
		assertEquals("", text("decimalTextbox"));
		assertEquals("", text("binaryTextbox"));
		type("binaryTextbox", "2");
		assertEquals("", text("binaryTextbox"));
		assertEquals("", text("hexTextbox"));
	}
}
