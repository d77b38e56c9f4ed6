/*
 * Base class for tests of the main window. Its static setup creates a temporary folder, points the
 * application's local storage at it, and starts a daemon thread that queues answerDialogs on the
 * event dispatch thread every 50 ms. answerDialogs approves each showing file chooser with
 * chooseFile and records each option pane as "title: message" before disposing it. Before each
 * test a CALRELORView is built on the EDT, packed, shown and painted; after each test it is
 * disconnected and disposed. run and onEdt must be called off the EDT, because invokeAndWait
 * cannot be called from it.
 */
package calrelor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;

/**
 * Builds a main window as the program does, answers its dialogs (error dialogs are recorded and
 * closed, file choosers get chooseFile) and keeps the session file in a temporary folder.
 */
public abstract class ViewFixture
{
	/**
	 * Written on the EDT and read by test threads, so access is synchronized. It is cleared before
	 * each test.
	 */
	static final List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set by a test thread and read on the EDT, hence volatile.
	 */
	static volatile File chooseFile;
	static File storage;
	CALRELORView view;

	static
	{
		try
		{
			storage = Files.createTempDirectory("calrelor").toFile();
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
		// Files that the application keeps in local storage go to the temporary folder instead.
		app().getContext().getLocalStorage().setDirectory(storage);
		Thread closer = new Thread(() ->
		{
			while (true)
			{
				// answerDialogs is queued on the EDT rather than run on this thread, so Swing
				// components are only touched there. A modal dialog keeps pumping EDT events, so
				// the queued task still runs while a click that opened the dialog is blocked.
				SwingUtilities.invokeLater(ViewFixture::answerDialogs);
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException ex)
				{
					// An interrupt ends the loop. Being a daemon, the thread never keeps the JVM
					// alive.
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
	}

	static CALRELORApp app()
	{
		return Application.getInstance(CALRELORApp.class);
	}

	private static void answerDialogs()
	{
		for (Window window : Window.getWindows())
		{
			if (!(window instanceof JDialog) || !window.isShowing())
				continue;
			// A dialog holding a chooser is approved rather than recorded.
			JFileChooser chooser = find((Container) window, JFileChooser.class);
			JOptionPane pane = find((Container) window, JOptionPane.class);
			if (chooser != null)
			{
				chooser.setSelectedFile(chooseFile);
				chooser.approveSelection();
			}
			else if (pane != null)
			{
				dialogs.add(((JDialog) window).getTitle() + ": " + pane.getMessage());
				window.dispose();
			}
		}
	}

	/**
	 * Searches depth first in component order and returns the first match, or null if none
	 * matches.
	 */
	static <T> T find(Container container, Class<T> type)
	{
		for (Component c : container.getComponents())
		{
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container)
			{
				T found = find((Container) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The cast is unchecked, so a component of the wrong type fails with a ClassCastException
	 * where the result is used.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Component> T named(Container container, String name)
	{
		for (Component c : container.getComponents())
		{
			if (name.equals(c.getName()))
				return (T) c;
			if (c instanceof Container)
			{
				T found = named((Container) c, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Clicks the button named name inside container.
	 */
	static void click(Container container, String name) throws Exception
	{
		run(() -> ((javax.swing.AbstractButton) named(container, name)).doClick());
	}

	/**
	 * The lists carry the result and any exception out of the lambda. A checked exception from the
	 * task is rethrown on the calling thread with its own type.
	 */
	static <T> T onEdt(Callable<T> task) throws Exception
	{
		List<T> result = new ArrayList<>();
		List<Exception> failure = new ArrayList<>();
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result.add(task.call());
			}
			catch (Exception ex)
			{
				failure.add(ex);
			}
		});
		if (!failure.isEmpty())
			throw failure.get(0);
		return result.get(0);
	}

	static void run(Runnable task) throws Exception
	{
		SwingUtilities.invokeAndWait(task);
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		// The condition is checked on the EDT every 20 ms, and the test fails with the given text
		// after 8 seconds.
		long end = System.currentTimeMillis() + 8000;
		while (!onEdt(condition::getAsBoolean))
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Before
	public void openView() throws Exception
	{
		dialogs.clear();
		view = onEdt(() -> new CALRELORView(app()));
		run(() ->
		{
			view.getFrame().pack();
			view.getFrame().setVisible(true);
		});
		paint();
	}

	/**
	 * Paints the window at once, as the screen does, so the editors know their size.
	 */
	void paint() throws Exception
	{
		run(() ->
		{
			JRootPane root = view.getFrame().getRootPane();
			root.paintImmediately(0, 0, root.getWidth(), root.getHeight());
		});
	}

	@After
	public void closeView() throws Exception
	{
		// The adapter is disconnected before the frame is disposed.
		run(view::disconnectAction);
		run(view.getFrame()::dispose);
	}

	/**
	 * The Event column of every logged message, oldest first.
	 */
	List<String> events() throws Exception
	{
		return onEdt(this::eventsNow);
	}

	/**
	 * Must run on the EDT. It reads column 1 of each row.
	 */
	private List<String> eventsNow()
	{
		JTable table = named(view.messages, "table");
		List<String> events = new ArrayList<>();
		for (int r = 0; r < table.getRowCount(); r++)
			events.add((String) table.getValueAt(r, 1));
		return events;
	}

	void waitForEvent(String event) throws Exception
	{
		// eventsNow is used here because waitFor already evaluates the condition on the EDT.
		waitFor(event, () -> eventsNow().contains(event));
	}
}
