/*
 * A caret that keeps its text field's selection shown after the field loses focus.
 */
package calrelor;

import java.awt.event.FocusEvent;

import javax.swing.text.DefaultCaret;

public class CustomCaret extends DefaultCaret
{
	@Override
	public void focusLost(FocusEvent e)
	{
		super.focusLost(e);
		// DefaultCaret hides the selection when focus leaves; show it again
		setSelectionVisible(true);
	}
}
