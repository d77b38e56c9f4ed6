/*
 * Checks every hexadecimal address in one column of a table against a bit length (7 or 10). A valid
 * address is rewritten upper-case and zero-padded to 2 digits for 7 bits or 3 for 10.
 */
package calrelor;

import java.awt.Toolkit;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTable;

public class HEXverifier extends InputVerifier
{
	private int bits;
	private int column;

	public HEXverifier(int bits, int column)
	{
		this.bits = bits;
		this.column = column;
	}

	public void setLength(int bits)
	{
		this.bits = bits;
	}

	/**
	 * @return false, with a beep, when an address is not hexadecimal or needs more than bits
	 */
	@Override
	public boolean verify(JComponent input)
	{
		JTable table = (JTable) input;
		boolean valid = true;
		for (int row = 0; row < table.getRowCount(); row++)
		{
			String text = String.valueOf(table.getValueAt(row, column)).trim();
			try
			{
				int addr = Integer.parseInt(text, 16);
				if (text.startsWith("-") || text.startsWith("+") || addr >= (1 << bits))
				{
					valid = false;
					continue;
				}
				table.setValueAt(String.format("%0" + (bits == 10 ? 3 : 2) + "X", addr), row, column);
			}
			catch (NumberFormatException ex)
			{
				valid = false;
			}
		}
		if (!valid)
			Toolkit.getDefaultToolkit().beep();
		return valid;
	}
}
