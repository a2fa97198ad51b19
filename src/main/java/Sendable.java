/**
 * A player's window as Connect drives it while the group of four forms: the first seat sends the
 * game's opening data, the other seats take it, and then every seat gives its name.
 */
public interface Sendable
{
	void sendInitial();
	void getInitial(double elapsedTime);
	boolean setNames(double elapsedTime);
}
