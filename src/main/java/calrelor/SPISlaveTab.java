/*
 * Builds and drives the SPI slave page: the user types outgoing hex bytes into one JPairEditor,
 * picks the SS polarity, bit order, clock polarity and phase, MISO tri-state and SS pin, then arms
 * the adapter held by the parent view. finishedOperation later reads the incoming bytes on a
 * background thread and shows them in the read-only editor. The connected, enabled and adapterBusy
 * flags are the single source for which controls are usable, all funnelled through updateState.
 * Every device call is bracketed by parent.waitForLock and parent.bsp.releaseLock. The settings
 * can be snapshotted into an SPIslaveState for the event log and for .sps files, and restoreState
 * sends a snapshot back to the device.
 */
package calrelor;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class SPISlaveTab extends JPanel
{
    /**
     * Owning view; it supplies the device lock, the bsp adapter, the event and error logs, and the
     * SPI configuration calls used throughout.
     */
    private CALRELORView parent;
    /**
     * Timing diagram icons indexed by the 4-bit code built in updateTimingDiagram, so the array
     * needs at least 16 entries (indices 0 to 15).
     */
    private ImageIcon[] SPITimingImages;
    public JPairEditor outEditor, inEditor;
    /**
     * operationAborted is set by abortAction, cleared only by a successful arm, and read by
     * finishedOperation's worker thread to decide between an abort error and a completion event.
     */
    private boolean connected = false, enabled = false, adapterBusy = false,
                    operationAborted = false;
    /**
     * Selected by item text in updateState, so it has to match one of the combo entries; "SS" is
     * entry 3, the same index initComponents preselects.
     */
    private static final String DEFAULT_SS_PIN = "SS";

    public SPISlaveTab(CALRELORView parent, ImageIcon[] timingImages)
    {
        this.parent = parent;
        // Must run first because every Swing field used below is created inside initComponents.
        initComponents(); // initialize GUI

        // Assigned before the first updateTimingDiagram call, which indexes this array.
        SPITimingImages = timingImages;

        // initialize JPairEditor paths
        outEditor = new JPairEditor("", "0123456789ABCDEFabcdef",
                                    "SPI Slave Outgoing Data");
        // Only the outgoing editor gets this cyan highlight for "/X"; the incoming editor has
        // none.
        outEditor.addHighlight("/X", Color.CYAN, 0, null);
        inEditor = new JPairEditor("", "0123456789ABCDEFabcdef",
                                   "SPI Slave Incoming Data");
        // Read-only because its content only comes from the device in finishedOperation or from a
        // restored snapshot.
        inEditor.setEditable(false);

        // Set up JPaneledit's
        SPIslaveOutData.setLayout(new BoxLayout(SPIslaveOutData, BoxLayout.X_AXIS));
        SPIslaveOutData.add(outEditor);
        SPIslaveInData.setLayout(new BoxLayout(SPIslaveInData, BoxLayout.X_AXIS));
        SPIslaveInData.add(inEditor);

        // Update timing diagram
        SSActiveHigh.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent e) 
            {
                updateTimingDiagram();
            }
        });
        clockPolarity.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent e) 
            {
                updateTimingDiagram();
            }
        });
        clockPhase.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent e) 
            {
                updateTimingDiagram();
            }
        });
        LSBfirst.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent e) 
            {
                updateTimingDiagram();
            }
        });
        // With all four boxes unchecked at start-up this shows image 0.
        updateTimingDiagram();

        // load html tips
        try
        {
            // getResource resolves relative to this class's package; if the resource is absent it
            // returns null, and setPage rejects a null URL with an IOException, which lands in the
            // catch below.
            SPIslaveEditor.setPage(this.getClass().getResource("resources/SPIslaveTips.html"));
        }
        catch (java.io.IOException ex)
        {
            CALRELORView.throwError("Install Error", "Could not load document \"SPIslaveTips.html\".\n"+
                            "Re-install to repair.", null);
        }

        // set divider location
        splitPane.setDividerLocation(.5);
    }

    // sets the divider location as a proportion of the split pane
    public void setDividerLocation(double proportion) 
    {
        // The proportion runs from 0.0 to 1.0 (JSplitPane throws for values outside it), and Swing
        // ignores this call until the split pane has been laid out on screen.
        splitPane.setDividerLocation(proportion);
    }

    // toggles the hex labels in the JPairEditor(s) on or off
    public void setHEXlabels(boolean enable)
    {
        // Both editors are switched together so the outgoing and incoming views stay consistent.
        outEditor.setHEXlabels(enable);
        inEditor.setHEXlabels(enable);
    }

    // toggles the syntax highlighting in the JPairEditor(s) on or off
    public void setHighlight(boolean enable)
    {
        outEditor.setHighlight(enable);
        inEditor.setHighlight(enable);
    }

    // when user connects or disconnects, the whole GUI is refreshed
    public void setConnected(boolean connected)
    {
        // Connecting or disconnecting also clears adapterBusy, so an operation cut short by a
        // disconnect cannot leave the arm button permanently disabled.
        this.connected = connected;
        adapterBusy = false;

        // reset the configuration controls to their defaults
        updateState(true);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only records the flag and refreshes the child controls; super.setEnabled is not called,
        // so the panel's own Component enabled state is not changed here.
        this.enabled = enabled;
        updateState(false);
    }

    // when the adapter is busy performing an operation
    public void setAdapterBusy(boolean busy)
    {
        adapterBusy = busy;
        updateState(false);
    }

    // updates GUI based on the connected, enabled, and adapterBusy States
    // init is true when the configuration controls should be reset
    // to their default values
    private void updateState(boolean init)
    {
        // Arming needs all three conditions; clearing only needs the adapter idle; abort stays
        // available while busy so a running operation can be stopped; the configuration controls
        // follow only the connection.
        armSlaveButton.setEnabled(connected && enabled && !adapterBusy);
        clearDataButton.setEnabled(!adapterBusy);
        abortButton.setEnabled(connected && enabled);
        SSActiveHigh.setEnabled(connected);
        LSBfirst.setEnabled(connected);
        clockPolarity.setEnabled(connected);
        clockPhase.setEnabled(connected);
        triStatesCheck.setEnabled(connected);
        SSpinCombo.setEnabled(connected);
        SSpinLabel.setEnabled(connected);

        // init is true only when called from setConnected; setEnabled and setAdapterBusy leave the
        // user's choices alone.
        if (init)
        {
            SSActiveHigh.setSelected(false); // use false as default (active low)
            LSBfirst.setSelected(false); // use false as default (MSB first)
            clockPolarity.setSelected(false); // use false as default (low clock)
            clockPhase.setSelected(false); // use false as default (trailing edge)
            triStatesCheck.setSelected(false); // use false as default (no tri-states)
            SSpinCombo.setSelectedItem(DEFAULT_SS_PIN);
        }
    }

    // outputs SPI slave operation
    // exit state: lock is released and adapterBusy set false
    public void finishedOperation()
    {
        // If the lock cannot be taken, the busy state is still cleared and the read is skipped,
        // which keeps the exit state promised above.
        if (!parent.waitForLock())
        {
            parent.setAdapterBusy(false);
            parent.addError("SPI Slave incoming data read error");
            return;
        }

        // The read runs off the event thread so that a slow kxGetInData does not freeze the GUI
        // while the status bar shows progress.
        Thread readThread = new Thread(new Runnable(){public void run()
        {
            // this function can be run for a long time so set statusbar message
            parent.getSPIconfig();
            CALRELORView.setStatusAppend("Retrieving Read Data");

            byte[] data = parent.bsp.kxGetInData();
            // The lock is released right after the read, before any text formatting, so other
            // device operations are not held up by GUI work.
            parent.bsp.releaseLock();

            // Cleared first so that a null read leaves the editor empty instead of showing the
            // previous operation's data.
            inEditor.setText("");

            if (data != null)
            {
                String text = parent.bytesToString(data);
                inEditor.setText(text);
            }

            if (operationAborted)
            {
                parent.addError("SPI Slave operation aborted");
            }
            else
            {
                // saveState runs after inEditor has been filled, so the logged snapshot contains
                // the freshly read incoming data.
                parent.messages.addEvent("SPI Slave operation completed",
                                         outEditor.getText(),
                                         inEditor.getText(),
                                         saveState());
            }

            // Reached on both the aborted and the completed path, so busy is always cleared once
            // the lock was obtained.
            parent.setAdapterBusy(false);
            CALRELORView.setStatusAppend("");
        }});
        readThread.start();
    }
    /**
     * Snapshots every configuration control and both editors' text. SSpin is stored as a combo
     * index, not as a pin name, so reordering the combo entries would change the meaning of saved
     * files and logged events.
     */
    private Object saveState()
    {
        SPIslaveState config = new SPIslaveState();

        config.LSBfirst = LSBfirst.isSelected();
        config.SCLKphase = clockPhase.isSelected();
        config.SCLKpolarity = clockPolarity.isSelected();
        config.SSactiveHigh = SSActiveHigh.isSelected();
        config.triStatesMISO = triStatesCheck.isSelected();
        config.inData = inEditor.getText();
        config.outData = outEditor.getText();
        config.SSpin = SSpinCombo.getSelectedIndex();

        return config;
    }

    /**
     * setSelected fires item listeners, so the timing diagram redraws, but it fires no
     * ActionEvent, so the per-checkbox device actions do not run. The device is instead updated
     * once at the end. timeStamp is null for file loads and otherwise names the event being
     * restored. JComboBox.setSelectedIndex throws for an index outside -1 to item count minus 1.
     */
    public void restoreState(SPIslaveState config, String timeStamp)
    {
        LSBfirst.setSelected(config.LSBfirst);
        clockPhase.setSelected(config.SCLKphase);
        clockPolarity.setSelected(config.SCLKpolarity);
        SSActiveHigh.setSelected(config.SSactiveHigh);
        triStatesCheck.setSelected(config.triStatesMISO);
        inEditor.setText(config.inData);
        outEditor.setText(config.outData);
        SSpinCombo.setSelectedIndex(config.SSpin);
        // Called only after every control has been set, so the device receives the complete
        // restored configuration in one step.
        updateDeviceFromGUI(timeStamp);
    }

    // updates the device settings to match those specified in the GUI
    private void updateDeviceFromGUI(final String timeStamp)
    {
        // When no device is connected the GUI keeps the restored values, but nothing is sent and
        // the error list is printed immediately.
        if (!connected)
        {
            parent.addError("Unable to store SPI configuration because no device connected");
            parent.printFunctionErrors();
            return;
        }

        // Deferred to the event queue so it runs after any events queued by the control changes
        // made in restoreState.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // A non-null timeStamp adds " to event <timeStamp>" to either message, e.g.
                // "Updated device configuration to event 12:00:01".
                if (parent.setSPIconfig())
                    parent.messages.addEvent("Updated device configuration"+
                                             (timeStamp == null ? "" : " to event "+timeStamp));
                else
                    parent.addError("Failed to update device configuration"+
                                    (timeStamp == null ? "" : " to event "+timeStamp));
            }
        });
    }

    @Action
    public void saveAction()
    {
        File file = CALRELORView.openWriteFile("Save SPI Slave Configuration", ".sps");

        // A null file from the dialog means the save was cancelled, and nothing is written or
        // logged.
        if(file != null)
        {
            try
            {
                // Writes the same SPIslaveState snapshot that finishedOperation attaches to log
                // events, so a saved file and a logged event share one format.
                Object2XML.write(saveState(), file);
                parent.messages.addEvent("Saved SPI Slave Config. to "+file.getAbsolutePath());
            }
            catch (IOException ex)
            {
                CALRELORView.throwError("Save Error",
                                         "Error writing file \""+
                                         file.getAbsolutePath()+"\"", ex);
            }
        }
    }

    @Action
    public void loadAction()
    {
        File file = CALRELORView.openReadFile("Load SPI Slave Configuration", ".sps");

        if(file != null)
        {
            try
            {
                // Object2XML.read fills the fields of this fresh instance from the file, and the
                // filled instance is then applied through restoreState.
                SPIslaveState config = new SPIslaveState();
                Object2XML reader = new Object2XML();
                reader.read(config, file);

                parent.messages.addEvent("Loaded SPI Slave Config. from "+file.getAbsolutePath());

                // A null timeStamp keeps the " to event" suffix out of the device-update message.
                restoreState(config, null);
            }
            catch (IOException ex)
            {
                CALRELORView.throwError("Load Error",
                                         "Error reading file \""+
                                         file.getAbsolutePath()+"\"",
                                         ex);
            }
            catch (Exception ex)
            {
                CALRELORView.throwError("Load Error",
                                         "An error occured when reading the file "+
                                         file.getAbsolutePath(),
                                         ex);
            }
        }
    }

    /**
     * Packs the four options into a 4-bit index: LSB first = 8, SS active high = 4, clock polarity
     * = 2, clock phase = 1. For example, LSB first with clock phase gives 0x08 | 0x01 = 9, so
     * image 9 is shown; the result always lies in 0 to 15.
     */
    private void updateTimingDiagram()
    {
        int i = 0x00;

        if (LSBfirst.isSelected())
            i |= 0x08;

        if (SSActiveHigh.isSelected())
            i |= 0x04;

        if (clockPolarity.isSelected())
            i |= 0x02;

        if (clockPhase.isSelected())
            i |= 0x01;

        timingDiagramSlaveLabel.setIcon(SPITimingImages[i]);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel23 = new JPanel();
        splitPane = new JSplitPane();
        SPIslaveOutData = new JPanel();
        SPIslaveInData = new JPanel();
        saveButton = new JButton();
        loadButton = new JButton();
        armSlaveButton = new JButton();
        clearDataButton = new JButton();
        abortButton = new JButton();
        jPanel1 = new JPanel();
        timingDiagramSlaveLabel = new JLabel();
        jScrollPane9 = new JScrollPane();
        SPIslaveEditor = new JEditorPane();
        jPanel22 = new JPanel();
        SSActiveHigh = new JCheckBox();
        LSBfirst = new JCheckBox();
        clockPolarity = new JCheckBox();
        clockPhase = new JCheckBox();
        SSpinCombo = new JComboBox<>();
        SSpinLabel = new JLabel();
        triStatesCheck = new JCheckBox();

        setName("SPIslavePanel"); // NOI18N

        // Texts, fonts and colours come from the application resource map under keys built from
        // each component name, so renaming a component means renaming its resource keys too.
        ResourceMap resourceMap = Application.getInstance(CALRELORApp.class).getContext().getResourceMap(SPISlaveTab.class);
        jPanel23.setBorder(BorderFactory.createTitledBorder(null, resourceMap.getString("jPanel23.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, resourceMap.getFont("jPanel23.border.titleFont"))); // NOI18N
        jPanel23.setName("jPanel23"); // NOI18N

        splitPane.setBackground(resourceMap.getColor("splitPane.background")); // NOI18N
        splitPane.setDividerLocation(0.5);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A resize weight of 0.5 splits extra height equally between the outgoing and incoming
        // panes.
        splitPane.setResizeWeight(0.5);
        splitPane.setMinimumSize(new Dimension(0, 0));
        splitPane.setName("splitPane"); // NOI18N

        SPIslaveOutData.setBorder(BorderFactory.createTitledBorder(null, resourceMap.getString("SPIslaveOutData.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, resourceMap.getFont("SPIslaveOutData.border.titleFont"))); // NOI18N
        SPIslaveOutData.setName("SPIslaveOutData"); // NOI18N

        // This GroupLayout with fixed gaps is only a placeholder; the constructor replaces it with
        // a BoxLayout that holds the outgoing editor.
        GroupLayout SPIslaveOutDataLayout = new GroupLayout(SPIslaveOutData);
        SPIslaveOutData.setLayout(SPIslaveOutDataLayout);
        SPIslaveOutDataLayout.setHorizontalGroup(
            SPIslaveOutDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 144, Short.MAX_VALUE)
        );
        SPIslaveOutDataLayout.setVerticalGroup(
            SPIslaveOutDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 108, Short.MAX_VALUE)
        );

        splitPane.setTopComponent(SPIslaveOutData);

        SPIslaveInData.setBorder(BorderFactory.createTitledBorder(null, resourceMap.getString("SPIslaveInData.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, resourceMap.getFont("SPIslaveInData.border.titleFont"))); // NOI18N
        SPIslaveInData.setName("SPIslaveInData"); // NOI18N

        GroupLayout SPIslaveInDataLayout = new GroupLayout(SPIslaveInData);
        SPIslaveInData.setLayout(SPIslaveInDataLayout);
        SPIslaveInDataLayout.setHorizontalGroup(
            SPIslaveInDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 144, Short.MAX_VALUE)
        );
        SPIslaveInDataLayout.setVerticalGroup(
            SPIslaveInDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 238, Short.MAX_VALUE)
        );

        // In a vertical split the "right" component is the bottom one, so incoming data sits below
        // outgoing data.
        splitPane.setRightComponent(SPIslaveInData);

        // Binds each button and checkbox to the @Action method of the same name on this instance;
        // the setText calls that follow replace the text the action supplies.
        ActionMap actionMap = Application.getInstance(CALRELORApp.class).getContext().getActionMap(SPISlaveTab.class, this);
        saveButton.setAction(actionMap.get("saveAction")); // NOI18N
        saveButton.setText(resourceMap.getString("saveButton.text")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N
        saveButton.setPreferredSize(new Dimension(103, 23));

        loadButton.setAction(actionMap.get("loadAction")); // NOI18N
        loadButton.setText(resourceMap.getString("loadButton.text")); // NOI18N
        loadButton.setName("loadButton"); // NOI18N
        loadButton.setPreferredSize(new Dimension(103, 23));

        armSlaveButton.setAction(actionMap.get("armSlaveAction")); // NOI18N
        armSlaveButton.setText(resourceMap.getString("armSlaveButton.text")); // NOI18N
        armSlaveButton.setHorizontalTextPosition(SwingConstants.CENTER);
        armSlaveButton.setName("armSlaveButton"); // NOI18N
        armSlaveButton.setPreferredSize(new Dimension(103, 23));

        clearDataButton.setAction(actionMap.get("clearDataAction")); // NOI18N
        clearDataButton.setText(resourceMap.getString("clearDataButton.text")); // NOI18N
        clearDataButton.setName("clearDataButton"); // NOI18N
        clearDataButton.setPreferredSize(new Dimension(103, 23));

        abortButton.setAction(actionMap.get("abortAction")); // NOI18N
        abortButton.setText(resourceMap.getString("abortButton.text")); // NOI18N
        abortButton.setName("abortButton"); // NOI18N
        abortButton.setPreferredSize(new Dimension(103, 23));

        GroupLayout jPanel23Layout = new GroupLayout(jPanel23);
        jPanel23.setLayout(jPanel23Layout);
        jPanel23Layout.setHorizontalGroup(
            jPanel23Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel23Layout.createSequentialGroup()
                .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel23Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(abortButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(saveButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(loadButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(clearDataButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(armSlaveButton, GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE)))
        );
        jPanel23Layout.setVerticalGroup(
            jPanel23Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel23Layout.createSequentialGroup()
                .addComponent(armSlaveButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(clearDataButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(abortButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 269, Short.MAX_VALUE)
                .addComponent(loadButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        jPanel1.setName("jPanel1"); // NOI18N

        timingDiagramSlaveLabel.setFont(resourceMap.getFont("timingDiagramSlaveLabel.font")); // NOI18N
        timingDiagramSlaveLabel.setBorder(BorderFactory.createTitledBorder(null, resourceMap.getString("timingDiagramSlaveLabel.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, resourceMap.getFont("timingDiagramSlaveLabel.border.titleFont"))); // NOI18N
        timingDiagramSlaveLabel.setName("timingDiagramSlaveLabel"); // NOI18N

        jScrollPane9.setBackground(resourceMap.getColor("jScrollPane9.background")); // NOI18N
        jScrollPane9.setBorder(BorderFactory.createTitledBorder(null, resourceMap.getString("jScrollPane9.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, resourceMap.getFont("jScrollPane9.border.titleFont"))); // NOI18N
        jScrollPane9.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The tips pane is disabled, while the editor inside it still shows the loaded HTML.
        jScrollPane9.setEnabled(false);
        jScrollPane9.setName("jScrollPane9"); // NOI18N

        SPIslaveEditor.setName("SPIslaveEditor"); // NOI18N
        jScrollPane9.setViewportView(SPIslaveEditor);

        jPanel22.setBorder(BorderFactory.createTitledBorder(null, resourceMap.getString("jPanel22.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, resourceMap.getFont("jPanel22.border.titleFont"))); // NOI18N
        jPanel22.setName("jPanel22"); // NOI18N

        // Clicking a configuration checkbox runs its action, which pushes the configuration to the
        // device; the separate item listener added in the constructor only redraws the diagram.
        SSActiveHigh.setAction(actionMap.get("SSactiveHighAction")); // NOI18N
        SSActiveHigh.setText(resourceMap.getString("SSActiveHigh.text")); // NOI18N
        SSActiveHigh.setName("SSActiveHigh"); // NOI18N

        LSBfirst.setAction(actionMap.get("LSBfirstAction")); // NOI18N
        LSBfirst.setText(resourceMap.getString("LSBfirst.text")); // NOI18N
        LSBfirst.setName("LSBfirst"); // NOI18N

        clockPolarity.setAction(actionMap.get("clockPolarityAction")); // NOI18N
        clockPolarity.setText(resourceMap.getString("clockPolarity.text")); // NOI18N
        clockPolarity.setName("clockPolarity"); // NOI18N

        clockPhase.setAction(actionMap.get("clockPhaseAction")); // NOI18N
        clockPhase.setText(resourceMap.getString("clockPhase.text")); // NOI18N
        clockPhase.setName("clockPhase"); // NOI18N

        // Item 3 ("SS") is preselected to match DEFAULT_SS_PIN; item order matters because
        // saveState stores the selected index.
        SSpinCombo.setModel(new DefaultComboBoxModel<>(new String[] { "NONE", "SCL", "SDA", "SS", "GP1", "GP2" }));
        SSpinCombo.setSelectedIndex(3);
        SSpinCombo.setName("SSpinCombo"); // NOI18N

        SSpinLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        SSpinLabel.setText(resourceMap.getString("SSpinLabel.text")); // NOI18N
        SSpinLabel.setName("SSpinLabel"); // NOI18N

        triStatesCheck.setAction(actionMap.get("triStatesAction")); // NOI18N
        triStatesCheck.setText(resourceMap.getString("triStatesCheck.text")); // NOI18N
        triStatesCheck.setName("triStatesCheck"); // NOI18N

        GroupLayout jPanel22Layout = new GroupLayout(jPanel22);
        jPanel22.setLayout(jPanel22Layout);
        jPanel22Layout.setHorizontalGroup(
            jPanel22Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel22Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel22Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel22Layout.createSequentialGroup()
                        .addComponent(SSActiveHigh)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 58, Short.MAX_VALUE))
                    .addGroup(jPanel22Layout.createSequentialGroup()
                        .addGroup(jPanel22Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(LSBfirst, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
                            .addComponent(clockPolarity, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
                            .addComponent(clockPhase, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE))
                        .addGap(22, 22, 22)))
                .addGroup(jPanel22Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel22Layout.createSequentialGroup()
                        .addComponent(SSpinLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(SSpinCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(triStatesCheck))
                .addContainerGap())
        );
        jPanel22Layout.setVerticalGroup(
            jPanel22Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel22Layout.createSequentialGroup()
                .addGroup(jPanel22Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(SSActiveHigh)
                    .addComponent(triStatesCheck))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(LSBfirst)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(clockPolarity)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel22Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(clockPhase)
                    .addComponent(SSpinCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(SSpinLabel)))
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane9, GroupLayout.Alignment.TRAILING, 0, 0, Short.MAX_VALUE)
            .addComponent(jPanel22, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(timingDiagramSlaveLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 302, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(timingDiagramSlaveLabel, GroupLayout.PREFERRED_SIZE, 127, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel22, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane9, GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jPanel23, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel23, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Arms the slave in a fixed order: validate text, set the SS pin GPIO direction, convert to
     * bytes, lock, load the outgoing data, then mark the slave ready. Any early failure returns
     * without setting busy; once busy is set, each failure clears it and releases the lock.
     */
    @Action
    public void armSlaveAction()
    {
        String text = outEditor.getText();
        // parseAddedFiles is only tried on text of two or more characters, and it can return null,
        // which ends the arm at the null check below.
        if (text != null && text.length() >= 2)
        {
            text = parent.parseAddedFiles(text, outEditor);
        }

        if (text != null) // latest check for syntax error
        {
            // A negative index means the editor found no syntax error; otherwise the error's byte
            // number is reported and focus returns to the editor.
            int errorIndex = outEditor.findFirstError();

            if (errorIndex >= 0)
            {
                CALRELORView.throwError("Syntax Error", "Failed to Execute...\n"+
                                               "Syntax error located at byte number "+
                                               outEditor.getByteNumString(errorIndex)+".", null);
                outEditor.requestFocusInWindow();
                return;
            }
        }

        // no outgoing data to send
        if(text == null)
        {
            parent.addError("SPI Set Slave Data aborted");
            return;
        }

        // The SS pin's GPIO index is passed with false; a false result stops the arm before any
        // data is converted or the lock is taken.
        if (!parent.selectGPIOdir(KXUSB910HBSP.getGPIOindex((String)SSpinCombo.getSelectedItem()), false))
            return;
        
        byte[] data = parent.string2Bytes(text);

        // A null conversion result stops the arm with no lock held and busy still false.
        if (data == null)
            return;

        if (!parent.waitForLock())
            return;
        
        // Busy is set before the device calls so updateState disables arming and clearing while
        // the slave is being loaded.
        parent.setAdapterBusy(true);
        
        if (!parent.bsp.kxSetSlaveData(data, data.length))
        {
            parent.addError("SPI Slave Set Data failed");
            parent.addError("SPI Arm Slave aborted");
            parent.setAdapterBusy(false);
            parent.bsp.releaseLock();
            return;
        }

        // Same GPIO index as used for selectGPIOdir, narrowed to a byte for kxSetSlaveReady.
        byte SSpinIndex = (byte)KXUSB910HBSP.getGPIOindex((String)SSpinCombo.getSelectedItem());
        if (!parent.bsp.kxSetSlaveReady(SSpinIndex))
        {
            parent.addError("SPI Arm Slave failed");
            parent.setAdapterBusy(false);
            parent.bsp.releaseLock();
            return;
        }

        // if everything is successful
        operationAborted = false;
        // On success the lock is released but busy stays true; finishedOperation is the step that
        // later clears it.
        parent.armRunningTimer(3);
        parent.bsp.releaseLock();
        parent.messages.addEvent("SPI Slave Armed");
    }

    @Action
    public void clearDataAction()
    {
        // Clears both editors; the button is enabled only while the adapter is idle.
        outEditor.deleteAll(true);
        inEditor.deleteAll(true);
    }

    @Action
    public void abortAction()
    {
        if(!parent.waitForLock())
            return;

        // operationAborted is set even when kxAbort reports failure, so finishedOperation will log
        // the operation as aborted either way.
        if (!parent.bsp.kxAbort())
            parent.addError("An error occurred while aborting the SPI Slave Execution");

        operationAborted = true;
        
        parent.bsp.releaseLock();
    }

    /**
     * Each configuration action defers its work with invokeLater so the checkbox has its new state
     * when setSPIconfig runs; the log text names the toggled setting, e.g. "SPI SS pin set to
     * active high".
     */
    @Action
    public void SSactiveHighAction()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (parent.setSPIconfig())
                    parent.messages.addEvent("SPI SS pin set to "+
                            (SSActiveHigh.isSelected() ? "active high" : "active low"));
                
                else
                    parent.addError("Unable to set SPI SS pin to "+
                            (SSActiveHigh.isSelected() ? "active high" : "active low"));
            }
        });
    }

    /**
     * Same deferred pattern as SSactiveHighAction, logging either "LSB" or "MSB" first.
     */
    @Action
    public void LSBfirstAction()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (parent.setSPIconfig())
                    parent.messages.addEvent("SPI set to transfer "+
                            (LSBfirst.isSelected() ? "LSB" : "MSB")+" first");

                else
                    parent.addError("Unable to set SPI to transfer "+
                            (LSBfirst.isSelected() ? "LSB" : "MSB")+" first");
            }
        });
    }

    /**
     * Same deferred pattern, logging the clock polarity as "high" when checked and "low"
     * otherwise.
     */
    @Action
    public void clockPolarityAction()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (parent.setSPIconfig())
                    parent.messages.addEvent("SPI SCLK Polarity set to "+
                            (clockPolarity.isSelected() ? "high" : "low"));

                else
                    parent.addError("Unable to set the SPI SCLK Polarity to "+
                            (clockPolarity.isSelected() ? "high" : "low"));
            }
        });
    }

    /**
     * Same deferred pattern, logging "leading" edge when checked and "trailing" otherwise.
     */
    @Action
    public void clockPhaseAction()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (parent.setSPIconfig())
                    parent.messages.addEvent("SPI set to clock on "+
                            (clockPhase.isSelected() ? "leading" : "trailing")+" edge");

                else
                    parent.addError("Unable to set the SPI set to "+
                            "clock on "+(clockPhase.isSelected() ? "leading" : "trailing")+" edge");
            }
        });
    }

    /**
     * Same deferred pattern, logging whether MISO tri-stating on SS is enabled or disabled.
     */
    @Action
    public void triStatesAction()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (parent.setSPIconfig())
                    parent.messages.addEvent((triStatesCheck.isSelected() ? "Enabled" : "Disabled")+" SPI /SS Tri-States MISO");

                else
                    parent.addError("Unable to "+(triStatesCheck.isSelected() ? "enable" : "disable")+" SPI /SS Tri-States MISO");
            }
        });
    }

    public boolean getTriStatesEnabled()
    {
        return triStatesCheck.isSelected();
    }

    public void setTriStates(boolean enabled)
    {
        // setSelected does not fire the checkbox's action, so this changes only the GUI and sends
        // nothing to the device.
        triStatesCheck.setSelected(enabled);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    protected JCheckBox SSActiveHigh;
    /**
     * The configuration checkboxes and SS combo are protected, so other classes in the package can
     * read them directly.
     */
    protected JCheckBox LSBfirst;
    protected JCheckBox clockPolarity;
    protected JCheckBox clockPhase;
    private JButton abortButton;
    private JButton armSlaveButton;
    private JButton clearDataButton;
    private JPanel jPanel1;
    private JPanel jPanel22;
    private JPanel jPanel23;
    private JScrollPane jScrollPane9;
    private JEditorPane SPIslaveEditor;
    private JPanel SPIslaveInData;
    private JPanel SPIslaveOutData;
    protected JCheckBox triStatesCheck;
    /**
     * Declared as a raw JComboBox although it is created with a diamond, so getSelectedItem
     * returns Object and callers cast it to String.
     */
    protected JComboBox SSpinCombo;
    private JLabel SSpinLabel;
    private JSplitPane splitPane;
    private JLabel timingDiagramSlaveLabel;
    private JButton loadButton;
    private JButton saveButton;
    // End of variables declaration//GEN-END:variables

}
