/*
 * Exercises the I2C and SPI slave tabs of a CALRELORView that ViewFixture builds, after setup
 * connects it to an adapter that logs itself as SIMULATED-0001. Tests work controls by their
 * component names, wait for lines in the messages table, and check editor text, state objects
 * logged with the messages, and checkbox states read back from the adapter. Each read-back takes
 * the view's lock through waitForLock, calls getI2Cconfig or getSPIconfig, and then releases the
 * lock on bsp.
 */
package calrelor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The slave tabs on the adapter's stand-in, connected through the main window.
 */
public class SlaveTabsTest extends ViewFixture
{
	@Before
	public void connect() throws Exception
	{
		run(view::connectAction);
		// The check runs with no wait, so the connect event is already logged when connectAction
		// returns.
		assertTrue(events().contains("Connected to adapter SIMULATED-0001"));
	}

	/**
	 * For each address the add button is clicked. The cell edit then open is stopped, and the
	 * address is written into column 1 of the new last row.
	 */
	private void setAddresses(String... addresses) throws Exception
	{
		run(() ->
		{
			JTable table = named(view.i2cSlaveTab, "addrTable");
			for (String address : addresses)
			{
				((AbstractButton) named(view.i2cSlaveTab, "addAddressButton")).doClick();
				table.getCellEditor().stopCellEditing();
				table.setValueAt(address, table.getRowCount() - 1, 1);
			}
		});
	}

	private void selectSPItab() throws Exception
	{
		// The SPI tab is painted after it is selected, so its editors have a painted size before
		// they are used.
		run(() -> ((JTabbedPane) named(view.getComponent(), "tabbedPane")).setSelectedComponent(view.spiSlaveTab));
		paint();
	}

	/**
	 * Puts a quote before every character, the form that string entry mode produces; for example,
	 * "ab" becomes "'a'b".
	 */
	static String quoted(String name)
	{
		StringBuilder text = new StringBuilder();
		for (char c : name.toCharArray())
			text.append('\'').append(c);
		return text.toString();
	}

	@Test
	public void i2cSlaveShowsTheMastersWriteWithTheAddressHighlighted() throws Exception
	{
		setAddresses("50", "51");
		run(() -> view.i2cSlaveTab.writeEditor.setText("0102"));
		click(view.i2cSlaveTab, "armSlaveButton");
		assertTrue(events().contains("I2C Slave Armed"));
		waitForEvent("I2C Slave operation completed");

		// The master's write appears in the read editor behind a leading A0 byte, and that editor
		// holds exactly one highlight token.
		assertEquals("A00102", view.i2cSlaveTab.readEditor.getText());
		Field tokens = JPairEditor.class.getDeclaredField("tokens");
		tokens.setAccessible(true);
		assertEquals(1, ((List<?>) tokens.get(view.i2cSlaveTab.readEditor)).size());
		// The last message carries the operation's I2CSlaveState, which records the data sent out
		// and one entry for each of the two addresses.
		int row = view.messages.getMessageCount() - 1;
		I2CSlaveState state = (I2CSlaveState) view.messages.getObject(row);
		assertEquals("0102", state.outData);
		assertEquals(2, state.addr.length);
		assertTrue(onEdt(() -> named(view.i2cSlaveTab, "armSlaveButton").isEnabled()));
	}

	@Test
	public void spiSlaveSendsTheFileNamedAfterX() throws Exception
	{
		// The file lies in the fixture's temporary storage folder. Its two bytes follow A5 in the
		// received data, giving "A51020".
		File file = new File(storage, "spi.bin");
		Files.write(file.toPath(), new byte[] { 0x10, 0x20 });
		selectSPItab();
		run(() -> view.spiSlaveTab.outEditor.setText("A5/X" + quoted(file.getPath())));
		click(view.spiSlaveTab, "armSlaveButton");
		waitForEvent("SPI Slave operation completed");

		assertEquals("A51020", view.spiSlaveTab.inEditor.getText());
		assertTrue(view.messages.getObject(view.messages.getMessageCount() - 1) instanceof SPIslaveState);
	}

