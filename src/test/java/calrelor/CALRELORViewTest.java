/*
 * Drives the main window's code through the ViewFixture base, which supplies the view, a storage
 * directory, the file the choosers return (chooseFile), the recorded dialogs and the message lines
 * (events). Each test changes Swing state inside run or onEdt and asserts afterwards, so the
 * assertions see what the adapter calls, verifiers and listeners left behind.
 */
package calrelor;

import java.awt.Window;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CALRELORViewTest extends ViewFixture
{
	private JTable addrTable()
	{
		return named(view.i2cSlaveTab, "addrTable");
	}

	/**
	 * Menu index 2 is the View menu, since initComponents adds File, Device, View and Tools in
	 * that order. Its items are hex labels (0), colour highlighting (1) and highlight messages
	 * (2).
	 */
	private JCheckBoxMenuItem viewItem(int index)
	{
		JMenu menu = ((JMenuBar) view.getMenuBar()).getMenu(2);
		return (JCheckBoxMenuItem) menu.getItem(index);
	}

	@Test
	public void hexTextTurnsIntoBytesAndBack() throws Exception
	{
		// The eight characters give four bytes from the pairs "00", "ff", "7F" and "'A". The
		// quoted pair yields the character A itself, 0x41, which is why bytesToString returns "41"
		// for it, in upper case like "FF".
		byte[] bytes = onEdt(() -> view.string2Bytes("00ff7F'A"));
		assertArrayEquals(new byte[] { 0, (byte) 0xFF, 0x7F, 'A' }, bytes);
		assertEquals("00FF7F41", view.bytesToString(bytes));
		// The pair "G2" has no hex value for G, so string2Bytes shows a dialog titled Syntax Error
		// and returns null.
		assertNull(onEdt(() -> view.string2Bytes("01G2")));
		assertTrue(dialogs.get(0).startsWith("Syntax Error"));
	}

	@Test
	public void fileCommandNeedsAReadableFileName() throws Exception
	{
		JPairEditor editor = view.i2cSlaveTab.writeEditor;
		assertEquals("0102", onEdt(() -> view.parseAddedFiles("0102", editor)));
		assertNull(onEdt(() -> view.parseAddedFiles("01/X" + SlaveTabsTest.quoted(storage + "/none"), editor)));
		// The "/X" at character 2 is followed by '0' rather than a quote, so no name is collected.
		// Character offset 2 is byte 1, the number the second error line reports.
		assertNull(onEdt(() -> view.parseAddedFiles("01/X02", editor)));
		List<String> events = events();
		assertTrue(events.get(0).startsWith("Unable to read the file"));
		assertEquals("No file named after /X at byte number 1", events.get(1));
	}

	@Test
	public void addressTableAddsUpTo16AndDeleteRenumbers() throws Exception
	{
		AbstractButton add = named(view.i2cSlaveTab, "addAddressButton");
		JTable table = addrTable();
		run(() ->
		{
			// The test expects at most 16 rows, so the seventeenth click adds nothing. Deleting
			// the two selected rows leaves 14, and column 0 is renumbered to 1..14, so row 1 holds
			// 2.
			for (int i = 0; i < 17; i++)
				add.doClick();
			table.getCellEditor().stopCellEditing();
			table.setRowSelectionInterval(1, 2);
			for (KeyListener l : table.getKeyListeners())
				l.keyPressed(Keys.code(java.awt.event.KeyEvent.VK_DELETE));
		});
		assertEquals(14, table.getRowCount());
		assertEquals(2, table.getValueAt(1, 0));
		assertEquals(14, table.getValueAt(13, 0));
		assertTrue(add.isEnabled());
	}

	@Test
	public void tenBitToggleReformatsEveryAddress() throws Exception
	{
		JTable table = addrTable();
		AbstractButton tenBit = named(view.i2cSlaveTab, "tenBitAddrCheck");
		run(() ->
		{
			((AbstractButton) named(view.i2cSlaveTab, "addAddressButton")).doClick();
			((AbstractButton) named(view.i2cSlaveTab, "addAddressButton")).doClick();
			table.getCellEditor().stopCellEditing();
			table.setValueAt("7f", 0, 1);
			table.setValueAt("5", 1, 1);
			// Switching to 10 bits reformats each address to three digits, so "7f" becomes "07F"
			// and "5" becomes "005".
			tenBit.doClick();
		});
		assertEquals("07F", table.getValueAt(0, 1));
		assertEquals("005", table.getValueAt(1, 1));
		run(() ->
		{
			table.setValueAt("3FF", 0, 1);
			// Back at 7 bits, 3FF is not below 128 and stays unchanged while "005" shrinks to
			// "05". The table's verifier therefore still reports the table as invalid.
			tenBit.doClick();
		});
		assertEquals("3FF", table.getValueAt(0, 1));
		assertEquals("05", table.getValueAt(1, 1));
		assertFalse(onEdt(() -> table.getInputVerifier().verify(table)));
	}

	@Test
	public void sclFieldsAreCorrectedByTheirVerifiers() throws Exception
	{
		JTextField rate = view.i2cSlaveTab.SCLrateField;
		JTextField timeout = view.i2cSlaveTab.SCLtimeoutField;
		// Each pair is the typed text and the text expected after the Enter key press. Non-numeric
		// text becomes the default, written by Double.toString as "100.0". The value 10 rises to
		// the lower limit 31.25. The value 400 is in range and is left exactly as typed, since
		// DoubleVerifier rewrites only a changed value.
		String[][] cases = { { "fast", "100.0" }, { "10", "31.25" }, { "400", "400" } };
		for (String[] c : cases)
		{
			run(() ->
			{
				rate.setText(c[0]);
				rate.getKeyListeners()[0].keyPressed(Keys.code(java.awt.event.KeyEvent.VK_ENTER));
			});
			assertEquals(c[1], rate.getText());
		}
		run(() ->
		{
			timeout.setText("40");
			timeout.getKeyListeners()[0].keyPressed(Keys.code(java.awt.event.KeyEvent.VK_ENTER));
		});
		// The typed 40 ms exceeds the timeout's upper limit, which the test expects to be 32.7.
		assertEquals("32.7", timeout.getText());
	}

	@Test
	public void i2cConfigurationIsSavedAndLoadedBack() throws Exception
	{
		// The chosen name lacks an extension, so openFile appends ".ics" and the file lands at
		// slave.ics.
		chooseFile = new File(storage, "slave");
		run(() ->
		{
			((AbstractButton) named(view.i2cSlaveTab, "addAddressButton")).doClick();
			addrTable().getCellEditor().stopCellEditing();
			addrTable().setValueAt("42", 0, 1);
			view.i2cSlaveTab.lsbFirstCheck.setSelected(true);
			view.i2cSlaveTab.SCLtimeoutField.setText("5.0");
			view.i2cSlaveTab.writeEditor.setText("0102");
		});
		click(view.i2cSlaveTab, "saveButton");
		File saved = new File(storage, "slave.ics");
		assertTrue(saved.exists());

		chooseFile = saved;
		run(() ->
		{
			// With the tab disconnected, loading still fills the fields but cannot send them to
			// the adapter, hence the expected "no device connected" line.
			view.i2cSlaveTab.setConnected(false);
			view.i2cSlaveTab.writeEditor.setText("");
			addrTable().setValueAt("00", 0, 1);
		});
		click(view.i2cSlaveTab, "loadButton");
		assertTrue(view.i2cSlaveTab.lsbFirstCheck.isSelected());
		assertEquals("5.0", view.i2cSlaveTab.SCLtimeoutField.getText());
		assertEquals("0102", view.i2cSlaveTab.writeEditor.getText());
		assertEquals("42", addrTable().getValueAt(0, 1));
		List<String> events = events();
		assertTrue(events.contains("Loaded I2C Slave Config. from " + saved.getAbsolutePath()));
		assertTrue(events.contains("Unable to store I2C configuration because no device connected"));
	}

	@Test
	public void connectEnablesTheSelectedSlaveAndDisconnectBoth() throws Exception
	{
		AbstractButton i2cArm = named(view.i2cSlaveTab, "armSlaveButton");
		AbstractButton spiArm = named(view.spiSlaveTab, "armSlaveButton");
		// The I2C tab is selected at connect, so enableSelectedTab enables it and disables the SPI
		// tab. Selecting the SPI tab below goes through tabChanged and swaps the two.
		run(view::connectAction);
		assertTrue(events().contains("Connected to adapter SIMULATED-0001"));
		assertEquals("Connected to SIMULATED-0001", ((JLabel) named(view.getStatusBar(), "statusMessageLabel")).getText());
		assertTrue(i2cArm.isEnabled());
		assertFalse(spiArm.isEnabled());

		run(() -> ((JTabbedPane) named(view.getComponent(), "tabbedPane")).setSelectedComponent(view.spiSlaveTab));
		assertFalse(i2cArm.isEnabled());
		assertTrue(spiArm.isEnabled());

		run(view::disconnectAction);
		assertTrue(events().contains("Disconnected from the adapter"));
		assertFalse(spiArm.isEnabled());
		assertFalse(view.spiSlaveTab.LSBfirst.isEnabled());
	}

	@Test
	public void messageLogIsSavedAndLoadedWithItsStates() throws Exception
	{
		I2CSlaveState i2c = new I2CSlaveState();
		i2c.SCLtimeout = "1.0";
		i2c.inData = "A00102";
		// The trailing "'&' " and the error text's angle brackets and ampersand are characters an
		// XML log must escape. The assertions check that they survive the save and load round
		// trip.
		i2c.outData = "0102".repeat(20) + "'&' ";
		i2c.addr = new String[] { "50", "51" };
		SPIslaveState spi = new SPIslaveState();
		spi.SSpin = 3;
		spi.inData = "'A";
		spi.outData = "41";
		run(() ->
		{
			view.messages.addEvent("I2C Slave operation completed", i2c.outData, i2c.inData, i2c);
			view.messages.addError("An error in <a&b.ics>");
			view.messages.addEvent("SPI Slave operation completed", spi.outData, spi.inData, spi);
		});
		chooseFile = new File(storage, "messages");
		run(view::saveMessagesAction);
		run(view::clearMessagesAction);
		assertEquals(0, view.messages.getMessageCount());

		chooseFile = new File(storage, "messages.xml");
		run(view::loadMessagesAction);
		assertTrue(dialogs.isEmpty());
		// loadMessagesAction resets the flag in a finally block, so it must be false again
		// whatever readLog did.
		assertFalse(CALRELORView.loadingMessages);
		assertEquals(3, view.messages.getMessageCount());
		assertEquals("An error in <a&b.ics>", events().get(1));
		I2CSlaveState loaded = (I2CSlaveState) view.messages.getObject(0);
		assertArrayEquals(i2c.addr, loaded.addr);
		assertEquals(i2c.outData, loaded.outData);
		assertEquals("A00102", loaded.inData);
		assertEquals(3, ((SPIslaveState) view.messages.getObject(2)).SSpin);

		// A log that declares version 2 is rejected, and the error dialog carries the reader's
		// message.
		Files.writeString(chooseFile.toPath(), "<messageLog version=\"2\">\n</messageLog>\n");
		run(view::loadMessagesAction);
		assertTrue(dialogs.get(0).contains("Unsupported file version found: 2"));
	}

	@Test
	public void doubleClickRestoresAnEventIntoItsTab() throws Exception
	{
		SPIslaveState spi = new SPIslaveState();
		spi.LSBfirst = true;
		spi.SSpin = 4;
		spi.inData = "";
		spi.outData = "CAFE";
		run(() -> view.messages.addEvent("SPI Slave operation completed", "CAFE", "", spi));
		JTable table = named(view.messages, "table");
		run(() ->
		{
			table.setRowSelectionInterval(0, 0);
			// A mouse event with click count 2 makes the messages listener call restoreEvent.
			// restoreEvent picks the SPI tab because the row's object is an SPIslaveState.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		assertSame(view.spiSlaveTab, ((JTabbedPane) named(view.getComponent(), "tabbedPane")).getSelectedComponent());
		assertEquals("CAFE", view.spiSlaveTab.outEditor.getText());
		assertTrue(view.spiSlaveTab.LSBfirst.isSelected());
		assertEquals("GP1", view.spiSlaveTab.SSpinCombo.getSelectedItem());
		assertTrue(events().contains("Unable to store SPI configuration because no device connected"));
	}

	@Test
	public void viewOptionsDriveTheEditorsAndMessages() throws Exception
	{
		run(() -> viewItem(0).doClick());
		// With hex labels on, character offset 32 is byte 16, shown as "0x10".
		assertEquals("0x10", view.spiSlaveTab.inEditor.getByteNumString(32));
		// Message highlighting starts on, so this click turns it off and the new plain row stays
		// white. The second click turns it back on.
		run(() -> viewItem(2).doClick());
		run(() -> view.messages.addEvent("plain"));
		JTable table = named(view.messages, "table");
		assertEquals(java.awt.Color.WHITE, onEdt(() -> table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1).getBackground()));
		run(() -> viewItem(2).doClick());
		run(() -> view.messages.addEvent("highlighted"));
		assertFalse(java.awt.Color.WHITE.equals(onEdt(() -> table.prepareRenderer(table.getCellRenderer(1, 1), 1, 1).getBackground())));
	}

	@Test
	public void numberConverterOpensOverTheMainWindow() throws Exception
	{
		run(view::numberConverterAction);
		NumberConverter converter = null;
		for (Window window : Window.getWindows())
		{
			if (window instanceof NumberConverter && window.isShowing())
				converter = (NumberConverter) window;
		}
		assertSame(view.getFrame(), converter.getOwner());
		assertFalse(converter.isModal());
		run(converter::closeDialog);
	}

	@Test
	public void sessionIsReadAtStartAndWrittenAtExit() throws Exception
	{
		File file = new File(storage, "session.xml");
		SessionState state = new SessionState();
		state.displayHEXlabels = true;
		state.colorHighlighting = true;
		state.I2CSRshowASCII = true;
		state.acceptedLicense = true;
		// The file sets hex labels and colour on but leaves highlightMessages at false. That is
		// why item 2 reads unselected after the view is rebuilt, although the menu's default is
		// on.
		Object2XML.write(state, file);
		closeView();
		openView();
		assertTrue(viewItem(0).isSelected());
		assertFalse(viewItem(2).isSelected());
		assertFalse(view.i2cSlaveTab.writeEditor.getShowASCII());
		assertTrue(view.i2cSlaveTab.readEditor.getShowASCII());
		assertEquals("0x1", view.i2cSlaveTab.writeEditor.getByteNumString(2));

		run(() ->
		{
			view.spiSlaveTab.inEditor.setShowASCII(true);
			viewItem(0).doClick();
		});
		org.jdesktop.application.Application.ExitListener[] listeners = app().getExitListeners();
		// Calling willExit runs disconnectAction and writeSession. storeSession copies only the
		// View items and the Show ASCII flags, so acceptedLicense keeps the value read from the
		// file.
		listeners[listeners.length - 1].willExit(null);
		SessionState written = new SessionState();
		new Object2XML().read(written, file);
		file.delete();
		assertFalse(written.displayHEXlabels);
		assertTrue(written.SPISRshowASCII);
		assertTrue(written.colorHighlighting);
		assertTrue(written.acceptedLicense);
	}

	@Test
	public void clearDataEmptiesTheI2CslaveEditors() throws Exception
	{
		run(() ->
		{
			view.i2cSlaveTab.writeEditor.setText("0102");
			view.i2cSlaveTab.readEditor.setText("A0");
			// The highlight is added to check that clearing the data still empties both editors
			// when one of them carries a highlight.
			view.i2cSlaveTab.readEditor.addHighlight(0, java.awt.Color.GREEN);
		});
		click(view.i2cSlaveTab, "clearDataButton");
		assertEquals("", view.i2cSlaveTab.writeEditor.getText());
		assertEquals("", view.i2cSlaveTab.readEditor.getText());
	}
}
