/*
 * The main window: the I2C and SPI slave tabs over the messages panel, a status bar and the menus.
 * It owns the adapter (bsp) and gives the tabs their shared services: the API lock, error lines,
 * the adapter's configuration calls, the hex text conversions, file choosers and the timer that
 * waits for a running slave operation to finish.
 */
package calrelor;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.EventObject;
import java.util.function.DoublePredicate;

import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

public class CALRELORView extends FrameView
{
	/**
	 * True while a message log is read; MessagesPanel's reader stops when it is cleared.
	 */
	public static boolean loadingMessages = false;
	/**
	 * The main window, used by the static helpers for dialogs and the status bar.
	 */
	private static CALRELORView view;
	/**
	 * waitForLock tries this many times, LOCK_WAIT ms apart, before it gives up.
	 */
	private static final int LOCK_TRIES = 100;
	private static final int LOCK_WAIT = 10;
	/**
	 * Interval in ms at which a running slave operation's status is polled.
	 */
	private static final int POLL_INTERVAL = 100;
	private static final String SESSION_FILE = "session.xml";

	public KXUSB910HBSP bsp;
	public MessagesPanel messages;
	I2CSlaveTab i2cSlaveTab;
	SPISlaveTab spiSlaveTab;
	private JTabbedPane tabbedPane;
	private JLabel statusMessageLabel;
	/**
	 * Status bar text that setStatusAppend appends to.
	 */
	private String status;
	private boolean connected = false;
	/**
	 * The adapter's GPIO direction mask, a set bit for an output.
	 */
	private int GPIOdirs = 0;
	private Timer runningTimer;
	private SessionState session;
	private JCheckBoxMenuItem hexLabelsItem;
	private JCheckBoxMenuItem colorHighlightingItem;
	private JCheckBoxMenuItem highlightMessagesItem;