	@Test
	public void abortAndFreeBusEndARunningOperation() throws Exception
	{
		setAddresses("50");
		run(() -> view.i2cSlaveTab.writeEditor.setText("01"));
		click(view.i2cSlaveTab, "armSlaveButton");
		// Aborting an armed slave logs an abort, and freeing the bus while armed logs that the
		// operation was aborted.
		click(view.i2cSlaveTab, "abortButton");
		waitForEvent("I2C Slave operation aborted");

		click(view.i2cSlaveTab, "armSlaveButton");
		click(view.i2cSlaveTab, "freeBusButton");
		waitForEvent("I2C Bus Freed. Operation aborted");
		click(view.i2cSlaveTab, "freeBusButton");
		// A second free with nothing armed logs exactly "I2C Bus Freed", and that line is present
		// at once, without waiting.
		assertTrue(events().contains("I2C Bus Freed"));

		selectSPItab();
		run(() -> view.spiSlaveTab.outEditor.setText("01"));
		click(view.spiSlaveTab, "armSlaveButton");
		click(view.spiSlaveTab, "abortButton");
		waitForEvent("SPI Slave operation aborted");
		// Neither aborted operation logged a completion.
		assertFalse(events().contains("I2C Slave operation completed"));
		assertFalse(events().contains("SPI Slave operation completed"));
	}

	@Test
	public void configurationIsSentAndReadBack() throws Exception
	{
		click(view.i2cSlaveTab, "lsbFirstCheck");
		click(view.i2cSlaveTab, "freeBusDetectCheck");
		// Waiting for the last configuration event confirms that each click before it was sent.
		waitForEvent("Enabled I2C Free Bus Detection");
		assertTrue(events().contains("Set I2C to transfer LSB first"));
		String[] spiBoxes = { "SSActiveHigh", "LSBfirst", "clockPolarity", "clockPhase", "triStatesCheck" };
		for (String box : spiBoxes)
			click(view.spiSlaveTab, box);
		waitForEvent("Enabled SPI /SS Tri-States MISO");
		JLabel diagram = named(view.spiSlaveTab, "timingDiagramSlaveLabel");
		// With all five SPI boxes selected, the timing diagram's icon description ends in
		// SPItiming15.png.
		assertTrue(((ImageIcon) diagram.getIcon()).getDescription().endsWith("SPItiming15.png"));

		run(() ->
		{
			// The boxes are cleared only in the UI. The read-back selecting them again shows that
			// the adapter kept the settings the clicks sent.
			view.i2cSlaveTab.lsbFirstCheck.setSelected(false);
			view.i2cSlaveTab.freeBusDetectCheck.setSelected(false);
			for (String box : spiBoxes)
				((JCheckBox) named(view.spiSlaveTab, box)).setSelected(false);
			assertTrue(view.waitForLock());
			view.getI2Cconfig();
			view.getSPIconfig();
			view.bsp.releaseLock();
		});
		assertTrue(view.i2cSlaveTab.lsbFirstCheck.isSelected());
		assertTrue(view.i2cSlaveTab.freeBusDetectCheck.isSelected());
		for (String box : spiBoxes)
			assertTrue(box, ((JCheckBox) named(view.spiSlaveTab, box)).isSelected());
	}

	@Test
	public void sclRateAndTimeoutAreSentWhenEdited() throws Exception
	{
		// The rate is sent only after its text changes, a key press arrives and focus is lost, so
		// the test sends all three.
		FocusEvent lost = new FocusEvent(view.i2cSlaveTab.SCLrateField, FocusEvent.FOCUS_LOST);
		run(() ->
		{
			view.i2cSlaveTab.SCLrateField.setText("400");
			view.i2cSlaveTab.SCLrateField.getKeyListeners()[0].keyPressed(Keys.key('0'));
			for (FocusListener l : view.i2cSlaveTab.SCLrateField.getFocusListeners())
				l.focusLost(lost);
		});
		waitForEvent("Set the I2C SCL rate to 400 kHz");

		run(() -> view.i2cSlaveTab.SCLtimeoutField.setText("10"));
		// The timeout call returns true and logs its event before returning.
		assertTrue(onEdt(() -> view.I2CsetSCLtimeout(true)));
		assertTrue(events().contains("Set the I2C SCL timeout to 10 ms"));

		run(() -> view.i2cSlaveTab.SCLrateField.setText("2000"));
		assertFalse(onEdt(() -> view.I2CsetSCLrate(false)));
		List<String> events = events();
		assertTrue(events.contains("Failed to set the I2C SCL rate to 2000 kHz"));
		// A rejected rate returns false, logs a failure, and then logs the adapter's error text as
		// the last line.
		assertEquals("An invalid command parameter was rejected", events.get(events.size() - 1));
	}

