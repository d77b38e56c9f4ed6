/*
 * Builds and drives a Swing panel that arms the connected adapter as an I2C slave, collects what
 * the bus master sent, and keeps the adapter's I2C settings in step with the controls. Device work
 * goes through the parent view: actions take its lock with waitForLock, call its bsp object, then
 * call releaseLock, and report through addError or messages.addEvent. Arming sends the outgoing
 * bytes, the slave addresses and a ready command; finishedOperation, meant to run once an
 * operation completes, then reads the incoming data back on a worker thread and records the event.
 * The flags connected, enabled and adapterBusy decide which controls updateState enables, while
 * operationAborted and operationBusFreed, set by the abort and free-bus actions, decide how
 * finishedOperation reports the result. Configurations are saved to and loaded from .ics files
 * through I2CSlaveState and Object2XML, and a load also pushes the settings to the device.
 */
package calrelor;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.Action;

/**
 * The class which contains the User Interface (GUI) elements for the 
 * I2C Slave functionality.
 */
public class I2CSlaveTab extends javax.swing.JPanel
{
	/**
	 * The parent of this dialog.
	 */
	private CALRELORView parent;
	/**
	 * The editor used for viewing/entering data to be written to the Master
	 */
	public JPairEditor writeEditor;
	/**
	 * The editor used for viewing data read from the Master
	 */
	public JPairEditor readEditor;
	/**
	 * The Table Model used for handling the Table that specifies the slave address(es).
	 */
	private DefaultTableModel slaveAddrModel;
	/**
	 * The default SCL clock setting.
	 */
	private static final double DEFAULT_SCL_RATE = 100.0;
	/**
	 * The default SCL timeout value.
	 */
	private static final double DEFAULT_SCL_TIMEOUT = 0.0;
	/**
	 * Store device connection state.
	 * Used for making sure the Arm Slave action is enabled only when a device is connected.
	 */
	private boolean connected = false;
	/**
	 * Set global disable used for turning the states of the "Arm Slave" button.
	 * This will override normal operations.
	 */
	private boolean enabled = false;
	/**
	 * Used for disabling options related to I2C operations.
	 */
	private boolean adapterBusy = false;
	/**
	 * Used to capture when an I2C Slave operation was aborted and prevent and interrogation error message.
	 */
	private boolean operationAborted = false;
	/**
	 * Used to capture when an I2C Slave operation was aborted by an attempt to free the bus and
	 * prevent and interrogation error message.
	 */
	private boolean operationBusFreed = false;
	/**
	 * Used for automatically loading the device SCL rate based on changal in the GUI value.
	 */
	private boolean SCLrateChanged = false;
	/**
	 * Used for automatically loading the device SCL timeout based on changal in the GUI value.
	 */
	private boolean SCLtimeoutChanged = false;
	
	
    /**
     * Bound in initComponents to loadAction and saveStateAction, so these two buttons load and
     * save the slave configuration held in I2CSlaveState.
     */
    private javax.swing.JButton loadButton;
    private javax.swing.JButton saveButton;
    /**
     * Host panels for readEditor and writeEditor; the constructor replaces the GroupLayout set in
     * initComponents with a horizontal BoxLayout before adding each editor.
     */
    private javax.swing.JPanel I2CslaveReadData;
    private javax.swing.JPanel I2CslaveWriteData;
    private javax.swing.JEditorPane I2CtipsPane;
    /**
     * The control used for displaying/editing the SCL rate of the device.
     */
    protected javax.swing.JTextField SCLrateField;
    private javax.swing.JLabel SCLrateLabel;
    private javax.swing.JLabel SCLrateUnits;
    /**
     * The control used for displaying/editing the SCL timeout value of the device.
     */
    protected javax.swing.JTextField SCLtimeoutField;
    private javax.swing.JLabel SCLtimeoutLabel;
    private javax.swing.JLabel SCLtimeoutUnits;
    private javax.swing.JButton abortButton;
    private javax.swing.JButton addAddressButton;
    private javax.swing.JScrollPane addrScrollPane;
    /**
     * Shows slaveAddrModel, with row numbers in column 0 and hex address strings in column 1;
     * before each check, verifyTable sets its HEXverifier length to 7 or 10.
     */
    private javax.swing.JTable addrTable;
    /**
     * Enabled by updateState only while connected, enabled and not adapterBusy, so the button is
     * off while an arm or read-back is outstanding.
     */
    private javax.swing.JButton armSlaveButton;
    private javax.swing.JButton clearDataButton;
    /**
     * Unlike armSlaveButton, the free-bus and abort buttons ignore adapterBusy, so they stay
     * usable while a slave operation is running.
     */
    private javax.swing.JButton freeBusButton;
    /**
     * Is set when I2C Free Bus Detection should be enabled.
     */
    protected javax.swing.JCheckBox freeBusDetectCheck;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel20;
    private javax.swing.JScrollPane jScrollPane7;
    /**
     * Is set when LSB first byte transfers should be transmitted on the I2C Bus.
     */
    protected javax.swing.JCheckBox lsbFirstCheck;
    private javax.swing.JSplitPane splitPane;
    /**
     * Its selection picks 10-bit over 7-bit addressing everywhere: the verifier length, the
     * default text of new rows, the flag passed to kxI2CsetAddr and the highlight width in
     * finishedOperation.
     */
    private javax.swing.JCheckBox tenBitAddrCheck;
    private javax.swing.JPanel transactionsPanel;
	
	/**
	 * Initial construction for the I2C Slave screen class.
	 * @param parent The parent program (used for calling the low-level I2C
	 * drivers as well as reporting messages back to the user.
	 */
	public I2CSlaveTab(CALRELORView parent)
	{
		// Every device call, lock, status message and error report goes through this reference, so
		// it has to be set before any action can fire.
		this.parent = parent;

		// Initialize data table model
		slaveAddrModel = new DefaultTableModel(new String[] { "#", "Addr" }, 0)
		{
			/**
             * Redefined to limit cell editing to the "Addr" column.
             * @param row Row in question.
             * @param column Column in question.
             * @return True if editable.
             */
            @Override
            public boolean isCellEditable( int row, int column )
			{
				// Column 0 holds the row number that recalcAddrLineNumbers rewrites, so only
				// column 1 takes edits; that method still writes column 0 through setValueAt,
				// which does not consult this check.
				return column != 0;	// table not editable by clicking on it or cell #
			}
		};

		// Creates and lays out the GUI components
		initComponents();

		// Add custom editor to table column
		JTextField editField = new JTextField();
		// ... selecting all text on focus and verifying the table when focus leaves
		editField.addFocusListener(new FocusListener()
		{
			// Selecting everything on focus lets a typed address replace the old value instead of
			// being inserted into it.
			public void focusGained( FocusEvent e )
			{
				((JTextField) (e.getComponent())).selectAll();
			}

			// Leaving the editor runs verifyTable, which commits the edit and re-checks every
			// address, so a value left behind by clicking elsewhere is still validated.
			public void focusLost( FocusEvent e )
			{
				verifyTable();
			}
		});
		editField.setCaret(new CustomCaret());

		// addrTable exists only after initComponents, which also attaches slaveAddrModel to it, so
		// the model has to be built first and the custom editor attached afterwards.
		addrTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(editField));
		// Narrows the row-number column, leaving the rest of the width to the addresses.
		addrTable.getColumnModel().getColumn(0).setPreferredWidth(25);

