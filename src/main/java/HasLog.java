import java.io.IOException;

/**
 * A window that shows a game's log: a log reader asks it to fetch the log and tells it of each
 * player's name that appears there.
 */
public interface HasLog
{
	String getLog(String gameId) throws IOException;
	void nameAdded(int n, String text);
}
