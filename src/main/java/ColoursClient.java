import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The player's window. It loads a game from the game server, joins a group of four players through
 * Connect and plays battleships on the board: the verbs down the left, the pronouns across the top
 * and a cell for each answer. A piece put on a cell shoots it when the player types that cell's
 * form. Each result goes to the game's log, which the editor shows.
 *
 * The group's lines, each sent to the group's first player: "F humans cell cell..." the fleet (a
 * cell is row*columns+column), "N seat name" a player's name, "S seat row column" a shot.
 */
public class ColoursClient extends JApplet implements Runnable, Sendable, ActionListener, MouseListener, MouseMotionListener
{
	String gameNumber;
	String playerName;
	Game game=new Game();
	Connect connect;
	volatile boolean running=true;
	volatile boolean loaded=false;
	boolean started=false, ended=false;
	String endText;
	long startTime;
	static final Color[] seatColours={new Color(220,30,30), new Color(30,80,230), new Color(20,150,40), new Color(240,140,0)};
	int left=130, top=34, cellw=120, cellh=36;	// where the board starts, and the size of a cell
	int rows, columns;
	boolean[][] boat;		// where the fleet lies
	int[][] shotBy;			// the seat that shot each cell, or -1
	int humans;				// the group's seats that people hold
	// the board is painted without the client's lock, from collections that the game loop may change
	Map<Integer,String> names=new ConcurrentHashMap<>();	// the players' names by seat
	boolean nameSent=false;
	List<Space> pieces=new CopyOnWriteArrayList<>();	// every piece so far; the last Game.roundSize are this round's
	int round=0;
	Space dragged, waiting;	// the piece in the hand, and the one on a cell waiting for its form
	int waitingRow, waitingColumn;
	JLabel status=new JLabel("Loading the game...");
	JButton startNowButton=new JButton("Start now");
	JTextField answerField=new JTextField(24);
	JPanel accentsPanel=new JPanel();
	JPanel board=new JPanel()
		{
		public void paintComponent(Graphics g)
			{
			super.paintComponent(g);
			paintBoard((Graphics2D) g);
			}
		};

	public void init()
		{
		status.setFont(new Font("Comic Sans MS",Font.PLAIN,18));
		JPanel topPanel=new JPanel(new BorderLayout());
		topPanel.add(status, BorderLayout.CENTER);
		topPanel.add(startNowButton, BorderLayout.EAST);
		JPanel answerPanel=new JPanel();
		answerPanel.add(new JLabel("Answer:"));
		answerPanel.add(answerField);
		answerPanel.add(accentsPanel);
		board.setBackground(Color.white);
		board.setPreferredSize(new Dimension(left+Main.maxColumns*cellw+150, top+Main.maxRows*cellh+50));
		add(topPanel, BorderLayout.NORTH);
		add(board, BorderLayout.CENTER);
		add(answerPanel, BorderLayout.SOUTH);
		startNowButton.setEnabled(false);
		startNowButton.addActionListener(this);
		answerField.addActionListener(this);
		board.addMouseListener(this);
		board.addMouseMotionListener(this);
		}
	// loading and the game loop run on the client's own thread, so that an editor that opened it
	// stays responsive
	public void start()
		{
		new Thread(this).start();
		}
	/** Leaves the game. */
	public void stop()
		{
		running=false;
		if(connect==null)
			return;
		connect.quitNow();
		// the quit goes out through the send queue: give it a moment before the window goes
		for(int i=0;i<20 && connect.sendqueue.queueing();i++)
			pause(100);
		}
	static void pause(int millis)
		{
		try
			{
			Thread.sleep(millis);
			}
		catch(InterruptedException e){}
		}
	public void run()
		{
		game.getFromServer(gameNumber, Server.getName(this));
		if(!running)
			return;	// the window closed while the game was loading
		rows=game.verbs.length;
		columns=game.pronouns.length;
		shotBy=new int[rows][columns];
		for(int[] row : shotBy)
			Arrays.fill(row, -1);
		for(int i=0;i<game.accentsl.length();i++)
			{
			JButton accent=new JButton(game.accentsl.substring(i,i+1));
			accent.addActionListener(this);
			accentsPanel.add(accent);
			}
		accentsPanel.revalidate();
		loaded=true;
		connect=new Connect(this, gameNumber, this);
		startNowButton.setEnabled(true);
		long last=System.currentTimeMillis();
		while(running)
			{
			pause(100);
			long now=System.currentTimeMillis();
			connect.process((now-last)/1000.0);
			step((now-last)/1000.0);
			last=now;
			board.repaint();
			}
		}
	/** One turn of the loop: the pieces move, other players' shots come in, time runs out. */
	synchronized void step(double elapsedTime)
		{
		for(Space piece : pieces)
			piece.updateSpace(!ended);
		if(!started)
			{
			status.setText("Game "+gameNumber+": "+connect.getPlayers()+" of 4 players here. Waiting for more, or Start now.");
			return;
			}
		String[] lines=connect.getArrayAsync(elapsedTime);
		if(lines!=null)
			{
			for(String line : lines)
				readLine(line);
			connect.received(lines, lines.length);
			}
		if(!ended && System.currentTimeMillis()-startTime>game.maxTime*60000)
			end(false);
		}

