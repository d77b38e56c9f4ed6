/*
 * Keeps three text fields (hex, decimal and binary) showing the same number. Every non-action key
 * press in one field schedules a reparse of that field on the event queue, and on success the
 * other two fields are rewritten from the parsed long. Each field remembers its last text that
 * parsed, so an invalid key beeps and restores that text. Emptying any field clears the other two
 * and forgets all remembered texts. The close button is wired by name to the closeDialog action,
 * and main runs the dialog on its own, exiting when it closes.
 */
package calrelor;

import java.awt.Dimension;

import org.jdesktop.application.Action;

public class NumberConverter extends javax.swing.JDialog
{
	/**
	 * Last hex text that parsed, stored upper-cased; it is restored when a later edit fails to
	 * parse and is "" until the first valid entry.
	 */
	private String  lastHex;
	/**
	 * Last decimal text that parsed, used the same way for the decimal field.
	 */
	private String  lastDec;
	/**
	 * Last binary text that parsed, used the same way for the binary field.
	 */
	private String  lastBin;


    /**
     * Components must exist before the size calls, since getPreferredSize reflects the layout that
     * initComponents builds and packs.
     */
    public NumberConverter(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
		// The remembered texts start empty, so an invalid first key press reverts its field to
		// empty and clears the other two.
		lastHex = "";
		lastDec = "";
		lastBin = "";
		setSize(getPreferredSize());
		// The size is capped at 390 by 123 here, while initComponents sets a 194 by 123 minimum
		// and turns resizing off.
		setMaximumSize(new Dimension(390, 123));
    }


