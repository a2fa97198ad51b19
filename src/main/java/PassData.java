import java.io.Serializable;

/**
 * One game as the editor holds it: the grid with its pronouns and verbs, the boats, the texts and
 * the game's settings.
 */
public class PassData implements Serializable
{
	int gameMode, maxRounds, roundSize, maxTime;
	String[] pronouns=new String[Main.maxColumns];
	String[] verbs=new String[Main.maxRows];
	String[][] answers=new String[Main.maxRows][Main.maxColumns];
	int[] boatTypes;
	String accentsl, wonText, lostText, rulesFile;
	String rulesFileName="";	// a loaded game file names no rules file
}
