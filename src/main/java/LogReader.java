/*
 * Polls a log through its owner: the thread started by the constructor calls parent.getLog every
 * 1.5 seconds forever. getLog fetches a marker page and, when the marker changes, the full log; it
 * rewrites each line as a numbered user plus message and keeps the lines that contain the filter
 * text. findID hands out the user numbers and reports each new user to the owner.
 */
import java.io.BufferedReader;
import java.io.IOException;

public class LogReader extends Thread
{
    String filename;
    HasLog parent;
    /**
     * IOExceptions and interrupts are ignored, so polling never stops.
     */
    public void run()
    {
        while (true)
        {
        try {
            parent.getLog(filename);

        } catch (IOException ex) {

        }
        try {
            Thread.sleep(1500);
        } catch (InterruptedException ex) {

        }
        }
    }
    public void execute()
    {

        try {
            parent.getLog(filename);

        } catch (IOException ex) {

        }
    }
    /**
     * The fields are set before start because the thread reads them at once.
     */
    public LogReader (String filename, HasLog parent)
    {
        this.parent = parent;
        this.filename = filename;
        start();
    }
    String lastFilter="";
    String lastCount = "";
    String unFilteredOutput="";
    String lastOutput = "";
    int maxID = 0;
    /**
     * Numbers restart at 1; findID ignores the old allID entries once maxID is 0.
     */
    void resetUsers()
    {
        unFilteredOutput = "";
        maxID = 0;
    }
    String[] allID = new String[]{};
    /**
     * Returns a 1-based number by first appearance; a new name grows allID by one and is reported
     * to the owner with its number and name2.
     */
    String findID (String name, String name2)
    {
        for (int i = 0; i < maxID; i++)
        {
            if (name.equals(allID[i]))
                return ""+(i+1);
        }
        // not found create
        String[] ts = new String[maxID+1];

        for (int i = 0; i < maxID; i++)
            ts[i] = allID[i];
        ts[maxID] = name;
        maxID++;
        allID = ts;
        parent.nameAdded(maxID, name2);
        return ""+(maxID);
    }

    /**
     * Reuses the last output when both the marker text from url1 and the filter are unchanged. A
     * line "bob:Bob$hi" splits on $ and : into bob and Bob, and becomes "(1) hi" when bob is the
     * first name seen.
     */
    String getLog (String url1, String url2, String filter) throws IOException
    {
        String countName = getLogText(url1);
        if (countName.equals(lastCount) && filter.equals(lastFilter))
            return lastOutput;
        if (!countName.equals(lastCount))
        {
            // must change unfiltered file
            String all = getLogText(url2);
            unFilteredOutput = "";
            java.util.Scanner line = new java.util.Scanner(all).useDelimiter("\n");

            while (line.hasNext())
            {
                String s = line.next();
                java.util.Scanner word = new java.util.Scanner(s).useDelimiter("[$:]");
                String name = word.next();
                String name2 = word.next();
                name = findID(name,name2);
                // the message is all that follows the first "$", a "$" in it included
                name2 = s.substring(s.indexOf('$')+1);

                s = "("+name+") "+ name2;
                unFilteredOutput += s+"\n";
            }
        }
        String output = "";
        java.util.Scanner line = new java.util.Scanner(unFilteredOutput).useDelimiter("\n");

        while (line.hasNext())
        {
            String s = line.next();
            // Matching ignores case, and an empty filter keeps every line.
            if (s.toLowerCase().indexOf(filter.toLowerCase()) > -1)
                output += s+"\n";
        }
        lastFilter = filter;
        lastCount = countName;
        lastOutput = output;
        return output;
    }

    /**
     * Returns every line followed by "\n", decoded with the platform's default charset; a
     * malformed URL surfaces as a plain IOException.
     */
    String getLogText (String page)
        throws IOException
    {
        String all = "";
        try {
            java.net.URL url = new java.net.URL(page);

            java.net.URLConnection connection = url.openConnection();
            connection.setDoInput(true);

            connection.setUseCaches(false);
            java.io.InputStreamReader rd = new java.io.InputStreamReader(connection.getInputStream());
            BufferedReader f = new BufferedReader(rd);
            String s = f.readLine();
            while (s != null)
            {
                all += s+"\n";
                s = f.readLine();

            }
            rd.close();
        } catch (java.net.MalformedURLException ex) {
           throw new IOException();
        }

        return all;
    }

}
