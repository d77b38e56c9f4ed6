/*
 * Drives a JPairEditor in a visible frame by calling its keyPressed and mouseClicked handlers
 * directly, then checks its text, the offsets findFirstError reports and how many pages it prints.
 * Setup builds the editor with an empty text and the hex digits as its second argument, shows it
 * in a 500 by 200 frame and paints it once. Teardown disposes the frame. Each editor call goes
 * through ViewFixture.run, so it executes on the event dispatch thread while the test thread waits
 * for it.
 */
package calrelor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.JRootPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static calrelor.ViewFixture.onEdt;
import static calrelor.ViewFixture.run;
import static org.junit.Assert.assertEquals;

public class JPairEditorTest
{
	private JFrame frame;
	private JPairEditor editor;

	@Before
	public void showEditor() throws Exception
	{
		run(() ->
		{
			editor = new JPairEditor("", "0123456789ABCDEFabcdef", "Test");
			frame = new JFrame();
			frame.add(editor);
			frame.setSize(500, 200);
			frame.setVisible(true);
			JRootPane root = frame.getRootPane();
			// The paint runs inside the same EDT task, so the frame has been painted once before
			// any test sends a key.
			root.paintImmediately(0, 0, root.getWidth(), root.getHeight());
		});
	}

	@After
	public void closeEditor() throws Exception
	{
		run(frame::dispose);
	}

	/**
	 * All keys go into one EDT task and reach keyPressed in the order given, with no focus needed.
	 */
	private void type(KeyEvent... keys) throws Exception
	{
		run(() ->
		{
			for (KeyEvent key : keys)
				editor.keyPressed(key);
		});
	}

	/**
	 * Each character becomes its own EDT task through Keys.key, so the effects of one key are
	 * complete before the next key arrives.
	 */
	private void type(String text) throws Exception
	{
		for (char c : text.toCharArray())
			type(Keys.key(c));
	}

	@Test
	public void typingInsertsOrOverwritesAndUndoes() throws Exception
	{
		run(() -> editor.setText("0102"));
		// After setText the caret is at 0, so typing inserts before the old text: "0102" becomes
		// "AB0102".
		type("AB");
		assertEquals("AB0102", editor.getText());
		// Insert switches to overwrite mode, so C and D replace "01" and give "ABCD02".
		type(Keys.code(KeyEvent.VK_INSERT));
		type("CD");
		assertEquals("ABCD02", editor.getText());
		// Each overwritten character is its own undo step, so two undos restore "AB0102".
		type(Keys.ctrl(KeyEvent.VK_Z), Keys.ctrl(KeyEvent.VK_Z));
		assertEquals("AB0102", editor.getText());
		// Redo reapplies only the C overwrite, giving "ABC102", with the caret after C.
		type(Keys.ctrl(KeyEvent.VK_Y));
		assertEquals("ABC102", editor.getText());
		// Backspace removes the C before the caret, leaving "AB102".
		type(Keys.code(KeyEvent.VK_BACK_SPACE));
		assertEquals("AB102", editor.getText());
		type(Keys.code(KeyEvent.VK_END));
		type("34");
		assertEquals("AB10234", editor.getText());
		// The two appended characters undo one at a time, so the text returns to "AB102".
		type(Keys.ctrl(KeyEvent.VK_Z), Keys.ctrl(KeyEvent.VK_Z));
		assertEquals("AB102", editor.getText());
	}

	@Test
	public void stringEntryModeEntersQuotedPairs() throws Exception
	{
		type("01");
		// Ctrl+quote switches to string entry mode, where each typed character is stored behind a
		// quote. "Hi" becomes "'H'i", and the whole text still parses without error (-1).
		type(Keys.key(KeyEvent.VK_QUOTE, '\'', java.awt.event.InputEvent.CTRL_DOWN_MASK));
		type("Hi");
		assertEquals("01'H'i", editor.getText());
		assertEquals(-1, editor.findFirstError());
	}

