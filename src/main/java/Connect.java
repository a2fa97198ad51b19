/*
 * Registers this client in a shared list of ids on a web server, seats it in a group of four by
 * its position in that list, and exchanges string messages with the group's seat-0 member through
 * form-encoded HTTP POSTs. The constructor starts MyQueue and MyGetQueue on their own threads, one
 * for outgoing posts and one for background reads, and then registers through reConnect. Each call
 * to process moves status from 0 (register) through 1 (find a group) and 2 (await acknowledgement
 * or initial data) to 9, and then to 11 once sender.setNames succeeds. readPos, the part of the
 * partner's mailbox already consumed, is shared with MyGetQueue. talkToP is synchronized, so the
 * threads post one at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class Connect {


    Sendable sender;


    /**
     * Base URL; talkToP appends "cgi-bin/" or "php-bin/" and the script name to it with no
     * separator.
     */
    String serverName;

    /**
     * First line of the getport.pl reply; null while unregistered or after a failed reConnect.
     */
    String Id;
    // 0 no id
    // =1: got player, not sent ack
    // =2 sent ack, get from partner

    int status;
    /**
     * Id in seat 0 of this client's group, items[x&~3]; for the seat-0 client this is its own id.
     * Outgoing messages are addressed to it, and abandonGame clears it.
     */
    String partner = null;

    String gameNumber;
    javax.swing.JApplet parent;
    MyQueue sendqueue;
    MyGetQueue getqueue;
    double timeDelay = 0.75;

    public int getPlayers()
    {
        return numConnected;
    }

    int playerNumber;
    public int getNumber()
    {
        return playerNumber;
    }
    int numConnected;

    Thread qThread;
    Thread gqThread;
    public Connect(javax.swing.JApplet f, String gameNumber, Sendable sender) {
        this.sender = sender;
        serverName = Server.getName(f);

        sendqueue = new MyQueue(this);
        qThread = new Thread(sendqueue);
        qThread.start();
        getqueue = new MyGetQueue(this);
        gqThread = new Thread(getqueue);
        gqThread.start();
        this.gameNumber = gameNumber;
        parent = f;
        status = 0;
        reConnect();
    }


    public int getStatusC ()
    {
        return status;
    }
    /**
     * For a non-seat-0 client in status 2, reports 0 until it is acknowledged or getAckTimer
     * reaches 6; process abandons an unacknowledged game between 5 and 6.
     */
    public int getStatus ()
    {
        if (status == 2 && !amServer &&
                getAckTimer < 6 && !acked)
        {
            return 0;
        }
        return status;
    }

    boolean sentAck = false;
    /**
     * Each failed step returns with status unchanged, so process retries on its next step; only a
     * non-null addcomm.pl reply sets Id and status 1. The comm list is then read again from its
     * start, since the new id may be anywhere in it.
     */
    public void reConnect() {

        sentAck = false;
        // get port
        String[] portS = talkTo(serverName, "getport.pl", "1");
        Id = null;
        if (portS == null) {
            return;
        }
        if (portS.length < 1) {
            return;
        }


        // put name in list

        String[] ok = talkTo(serverName, "addcomm.pl", gameNumber, portS[0]);
        if (ok == null) {
            return;
        }

        Id = portS[0];

        // all ok
        status = 1;
        lastReadCommPos = 0;
        lastIds = new String[]{};
        getPartner();
    }

    public String getPartnerName() {
        return partner;
    }

 /**
  * This reports false until seatIds[1] is filled, which only the group's first client does. Ids
  * beginning "0000" count as dummies.
  */
 public   boolean dummy (int p)
    {
        if (seatIds[1] == null)
            return false;
        if (seatIds[p] == null)
            return false;
        if (seatIds[p].startsWith("0000"))
            return true;
        return false;
    }
    int maxPlayers = 128;
    String[] seatIds = new String[maxPlayers];
    double ackTimer = 0;

    /**
     * Posts "0000" to the id that follows this one in the full list (the last match if the id
     * repeats), and that client's getAcknowledge takes it as its acknowledgement; for list [A, B,
     * C] and Id B the body is data=C&data1=0000. Nothing is sent when the own id is missing or
     * last, or when the next id starts with "0000".
     */
    private void sendAcknowledge(double elapsedTime) {
        if (sentAck)
            return;
        ackTimer -= elapsedTime;
        if (ackTimer > 0)
            return;

        ackTimer = 0.5;
        String[] items = talkTo(serverName, "readcomm.php", gameNumber);
        if (items == null) {
            return;
        }
        int x = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(Id)) {
                x = i;
            }

        }
        if (x < 0) {
            return;
        }
        if (x == items.length - 1) {
            return;
        }
        String[] items2 = new String[2];
        items2[0] = items[x + 1];
        // Marked before the dummy check, so a dummy successor also ends acknowledging.
        sentAck = true;

        if (items2[0].startsWith("0000"))
            return;
        items2[1] = "0000";
        String s2 = convert(items2);

        sendqueue.addToQueue(serverName, "sendplayer.php", s2);
       sentAck = true;
    }

    /**
     * Characters of the comm list already read, each id counted as its length plus one separator;
     * readcomminc.php gets it so that only newer ids come back.
     */
    int lastReadCommPos = 0;
    String[] lastIds;

    boolean amServer;

    /**
     * Seats are fixed blocks of four list positions: the own id at position 6 gives group start
     * 6&~3 = 4, playerNumber 2, partner items[4], and numConnected equal to the list length minus
     * 4.
     */
    private void getPartner() {
        // got own name!! get partner name.
        String[] items = talkTo(serverName, "readcomminc.php", gameNumber, ""+lastReadCommPos);
        if (items == null) {
            return;
        }
        if (lastIds == null)
            lastIds = new String[]{};
        String[] combi = new String[items.length + lastIds.length];
        int p = 0; int pos = 0;
        for (int i = 0; i < lastIds.length; i++)
        {
            combi[p++] =lastIds[i];
            pos += lastIds[i].length() + 1;
        }
        for (int i = 0; i < items.length; i++)
        {
            combi[p++] =items[i];
            pos += items[i].length() + 1;
        }
        lastIds = combi;
        items = lastIds;

        lastReadCommPos = pos;
        // find my position
        seatIds[1] = null;
        int x = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(Id)) {
                x = i;
            }

        }
        numConnected = 1;

        if (x < 0) {
            return;
        }
        numConnected = items.length - (x &~3);
        // startTimer stays at zero while fewer than four ids exist from the group start onward.
        if (numConnected < 4) {
            startTimer = 0;
        }

        playerNumber = x&3;
        // A "-1" in any filled slot of the group sets status 0, so the next process step registers
        // again.
        for (int i = 0; i < 4; i++) {
            if (items.length > (x &~3) + i) {
                if (items[(x &~3) + i].equals("-1")) {
                    System.out.println("got -1 ");
                    status = 0;
                    return;
                }
            }
        }

        // Seats 1 to 3 take the partner as soon as the seat-0 id exists and wait in status 2 for
        // acknowledgement and initial data.
        if ((x & 3) > 0) // take on partner
        {
            // get
            partner = items[x&~3];
            status = 2;
            startDeckTimer();
            amServer = false;
            return;
        }
        if ((x & 3) == 0) // take on partner
        {
            // Seat 0 needs its whole table: at x = 4 with seven ids only three remain, so it waits
            // for a later step.
            if (items.length - x < 4) {
                return;
            }
            // get
            partner = items[x&~3];
            status = 2;
            seatIds[1] = items[x + 1];
            seatIds[2] = items[x + 2];
            seatIds[3] = items[x + 3];
            sender.sendInitial();
            startDeckTimer();
            amServer = true;
                    startTimer = 0;
            status = 9;
            return;
        }
    }
    /**
     * One countdown shared by getArray, getArrayAsync and getName, so a poll through any of them
     * delays the others.
     */
    double reSendTime = 0;

    public void gotInitial()
    {
        startTimer = -2;
        status = 9;
    }

    /**
     * Overwrites slot 0 of the caller's array with the partner id, so the payload goes from index
     * 1 onward.
     */
    public void sendArray(String[] items1) {

        items1[0] = partner;
        String s = convert(items1);
        sendqueue.addToQueue(serverName, "sendplayer.php", s);
        qThread.interrupt();
    }

    /**
     * Posts the game number, the partner id (or the own id when there is none) and "4" through the
     * send queue, without waiting for a reply.
     */
    public void quitNow() {

        String[] fields = new String[3];
        fields[0] = gameNumber;
        String p = partner;
        if (p == null)
            p = Id;
        fields[1] = p;

        fields[2] = "4";
        String s = convert(fields);
        startDeckTimer();
        startTimer = 0;
        sendqueue.addToQueue(serverName, "quitnow.pl", s);
        qThread.interrupt();

    }

    public void startNow() {

        String[] fields = new String[3];
        fields[0] = gameNumber;
        String p = partner;
        if (p == null)
            p = Id;
        fields[1] = p;

        fields[2] = "4";
        String s = convert(fields);
        sendqueue.addToQueue(serverName, "startnow.pl", s);
        qThread.interrupt();

    }

    /**
     * Moves readPos past the first numItems lines, each counted as its length plus one, the same
     * measure getName uses.
     */
    public void received (String[] items, int numItems)
    {
        for (int i = 0; i < numItems; i++) {
            readPos += items[i].length() + 1;
        }
    }

    public String[] getArray(double elapsedTime)
    {
        return getArray(elapsedTime,partner);
    }
    double ackReSendTime = 0;
