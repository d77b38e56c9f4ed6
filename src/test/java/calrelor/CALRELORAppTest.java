package calrelor;

import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.Test;

import static calrelor.ViewFixture.named;
import static calrelor.ViewFixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The program started as its users start it; the build runs each test class in its own JVM.
 */
public class CALRELORAppTest
{
	@Test
	public void startShowsTheMainWindow() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		CALRELORApp.main(new String[0]);
		// the launch runs first on the event thread, before ViewFixture's getInstance could make a second application
		SwingUtilities.invokeAndWait(() -> { });
		ViewFixture.waitFor("the main window", () -> Application.getInstance(CALRELORApp.class).getMainFrame().isShowing());
		JFrame frame = onEdt(() -> Application.getInstance(CALRELORApp.class).getMainFrame());
		assertEquals("CALRELOR I2C/SPI Slave", frame.getTitle());
		JTabbedPane tabs = named(frame.getContentPane(), "tabbedPane");
		assertEquals("I2C Slave", tabs.getTitleAt(0));
		assertEquals("SPI Slave", tabs.getTitleAt(1));
		assertTrue(named(frame.getContentPane(), "messagePanel").isShowing());
		assertTrue(named(frame.getRootPane(), "statusMessageLabel").isShowing());
		onEdt(() -> { frame.dispose(); return null; });
	}
}
