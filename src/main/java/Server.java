import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;

/**
 * Gives the game server's base address, ending in "/".
 */
public class Server
{
	static String getName(JApplet applet)
	{
		try
			{
			return new URL(applet.getCodeBase(), "/").toString();
			}
		// Outside a browser the applet has no stub and its calls throw NullPointerException: the
		// "server" system property then names the server.
		catch(NullPointerException|MalformedURLException ex)
			{
			return System.getProperty("server", "http://localhost:8080/");
			}
	}
}
