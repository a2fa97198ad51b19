/**
 * A background sender with eight slots, tried in index order on every pass.
 */
public class MyQueue implements Runnable {

    
    double timeOut = 0;
    Connect parent;
    public MyQueue(Connect parent) {
       this.parent = parent;
    }


    private final int maxQueue = 8;
    String[][] queue = new String[maxQueue][3];
    String[][] returns = new String[maxQueue][];
    
    public boolean queueing()
    {
        for (int i = 0; i < maxQueue; i++) {
            if (queue[i][0] != null) {
                // have queue!!
                return (true);
            }
        }
        return (false);
    }

    public void run()
    {
        while (true)
        {
            // The loop's only pause is the sleep inside processQueueH().
            processQueueH();
        }
    }

    void sleep(int t)
    {
        try {
            Thread.sleep(t);
        } catch (InterruptedException ex) {

        }
}  
    void processQueue()
    {
   
    }

    void processQueueH() {

        for (int i = 0; i < maxQueue; i++) {
            if (queue[i][0] != null) {
                // have queue!!

                String[] presult = parent.talkToP(queue[i][0], queue[i][1], queue[i][2]);
                // A failed or empty reply ends the pass, so later slots wait as well.
                if (presult == null)
                {
                    sleep(750);
                    return;
                }
                if (presult.length == 0)
                {
                    sleep(500);
                    return;
                }
                // An entry is cleared only when the reply's first line is "OK". Otherwise it is
                // sent again on the next pass.
                if (presult[0].equals("OK"))
                {
                    queue[i][0] = null;
                }
            }
        }
        sleep(250);

    }
    public void addToQueue(String serverName, String file, String s) {

        // A new entry goes after the highest occupied slot. When that is the last slot, the new
        // entry takes the first free slot, and may then go out before the older ones; only a
        // full queue overwrites the last slot.
        int max = -1;
        for (int i = 0; i < maxQueue; i++) {
            if (queue[i][0] != null) {
                max = i ;
            }
        }
        max++;
        if (max > maxQueue-1) {
            max = 0;
            while (max < maxQueue-1 && queue[max][0] != null)
                max++;
        }
                queue[max][1] = file;
                queue[max][2] = s;
                queue[max][0] = serverName;
            
            
        return;
    }
    

   
   
}