/**
 * Always reads the own mailbox from offset 0, so anything ever delivered there counts as the
 * acknowledgement.
 */
public    String[] getArrayAck(double elapsedTime, String Id1) {

    ackReSendTime -= elapsedTime;
    if (ackReSendTime > 0) {
        return null;
    }
    // always read from the start of the stream
    String[] items1 = talkTo(serverName, "readplayer.php", Id1, "0");
    ackReSendTime = timeDelay;
    return items1;
}
    public String[] getArray(double elapsedTime, String Id1) {
        reSendTime -= elapsedTime;
        if (reSendTime > 0)
            return null;
        if (sendqueue.queueing())
            return null;
        String[] items1 = talkTo(serverName, "readplayer.php", Id1,""+readPos);
        reSendTime = timeDelay;
        return items1;

    }

    public String[] getArrayAsync(double elapsedTime)
    {
        return getArrayAsync(elapsedTime,partner);
    }

        /**
         * Returns a finished background read first. Otherwise, at most once per timeDelay, it
         * requests a read from MyGetQueue, which drops the request while its single slot is busy
         * and uses readPos as it stands at send time.
         */
        public String[] getArrayAsync(double elapsedTime, String Id1) {

        // no work if sending anything
            // this messes up the updates
        if (sendqueue.queueing())
            return null;
            String[] ok = getqueue.getItem();
            if (ok != null) {

                return ok;
            }
        reSendTime -= elapsedTime;
        if (reSendTime > 0)
            return null;
        reSendTime = timeDelay;
        // the result is picked up later through getItem
            getqueue.addToQueue(serverName, "readplayer.php", Id1);

        gqThread.interrupt();
        return null;
    }

    int readPos = 0;

    /**
     * Consumes only the first line of the reply: a first line "Ann" moves readPos on by 4.
     */
    public String getName(double elapsedTime) {

        reSendTime -= elapsedTime;
        if (reSendTime > 0)
            return null;
        if (sendqueue.queueing())
            return null;
        reSendTime = timeDelay;
        String[] items1 = talkTo(serverName, "readplayer.php", partner,""+readPos);
        if (items1 == null) {
            return (null);
        }
        if (items1.length < 1) {
            return null;
        }
        readPos += items1[0].length()+1;
        return (items1[0]);
    }

    /**
     * A null message is sent as one space, posted as data1 after the partner id.
     */
    public void sendName(String mess) {
        if (mess == null)
            mess = " ";

        String s = convert(partner, mess);
        sendqueue.addToQueue(serverName, "sendplayer.php", s);
    }

    double deckTimer = 0;

    void startDeckTimer() {
        deckTimer = 0;
    }
    private final int maxQueue = 8;
    String[][] queue = new String[maxQueue][3];
    String[][] sendBack = new String[maxQueue][];

    double startTimer = 0;
    double getAckTimer = 0;
    /**
     * The status blocks are separate ifs, so a change made in one lets the next run in the same
     * call; a successful reConnect goes straight into the status-1 work.
     */
    public void process(double elapsedTime) {
        // process queue
        {
            // deal with waiting queue
            deckTimer += elapsedTime;
            startTimer += elapsedTime;
            getAckTimer += elapsedTime;

            if (status == 0) {
                reConnect();
                getAckTimer = 0;
                acked = false;

            }
            if (status == 1) {

                sendAcknowledge(elapsedTime);
                getPartner();
            }

            if (status == 2) {
                if (amServer || acked)
                     sendAcknowledge(elapsedTime);
                sender.getInitial(elapsedTime);
                if (!amServer && !acked) {
                    if (getAckTimer > 0.5) {
                        getAcknowledge(elapsedTime);
                    }
                    // If still unacknowledged between 5 and 6 time units, the client abandons the
                    // game and ends this step.
                    if (getAckTimer > 5 && getAckTimer < 6 && !acked)
                    {
                        // quit game
                        abandonGame();
                        return;
                    }
                    if (startTimer > 6 + Math.random() * 1) {
                        // try to restart game here
                        // 2 games stop each other unless one starts a bit after!
                        abandonGame();
                    }
                }

            }
            // Moves to 11 once setNames succeeds; if it is still failing past a random 6 to 7
            // units, the game is abandoned.
            if (status == 9) {
                boolean ok = sender.setNames(elapsedTime);
                if (!ok) {
                    if (startTimer > 6 + Math.random() * 1) {
                        abandonGame();
                    }
                }
                else {
                    status = 11;
                }

            }

        }
    }

    void abandonGame() {
        quitNow();
        status = 0;
        partner = null;
    }
    boolean acked = false;

    /**
     * Any non-empty reply sets acked, which stays true until process clears it in status 0.
     */
    boolean getAcknowledge(double elapsedTime) {
        // try to get item here
        String[] item = getArrayAck(elapsedTime,Id);
        if (item != null) {
            if (item.length > 0) {
                acked = true;
            }
        }
        return acked;
    }

    /**
     * Builds "data=a&data1=b&data2=c". Values are URL-encoded, so that & = + or % in them reach the
     * server as given.
     */
    String convert(String[] items) {
        String s = "data=" + URLEncoder.encode("" + items[0], ISO_8859_1);
        for (int i = 1; i < items.length; i++) {
            s += "&data" + i + "=" + URLEncoder.encode("" + items[i], ISO_8859_1);
        }
        return s;
    }

    String convert(String item1, String item2) {
        return convert(new String[] {item1, item2});
    }

    String [] talkTo(String serverName, String file,
            String[] items)
    {
        return talkToP(serverName,file,convert(items));
    }
    String [] talkTo(String serverName, String file,
            String item1, String item2)
    {
        return talkToP(serverName,file,convert(item1, item2));
    }
    String [] talkTo(String serverName, String file,
            String item1)
    {
        return talkToP(serverName,file, convert(new String[] {item1}));
    }
    /**
     * Posts to php-bin/ for .php scripts and to cgi-bin/ otherwise; returns the reply lines in
     * order, an empty array for an empty reply, or null after a URL or I/O error.
     */
    synchronized String[] talkToP(String serverName, String file,
            String params) {
        String[] items2 = new String[10];
        try {
            java.net.URL url = new java.net.URL(serverName + "cgi-bin/" + file);
            if (file.endsWith(".php"))
            {
                url = new java.net.URL(serverName + "php-bin/" + file);
            }

            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");

            // Create I/O streams
            OutputStream outputStream = conn.getOutputStream();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "ISO-8859-1");

            outputStreamWriter.write(params);
            outputStreamWriter.flush();


            DataInputStream input = new DataInputStream(conn.getInputStream());
            String str;
            int num = 0;
            str = input.readLine();
            while (str != null) {
                if (num >= items2.length) {
                    items2 = resize(items2, items2.length * 2);
                }
                items2[num++] = str;
                str = input.readLine();
            }
            input.close();
            return resize(items2, num);

        } catch (java.net.MalformedURLException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            System.out.println(exception);
        }
        return null;
    }

    /**
     * Copies s into a new array of length l, truncating or padding with nulls.
     */
    String[] resize(String[] s, int l) {
        String[] items2 = new String[l];
        int mn = Math.min(s.length, l);
        for (int i = 0; i < mn; i++) {
            items2[i] = s[i];
        }
        return items2;
    }
}