	@Test
	public void errorsAreFoundAfterTokensAndTheirParameters() throws Exception
	{
		// This highlight declares the token "/P" with two parameters: the first may only be 01 or
		// 02, and the second (null) may be any pair. The results are character offsets. "/P03FF"
		// fails at 2, where 03 stands. "/P01FF3G" fails at 6 on "3G". "01/X" fails at 2 on the
		// unknown token. "011" fails at 2 on a half pair.
		run(() -> editor.addHighlight("/P", Color.CYAN, 2, Color.YELLOW, new String[][] { { "01", "02" }, null }));
		assertEquals(-1, editor.findFirstError("/P02FF33"));
		assertEquals(2, editor.findFirstError("/P03FF"));
		assertEquals(6, editor.findFirstError("/P01FF3G"));
		assertEquals(2, editor.findFirstError("01/X"));
		assertEquals(2, editor.findFirstError("011"));
		run(() -> editor.setText("00112G"));
		assertEquals(4, editor.findFirstError());
		// Offset 4 starts the third pair of "00112G", and its byte number string is "2".
		assertEquals("2", editor.getByteNumString(4));
		// a highlight by position has no token string; a half pair typed after it still paints
		run(() -> editor.addHighlight(20, Color.GREEN));
		type(Keys.code(KeyEvent.VK_END));
		type("3");
		// No assertion follows: the test only requires that this paint completes without throwing.
		run(() -> editor.paintImmediately(0, 0, editor.getWidth(), editor.getHeight()));
	}

	@Test
	public void cutPasteAndSelectAll() throws Exception
	{
		run(() -> editor.setText("0102"));
		// Ctrl+A selects the whole text.
		type(Keys.ctrl(KeyEvent.VK_A));
		// the right click that opens the popup keeps the selection its Cut acts on
		run(() -> editor.mouseClicked(new MouseEvent(editor, MouseEvent.MOUSE_CLICKED, 0, 0, 60, 30, 1, false, MouseEvent.BUTTON3)));
		// Ctrl+X cuts the selected text, leaving the editor empty.
		type(Keys.ctrl(KeyEvent.VK_X));
		assertEquals("", editor.getText());
		// Pasting twice yields the text twice, so the cut text is still available after the first
		// paste.
		type(Keys.ctrl(KeyEvent.VK_V), Keys.ctrl(KeyEvent.VK_V));
		assertEquals("01020102", editor.getText());
		// The text removed by deleteAll(true) comes back with a single Ctrl+Z.
		run(() -> editor.deleteAll(true));
		assertEquals("", editor.getText());
		type(Keys.ctrl(KeyEvent.VK_Z));
		assertEquals("01020102", editor.getText());
		// Once the editor is not editable, neither Ctrl+Delete nor Ctrl+X changes its text.
		run(() -> editor.setEditable(false));
		type(Keys.ctrl(KeyEvent.VK_DELETE), Keys.ctrl(KeyEvent.VK_X));
		assertEquals("01020102", editor.getText());
	}

	@Test
	public void printingCountsThePagesItPrints() throws Exception
	{
		PageFormat format = new PageFormat();
		// pageFormat is private, so the test sets it by reflection so that pagination has a format
		// to lay pages out on.
		Field pageFormat = JPairEditor.class.getDeclaredField("pageFormat");
		pageFormat.setAccessible(true);
		pageFormat.set(editor, format);
		// 100000 pairs make a text long enough to span several pages.
		run(() -> editor.setText("01".repeat(100000)));
		Pageable pageable = editor.panel;
		// The graphics draw on an image the size of the page, clipped to its imageable area, as a
		// printer would supply them.
		Graphics2D g = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics();
		g.setClip((int) format.getImageableX(), (int) format.getImageableY(), (int) format.getImageableWidth(), (int) format.getImageableHeight());
		int pages = onEdt(pageable::getNumberOfPages);
		// Pages are numbered from zero, so pages - 1 is the last page that exists and index pages
		// is one past the end. Each call gets a fresh copy of the graphics.
		assertEquals(Printable.PAGE_EXISTS, (int) onEdt(() -> ((Printable) pageable).print(g.create(), format, pages - 1)));
		assertEquals(Printable.NO_SUCH_PAGE, (int) onEdt(() -> ((Printable) pageable).print(g.create(), format, pages)));
	}
}
