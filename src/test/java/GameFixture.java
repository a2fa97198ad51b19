import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;

/**
 * What the tests share: the stand-in game server, started once in-process, an editor as Main.main
 * builds it, and a file chooser that answers as the user would.
 */
class GameFixture
{
	static final GameServer server;
	static
		{
		try
			{
			server=GameServer.start(0);
			}
		catch(IOException e)
			{
			throw new IllegalStateException(e);
			}
		System.setProperty("server", "http://localhost:"+server.http.getAddress().getPort()+"/");
		}

	/** A new editor, with no defaults left by an earlier one. */
	static Main editor()
		{
		new File(System.getProperty("user.home"), ".Colours_default.txt").delete();
		Main main=new Main();
		main.init();
		main.start();
		return main;
		}

	/** A file chooser whose user picks this file in every dialog. */
	static JFileChooser choosing(final File file)
		{
		return new JFileChooser()
			{
			public int showOpenDialog(Component parent)
				{
				setSelectedFile(file);
				return APPROVE_OPTION;
				}
			public int showSaveDialog(Component parent)
				{
				return showOpenDialog(parent);
				}
			};
		}

	/** The button with this text inside the container. */
	static AbstractButton button(Container container, String text)
		{
		for(Component c : container.getComponents())
			{
			if(c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			AbstractButton inside=c instanceof Container ? button((Container) c, text) : null;
			if(inside!=null)
				return inside;
			}
		return null;
		}

	/** Posts a raw body to one of the stand-in's files, as the program's own callers do. */
	static void post(String file, String body) throws IOException
		{
		HttpURLConnection connection=(HttpURLConnection) new URL(System.getProperty("server")+"php-bin/"+file).openConnection();
		connection.setDoOutput(true);
		try(OutputStreamWriter out=new OutputStreamWriter(connection.getOutputStream()))
			{
			out.write(body);
			}
		connection.getInputStream().readAllBytes();
		}

	/**
	 * Goes back from the log view as the Return button does, once the log reader sleeps between
	 * polls: Main stops it with Thread.stop, which must not hit it inside a class's initialisation.
	 */
	static void returnToEditor(Main main) throws InterruptedException
		{
		if(main.logReader!=null)
			waitFor("the log reader's pause", () -> main.logReader.getState()==Thread.State.TIMED_WAITING);
		main.stopServerButton.doClick();
		}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
		{
		for(int i=0;i<300 && !condition.getAsBoolean();i++)
			Thread.sleep(100);
		assertTrue("waited 30 s for "+what, condition.getAsBoolean());
		}
}
