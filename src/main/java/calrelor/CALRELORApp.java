/*
 * The application's start: a SingleFrameApplication whose main window is a CALRELORView.
 */
package calrelor;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class CALRELORApp extends SingleFrameApplication
{
	/**
	 * Shows the main window, then puts each tab's divider in the middle once it is laid out.
	 */
	@Override
	protected void startup()
	{
		CALRELORView view = new CALRELORView(this);
		show(view);
		view.i2cSlaveTab.setDividerLocation(0.5);
		view.spiSlaveTab.setDividerLocation(0.5);
	}

	public static void main(String[] args)
	{
		Application.launch(CALRELORApp.class, args);
	}
}