	public CALRELORView(SingleFrameApplication app)
	{
		super(app);
		view = this;
		initComponents();
		try
		{
			bsp = new KXUSB910HBSP(new File(CALRELORView.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent());
		}
		catch (KXUSB910HBSP.BSPException ex)
		{
			throwError("Adapter Error", "The adapter library could not be loaded.", ex);
		}
		i2cSlaveTab.setConnected(false);
		spiSlaveTab.setConnected(false);
		readSession();
		app.addExitListener(new Application.ExitListener()
		{
			public boolean canExit(EventObject e)
			{
				return true;
			}

			public void willExit(EventObject e)
			{
				disconnectAction();
				writeSession();
			}
		});
	}

	private void initComponents()
	{
		org.jdesktop.application.ResourceMap resourceMap = getResourceMap();
		ActionMap actionMap = getContext().getActionMap(CALRELORView.class, this);

		i2cSlaveTab = new I2CSlaveTab(this);
		ImageIcon[] timingImages = new ImageIcon[16];
		for (int i = 0; i < timingImages.length; i++)
			timingImages[i] = new ImageIcon(getClass().getResource("resources/SPItiming" + i + ".png"));
		spiSlaveTab = new SPISlaveTab(this, timingImages);
		tabbedPane = new JTabbedPane();
		tabbedPane.setName("tabbedPane"); // NOI18N
		tabbedPane.addTab(resourceMap.getString("i2cSlaveTab.TabConstraints.tabTitle"), i2cSlaveTab); // NOI18N
		tabbedPane.addTab(resourceMap.getString("spiSlaveTab.TabConstraints.tabTitle"), spiSlaveTab); // NOI18N
		tabbedPane.addChangeListener(e -> tabChanged());

		messages = new MessagesPanel();
		messages.addListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					restoreEvent();
			}
		});
		JSplitPane mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabbedPane, messages);
		mainPanel.setName("mainPanel"); // NOI18N
		mainPanel.setResizeWeight(1.0);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(createMenu("fileMenu", actionMap, "saveMessagesAction", "loadMessagesAction", "clearMessagesAction", null, "quit"));
		menuBar.add(createMenu("deviceMenu", actionMap, "connectAction", "disconnectAction"));
		JMenu viewMenu = createMenu("viewMenu", actionMap);
		hexLabelsItem = new JCheckBoxMenuItem(actionMap.get("hexLabelsAction"));
		colorHighlightingItem = new JCheckBoxMenuItem(actionMap.get("colorHighlightingAction"));
		highlightMessagesItem = new JCheckBoxMenuItem(actionMap.get("highlightMessagesAction"));
		// The screens' own defaults: decimal labels, colour and message highlighting on
		colorHighlightingItem.setSelected(true);
		highlightMessagesItem.setSelected(true);
		viewMenu.add(hexLabelsItem);
		viewMenu.add(colorHighlightingItem);
		viewMenu.add(highlightMessagesItem);
		menuBar.add(viewMenu);
		menuBar.add(createMenu("toolsMenu", actionMap, "numberConverterAction"));

		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.setName("statusPanel"); // NOI18N
		statusMessageLabel = new JLabel();
		statusMessageLabel.setName("statusMessageLabel"); // NOI18N
		statusPanel.add(new JSeparator(), BorderLayout.NORTH);
		statusPanel.add(statusMessageLabel, BorderLayout.CENTER);
		status = resourceMap.getString("status.disconnected");
		setStatusAppend("");

		setComponent(mainPanel);
		setMenuBar(menuBar);
		setStatusBar(statusPanel);
	}

	/**
	 * A menu named name holding the given actions, a null action giving a separator.
	 */
	private JMenu createMenu(String name, ActionMap actionMap, String... actions)
	{
		JMenu menu = new JMenu(getResourceMap().getString(name + ".text"));
		menu.setName(name);
		for (String action : actions)
		{
			if (action == null)
				menu.addSeparator();
			else
				menu.add(new JMenuItem(actionMap.get(action)));
		}
		return menu;
	}

	/**
	 * Shows an error dialog.
	 * @param ex an exception whose message is added, or null
	 */
	public static void throwError(String title, String message, Exception ex)
	{
		JOptionPane.showMessageDialog(view == null ? null : view.getFrame(),
				message + (ex == null ? "" : "\n" + ex.getMessage()), title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Appends text to the status bar; "" removes what was appended.
	 */
	public static void setStatusAppend(String text)
	{
		if (view != null)
			view.statusMessageLabel.setText(view.status + (text.isEmpty() ? "" : " - " + text));
	}

	/**
	 * @return the file chosen to write, with ext added when the name lacks it, or null on cancel
	 */
	public static File openWriteFile(String title, String ext)
	{
		return openFile(title, ext, true);
	}

	/**
	 * @return the file chosen to read, with ext added when the name lacks it, or null on cancel
	 */
	public static File openReadFile(String title, String ext)
	{
		return openFile(title, ext, false);
	}

	private static File openFile(String title, String ext, boolean write)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setFileFilter(new FileNameExtensionFilter("*" + ext, ext.substring(1)));
		java.awt.Component owner = (view == null) ? null : view.getFrame();
		int result = write ? chooser.showSaveDialog(owner) : chooser.showOpenDialog(owner);
		if (result != JFileChooser.APPROVE_OPTION)
			return null;
		File file = chooser.getSelectedFile();
		return file.getName().toLowerCase().endsWith(ext) ? file : new File(file.getPath() + ext);
	}

	/**
	 * Takes the adapter's API lock, waiting a short while for it; one caller at a time tries it.
	 * @return false, with an error line, when it can't be had or there is no adapter library
	 */
	public synchronized boolean waitForLock()
	{
		if (bsp == null)
		{
			addError("No adapter library is loaded");
			return false;
		}
		for (int i = 0; i < LOCK_TRIES; i++)
		{
			if (bsp.requestLock())
				return true;
			try
			{
				Thread.sleep(LOCK_WAIT);
			}
			catch (InterruptedException ex)
			{
				break;
			}
		}
		addError("The adapter is in use; try again");
		return false;
	}

	public void setAdapterBusy(boolean busy)
	{
		i2cSlaveTab.setAdapterBusy(busy);
		spiSlaveTab.setAdapterBusy(busy);
	}

	public void addError(String error)
	{
		messages.addError(error);
	}

	/**
	 * Adds an error line for each error the adapter raised since they were last read.
	 */
	public void printFunctionErrors()
	{
		if (bsp == null)
			return;
		for (String line : bsp.getErrorString(bsp.kxGetError()).split("\n"))
		{
			if (!line.isEmpty())
				addError(line);
		}
	}

	/**
	 * Sends the I2C slave tab's LSB first and free bus detection to the adapter.
	 */
	public boolean setI2Cconfig()
	{
		byte flags = 0;
		if (i2cSlaveTab.lsbFirstCheck.isSelected())
			flags |= KXUSB910HBSP.KX_I2CCONFIG_LSB_FIRST;
		if (i2cSlaveTab.freeBusDetectCheck.isSelected())
			flags |= KXUSB910HBSP.KX_I2CCONFIG_FREE_BUS_ENABLE;
		if (!waitForLock())
			return false;
		boolean ok = bsp.kxI2CsetConfig(flags);
		bsp.releaseLock();
		if (!ok)
			printFunctionErrors();
		return ok;
	}

	/**
	 * Reads the adapter's I2C configuration back into the I2C slave tab; the caller holds the lock.
	 */
	public void getI2Cconfig()
	{
		byte flags = bsp.kxI2CgetConfig();
		i2cSlaveTab.lsbFirstCheck.setSelected((flags & KXUSB910HBSP.KX_I2CCONFIG_LSB_FIRST) != 0);
		i2cSlaveTab.freeBusDetectCheck.setSelected((flags & KXUSB910HBSP.KX_I2CCONFIG_FREE_BUS_ENABLE) != 0);
	}

	/**
	 * Sends the SCL rate field (kHz) to the adapter.
	 * @param report whether success is logged as an event
	 */
	public boolean I2CsetSCLrate(boolean report)
	{
		return I2Csend("SCL rate", i2cSlaveTab.SCLrateField, "kHz", report, v -> bsp.kxI2CsetBitRate(v));
	}

	/**
	 * Sends the SCL timeout field (ms) to the adapter.
	 * @param report whether success is logged as an event
	 */
	public boolean I2CsetSCLtimeout(boolean report)
	{
		return I2Csend("SCL timeout", i2cSlaveTab.SCLtimeoutField, "ms", report, v -> bsp.kxI2CsetSCLtimeout(v));
	}

	private boolean I2Csend(String name, JTextField field, String units, boolean report, DoublePredicate send)
	{
		String value = field.getText();
		boolean ok = waitForLock();
		if (ok)
		{
			try
			{
				ok = send.test(Double.parseDouble(value));
			}
			catch (NumberFormatException ex)
			{
				ok = false;
			}
			bsp.releaseLock();
		}
		if (!ok)
		{
			addError("Failed to set the I2C " + name + " to " + value + " " + units);
			printFunctionErrors();
		}
		else if (report)
		{
			messages.addEvent("Set the I2C " + name + " to " + value + " " + units);
		}
		return ok;
	}

	/**
	 * Sends the SPI slave tab's settings to the adapter, with 8-bit words.
	 */
	public boolean setSPIconfig()
	{
		byte flags = 0;
		if (spiSlaveTab.SSActiveHigh.isSelected())
			flags |= KXUSB910HBSP.KX_SPICONFIG_SS_ACTIVE_HIGH;
		if (spiSlaveTab.LSBfirst.isSelected())
			flags |= KXUSB910HBSP.KX_SPICONFIG_LSB_FIRST;
		if (spiSlaveTab.clockPolarity.isSelected())
			flags |= KXUSB910HBSP.KX_SPICONFIG_POLARITY;
		if (spiSlaveTab.clockPhase.isSelected())
			flags |= KXUSB910HBSP.KX_SPICONFIG_PHASE;
		if (spiSlaveTab.triStatesCheck.isSelected())
			flags |= KXUSB910HBSP.KX_SPICONFIG_HIZ_MISO;
		if (!waitForLock())
			return false;
		boolean ok = bsp.kxSPIsetConfig(flags, 8, 0);
		bsp.releaseLock();
		if (!ok)
			printFunctionErrors();
		return ok;
	}

	/**
	 * Reads the adapter's SPI configuration flags back into the SPI slave tab; the caller holds
	 * the lock.
	 */
	public void getSPIconfig()
	{
		int[] config = bsp.kxSPIgetConfig();
		if (config == null)
			return;
		spiSlaveTab.SSActiveHigh.setSelected((config[0] & KXUSB910HBSP.KX_SPICONFIG_SS_ACTIVE_HIGH) != 0);
		spiSlaveTab.LSBfirst.setSelected((config[0] & KXUSB910HBSP.KX_SPICONFIG_LSB_FIRST) != 0);
		spiSlaveTab.clockPolarity.setSelected((config[0] & KXUSB910HBSP.KX_SPICONFIG_POLARITY) != 0);
		spiSlaveTab.clockPhase.setSelected((config[0] & KXUSB910HBSP.KX_SPICONFIG_PHASE) != 0);
		spiSlaveTab.triStatesCheck.setSelected((config[0] & KXUSB910HBSP.KX_SPICONFIG_HIZ_MISO) != 0);
	}

	/**
	 * @return two upper-case hex digits a byte
	 */
	public String bytesToString(byte[] bytes)
	{
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02X", b & 0xFF));
		return text.toString();
	}

	/**
	 * Turns hex pairs into bytes; a pair "'c" gives the byte of c.
	 * @return the bytes, or null after a syntax error dialog
	 */
	public byte[] string2Bytes(String text)
	{
		byte[] bytes = new byte[(text.length() + 1) / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			String pair = text.substring(2 * i, Math.min(2 * i + 2, text.length()));
			if (pair.length() == 2 && pair.charAt(0) == '\'')
			{
				bytes[i] = (byte) pair.charAt(1);
				continue;
			}
			int high = Character.digit(pair.charAt(0), 16);
			int low = (pair.length() == 2) ? Character.digit(pair.charAt(1), 16) : -1;
			if (high < 0 || low < 0)
			{
				throwError("Syntax Error", "\"" + pair + "\" at byte number " + i + " is not a hexadecimal pair.", null);
				return null;
			}
			bytes[i] = (byte) (high * 16 + low);
		}
		return bytes;
	}

	/**
	 * Replaces each "/X" followed by quoted pairs naming a file ("/X'a'.'b") with the file's bytes
	 * as hex pairs.
	 * @return the text with the files added, or null after an error line
	 */
	public String parseAddedFiles(String text, JPairEditor editor)
	{
		StringBuilder parsed = new StringBuilder();
		for (int i = 0; i < text.length(); i += 2)
		{
			String pair = text.substring(i, Math.min(i + 2, text.length()));
			if (!pair.equalsIgnoreCase("/X"))
			{
				parsed.append(pair);
				continue;
			}
			int command = i;
			StringBuilder name = new StringBuilder();
			while (i + 3 < text.length() && text.charAt(i + 2) == '\'')
			{
				name.append(text.charAt(i + 3));
				i += 2;
			}
			if (name.length() == 0)
			{
				addError("No file named after /X at byte number " + editor.getByteNumString(command));
				return null;
			}
			try
			{
				parsed.append(bytesToString(Files.readAllBytes(Paths.get(name.toString()))));
			}
			catch (IOException | InvalidPathException ex)
			{
				addError("Unable to read the file \"" + name + "\" named at byte number " + editor.getByteNumString(command));
				return null;
			}
		}
		return parsed.toString();
	}

	/**
	 * Makes a GPIO pin an output or an input.
	 * @return false, with an error line, for an unknown pin or a failure
	 */
	public boolean selectGPIOdir(int gpio, boolean output)
	{
		if (gpio == KXUSB910HBSP.KX_GPIO_NONE)
			return true;
		if (KXUSB910HBSP.getGPIOname(gpio) == null)
		{
			addError("Unknown GPIO pin " + gpio);
			return false;
		}
		int dirs = output ? (GPIOdirs | (1 << gpio)) : (GPIOdirs & ~(1 << gpio));
		if (!waitForLock())
			return false;
		boolean ok = bsp.kxGPIOsetDir(dirs);
		bsp.releaseLock();
		if (!ok)
		{
			addError("Failed to set the direction of GPIO " + KXUSB910HBSP.getGPIOname(gpio));
			printFunctionErrors();
			return false;
		}
		GPIOdirs = dirs;
		return true;
	}

	/**
	 * Polls the adapter's status until the armed slave's operation is no longer pending, then
	 * calls that tab's finishedOperation.
	 * @param operation 1 for the I2C slave, 3 for the SPI slave
	 */
	public void armRunningTimer(int operation)
	{
		int pending = (operation == 1) ? KXUSB910HBSP.KX_STATUS_I2C_SLAVE_PENDING : KXUSB910HBSP.KX_STATUS_SPI_SLAVE_PENDING;
		Runnable finished = (operation == 1) ? i2cSlaveTab::finishedOperation : spiSlaveTab::finishedOperation;
		if (runningTimer != null)
			runningTimer.stop();
		runningTimer = new Timer(POLL_INTERVAL, e -> pollStatus(pending, finished));
		runningTimer.start();
	}

	private void pollStatus(int pending, Runnable finished)
	{
		synchronized (this)
		{
			if (!bsp.requestLock())
				return;
		}
		int status = bsp.kxGetStatus();
		bsp.releaseLock();
		setStatusAppend(bsp.getStatusShort(status));
		if ((status & pending) == 0)
		{
			runningTimer.stop();
			finished.run();
		}
	}

	/**
	 * Enables the selected tab's slave on the adapter and that tab alone; the caller holds the lock.
	 */
	private boolean enableSelectedTab()
	{
		boolean i2c = tabbedPane.getSelectedComponent() == i2cSlaveTab;
		if (!bsp.kxEnableFeatures(i2c ? KXUSB910HBSP.KX_FEATURE_I2CSLAVE : KXUSB910HBSP.KX_FEATURE_SPISLAVE))
		{
			addError("Unable to enable the " + (i2c ? "I2C" : "SPI") + " Slave");
			return false;
		}
		i2cSlaveTab.setEnabled(i2c);
		spiSlaveTab.setEnabled(!i2c);
		return true;
	}

	private void tabChanged()
	{
		if (!connected || !waitForLock())
			return;
		boolean ok = enableSelectedTab();
		bsp.releaseLock();
		if (!ok)
			printFunctionErrors();
	}

	@Action
	public void connectAction()
	{
		if (connected || !waitForLock())
			return;
		String error = null;
		if (bsp.kxFindDevices(true) < 1)
			error = "No adapter found";
		else if (!bsp.kxOpenDevice(0))
			error = "Unable to open the adapter";
		else
		{
			connected = true;
			i2cSlaveTab.setConnected(true);
			spiSlaveTab.setConnected(true);
			if (!enableSelectedTab())
				error = "Connected, but the selected slave is not enabled";
		}
		String serial = connected ? bsp.kxGetSerialString(0) : null;
		bsp.releaseLock();
		if (error != null)
		{
			addError(error);
			printFunctionErrors();
		}
		if (connected)
		{
			status = getResourceMap().getString("status.connected", serial);
			setStatusAppend("");
			messages.addEvent("Connected to adapter " + serial);
		}
	}

	@Action
	public void disconnectAction()
	{
		if (!connected || !waitForLock())
			return;
		if (runningTimer != null && runningTimer.isRunning())
		{
			runningTimer.stop();
			bsp.kxAbort();
		}
		boolean ok = bsp.kxCloseDevice(false);
		bsp.releaseLock();
		connected = false;
		i2cSlaveTab.setConnected(false);
		spiSlaveTab.setConnected(false);
		i2cSlaveTab.setEnabled(false);
		spiSlaveTab.setEnabled(false);
		status = getResourceMap().getString("status.disconnected");
		setStatusAppend("");
		if (ok)
		{
			messages.addEvent("Disconnected from the adapter");
		}
		else
		{
			addError("Failed to close the adapter");
			printFunctionErrors();
		}
	}

	/**
	 * Restores the state logged with the selected event into its tab.
	 */
	private void restoreEvent()
	{
		int row = messages.getSelectedRow();
		Object state = (row < 0) ? null : messages.getObject(row);
		if (state instanceof I2CSlaveState)
		{
			tabbedPane.setSelectedComponent(i2cSlaveTab);
			i2cSlaveTab.restoreState((I2CSlaveState) state, messages.getTimeStamp(row));
		}
		else if (state instanceof SPIslaveState)
		{
			tabbedPane.setSelectedComponent(spiSlaveTab);
			spiSlaveTab.restoreState((SPIslaveState) state, messages.getTimeStamp(row));
		}
	}

	@Action
	public void saveMessagesAction()
	{
		File file = openWriteFile("Save Messages", ".xml");
		if (file == null)
			return;
		try
		{
			messages.writeLog(file);
		}
		catch (IOException ex)
		{
			throwError("Save Error", "Error writing file \"" + file.getAbsolutePath() + "\"", ex);
		}
	}

	@Action
	public void loadMessagesAction()
	{
		File file = openReadFile("Load Messages", ".xml");
		if (file == null)
			return;
		loadingMessages = true;
		try
		{
			messages.readLog(file);
		}
		catch (Exception ex)
		{
			throwError("Load Error", "Error reading file \"" + file.getAbsolutePath() + "\"", ex);
		}
		finally
		{
			loadingMessages = false;
		}
	}

	@Action
	public void clearMessagesAction()
	{
		messages.clearMessages();
	}

	@Action
	public void hexLabelsAction()
	{
		i2cSlaveTab.setHEXlabels(hexLabelsItem.isSelected());
		spiSlaveTab.setHEXlabels(hexLabelsItem.isSelected());
	}

	@Action
	public void colorHighlightingAction()
	{
		i2cSlaveTab.setHighlight(colorHighlightingItem.isSelected());
		spiSlaveTab.setHighlight(colorHighlightingItem.isSelected());
	}

	@Action
	public void highlightMessagesAction()
	{
		messages.setHighlightsEnabled(highlightMessagesItem.isSelected());
	}

	@Action
	public void numberConverterAction()
	{
		NumberConverter converter = new NumberConverter(getFrame(), false);
		converter.setLocationRelativeTo(getFrame());
		converter.setVisible(true);
	}

	private File sessionFile()
	{
		return new File(getContext().getLocalStorage().getDirectory(), SESSION_FILE);
	}

	/**
	 * Reads the session file, when there is one, into the View items and the editors.
	 */
	private void readSession()
	{
		session = new SessionState();
		storeSession();
		File file = sessionFile();
		if (file.exists())
		{
			try
			{
				new Object2XML().read(session, file);
			}
			catch (Exception ex)
			{
				throwError("Session Error", "Error reading file \"" + file.getAbsolutePath() + "\"", ex);
			}
		}
		hexLabelsItem.setSelected(session.displayHEXlabels);
		colorHighlightingItem.setSelected(session.colorHighlighting);
		highlightMessagesItem.setSelected(session.highlightMessages);
		i2cSlaveTab.writeEditor.setShowASCII(session.I2CSWshowASCII);
		i2cSlaveTab.readEditor.setShowASCII(session.I2CSRshowASCII);
		spiSlaveTab.outEditor.setShowASCII(session.SPISWshowASCII);
		spiSlaveTab.inEditor.setShowASCII(session.SPISRshowASCII);
		hexLabelsAction();
		colorHighlightingAction();
		highlightMessagesAction();
	}

	/**
	 * Copies the View items and the editors' Show ASCII into the session; its other fields stay
	 * as they were read.
	 */
	private void storeSession()
	{
		session.displayHEXlabels = hexLabelsItem.isSelected();
		session.colorHighlighting = colorHighlightingItem.isSelected();
		session.highlightMessages = highlightMessagesItem.isSelected();
		session.I2CSWshowASCII = i2cSlaveTab.writeEditor.getShowASCII();
		session.I2CSRshowASCII = i2cSlaveTab.readEditor.getShowASCII();
		session.SPISWshowASCII = spiSlaveTab.outEditor.getShowASCII();
		session.SPISRshowASCII = spiSlaveTab.inEditor.getShowASCII();
	}

	private void writeSession()
	{
		storeSession();
		File file = sessionFile();
		try
		{
			file.getParentFile().mkdirs();
			Object2XML.write(session, file);
		}
		catch (IOException ex)
		{
			throwError("Session Error", "Error writing file \"" + file.getAbsolutePath() + "\"", ex);
		}
	}
}
