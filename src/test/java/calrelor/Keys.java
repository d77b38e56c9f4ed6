/*
 * Builds KEY_PRESSED events with a zero timestamp on one shared source panel, for tests that call
 * a listener's keyPressed directly and never go through focus.
 */
package calrelor;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

/**
 * Key presses as a user's keyboard sends them.
 */
final class Keys
{
	private static final JPanel SOURCE = new JPanel();

	static KeyEvent key(int code, char c, int modifiers)
	{
		return new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, modifiers, code, c);
	}

	static KeyEvent key(char c)
	{
		// The key code is derived from the character itself, so each typed character arrives with
		// a code that matches it.
		return key(KeyEvent.getExtendedKeyCodeForChar(c), c, 0);
	}

	static KeyEvent ctrl(int code)
	{
		// Control combinations carry no typed character, so the key code alone identifies the key.
		return key(code, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
	}

	static KeyEvent code(int code)
	{
		return key(code, KeyEvent.CHAR_UNDEFINED, 0);
	}
}