	/** The group's first seat hides the fleet and sends it, with the number of human seats. */
	public synchronized void sendInitial()
		{
		int people=1;
		for(int p=1;p<4;p++)
			if(!connect.dummy(p))
				people++;
		String fleet="F "+people;
		boolean[][] taken=new boolean[rows][columns];
		for(int length : game.boatTypes)
			{
			// every place where the boat lies in one row or one column, on free cells that have an
			// answer, as only those can be shot
			List<int[]> places=new ArrayList<>();
			for(int r=0;r<rows;r++)
				for(int c=0;c<columns;c++)
					for(int down=0;down<2;down++)
						{
						boolean free=true;
						for(int i=0;i<length && free;i++)
							{
							int row=r+i*down, column=c+i*(1-down);
							free=row<rows && column<columns && !taken[row][column] && game.answers[row][column].trim().length()>0;
							}
						if(free)
							places.add(new int[] {r, c, down});
						}
			if(places.isEmpty())
				continue;
			int[] place=places.get((int) (Math.random()*places.size()));
			for(int i=0;i<length;i++)
				{
				int row=place[0]+i*place[2], column=place[1]+i*(1-place[2]);
				taken[row][column]=true;
				fleet+=" "+(row*columns+column);
				}
			}
		readFleet(fleet);
		connect.sendArray(new String[] {null, fleet});
		}
	/** The other seats wait for the fleet. */
	public synchronized void getInitial(double elapsedTime)
		{
		String[] lines=connect.getArray(elapsedTime);
		if(lines==null)
			return;
		for(int i=0;i<lines.length;i++)
			if(lines[i].startsWith("F "))
				{
				readFleet(lines[i]);
				connect.received(lines, i+1);
				connect.gotInitial();
				return;
				}
		}
	void readFleet(String line)
		{
		String[] words=line.split(" ");
		humans=Integer.parseInt(words[1]);
		boat=new boolean[rows][columns];
		for(int i=2;i<words.length;i++)
			boat[Integer.parseInt(words[i])/columns][Integer.parseInt(words[i])%columns]=true;
		names.clear();
		nameSent=false;
		}
	/** Sends this player's name, then reads the group's lines until every human seat has named itself. */
	public synchronized boolean setNames(double elapsedTime)
		{
		if(!nameSent)
			connect.sendName("N "+connect.getNumber()+" "+playerName);
		nameSent=true;
		String line=connect.getName(elapsedTime);
		if(line!=null)
			readLine(line);
		if(names.size()<humans)
			return false;
		startTime=System.currentTimeMillis();
		startNowButton.setVisible(false);
		log("Start!");
		newRound();
		started=true;	// last, once the first round's pieces are there
		return true;
		}
	/** Takes a name or a shot from the group; other lines, such as Connect's "0000", are skipped. */
	void readLine(String line)
		{
		String[] words=line.split(" ", 4);
		if(words[0].equals("N") && words.length>2)
			names.put(Integer.valueOf(words[1]), line.substring(words[0].length()+words[1].length()+2));
		if(words[0].equals("S") && words.length==4)
			shoot(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
		}
	void shoot(int seat, int row, int column)
		{
		if(shotBy[row][column]>=0)
			return;
		shotBy[row][column]=seat;
		for(int r=0;r<rows;r++)
			for(int c=0;c<columns;c++)
				if(boat[r][c] && shotBy[r][c]<0)
					return;
		if(!ended)
			end(true);
		}
	void end(boolean won)
		{
		ended=true;
		endText=won ? game.wonText : game.lostText;
		status.setText(endText);
		log("End! "+endText);
		if(waiting!=null)
			waiting.goHome();
		waiting=null;
		}
	/** A line for the game's log, as "ID$NAME:MESSAGE". */
	void log(String message)
		{
		connect.sendqueue.addToQueue(connect.serverName, "sendlog.php", connect.convert(gameNumber, connect.Id+"$"+playerName+":"+message));
		}
	void newRound()
		{
		round++;
		Color colour=seatColours[connect.getNumber()];
		BufferedImage[] frames=new BufferedImage[4];
		for(int i=0;i<frames.length;i++)
			{
			// a disc in the seat's colour whose light spot grows as it blinks; the margins around it
			// are wider than Space.isClicked's insets
			frames[i]=new BufferedImage(110, 90, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g=frames[i].createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(colour);
			g.fillOval(41, 31, 28, 28);
			g.setColor(Color.white);
			g.fillOval(49-i*2, 39-i*2, 6+i*4, 6+i*4);
			g.dispose();
			}
		for(int i=0;i<game.roundSize;i++)
			pieces.add(new Space(left+columns*cellw+20, top-20+i*40, i, frames));
		status.setText("Round "+round+" of "+game.maxRounds+(game.gameMode==1 ? ": type a form from the board." : ": drag a piece onto a cell."));
		}
	/** The next of this round's pieces still at home, or null. */
	Space homePiece()
		{
		for(Space piece : pieces.subList(pieces.size()-game.roundSize, pieces.size()))
			if(piece.status==0 && piece!=waiting)
				return piece;
		return null;
		}
	int centreX(int column)
		{
		return left+column*cellw+cellw/2;
		}
	int centreY(int row)
		{
		return top+row*cellh+cellh/2;
		}

	public void actionPerformed(ActionEvent e)
		{
		if(e.getSource()==startNowButton)
			connect.startNow();
		else if(e.getSource()==answerField)
			answer(answerField.getText().trim());
		else
			{
			// an accent button types its character
			answerField.replaceSelection(e.getActionCommand());
			answerField.requestFocusInWindow();
			}
		}
	/** The player pressed Enter: the form is checked against the waiting piece's cell, or in typing mode against every cell. */
	synchronized void answer(String typed)
		{
		if(!started || ended || typed.length()==0)
			return;
		int row=waitingRow, column=waitingColumn;
		Space piece=waiting;
		if(game.gameMode==1)
			{
			piece=null;
			for(int r=0;r<rows && piece==null;r++)
				for(int c=0;c<columns && piece==null;c++)
					if(shotBy[r][c]<0 && game.answers[r][c].trim().equalsIgnoreCase(typed))
						{
						piece=homePiece();
						row=r;
						column=c;
						}
			}
		else if(piece==null)
			return;
		answerField.setText("");
		waiting=null;
		if(piece!=null)
			piece.setPad(false);
		if(piece==null || !game.answers[row][column].trim().equalsIgnoreCase(typed))
			{
			log("Wrong! "+typed);
			status.setText("Wrong! "+typed+" - try again.");
			if(piece!=null)
				piece.goHome();
			return;
			}
		log("Right! "+game.answers[row][column]);
		status.setText("Right! "+game.answers[row][column]+(boat[row][column] ? " - a hit!" : " - a miss."));
		piece.setTarget(centreX(column), centreY(row));
		connect.sendArray(new String[] {null, "S "+connect.getNumber()+" "+row+" "+column});
		shoot(connect.getNumber(), row, column);
		if(!ended && homePiece()==null)
			{
			if(round<game.maxRounds)
				newRound();
			else
				end(false);
			}
		}

	public synchronized void mousePressed(MouseEvent e)
		{
		if(!started || ended || game.gameMode==1)
			return;
		for(Space piece : pieces)
			if(piece.isClicked(e.getX(), e.getY()))
				dragged=piece;
		if(dragged==null)
			return;
		dragged.grabbed();
		dragged.setPad(false);
		if(dragged==waiting)
			waiting=null;
		}
	public synchronized void mouseDragged(MouseEvent e)
		{
		if(dragged!=null)
			dragged.move(e.getX(), e.getY());
		}
	/** A piece dropped on a cell not yet shot waits there for its form; dropped anywhere else it goes home. */
	public synchronized void mouseReleased(MouseEvent e)
		{
		if(dragged==null)
			return;
		int row=Math.floorDiv(e.getY()-top, cellh), column=Math.floorDiv(e.getX()-left, cellw);
		if(row>=0 && row<rows && column>=0 && column<columns && shotBy[row][column]<0)
			{
			if(waiting!=null)
				waiting.goHome();
			waiting=dragged;
			waitingRow=row;
			waitingColumn=column;
			dragged.move(centreX(column), centreY(row));
			dragged.setPad(true);
			status.setText("Type the form of \""+game.verbs[row]+"\" for \""+game.pronouns[column]+"\" and press Enter.");
			answerField.requestFocusInWindow();
			}
		else
			dragged.goHome();
		dragged=null;
		}
	public void mouseClicked(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
	public void mouseMoved(MouseEvent e){}

	void paintBoard(Graphics2D g)
		{
		if(!loaded)
			return;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(new Font("SansSerif",Font.BOLD,14));
		g.setColor(Color.black);
		for(int c=0;c<columns;c++)
			g.drawString(game.pronouns[c], left+c*cellw+8, top-10);
		for(int r=0;r<rows;r++)
			{
			g.setColor(Color.black);
			g.drawString(game.verbs[r], 8, top+r*cellh+cellh/2+5);
			for(int c=0;c<columns;c++)
				{
				int x=left+c*cellw, y=top+r*cellh;
				if(shotBy[r][c]>=0)
					{
					// a shot cell takes the shooter's colour: pale for a miss, crossed for a hit
					Color colour=seatColours[shotBy[r][c]];
					g.setColor(new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 60));
					g.fillRect(x, y, cellw, cellh);
					if(boat[r][c])
						{
						g.setColor(colour);
						g.setStroke(new BasicStroke(4));
						g.drawLine(x+10, y+6, x+cellw-10, y+cellh-6);
						g.drawLine(x+10, y+cellh-6, x+cellw-10, y+6);
						g.setStroke(new BasicStroke(1));
						}
					}
				if(waiting!=null && r==waitingRow && c==waitingColumn)
					{
					g.setColor(Color.yellow);
					g.fillRect(x, y, cellw, cellh);
					}
				g.setColor(Color.gray);
				g.drawRect(x, y, cellw, cellh);
				}
			}
		for(Space piece : pieces)
			g.drawImage(piece.getImage(), piece.getX(), piece.getY(), null);
		int x=8;
		for(int seat=0;seat<seatColours.length;seat++)
			if(names.containsKey(seat))
				{
				g.setColor(seatColours[seat]);
				g.drawString(names.get(seat), x, top+rows*cellh+24);
				x+=g.getFontMetrics().stringWidth(names.get(seat))+20;
				}
		if(ended)
			{
			g.setFont(new Font("Comic Sans MS",Font.BOLD,32));
			int width=g.getFontMetrics().stringWidth(endText);
			g.setColor(Color.white);
			g.fillRect(left+columns*cellw/2-width/2-20, top+rows*cellh/2-40, width+40, 60);
			g.setColor(Color.black);
			g.drawString(endText, left+columns*cellw/2-width/2, top+rows*cellh/2);
			}
		}

	/**
	 * Starts a client from the command line: args[0] is the game number, args[1] the player's name
	 * ("Teacher" when it is missing, as the editor names its teacher).
	 */
	public static void main(String[] args)
		{
		final ColoursClient client=new ColoursClient();
		client.gameNumber=args[0];
		client.playerName=args.length>1 ? args[1] : "Teacher";
		client.init();
		client.start();
		final JFrame f=new JFrame("Game "+client.gameNumber+" - "+client.playerName);
		f.add(client);
		f.pack();
		f.setVisible(true);
		f.addWindowListener(new WindowAdapter()
			{
			public void windowClosing(WindowEvent windowEvent)
				{
				client.stop();
				f.dispose();
				// the program ends with its last window: an editor that opened this client stays
				for(Frame other : Frame.getFrames())
					if(other.isVisible())
						return;
				System.exit(0);
				}
			});
		}
}