		// set default cell renderer for header
		DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) addrTable.getTableHeader().getDefaultRenderer();
		// The header's default renderer serves every column that has no renderer of its own, so
		// centring it centres both titles.
		renderer.setHorizontalAlignment(JLabel.CENTER);

		// Set editor options in the I2C pair editors.
		writeEditor = new JPairEditor("", "0123456789ABCDEFabcdef", "I2C Slave Outgoing Data");
		// Both editors start empty and get the hexadecimal digits as their second argument; only
		// the outgoing editor stays editable and receives the extra highlight, while the incoming
		// one is filled by finishedOperation.
		readEditor = new JPairEditor("", "0123456789ABCDEFabcdef", "I2C Slave Incoming Data");
		writeEditor.addHighlight("/X", Color.CYAN);
		readEditor.setEditable(false);
		// Add editors to GUI
		I2CslaveWriteData.setLayout(new BoxLayout(I2CslaveWriteData, BoxLayout.X_AXIS));
		// Added here and not in initComponents because the host panels only exist once that method
		// has run.
		I2CslaveWriteData.add(writeEditor);
		I2CslaveReadData.setLayout(new BoxLayout(I2CslaveReadData, BoxLayout.X_AXIS));
		I2CslaveReadData.add(readEditor);

		// Add info
		try
		{
			// The resource is looked up relative to this class's package.
			I2CtipsPane.setPage(getClass().getResource("resources/I2CslaveTips.html"));
		}
		catch(java.io.IOException ex)
		{
			// The error is reported but not rethrown, so the tab is still built without the tips
			// page.
			CALRELORView.throwError("Install Error", "Could not load document \"I2CslaveTips.html\".\nRe-install to repair.", null);
		}
	}

	/**
	 * Set the divider between the read and write editors
	 * @param proportion the proportion to set the divider on
	 */
	public void setDividerLocation( double proportion )
	{
		// The proportion is turned into a pixel position from the pane's current size, so it works
		// only once the split pane has been laid out; 0.5 puts the divider halfway between the
		// outgoing editor on top and the incoming editor below.
		splitPane.setDividerLocation(proportion);
	}

	/**
	 * Turn editor labels between decimal and HEX
	 * @param enable whether the editors should use HEX labels
	 */
	public void setHEXlabels( boolean enable )
	{
		// Both editors are switched together so the byte labels in the two panes always use the
		// same base.
		writeEditor.setHEXlabels(enable);
		readEditor.setHEXlabels(enable);
	}

	/**
	 * Set highlighters in the I2C Slave Outgoing Data Editor.
	 * @param enable whether to highlight the Outgoing Data Editor
	 * @see JPairEditor
	 */
	public void setHighlight( boolean enable )
	{
		// Only the outgoing editor is affected; the incoming editor's address highlights are
		// managed by finishedOperation and clearDataAction.
		writeEditor.setHighlight(enable);
	}

	/**
	 * Notifies the I2C Slave interface that the device is connected.
	 * Used in determining whether the "Arm Slave" button should be enabled.
	 * @param connected If true, a device is connected.
	 */
	public void setConnected( boolean connected )
	{
		// A connect or disconnect also clears adapterBusy and passes init as true, so the controls
		// go back to their defaults: LSB-first and free-bus detection unchecked, rate 100.0 and
		// timeout 0.0.
		this.connected = connected;
		adapterBusy = false;
		updateState(true);
	}

	/**
	 * We redefine this in I2C class to allow only our custom settings to enable the
	 * component and make sure that it is disabled during idle states.
	 * @param enabled If true, use normal enable behavior, otherwise disable.
	 */
	@Override
	public void setEnabled( boolean enabled )
	{
		// The flag is stored and the superclass is not called, so the panel keeps its own Swing
		// enabled state and only the arm, free-bus and abort buttons respond to it.
		this.enabled = enabled;
		updateState(false);
	}

	/**
	 * Notifies the interface whether the adapter is busy.
	 * @param busy If true, then don't enable some controls because the adapter is working.
	 */
	public void setAdapterBusy( boolean busy )
	{
		// When busy is true, the arm and clear-data buttons are disabled until a later call clears
		// it.
		adapterBusy = busy;
		updateState(false);
	}

	/**
	 * Used inside I2C class to update the state of the various I2C Sub-items.
	 * @param init True when the state needs to be set to initial values
	 */
	private void updateState( boolean init )
	{
		// Worked case: connected, enabled and busy gives arm off, clear data off, free bus and
		// abort on. Disconnected and not busy leaves only clear data on.
		armSlaveButton.setEnabled(connected && enabled && !adapterBusy);
		clearDataButton.setEnabled(!adapterBusy);
		freeBusButton.setEnabled(connected && enabled);
		abortButton.setEnabled(connected && enabled);
		// The configuration controls depend only on connected, so they stay editable during a
		// slave operation and while the tab is disabled.
		lsbFirstCheck.setEnabled(connected);
		freeBusDetectCheck.setEnabled(connected);
		SCLrateField.setEnabled(connected);
		SCLrateLabel.setEnabled(connected);
		SCLrateUnits.setEnabled(connected);
		SCLtimeoutField.setEnabled(connected);
		SCLtimeoutLabel.setEnabled(connected);
		SCLtimeoutUnits.setEnabled(connected);

		// Only setConnected passes true; setEnabled and setAdapterBusy leave the user's values as
		// they are.
		if(init)
		{
			// items to set to defaults
			lsbFirstCheck.setSelected(false);
			freeBusDetectCheck.setSelected(false);
			// Double.toString writes the defaults as "100.0" and "0.0".
			SCLrateField.setText(Double.toString(DEFAULT_SCL_RATE));
			SCLtimeoutField.setText(Double.toString(DEFAULT_SCL_TIMEOUT));
		}
	}

	/**
	 * Stores the current configurations of the I2C controls in the form of an I2CSlaveState object.
	 * This can be used to store configurations to file or in the event history.
	 * @return The new I2C Slave Configuration state.
	 */
	private Object saveState()
	{
		// The result is either written to an .ics file by saveStateAction or stored in the event
		// history by finishedOperation; it is always an I2CSlaveState even though the return type
		// is Object.
		I2CSlaveState state = new I2CSlaveState();
		state.LSBfirst = lsbFirstCheck.isSelected();
		state.SCLtimeout = SCLtimeoutField.getText();
		state.inData = readEditor.getText();
		state.outData = writeEditor.getText();
		// save the addresses
		state.addr = new String[slaveAddrModel.getRowCount()];

		for( int i = 0; i < state.addr.length; i++ )
		{
			// Values are read through the view, but columns cannot be reordered and no sorter is
			// set, so view row i is the same as model row i.
			state.addr[i] = (String) addrTable.getValueAt(i, 1);
		}

		return state;
	}

	/**
	 * Restores the GUI to that of a previous configuration (stored in an I2CSlaveState object).
	 * @param state The new I2C configuration.
	 * @param timeStamp The time at which this configuration was stored. Useful to print this time with error messages.
	 */
	public void restoreState( I2CSlaveState state, String timeStamp )
	{
		// Restores exactly the fields saveState captures; controls outside that set keep their
		// current values.
		lsbFirstCheck.setSelected(state.LSBfirst);
		SCLtimeoutField.setText(state.SCLtimeout);
		writeEditor.setText(state.outData);
		readEditor.setText(state.inData);

		// Restore table of addresses
		// Remove all rows
		for( int x = slaveAddrModel.getRowCount() - 1; x >= 0; x-- )
		{
			// Rows are removed from the end so that the indices still to be removed stay valid as
			// the loop counts down.
			slaveAddrModel.removeRow(x);
		}
		// Add in exsisting address rows
		for( int i = 0; i < state.addr.length; i++ )
		{
			// The "0" is a placeholder that recalcAddrLineNumbers replaces just below, so a state
			// with three addresses ends with rows numbered 1, 2 and 3.
			slaveAddrModel.addRow(new String[] { "0", state.addr[i] });
		}
		// Regenerate line numbers
		recalcAddrLineNumbers();

		// Runs even when the state came from a file, so a load also tries to apply the settings;
		// with no device connected it only reports an error, and the GUI keeps the restored
		// values.
		updateDeviceFromGUI(timeStamp); // in an event thread so this can work
	}

	/**
	 * A method which stores the current state of the GUI to the KXUSB device.
	 * This will check whether a device is connected and then set all of the states.
	 * @param timeStamp An optional timeStamp used for error messaging. Effectively, this indicates that
	 * this method is reloading a previous state of the GUI.
	 */
	private void updateDeviceFromGUI( String timeStamp )
	{
		// Checked on the calling thread before anything is scheduled, so a missing device costs
		// one error message and no device calls.
		if(!connected)
		{
			parent.addError("Unable to store I2C configuration because no device connected");
			parent.printFunctionErrors();
			return;
		}

		// invokeLater runs the device calls after the current event finishes, once restoreState
		// has written all its fields.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Tracks overall success; once it is false, the && below skips the remaining
				// calls, so a failed configuration means neither SCL setting is sent.
				boolean setData = true;
				// Set config
				if(!parent.setI2Cconfig())
				{
					parent.addError("Failed to set the I2C configuration");
					setData = false;
				}

				// Set SCL clock rate
				setData = setData && parent.I2CsetSCLrate(false);
				// Set SCL timeout
				setData = setData && parent.I2CsetSCLtimeout(false);
				// report final results
				if(setData)
				{
					// A null timeStamp, as loadAction passes, drops the suffix; a stamp T gives
					// "Updated device configuration to event T".
					parent.messages.addEvent("Updated device configuration" + (timeStamp == null ? "" : " to event " + timeStamp));
				}
				else
				{
					parent.addError("Failed to update device configuration" + (timeStamp == null ? "" : " to event " + timeStamp));
				}
			}
		});
	}

	/**
	 * This is called when a normal I2C Slave operation has been completed.
	 * This will start the process that reads back the incoming I2C data and adds the event info
	 * to the event history.
	 */
	public void finishedOperation()
	{
		// The lock taken here is released by the worker thread after its reads, not by this
		// method; if the lock is not obtained, busy is cleared at once so the arm button comes
		// back.
		if( parent.waitForLock() )
		{
			// Interrogate in new thread to allow still receiving events
			Thread readThread = new Thread( new Runnable()
			{
				// Runs off the event thread so events keep arriving; it reads the configuration,
				// the incoming bytes and the address indices, in that order, while holding the
				// lock taken in finishedOperation.
				public void run()
				{
					// Read back the current I2C configuration first
					parent.getI2Cconfig();
					CALRELORView.setStatusAppend("Retrieving Read Data");
					// Read in / parse the data
					byte[] data = parent.bsp.kxGetInData();	// the data contained in the slave transactions
					int[] addrIndices = parent.bsp.kxI2CgetAddrIndices();
					// Released before any GUI update, so other device calls can proceed while the
					// read-back is being displayed.
					parent.bsp.releaseLock();
					// Cleared first so that a failed read leaves an empty pane instead of the
					// previous operation's data.
					readEditor.setText("");	// Clear the read buffer

					// Both arrays are required; if either is null the pane stays empty, but the
					// operation is still reported below.
					if((data != null) && (addrIndices != null))
					{
						String text = parent.bytesToString(data);
						readEditor.setText(text);
						readEditor.removeAllHighlights();
						// Add highlighter background for address with add on
						for( int i = 0; i < addrIndices.length; i++ )
						{
							// Each index is doubled before highlighting, so an address at data
							// index 3 starts its highlight at offset 6; the third argument is 1 in
							// 10-bit mode and 0 otherwise.
							readEditor.addHighlight(2 * addrIndices[i],
								Color.GREEN,
								tenBitAddrCheck.isSelected() ? 1 : 0,
								Color.GREEN	);
						}
					}

					// A freed bus takes priority over an abort, so a free-bus followed by an abort
					// in the same run reports only the freed bus. Only a run with neither flag set
					// is added to the event history, together with both texts and a saved state.
					if (operationBusFreed)
					{
						parent.addError ("I2C Bus Freed. Operation aborted");
					}
					else if (operationAborted)
					{
						parent.addError ("I2C Slave operation aborted");
					}
					else
					{
						// add the items to the event history
						parent.messages.addEvent(
								"I2C Slave operation completed",
								writeEditor.getText(),
								readEditor.getText(),
								saveState());
					}
					// Reached at the end of every worker run, so each path that took the lock also
					// clears busy and re-enables the arm button.
					parent.setAdapterBusy(false);
					CALRELORView.setStatusAppend("");
				}
			});
			readThread.start();
		}
		else
		{
			parent.setAdapterBusy(false);
			parent.addError("I2C Slave incoming data read error");
		}
	}

	// This method is called from within the constructor to
	// initialize the form.
	private void initComponents() {
         transactionsPanel = new javax.swing.JPanel();
         splitPane = new javax.swing.JSplitPane();
         I2CslaveWriteData = new javax.swing.JPanel();
         I2CslaveReadData = new javax.swing.JPanel();
         clearDataButton = new javax.swing.JButton();
         freeBusButton = new javax.swing.JButton();
         abortButton = new javax.swing.JButton();
         armSlaveButton = new javax.swing.JButton();
         addAddressButton = new javax.swing.JButton();
         addrScrollPane = new javax.swing.JScrollPane();
         addrTable = new javax.swing.JTable();
         tenBitAddrCheck = new javax.swing.JCheckBox();
         jLabel1 = new javax.swing.JLabel();
         jPanel20 = new javax.swing.JPanel();
         SCLrateLabel = new javax.swing.JLabel();
         SCLrateUnits = new javax.swing.JLabel();
         lsbFirstCheck = new javax.swing.JCheckBox();
         freeBusDetectCheck = new javax.swing.JCheckBox();
         SCLtimeoutLabel = new javax.swing.JLabel();
         SCLtimeoutUnits = new javax.swing.JLabel();
         SCLrateField = new javax.swing.JTextField();
         SCLtimeoutField = new javax.swing.JTextField();
         saveButton = new javax.swing.JButton();
         loadButton = new javax.swing.JButton();
         jScrollPane7 = new javax.swing.JScrollPane();
         I2CtipsPane = new javax.swing.JEditorPane();

         setName("I2CSlavePanel"); // NOI18N

         // All visible texts, fonts and colours below come from this resource map by key, so a
         // label is changed by editing the resources and not this method.
         org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(calrelor.CALRELORApp.class).getContext().getResourceMap(I2CSlaveTab.class);
         transactionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("transactionsPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("transactionsPanel.border.titleFont"))); // NOI18N
         transactionsPanel.setName("transactionsPanel"); // NOI18N

         splitPane.setBackground(resourceMap.getColor("splitPane.background")); // NOI18N
         // The resize weight of 0.5 shares any extra height equally between the outgoing and
         // incoming editors.
         splitPane.setDividerLocation(0.5);
         splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
         splitPane.setResizeWeight(0.5);
         splitPane.setMinimumSize(new java.awt.Dimension(10, 10));
         splitPane.setName("splitPane"); // NOI18N

         I2CslaveWriteData.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("I2CslaveWriteData.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("I2CslaveWriteData.border.titleFont"))); // NOI18N
         I2CslaveWriteData.setName("I2CslaveWriteData"); // NOI18N

         javax.swing.GroupLayout I2CslaveWriteDataLayout = new javax.swing.GroupLayout(I2CslaveWriteData);
         I2CslaveWriteData.setLayout(I2CslaveWriteDataLayout);
         I2CslaveWriteDataLayout.setHorizontalGroup(
             I2CslaveWriteDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
             .addGap(0, 321, Short.MAX_VALUE)
         );
         I2CslaveWriteDataLayout.setVerticalGroup(
             I2CslaveWriteDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
             .addGap(0, 167, Short.MAX_VALUE)
         );

         splitPane.setTopComponent(I2CslaveWriteData);

         I2CslaveReadData.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("I2CslaveReadData.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("I2CslaveReadData.border.titleFont"))); // NOI18N
         I2CslaveReadData.setName("I2CslaveReadData"); // NOI18N

         javax.swing.GroupLayout I2CslaveReadDataLayout = new javax.swing.GroupLayout(I2CslaveReadData);
         I2CslaveReadData.setLayout(I2CslaveReadDataLayout);
         I2CslaveReadDataLayout.setHorizontalGroup(
             I2CslaveReadDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
             .addGap(0, 321, Short.MAX_VALUE)
         );
         I2CslaveReadDataLayout.setVerticalGroup(
             I2CslaveReadDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
             .addGap(0, 313, Short.MAX_VALUE)
         );

         // In a vertical split, the "right" component is the bottom pane, so the incoming data
         // sits below the outgoing data.
         splitPane.setRightComponent(I2CslaveReadData);

         // Maps names to this instance's @Action methods, so each string such as "armSlaveAction"
         // has to match a method name exactly, or the button is left without an action.
         javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(calrelor.CALRELORApp.class).getContext().getActionMap(I2CSlaveTab.class, this);
         clearDataButton.setAction(actionMap.get("clearDataAction")); // NOI18N
         // The text is set after setAction, so it overrides whatever text the action brought with
         // it.
         clearDataButton.setText(resourceMap.getString("clearDataButton.text")); // NOI18N
         clearDataButton.setToolTipText(resourceMap.getString("clearDataButton.toolTipText")); // NOI18N
         clearDataButton.setName("clearDataButton"); // NOI18N

         freeBusButton.setAction(actionMap.get("freeBusAction")); // NOI18N
         freeBusButton.setText(resourceMap.getString("freeBusButton.text")); // NOI18N
         freeBusButton.setToolTipText(resourceMap.getString("freeBusButton.toolTipText")); // NOI18N
         freeBusButton.setName("freeBusButton"); // NOI18N

         abortButton.setAction(actionMap.get("abortAction")); // NOI18N
         abortButton.setText(resourceMap.getString("abortButton.text")); // NOI18N
         abortButton.setToolTipText(resourceMap.getString("abortButton.toolTipText")); // NOI18N
         abortButton.setName("abortButton"); // NOI18N

         armSlaveButton.setAction(actionMap.get("armSlaveAction")); // NOI18N
         armSlaveButton.setText(resourceMap.getString("armSlaveButton.text")); // NOI18N
         armSlaveButton.setToolTipText(resourceMap.getString("armSlaveButton.toolTipText")); // NOI18N
         armSlaveButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
         armSlaveButton.setName("armSlaveButton"); // NOI18N

         addAddressButton.setAction(actionMap.get("addAddressAction")); // NOI18N
         addAddressButton.setText(resourceMap.getString("addAddressButton.text")); // NOI18N
         addAddressButton.setToolTipText(resourceMap.getString("addAddressButton.toolTipText")); // NOI18N
         addAddressButton.setName("addAddressButton"); // NOI18N

         addrScrollPane.setName("addrScrollPane"); // NOI18N

         // Relies on the constructor having built slaveAddrModel before calling initComponents.
         addrTable.setModel(slaveAddrModel);
         // The 7 matches 7-bit mode; verifyTable resets the length to 7 or 10 from tenBitAddrCheck
         // before every check.
         addrTable.setInputVerifier(new HEXverifier(7, 1));
         addrTable.setName("addrTable"); // NOI18N
         // A fixed column order keeps row numbers in column 0 and addresses in column 1, which
         // getSlaveAddresses and saveState rely on.
         addrTable.getTableHeader().setReorderingAllowed(false);
         addrTable.addKeyListener(new java.awt.event.KeyAdapter() {
             public void keyPressed(java.awt.event.KeyEvent evt) {
                 addrTableKeyPressed(evt);
             }
         });
         addrScrollPane.setViewportView(addrTable);

         // Its action is tenBitAddrAction, so toggling it re-verifies the whole table at the new
         // length.
         tenBitAddrCheck.setAction(actionMap.get("tenBitAddrAction")); // NOI18N
         tenBitAddrCheck.setText(resourceMap.getString("tenBitAddrCheck.text")); // NOI18N
         tenBitAddrCheck.setName("tenBitAddrCheck"); // NOI18N

         jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
         jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
         jLabel1.setName("jLabel1"); // NOI18N

         javax.swing.GroupLayout transactionsPanelLayout = new javax.swing.GroupLayout(transactionsPanel);
         transactionsPanel.setLayout(transactionsPanelLayout);
         // The split pane takes all spare width, and the right-hand column of buttons and address
         // table shares one width that prefers 103 pixels.
         transactionsPanelLayout.setHorizontalGroup(
             transactionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
             .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, transactionsPanelLayout.createSequentialGroup()
                 .addComponent(splitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 339, Short.MAX_VALUE)
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(transactionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                     .addComponent(addAddressButton, javax.swing.GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)
                     .addComponent(addrScrollPane, 0, 103, Short.MAX_VALUE)
                     .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)
                     .addComponent(tenBitAddrCheck, javax.swing.GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)
                     .addComponent(abortButton, javax.swing.GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)
                     .addComponent(freeBusButton, javax.swing.GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)
                     .addComponent(clearDataButton, javax.swing.GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)
                     .addComponent(armSlaveButton, javax.swing.GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)))
         );
         // The four operation buttons are stacked at the top and the address block at the bottom,
         // with a stretchable gap of at least 269 pixels between them.
         transactionsPanelLayout.setVerticalGroup(
             transactionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
             .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, transactionsPanelLayout.createSequentialGroup()
                 .addComponent(armSlaveButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(clearDataButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(freeBusButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(abortButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 269, Short.MAX_VALUE)
                 .addComponent(jLabel1)
                 .addGap(1, 1, 1)
                 .addComponent(addrScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(addAddressButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(tenBitAddrCheck))
             .addComponent(splitPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 551, Short.MAX_VALUE)
         );

         jPanel20.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("jPanel20.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("jPanel20.border.titleFont"))); // NOI18N
         jPanel20.setName("jPanel20"); // NOI18N

         SCLrateLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
         SCLrateLabel.setText(resourceMap.getString("SCLrateLabel.text")); // NOI18N
         SCLrateLabel.setName("SCLrateLabel"); // NOI18N

         SCLrateUnits.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
         SCLrateUnits.setText(resourceMap.getString("SCLrateUnits.text")); // NOI18N
         SCLrateUnits.setName("SCLrateUnits"); // NOI18N

         // Each toggle of these two checkboxes runs its action, which pushes the whole
         // configuration to the device through setI2Cconfig.
         lsbFirstCheck.setAction(actionMap.get("lsbFirstAction")); // NOI18N
         lsbFirstCheck.setText(resourceMap.getString("lsbFirstCheck.text")); // NOI18N
         lsbFirstCheck.setToolTipText(resourceMap.getString("lsbFirstCheck.toolTipText")); // NOI18N
         lsbFirstCheck.setName("lsbFirstCheck"); // NOI18N

         freeBusDetectCheck.setAction(actionMap.get("freeBusDetectAction")); // NOI18N
         freeBusDetectCheck.setText(resourceMap.getString("freeBusDetectCheck.text")); // NOI18N
         freeBusDetectCheck.setToolTipText(resourceMap.getString("freeBusDetectCheck.toolTipText")); // NOI18N
         freeBusDetectCheck.setName("freeBusDetectCheck"); // NOI18N

         SCLtimeoutLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
         SCLtimeoutLabel.setText(resourceMap.getString("SCLtimeoutLabel.text")); // NOI18N
         SCLtimeoutLabel.setName("SCLtimeoutLabel"); // NOI18N

         SCLtimeoutUnits.setText(resourceMap.getString("SCLtimeoutUnits.text")); // NOI18N
         SCLtimeoutUnits.setName("SCLtimeoutUnits"); // NOI18N

         SCLrateField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
         SCLrateField.setText(resourceMap.getString("SCLrateField.text")); // NOI18N
         SCLrateField.setCaret(new CustomCaret());
         // The verifier gets the field plus 31.25, 100.0 and 1500.0; 100.0 equals
         // DEFAULT_SCL_RATE.
         SCLrateField.setInputVerifier(new DoubleVerifier(SCLrateField, 31.25, 100.0, 1500.0));
         SCLrateField.setName("SCLrateField"); // NOI18N
         // The key listener marks the value as changed and the focus listener sends it, so the
         // device is updated only after an edit, and only once per edit.
         SCLrateField.addFocusListener(new java.awt.event.FocusAdapter() {
             public void focusLost(java.awt.event.FocusEvent evt) {
                 SCLrateFieldFocusLost(evt);
             }
         });
         SCLrateField.addKeyListener(new java.awt.event.KeyAdapter() {
             public void keyPressed(java.awt.event.KeyEvent evt) {
                 SCLrateFieldKeyPressed(evt);
             }
         });

         SCLtimeoutField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
         SCLtimeoutField.setText(resourceMap.getString("SCLtimeoutField.text")); // NOI18N
         SCLtimeoutField.setCaret(new CustomCaret());
         // DEFAULT_SCL_TIMEOUT is passed twice here, together with 32.7.
         SCLtimeoutField.setInputVerifier(new DoubleVerifier(SCLtimeoutField, DEFAULT_SCL_TIMEOUT, DEFAULT_SCL_TIMEOUT, 32.7));
         SCLtimeoutField.setName("SCLtimeoutField"); // NOI18N
         SCLtimeoutField.addFocusListener(new java.awt.event.FocusAdapter() {
             public void focusLost(java.awt.event.FocusEvent evt) {
                 SCLtimeoutFieldFocusLost(evt);
             }
         });
         SCLtimeoutField.addKeyListener(new java.awt.event.KeyAdapter() {
             public void keyPressed(java.awt.event.KeyEvent evt) {
                 SCLtimeoutFieldKeyPressed(evt);
             }
         });

         javax.swing.GroupLayout jPanel20Layout = new javax.swing.GroupLayout(jPanel20);
         jPanel20.setLayout(jPanel20Layout);
         jPanel20Layout.setHorizontalGroup(
             jPanel20Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
             .addGroup(jPanel20Layout.createSequentialGroup()
                 .addContainerGap()
                 .addGroup(jPanel20Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(lsbFirstCheck, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
                     .addComponent(freeBusDetectCheck))
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(jPanel20Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                     .addComponent(SCLrateLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                     .addComponent(SCLtimeoutLabel))
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(jPanel20Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(SCLtimeoutField, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                     .addComponent(SCLrateField, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE))
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(jPanel20Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                     .addComponent(SCLtimeoutUnits, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(SCLrateUnits, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                 .addContainerGap())
         );
         jPanel20Layout.setVerticalGroup(
             jPanel20Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
             .addGroup(jPanel20Layout.createSequentialGroup()
                 .addGroup(jPanel20Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                     .addComponent(SCLrateUnits, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                     .addComponent(lsbFirstCheck)
                     .addComponent(SCLrateLabel)
                     .addComponent(SCLrateField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(jPanel20Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                     .addComponent(SCLtimeoutUnits, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                     .addComponent(SCLtimeoutLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE)
                     .addComponent(freeBusDetectCheck)
                     .addComponent(SCLtimeoutField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0))
         );

         saveButton.setAction(actionMap.get("saveStateAction")); // NOI18N
         saveButton.setText(resourceMap.getString("saveButton.text")); // NOI18N
         saveButton.setName("saveButton"); // NOI18N

         loadButton.setAction(actionMap.get("loadAction")); // NOI18N
         loadButton.setText(resourceMap.getString("loadButton.text")); // NOI18N
         loadButton.setName("loadButton"); // NOI18N

         jScrollPane7.setBackground(resourceMap.getColor("jScrollPane7.background")); // NOI18N
         jScrollPane7.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("jScrollPane7.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("jScrollPane7.border.titleFont"))); // NOI18N
         jScrollPane7.setName("jScrollPane7"); // NOI18N

         I2CtipsPane.setEditable(false);
         I2CtipsPane.setName("I2CtipsPane"); // NOI18N
         jScrollPane7.setViewportView(I2CtipsPane);

         // The panel splits into the transactions panel on the left, which takes spare width, and
         // a right column with the settings, the tips pane and the load and save buttons.
         javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
         setLayout(layout);
         layout.setHorizontalGroup(
             layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
             .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                 .addComponent(transactionsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                     .addGroup(layout.createSequentialGroup()
                         .addGap(10, 10, 10)
                         .addComponent(loadButton, javax.swing.GroupLayout.PREFERRED_SIZE, 78, javax.swing.GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                         .addComponent(saveButton, javax.swing.GroupLayout.PREFERRED_SIZE, 77, javax.swing.GroupLayout.PREFERRED_SIZE)
                         .addContainerGap())
                     .addComponent(jScrollPane7, 0, 0, Short.MAX_VALUE)
                     .addComponent(jPanel20, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
         );
         layout.setVerticalGroup(
             layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
             .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                 .addComponent(jPanel20, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(jScrollPane7, javax.swing.GroupLayout.DEFAULT_SIZE, 456, Short.MAX_VALUE)
                 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                     .addComponent(saveButton)
                     .addComponent(loadButton))
                 .addContainerGap())
             .addComponent(transactionsPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
         );

     }

    /**
     * Delete removes the selected rows; Enter, Tab, Down and Up commit and re-check the table.
     */
    private void addrTableKeyPressed(java.awt.event.KeyEvent evt)
    {
		// Delete key
		if(evt.getKeyCode() == KeyEvent.VK_DELETE)
		{
			// Enabled add address button (by removing) once was disabled
			addAddressButton.setEnabled(true);

			// Delete first re-enables the add button, which addAddressAction disables at 16 rows;
			// an empty table then returns with nothing to remove.
			if(addrTable.getRowCount() <= 0)
			{
				return;
			}

			int[] rows = addrTable.getSelectedRows();

			// getSelectedRows lists rows in ascending order, so removing from the highest index
			// down keeps the lower indices pointing at the same rows.
			for( int x = rows.length - 1; x >= 0; x-- )
			{
				slaveAddrModel.removeRow(rows[x]);
			}

			// Regenerate line numbers
			recalcAddrLineNumbers();

			// update selection afterward
			if(slaveAddrModel.getRowCount() > 0 && rows.length > 0)
			{
				// Worked case: rows 1 and 4 selected in a 5-row table leave 3 rows, and 4 - 2 + 1
				// gives 3, past the end, so it is clamped to 2. Deleting rows 2 to 4 of 6 gives 2,
				// the row that moved up into the gap.
				int selectionIndex = rows[rows.length - 1] - rows.length + 1;	// index of last deleted item
				if(selectionIndex >= slaveAddrModel.getRowCount())
				{
					selectionIndex = slaveAddrModel.getRowCount() - 1;
				}
				// Selects the row in column 0, which is not editable, so no editor is started.
				addrTable.changeSelection(selectionIndex, 0, false, false);
			}
		}
		else if(	(evt.getKeyCode() == KeyEvent.VK_ENTER)	||
			(evt.getKeyCode() == KeyEvent.VK_TAB)	||
			(evt.getKeyCode() == KeyEvent.VK_DOWN)	||
			(evt.getKeyCode() == KeyEvent.VK_UP)		)
		{
			// These keys move out of the cell, so the table is committed and re-checked as the
			// user leaves an address.
			verifyTable();
		}
    }

    /**
     * Any key marks the rate as changed, even one that leaves the text unchanged, and the next
     * focus loss then sends it to the device.
     */
    private void SCLrateFieldKeyPressed(java.awt.event.KeyEvent evt)
    {
        SCLrateChanged = true;
		if(evt.getKeyCode() == KeyEvent.VK_ENTER)
		{
			// Enter verifies and then moves focus to transactionsPanel; that focus loss runs
			// SCLrateFieldFocusLost, which sends the rate.
			SCLrateField.getInputVerifier().verify(SCLrateField);
			transactionsPanel.requestFocusInWindow();
		}
    }

    private void SCLrateFieldFocusLost(java.awt.event.FocusEvent evt)
    {

        // Scrolls a long value back to its start when leaving the field.
        SCLrateField.setCaretPosition(0);
		// The flag is cleared before scheduling, so later focus changes without typing send
		// nothing.
		if(SCLrateChanged)
		{
			SCLrateChanged = false;
			// load the device in next event thread
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Runs in a later event, after the focus change and the field's verifier have
					// finished; this path passes true, while updateDeviceFromGUI passes false.
					parent.I2CsetSCLrate(true);
				}
			});
		}
    }

    private void SCLtimeoutFieldKeyPressed(java.awt.event.KeyEvent evt)
    {
        // Same pattern as the rate field: any key marks the timeout as changed, and Enter verifies
        // and moves focus away to trigger sending.
        SCLtimeoutChanged = true;
		if(evt.getKeyCode() == KeyEvent.VK_ENTER)
		{
			SCLtimeoutField.getInputVerifier().verify(SCLtimeoutField);
			transactionsPanel.requestFocusInWindow();
		}
    }

    private void SCLtimeoutFieldFocusLost(java.awt.event.FocusEvent evt)
    {
       	SCLtimeoutField.setCaretPosition(0);
		// As with the rate, the flag is cleared first, so each edit causes exactly one device
		// update.
		if(SCLtimeoutChanged)
		{
			SCLtimeoutChanged = false;
			// load the device in next event thread
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Deferred to a later event, with true passed as on the rate path.
					parent.I2CsetSCLtimeout(true);
				}
			});
		}

    }

	/**
	 * Action: Add Another address line.
	 * Will do nothing when 16 addresses have been reached.
	 * This will add the next line number automatically to the table
	 * with a zero address and start editing the new address.
	 */
	@Action
    public void addAddressAction()
	{
        if(slaveAddrModel.getRowCount() == 16)
        {
            Toolkit.getDefaultToolkit().beep(); // already full
            return;
        }
		// The new number is the count plus one, so the fourth row shows 4; recalcAddrLineNumbers
		// below rewrites every number anyway.
		int nextLineNum = slaveAddrModel.getRowCount() + 1;
		if(tenBitAddrCheck.isSelected())
		{
            // New rows start at zero, with three hex digits in 10-bit mode and two in 7-bit mode,
            // enough for 3FF and 7F, the largest address of each width.
            slaveAddrModel.addRow(new String[] { Integer.toString(nextLineNum), "000" });
		}
		else
		{
			slaveAddrModel.addRow(new String[] { Integer.toString(nextLineNum), "00" });
		}
        // The button is disabled at 16 rows and comes back only through the Delete key handler.
        if(slaveAddrModel.getRowCount() == 16)
        {
			addAddressButton.setEnabled(false);
        }

		recalcAddrLineNumbers();

		// format the Addr column to be centered
		DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) addrTable.getCellRenderer(addrTable.getRowCount()-1, 1);
		// With this model, every column uses the table's shared default renderer, so centring it
		// affects all number and address cells, not only the new one.
		renderer.setHorizontalAlignment(JLabel.CENTER);

		// Jump into the edit mode and allow immediate editing
		addrTable.changeSelection(addrTable.getRowCount() - 1, 1, false, false);
		// Opens the editor on the new address and gives it focus; its focus listener selects the
		// zero, so typing replaces it at once.
		addrTable.editCellAt(addrTable.getRowCount() - 1, 1);
        addrTable.getEditorComponent().requestFocusInWindow();
    }

	/**
	 * Re-number the left column of the table of I2C address.
	 * Helper function to add/remove items from the address table.
	 */
	private void recalcAddrLineNumbers()
	{
		// Regenerate line numbers
		for( int x = 0; x < slaveAddrModel.getRowCount(); x++ )
		{
			// Numbers start at 1 and are stored as Integer values, while new rows first hold their
			// number as a String; both display the same.
			addrTable.setValueAt(x + 1, x, 0);
		}
	}

	/**
	 * Action: Save the current GUI configurations to a .ics file.
	 * @see I2CSlaveState
	 */
	@Action
    public void saveStateAction()
    {
        // When no file is returned, nothing is written or reported.
        File file = CALRELORView.openWriteFile("Save I2C Slave Configuration", ".ics");
        if(file != null)
        {
            try
            {
				// An IOException here reports a save error and skips the event message.
				Object2XML.write(saveState(), file);
                parent.messages.addEvent("Saved I2C Slave Config. to " + file.getAbsolutePath());
            }
            catch(java.io.IOException ex)
            {
                CALRELORView.throwError("Save Error", "Error writing file \"" + file.getAbsolutePath() + "\"", ex);
            }
        }
    }

	/**
	 * Action: Load a previously saved .ics file.
	 * @see I2CSlaveState
	 */
	@Action
    public void loadAction()
    {
        File file = CALRELORView.openReadFile("Load I2C Slave Configuration", ".ics");
		if (file != null)
		{
			try
			{
				// The empty state is filled in place by xml.read before restoreState applies it;
				// no timeStamp is passed, so the device messages carry no event suffix.
				I2CSlaveState state = new I2CSlaveState();
				Object2XML xml = new Object2XML();
				xml.read(state, file);	// throws IOException
				parent.messages.addEvent("Loaded I2C Slave Config. from " + file.getAbsolutePath());
				restoreState(state, null);
			}
			catch(java.io.IOException ex)
			{
				CALRELORView.throwError("Load Error", "Error reading file \"" + file.getAbsolutePath() + "\"", ex);
			}
			catch(Exception ex)
			{
				CALRELORView.throwError("Load Error", "An error occured when reading the file " + file.getAbsolutePath(), ex);
			}
		}
	}

	/**
	 * Action: Callback for enabling/disabling 10 bit addresses.
	 * This method applies the changes to the address table and modifies
	 * the maximum allowed edit length accordingly.
	 */
	@Action
    public void tenBitAddrAction()
    {
        // All the work is in verifyTable, which takes the verifier length from the checkbox's new
        // state.
        verifyTable();
    }

	/**
	 * Forces table to be evaluated
	 */
	private void verifyTable()
	{
		// kill any currently active editors
		if(addrTable.getCellEditor() != null)
		{
			// Stopping the editor first commits the typed value into the model, so the verifier
			// sees what the user sees.
			addrTable.getCellEditor().stopCellEditing();
		}
        ((HEXverifier) addrTable.getInputVerifier()).setLength((tenBitAddrCheck.isSelected()) ? 10 : 7);
        addrTable.getInputVerifier().verify(addrTable);
	}
	
	/**
	 * Action: Arm the device as an I2C Slave device.
	 * This method will read in the I2C slave addresses listed in the table on GUI and also
	 * read in the hex text data in the "Outgoing Data" control ar part of the attached data
	 * to be sent upon arming.
	 * This will set the device and set flags to indicate that the I2C Slave interrogation
	 * should now check for data and update devices.
	 */
	@Action
    public void armSlaveAction()
    {
		// Steps run in a fixed order: expand file references, syntax-check, read addresses and
		// convert to bytes; only then, under the lock, are the data, the addresses and the ready
		// command sent. Each check can end the action before the lock is taken, so bad input never
		// reaches the device.
		String text = writeEditor.getText();
		// make sure there's a character length that could contain file command
		if((text != null) && (text.length() >= 2))
		{
			// At least two characters are needed to hold a file reference, and shorter text skips
			// parsing; a null result means a file reference failed, and the arm is abandoned
			// below.
			text = parent.parseAddedFiles(text, writeEditor); // return text parsed or null if vitual file error
		}

		// text check for errors if still possible
		if(text != null)
		{
			// Errors are looked up in the editor's own text; a negative index means there are
			// none.
			int errorIndex = writeEditor.findFirstError();
			if(errorIndex >= 0)
			{
				CALRELORView.throwError("Syntax Error", "Failed to Execute...\nSyntax error located at byte number " + writeEditor.getByteNumString(errorIndex) + ".", null);
				writeEditor.requestFocusInWindow();
				return;	// syntax error in the outgoing data
			}
		}

		if(text == null)
		{
			parent.addError("I2C Arm Slave aborted");
			return;
		}
		// otherwise we're good to go!

		// Retrieve the addresses
		short[] addresses = getSlaveAddresses();
		// An empty table gives an empty array, not null, so arming with no addresses still
		// proceeds.
		if(addresses == null)
		{
			parent.addError("I2C Arm Slave aborted");
			return;
		}

		// Get the data from field and turn it into bytes to go to the device
		byte[] data = parent.string2Bytes(text);
        // A null result ends the action without a message here.
        if (data == null)
            return;

		// If the lock is not obtained, the action ends without a message.
		if( parent.waitForLock() )
		{
            // Marked busy before the first device call so the arm button is off during arming;
            // each failure path below clears busy and then releases the lock.
            parent.setAdapterBusy(true);

			if(!parent.bsp.kxSetSlaveData(data, data.length))
			{
				parent.addError("I2C Set Slave Data failed");
				parent.setAdapterBusy(false);
				parent.bsp.releaseLock();
				return;
			}

			// Addresses go after the data and before the ready command; a failure at any step
			// leaves the later steps unsent.
			if(!parent.bsp.kxI2CsetAddr(addresses, addresses.length, tenBitAddrCheck.isSelected()))
			{
				parent.addError("Failed to set I2C Slave Addresses");
				parent.setAdapterBusy(false);
				parent.bsp.releaseLock();
				return;
			}

			if(!parent.bsp.kxSetSlaveReady((byte) 0))
			{
				parent.addError("I2C Arm Slave failed");
				parent.setAdapterBusy(false);
				parent.bsp.releaseLock();
				return;
			}
			// certainly not aborted
			operationAborted = false;
			// Both flags are reset only after a successful arm, so a free-bus or abort from an
			// earlier run cannot change how finishedOperation reports this one.
			operationBusFreed = false;
			// The timer is started while the lock is still held, before the release.
			parent.armRunningTimer(1);
			parent.bsp.releaseLock();

			parent.messages.addEvent("I2C Slave Armed");
		}
    }

	/**
	 * A helper function that returns a list of addresses as listed int the GUI table.
	 * @return The list of addresses split into an array (or null if address syntax fails on some items).
	 */
	private short[] getSlaveAddresses()
	{
		// One short per row, parsed as hexadecimal: "7F" gives 127 and "3FF" gives 1023. The index
		// advances only on success, so the first bad entry stops the loop and returns null after
		// showing its 1-based row number.
		short[] addresses = new short[slaveAddrModel.getRowCount()];
        int x = 0;
        while (x < addresses.length)
        {
            String addrStr = (String)slaveAddrModel.getValueAt(x,1);
            try
            {
                addresses[x] = Short.parseShort(addrStr,16);
                x++;
            }
            catch(NumberFormatException e)
            {
                CALRELORView.throwError("Syntax Error", "Address " + (x+1) + " (" + addrStr + ") contains invalid hexadecimal digits.", null);
                return null;
            }
        }

		return addresses;
	}

	/**
	 * Action: Free the bus when it's not getting a start bit.
	 * This will cause the I2C Slave interrogation to inform the GUI that it
	 * should abort.
	 */
	@Action
    public void freeBusAction()
    {
        if( parent.waitForLock() )
        {
			// Captured before freeing, so the outcome depends on whether a slave operation was
			// running when the request started.
			boolean wasBusy = adapterBusy;

            if( parent.bsp.kxI2CfreeBus() )
			{
				// The interrogate method will catch the abort and notify an abort
				if( wasBusy )
				{
					// During an operation no message is added here; finishedOperation reports the
					// freed bus in place of completion.
					operationBusFreed = true;
				}
				else
				{
					parent.messages.addEvent("I2C Bus Freed");
				}
            }
            else
            {
                parent.addError("Unable to Free I2C Bus");
            }
            // Released whether freeing succeeded or failed.
            parent.bsp.releaseLock();
        }
    }

	/**
	 * Action: Aborts any I2C Slave operations on the bus.
	 * This will cause the I2C Slave interrogation to inform the GUI that one did
	 * occur and that it should abort in the future.
	 */
	@Action
    public void abortAction()
    {
        if( parent.waitForLock() )
        {
            // operationAborted is set even when kxAbort reports failure, so the next
            // finishedOperation reports an abort instead of completion.
            if( !parent.bsp.kxAbort() )
            {
                parent.addError("An error occurred when aborting the I2C Execution");
            }
			// The interrogate method will catch the abort and notify an abort
			operationAborted = true;
            parent.bsp.releaseLock();
        }
    }

	/**
	 * Action: Set the interface to either MSB or LSB first when transferring bytes.
	 */
	@Action
    public void lsbFirstAction()
    {
		// Set config in next event thread (black box the I2C settings)
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Runs in a later event, and the message reads the checkbox again at that time to
				// name LSB or MSB.
				if(parent.setI2Cconfig())
				{
					parent.messages.addEvent("Set I2C to transfer " + (lsbFirstCheck.isSelected() ? "LSB" : "MSB") + " first");
				}
				else
				{
					parent.addError("Failed to set I2C" + " to transfer " + (lsbFirstCheck.isSelected() ? "LSB" : "MSB") + " first");
				}
			}
		});
    }

	/**
	 * Action: Enable/Disable bus freed detection.
	 */
	@Action
    public void freeBusDetectAction()
    {
		// Set config in next event thread (black box the I2C settings)
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Like lsbFirstAction, this sends the whole configuration, not only the free-bus
				// detection setting.
				if(parent.setI2Cconfig())
				{
					parent.messages.addEvent((freeBusDetectCheck.isSelected() ? "Enabled" : "Disabled") + " I2C Free Bus Detection");
				}
				else
				{
					parent.addError("Failed to " + (freeBusDetectCheck.isSelected() ? "enable" : "disable") + " I2C Free Bus Detection");
				}
			}
		});
    }

	/**
	 * Action: Clear I2C data.
	 * This method clears all the contents of the GUI edit fields.
	 */
	@Action
    public void clearDataAction()
    {
        // Clears both editors' text and the incoming address highlights; the outgoing editor's
        // highlight rule added in the constructor is not removed.
        readEditor.deleteAll(true);
        writeEditor.deleteAll(true);
		readEditor.removeAllHighlights();
    }
}
