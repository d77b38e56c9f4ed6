/*
 * Keeps a text field holding a number within [min, max]: text that is not a number becomes the
 * default, and a number outside the range becomes the nearer limit, with a beep on each change.
 */
package calrelor;

import java.awt.Toolkit;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DoubleVerifier extends InputVerifier
{
	private JTextField field;
	private double min;
	private double def;
	private double max;

	public DoubleVerifier(JTextField field, double min, double def, double max)
	{
		this.field = field;
		this.min = min;
		this.def = def;
		this.max = max;
	}

	/**
	 * Corrects the field's text, so the focus may always leave it.
	 */
	@Override
	public boolean verify(JComponent input)
	{
		double value;
		try
		{
			value = Double.parseDouble(field.getText());
		}
		catch (NumberFormatException ex)
		{
			value = Double.NaN;
		}
		double corrected = Double.isNaN(value) ? def : Math.min(max, Math.max(min, value));
		if (corrected != value)
		{
			Toolkit.getDefaultToolkit().beep();
			field.setText(Double.toString(corrected));
		}
		return true;
	}
}