	@Test
	public void armingStopsOnBadAddressesOrData() throws Exception
	{
		run(() -> view.i2cSlaveTab.writeEditor.setText("01"));
		click(view.i2cSlaveTab, "armSlaveButton");
		// Arming with no addresses fails at the address step.
		assertTrue(events().contains("Failed to set I2C Slave Addresses"));

		setAddresses("FF");
		// Clearing the messages here means the next check can only pass on a newly logged failure,
		// this time for the address FF.
		run(() -> view.messages.clearMessages());
		click(view.i2cSlaveTab, "armSlaveButton");
		assertTrue(events().contains("Failed to set I2C Slave Addresses"));

		run(() -> ((JTable) named(view.i2cSlaveTab, "addrTable")).setValueAt("G1", 0, 1));
		click(view.i2cSlaveTab, "armSlaveButton");
		// dialogs is cleared before each test, so index 0 is this test's first error dialog, which
		// reports the bad address G1.
		assertTrue(dialogs.get(0).startsWith("Syntax Error: Address 1 (G1)"));
		assertTrue(events().contains("I2C Arm Slave aborted"));

		run(() -> view.i2cSlaveTab.writeEditor.setText("010G"));
		click(view.i2cSlaveTab, "armSlaveButton");
		// In "010G" the bad pair "0G" starts at offset 2, which is byte number 1.
		assertTrue(dialogs.get(1).startsWith("Syntax Error: Failed to Execute...\nSyntax error located at byte number 1."));
		assertFalse(events().contains("I2C Slave Armed"));
		// After each failed arm the arm button is enabled again.
		assertTrue(onEdt(() -> named(view.i2cSlaveTab, "armSlaveButton").isEnabled()));
	}

	@Test
	public void spiConfigurationIsSavedAndLoadedIntoTheAdapter() throws Exception
	{
		selectSPItab();
		// Saving to the name "spi" writes a file named "spi.sps".
		chooseFile = new File(storage, "spi");
		run(() ->
		{
			view.spiSlaveTab.clockPolarity.setSelected(true);
			view.spiSlaveTab.SSpinCombo.setSelectedItem("GP2");
			view.spiSlaveTab.outEditor.setText("55AA");
		});
		click(view.spiSlaveTab, "saveButton");
		chooseFile = new File(storage, "spi.sps");
		assertTrue(chooseFile.exists());

		run(() ->
		{
			view.spiSlaveTab.setConnected(true);
			view.spiSlaveTab.outEditor.setText("");
		});
		click(view.spiSlaveTab, "loadButton");
		// Loading restores the editor text and the SS pin and sends the configuration to the
		// adapter. The clearing before the read-back at the end shows that the adapter now holds
		// the loaded polarity.
		waitForEvent("Updated device configuration");
		assertEquals("55AA", view.spiSlaveTab.outEditor.getText());
		assertEquals("GP2", view.spiSlaveTab.SSpinCombo.getSelectedItem());
		run(() ->
		{
			view.spiSlaveTab.clockPolarity.setSelected(false);
			assertTrue(view.waitForLock());
			view.getSPIconfig();
			view.bsp.releaseLock();
		});
		assertTrue(view.spiSlaveTab.clockPolarity.isSelected());
	}

	@Test
	public void clearDataEmptiesTheSPIslaveEditors() throws Exception
	{
		run(() ->
		{
			view.spiSlaveTab.outEditor.setText("0102");
			view.spiSlaveTab.inEditor.setText("0304");
		});
		// Clear Data empties both the out and in editors.
		click(view.spiSlaveTab, "clearDataButton");
		assertEquals("", view.spiSlaveTab.outEditor.getText());
		assertEquals("", view.spiSlaveTab.inEditor.getText());
	}
}
