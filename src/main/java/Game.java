/*
 * Loads a game definition from the server's gamedata/<gameName>data.txt, which must open with the
 * line ColoursClient, into word lists, an answer grid, boat types and end texts. getFromServer
 * repeats getFromServerRetry about every two seconds until one download parses. getData then reads
 * the body line by line in a fixed order, calling getVersionSpecific first when a version line is
 * present.
 */
import java.io.BufferedReader;
import java.io.IOException;

public class Game {

    int numVerbs;
    public String[] pronouns; // the words for f(a,b,c)
    String[] verbs;          // the words for f
    public String[][] answers;// fill the board
    int[] boatTypes;
    String accentsl;
    public String wonText;
    public String lostText;
    int maxRounds=0;           // number of rounds to try
    int roundSize;           // size of round every round this many
    double maxTime;
    int gameMode = 0;        // 0 is normal, 1 uses rounds of two
    int numPronouns=6;      // 6 is default!
    int getInt (BufferedReader tf) throws IOException
    {
        return Integer.parseInt(tf.readLine());
    }

    /**
     * A version of exactly "1.2" adds a gameMode line first. Any version containing "1." then
     * reads maxRounds, roundSize and maxTime, with roundSize stored one above the file value (5
     * becomes 6). gameMode 1 then forces roundSize to 2.
     */
    void getVersionSpecific(String version, BufferedReader tf) throws IOException
    {
        gameMode = 0; // normal
        if (version.equals("1.2"))
        {
            gameMode = getInt(tf);
        }
        if (version.contains("1."))
        {
            maxRounds = getInt(tf);
            roundSize = getInt(tf)+1;
            maxTime = getInt(tf);
        }
        if (gameMode == 1)
            roundSize = 2;
    }

    /**
     * After the counts come numPronouns pronoun lines, numVerbs verb lines and one answer line per
     * verb and pronoun, row by row, so 2 verbs and 3 pronouns take 6 answer lines. Then come a
     * boat count with that many numbers, the accents line, and the won and lost texts.
     */
    void getData(BufferedReader tf)  throws IOException
    {
        String version = tf.readLine();
        // A first line with a dot is a version. Otherwise that line is already numVerbs.
        if (version.contains("."))
        {
            // is version
            getVersionSpecific(version,tf);
            // get next line to create numVerbs
            version = tf.readLine();
        }
        numVerbs = Integer.parseInt(version);
        numPronouns = getInt(tf);
        verbs = new String[numVerbs];
        pronouns = new String[numPronouns];
        for (int i = 0; i < numPronouns; i++)
            pronouns[i] = tf.readLine();
        for (int i = 0; i < numVerbs; i++)
            verbs[i] = tf.readLine();
        answers = new String[numVerbs][];
        for (int i = 0; i < numVerbs; i++) {
            answers[i] = new String[numPronouns];
            for (int j = 0; j < numPronouns; j++) {
                answers[i][j] = tf.readLine();
            }
        }


        int numBoats = getInt(tf);
        boatTypes = new int[numBoats];
        for (int i = 0; i < numBoats; i++) {
            boatTypes[i] = getInt(tf);

        }
        accentsl = tf.readLine();

        wonText = tf.readLine();
        lostText = tf.readLine();

    }

    /**
     * Never returns false; it blocks the calling thread until a download succeeds.
     */
    boolean getFromServer(String gameName, String serverName) {
        while (true)
        {
            // try forever
            if (getFromServerRetry(gameName,serverName))
            {
                break;
            }
            try {
                Thread.sleep(2010);
            } catch (InterruptedException ex) {
            }

        }
        return true;
    }

    /**
     * Any exception, including a missing header line or an unparsable number, makes this return
     * false so the caller retries.
     */
    boolean getFromServerRetry(String gameName, String serverName) {
        try {
            String fileURL = serverName + "gamedata/" + gameName + "data.txt";
            java.net.URL tURL = new java.net.URL(fileURL);
            java.net.URLConnection tc = tURL.openConnection();

            tc.setDoInput(true);

            tc.setUseCaches(false);
            try (java.io.InputStreamReader trd = new java.io.InputStreamReader(tc.getInputStream(), "ISO-8859-1")) {
                BufferedReader tf = new BufferedReader(trd);
                String header = tf.readLine();
                if (!header.equals("ColoursClient")) {
                    return false;
                }
                getData(tf);
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