    private void initComponents()
	{//GEN-BEGIN:initComponents
		jLabel2 = new javax.swing.JLabel();
		hexTextbox = new javax.swing.JTextField();
		jLabel3 = new javax.swing.JLabel();
		decimalTextbox = new javax.swing.JTextField();
		jLabel4 = new javax.swing.JLabel();
		binaryTextbox = new javax.swing.JTextField();
		closeButton = new javax.swing.JButton();
		jLabel5 = new javax.swing.JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// The title, label texts, field texts and one font are looked up by key in the
		// application's resource map for this class.
		org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(calrelor.CALRELORApp.class).getContext().getResourceMap(NumberConverter.class);
		setTitle(resourceMap.getString("Form.title")); // NOI18N
		setAlwaysOnTop(true);
		setMinimumSize(new java.awt.Dimension(194, 123));
		setName("Form"); // NOI18N
		setResizable(false);

		jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
		jLabel2.setName("jLabel2"); // NOI18N

		hexTextbox.setText(resourceMap.getString("hexTextbox.text")); // NOI18N
		hexTextbox.setCaret(new calrelor.CustomCaret());
		hexTextbox.setName("hexTextbox"); // NOI18N
		// Losing focus resets the caret to the start, and key presses drive the conversion.
		hexTextbox.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(java.awt.event.FocusEvent evt)
			{
				hexTextboxFocusLost(evt);
			}
		});
		hexTextbox.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyPressed(java.awt.event.KeyEvent evt)
			{
				hexTextboxKeyPressed(evt);
			}
		});

		jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
		jLabel3.setName("jLabel3"); // NOI18N

		decimalTextbox.setText(resourceMap.getString("decimalTextbox.text")); // NOI18N
		decimalTextbox.setCaret(new calrelor.CustomCaret());
		decimalTextbox.setName("decimalTextbox"); // NOI18N
		decimalTextbox.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(java.awt.event.FocusEvent evt)
			{
				decimalTextboxFocusLost(evt);
			}
		});
		decimalTextbox.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyPressed(java.awt.event.KeyEvent evt)
			{
				decimalTextboxKeyPressed(evt);
			}
		});

		jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
		jLabel4.setName("jLabel4"); // NOI18N

		binaryTextbox.setText(resourceMap.getString("binaryTextbox.text")); // NOI18N
		binaryTextbox.setCaret(new calrelor.CustomCaret());
		binaryTextbox.setName("binaryTextbox"); // NOI18N
		binaryTextbox.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(java.awt.event.FocusEvent evt)
			{
				binaryTextboxFocusLost(evt);
			}
		});
		binaryTextbox.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyPressed(java.awt.event.KeyEvent evt)
			{
				binaryTextboxKeyPressed(evt);
			}
		});

		org.jdesktop.application.ApplicationActionMap actionMap = org.jdesktop.application.Application.getInstance(calrelor.CALRELORApp.class).getContext().getActionMap(NumberConverter.class, this);
		// The action is looked up by the name "closeDialog", which must match the @Action method
		// below; the button text is then replaced by the resource string.
		closeButton.setAction(actionMap.get("closeDialog")); // NOI18N
		closeButton.setText(resourceMap.getString("closeButton.text")); // NOI18N
		closeButton.setName("closeButton"); // NOI18N

		jLabel5.setFont(resourceMap.getFont("jLabel5.font")); // NOI18N
		jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
		jLabel5.setName("jLabel5"); // NOI18N

		// Labels line up in one column and fields in a second, with the title label on top and the
		// close button right-aligned beneath.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jLabel5, javax.swing.GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE)
					.addComponent(closeButton, javax.swing.GroupLayout.Alignment.TRAILING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jLabel2)
							.addComponent(jLabel3)
							.addComponent(jLabel4))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(hexTextbox, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE)
							.addComponent(decimalTextbox, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE)
							.addComponent(binaryTextbox, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE))))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel5, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(hexTextbox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(decimalTextbox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel4)
					.addComponent(binaryTextbox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(closeButton)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// pack sizes the dialog to the layout's preferred size before the constructor reads that
		// size.
		pack();
	}//GEN-END:initComponents

    /**
     * The work runs later because keyPressed fires before the typed character is in the field's
     * text, so parsing now would see the old value.
     */
    private void hexTextboxKeyPressed(java.awt.event.KeyEvent evt)
	{
		//if it's a key not associated with a character, don't do anything
		if (evt.isActionKey())
			return;

		//needs to be run AFTER the caret position is updated
		java.awt.EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
		try
		{
			//only parse if not empty
			if (hexTextbox.getText().equals(""))
			{
				decimalTextbox.setText("");
				binaryTextbox.setText("");
				clearLastStrings();
				return;
			}

			// Worked example: "ff" parses as 255, the field is rewritten as "FF", decimal shows
			// "255" and binary shows "11111111". A leading "-" is accepted by Long.parseLong, and
			// Long.toBinaryString then prints the 64-bit two's complement form.
			long number = Long.parseLong(hexTextbox.getText(), 16);
			lastHex = hexTextbox.getText().toUpperCase();
			// setText moves the caret to the end, so its position is saved and put back to keep
			// editing in the middle of the text in place.
			int     cursor = hexTextbox.getCaretPosition();
			hexTextbox.setText(lastHex);
			hexTextbox.setCaretPosition(cursor);
			decimalTextbox.setText("" + number);
			binaryTextbox.setText(Long.toBinaryString(number));
			// The fields just filled are now the last valid text an invalid key reverts them to.
			lastDec = decimalTextbox.getText();
			lastBin = binaryTextbox.getText();
		}
		catch (NumberFormatException e)
		{
			// Any text that Long.parseLong rejects, such as "FG" or a value past the long range,
			// lands here, and the field reverts to its last valid text.
			java.awt.Toolkit.getDefaultToolkit().beep();
			hexTextbox.setText(lastHex);

			// With no valid text remembered, the other fields are cleared so they never show a
			// value for text that is no longer present.
			if (lastHex.equals(""))
			{
				decimalTextbox.setText("");
				binaryTextbox.setText("");
			}
		}
			}
		});
	}


    private void decimalTextboxKeyPressed(java.awt.event.KeyEvent evt)
	{
		// Same flow as the hex handler, but parsing base 10; the text is stored as typed because
		// there is no letter case to normalize.
		if (evt.isActionKey())
			return;

		//needs to be run AFTER the caret position is updated
		java.awt.EventQueue.invokeLater(new Runnable()
        {
        	public void run()
        	{
		try
		{
			//only parse if not empty
			if (decimalTextbox.getText().equals(""))
			{
				hexTextbox.setText("");
				binaryTextbox.setText("");
				clearLastStrings();
				return;
			}

			// Worked example: "10" gives hex "A" and binary "1010", and "-1" gives hex
			// "FFFFFFFFFFFFFFFF" and sixty-four 1s in binary.
			long number = Long.parseLong(decimalTextbox.getText());
			lastDec = decimalTextbox.getText();
			hexTextbox.setText(Long.toHexString(number).toUpperCase());
			binaryTextbox.setText(Long.toBinaryString(number));
			lastHex = hexTextbox.getText();
			lastBin = binaryTextbox.getText();
		}
		catch (NumberFormatException e)
		{
			java.awt.Toolkit.getDefaultToolkit().beep();
			decimalTextbox.setText(lastDec);

			if (lastDec.equals(""))
			{
				hexTextbox.setText("");
				binaryTextbox.setText("");
			}
		}
			}
		});
	}


    private void binaryTextboxKeyPressed(java.awt.event.KeyEvent evt)
	{
		// Same flow for base 2; on success this field itself is never rewritten, only the other
		// two.
		if (evt.isActionKey())
			return;

		//needs to be run AFTER the caret position is updated
		java.awt.EventQueue.invokeLater(new Runnable()
        {
        	public void run()
        	{
		try
		{
			//only parse if not empty
			if (binaryTextbox.getText().equals(""))
			{
				decimalTextbox.setText("");
				hexTextbox.setText("");
				clearLastStrings();
				return;
			}

			// Worked example: "101" gives decimal "5" and hex "5". A 64-digit string starting with
			// 1 is past the positive long range, so parseLong rejects it.
			long number = Long.parseLong(binaryTextbox.getText(), 2);
			lastBin = binaryTextbox.getText();
			decimalTextbox.setText("" + number);
			hexTextbox.setText(Long.toHexString(number).toUpperCase());
			lastDec = decimalTextbox.getText();
			lastHex = hexTextbox.getText();
		}
		catch (NumberFormatException e)
		{
			java.awt.Toolkit.getDefaultToolkit().beep();
			binaryTextbox.setText(lastBin);

			if (lastBin.equals(""))
			{
				decimalTextbox.setText("");
				hexTextbox.setText("");
			}
		}
			}
		});
	}


    /**
     * Moving the caret to 0 when focus leaves brings the start of a long value, such as a 64-digit
     * binary string, back into view.
     */
    private void hexTextboxFocusLost(java.awt.event.FocusEvent evt)
	{
		hexTextbox.setCaretPosition(0);
	}

    private void decimalTextboxFocusLost(java.awt.event.FocusEvent evt)
	{					  
		decimalTextbox.setCaretPosition(0);
	}

    private void binaryTextboxFocusLost(java.awt.event.FocusEvent evt)
	{					  
		binaryTextbox.setCaretPosition(0);
	}


	//forget the last valid hex, dec and binary strings
	private void clearLastStrings()
	{
		// This runs whenever a field is emptied, so a later invalid edit in any field reverts to
		// empty instead of to an older value.
		lastHex = "";
		lastDec = "";
		lastBin = "";
	}


    /**
     * @param args
	 * the command line arguments
     */
    public static void main(String args[])
	{
		// The dialog is built on the event dispatch thread, with a new JFrame that is never shown
		// as the owner of the modal dialog.
		java.awt.EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				NumberConverter dialog = new NumberConverter(new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter()

				{
					public void windowClosed(java.awt.event.WindowEvent e)
					{
						// In this standalone run, closing the window, by its close box or the
						// Close button, exits the process.
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}


	@Action
    public void closeDialog()
	{
		// The close button reaches this through the action map; dispose matches the
		// DISPOSE_ON_CLOSE operation set for the window's own close box.
		dispose();
	}


    //GEN-BEGIN:variables
	private javax.swing.JTextField binaryTextbox;
	/**
	 * Its action comes from closeDialog through the action map.
	 */
	private javax.swing.JButton closeButton;
	private javax.swing.JTextField decimalTextbox;
	private javax.swing.JTextField hexTextbox;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	//GEN-END:variables
}
