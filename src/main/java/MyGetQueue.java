/**
 * Runs one background read for Connect at a time. addToQueue fills the single slot only when it is
 * empty and drops the request otherwise; it writes the server name last, since that field marks
 * the slot busy. The loop posts the slot through Connect.talkTo, using parent.readPos as read at
 * send time for the offset, and retries after a pause of 750 or 550 milliseconds on a null or
 * empty reply. A non-empty reply is stored and the slot freed, and getItem hands each reply out
 * once. Nothing here advances readPos.
 */
public class MyGetQueue implements Runnable {

    
    double timeOut = 0;
    Connect parent;
    public MyGetQueue(Connect parent) {
       this.parent = parent;
    }


    private final int maxQueue = 1;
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
    public String[] getItem()
    {
         for (int i = 0; i < maxQueue; i++) {
            if (returns[i] != null) {
                // have item to use
                String[] item= returns[i];
                returns[i] = null;
                return item;
            }
        }
        return null;

    }


    public void run()
    {
        while (true)
        {
            processQueueH();
            sleep(250);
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

                String[] presult = parent.talkTo(queue[i][0], queue[i][1], queue[i][2],""+parent.readPos);
                if (presult == null)
                {
                    sleep(750);
                    return;
                }
                if (presult.length == 0)
                {
                    sleep(550);
                    return;
                }

                    returns[i] = presult;

                    queue[i][0] = null;
                
            }
        }
        sleep(50);

    }
    public void addToQueue(String serverName, String file, String s) {

        for (int i = 0; i < maxQueue; i++) {
            if (queue[i][0] == null) {
                queue[i][1] = file;
                queue[i][2] = s;
                queue[i][0] = serverName;
                return;

            }
        }

        return;
    }
    

   
   
}
