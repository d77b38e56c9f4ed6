/*
 * Checks the MessagesPanel through its table named "table": the foreground colour each kind of
 * message renders in, the limit of 500 rows, and deleting the selected rows with the Delete key.
 */
package calrelor;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

import static calrelor.ViewFixture.named;
import static calrelor.ViewFixture.onEdt;
import static calrelor.ViewFixture.run;
import static org.junit.Assert.assertEquals;

public class MessagesPanelTest
{
	private MessagesPanel messages;
	private JTable table;

	@Before
	public void create() throws Exception
	{
		messages = onEdt(MessagesPanel::new);
		table = named(messages, "table");
	}

	private Color foreground(int row) throws Exception
	{
		// The renderer is prepared exactly as painting would prepare it, so the colour comes from
		// the panel's renderer for column 1, not from stored data.
		return onEdt(() -> table.prepareRenderer(table.getCellRenderer(row, 1), row, 1).getForeground());
	}

	@Test
	public void eventsAndErrorsHaveTheirColours() throws Exception
	{
		run(() ->
		{
			messages.addEvent("event");
			messages.addError("error");
			messages.addEvent("state", "01", "02", new SPIslaveState());
		});
		// A one-argument event renders dark green, an error renders red, and an event with an
		// attached object renders blue in column 1, while column 2 of that row stays black.
		assertEquals(new Color(0x006400), foreground(0));
		assertEquals(Color.RED, foreground(1));
		assertEquals(Color.BLUE, foreground(2));
		assertEquals(Color.BLACK, onEdt(() -> table.prepareRenderer(table.getCellRenderer(2, 2), 2, 2).getForeground()));
	}

	@Test
	public void oldestRowsAreDroppedPast500() throws Exception
	{
		run(() ->
		{
			messages.addError("first");
			// One error plus 500 events makes 501 rows. The oldest row, the error, is dropped, so
			// "event 1" becomes row 0 with its object 1 and its blue colour.
			for (int i = 1; i <= 500; i++)
				messages.addEvent("event " + i, "", "", i);
		});
		assertEquals(500, messages.getMessageCount());
		assertEquals("event 1", table.getValueAt(0, 1));
		assertEquals(1, messages.getObject(0));
		assertEquals(new Color(0x0000FF), foreground(0));
	}

	@Test
	public void deleteRemovesTheSelectedRows() throws Exception
	{
		run(() ->
		{
			for (int i = 0; i < 5; i++)
				messages.addEvent("event " + i, "", "", i);
			// Rows 1, 3 and 4 are selected and Delete is sent to every key listener. That leaves
			// events 0 and 2, and the selection moves to row 1.
			table.addRowSelectionInterval(1, 1);
			table.addRowSelectionInterval(3, 4);
			for (KeyListener l : table.getKeyListeners())
				l.keyPressed(Keys.code(KeyEvent.VK_DELETE));
		});
		assertEquals(2, messages.getMessageCount());
		assertEquals("event 2", table.getValueAt(1, 1));
		assertEquals(2, messages.getObject(1));
		assertEquals(1, table.getSelectedRow());
	}
}
